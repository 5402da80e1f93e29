/*
 * Defines the contract for one negotiation session. A handler is initialised with personal data
 * and a ruleset, and may be seeded with the required data of a first P3P request. It then answers
 * each incoming request document with a NegotiationResult, reports the data and policy terms
 * exchanged, and keeps a set of listeners.
 */
package idman.neg;

import java.util.Map;

import org.w3c.dom.Document;

public interface NegotiationHandler {
	
	public void init(PersonalData keychain, Document ruleset) throws Exception;
	
	public NegotiationResult negotiate(Document incomingP3PRequest);
	
	public void setInitialRequiredData(Document p3prequest) throws Exception;
	
	public Map getReceivedData();
	
	public Map getSentData();
	
	public String[] getReceivedPurpose(String url, String field);

	public String[] getReceivedRecipient(String url, String field);

	public String[] getReceivedRetention(String url);

	public String[] getSentPurpose(String url, String field);

	public String[] getSentRecipient(String url, String field);

	public String[] getSentRetention(String url);
	
	public void addListener(NegotiationListener listener);
	
	public void removeListener(NegotiationListener listener);
}
