/*
 * Declares what a context-based identity manager offers: listener registration, status and log
 * output, context creation and registration, signing and verifying DOM documents, and recording,
 * fetching and requesting data along with its recipients, purposes and retention. TimedManagement
 * implements it by forwarding each call to another Management.
 */
package idman.mngt;

import java.util.Date;

import org.ssonet.net.BaseConfiguration;
import org.w3c.dom.Document;

public interface Management {

	/**
	 * The id of the Identit&auml;tstreuh&auml;nder in Context ids.
	 */
	public static final String IDENTITY_CA = "Identit\u00e4tstreuh\u00e4nder";

	public void addListener( ManagementListener listener);
	
	public void removeListener( ManagementListener listener);

	public void setStatus( String status);
	
	/**
	 * Takes the same context, date, id and content that ManagementListener.log receives, without
	 * the manager argument.
	 */
	public void log( Context context, Date date, String id, String content);

	public Context[] getExportContexts();
	
	public BaseConfiguration getBaseConfiguration();
	
	public void setBaseConfiguration( BaseConfiguration conf);

	public void registerContext( Context context);
	
	public void unregisterContext( Context context);
	
	public Document signDocument( Document document, Context context);

	public Document[] verifyDocument( Document document, Context context);

	public void registerSentData( String id, byte[] data, String[] recipient, String[] purpose, String retention, Context context);

	public void registerReceivedData( String id, byte[] data, String[] recipient, String[] purpose, String retention, Context context);

	public byte[][] getSentData( String id, Context context);

	public byte[][] getReceivedData( String id, Context context);

	public Context createContext( String role);
	
	public boolean requestData( String[] request, String[] recipient, String[] purpose, String retention, Context context);
	
	public boolean ensureDetectablePartner( Context context);
	
	public boolean isDetectablePartner( Context context);
}
