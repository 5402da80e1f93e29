/*
 * Wraps another Management and measures how many milliseconds each forwarded call takes, keeping
 * per-method totals in a table keyed by a method label. Every interface method follows the same
 * steps: read the clock, delegate, take the difference, record it through out(), and return the
 * delegate's result unchanged. The object is itself a Thread registered as a JVM shutdown hook, so
 * the runtime starts run() during shutdown, which prints a report of all recorded calls.
 */
package idman.mngt;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ssonet.net.BaseConfiguration;
import org.w3c.dom.Document;

public class TimedManagement extends Thread implements Management {

	/**
	 * When true, out() also prints each single measurement, prefixed by the wrapped manager's
	 * toString() and the label.
	 */
	public static boolean debug = false;
	
	private Management manager = null;
	
	/**
	 * Maps each method label to a long[4] holding the sum, minimum, maximum and count of its
	 * durations in ms.
	 */
	private Hashtable notes = new Hashtable();
	
	public TimedManagement( Management timed) {
		super();
		manager = timed;
		try {
			// If registration fails, for example because shutdown is already under way, calls are
			// still forwarded and timed but no report is printed.
			Runtime.getRuntime().addShutdownHook( this);
		} catch( Exception e) {
			System.err.println( "WAR: Can't register Shutdown Hook. Methodtraces are not available.");
			System.err.println( "INF: Reason: " + e.getMessage());
		}
	}
	
	private long t() {
		return System.currentTimeMillis();
	}
	
	private void out( String s, long diff) {
		if( debug) System.out.println( manager.toString() + "#" + s + ": " +diff + " ms");
		// Worked example: durations 5, 2 and 9 for one label leave {16, 2, 9, 3} after the three
		// calls.
		long[] last = (long[])notes.get( s);
		if( last == null) {
			last = new long[]{ diff, diff, diff, 1};
			notes.put( s, last);
		} else {
			last[0] += diff;
			last[1] = ( last[1] > diff ? diff : last[1]);
			last[2] = ( last[2] < diff ? diff : last[2]);
			last[3] += 1;
		}
	}
	
	private String format( String s, int l) {
		// Pads s with spaces up to width l; l - s.length() must lie between zero and the length of
		// the space literal, or substring throws.
		return s + ("                                                   ").substring( 0, l - s.length());
	}

	public void run() {
		// The label column is as wide as the longest label, but at least 14 characters.
		int l = 14;
		Enumeration e = notes.keys();
		while( e.hasMoreElements()) {
			String k = (String)e.nextElement();
			l = ( l < k.length() ? k.length() : l);
		}
		System.out.println( "Report for: " + manager);
		System.out.println( format( "DBI usage:", l) + "\tsum ms\tmin ms\tmax ms\tcount\tavg ms\tcor ms");
		// Hashtable key order is unspecified, so report rows come out in no fixed order.
		e = notes.keys();
		while( e.hasMoreElements()) {
			String k = (String)e.nextElement();
			long[] last = (long[])notes.get( k);
				// avg is sum/count with integer division, and cor leaves out the slowest call: for
				// {16, 2, 9, 3} avg is 5 and cor is (16-9)/2 = 3, while a label called once shows
				// avg in both columns.
				System.out.println(
				format( k, l) + "\t" + last[0] + "\t" + last[1] + "\t" +
				last[2] + "\t" + last[3] + "\t" + (last[0]/last[3])
				+ "\t" + (last[3] > 1 ? ( (last[0]-last[2])/(last[3]-1)) : (last[0]/last[3])));
		}
	}
	
	
	public void addListener(ManagementListener listener) {
		// The elapsed time is recorded only when the delegate returns; if it throws, out() is
		// skipped and the call leaves no trace in the report.
		long s = t();
		manager.addListener( listener);
		s = t() - s;
		out( "addListener(ManagementListener)", s);
	}

	public void removeListener(ManagementListener listener) {
		long s = t();
		manager.removeListener( listener);
		s = t() - s;
		out( "removeListener(ManagementListener)", s);
	}

	public void setStatus(String status) {
		long s = t();
		manager.setStatus( status);
		s = t() - s;
		out( "setStatus(String)", s);
	}

	public void log(Context context, Date date, String id, String content) {
		long s = t();
		manager.log( context, date, id, content);
		s = t() - s;
		out( "log(Context, Date, String, String)", s);
	}

	public Context[] getExportContexts() {
		long s = t();
		Context[] r = manager.getExportContexts();
		s = t() - s;
		out( "getExportContexts()", s);
		return r;
	}

	public BaseConfiguration getBaseConfiguration() {
		long s = t();
		BaseConfiguration r = manager.getBaseConfiguration();
		s = t() - s;
		out( "getBaseConfiguration()", s);
		return r;
	}

	public void setBaseConfiguration( BaseConfiguration conf) {
		long s = t();
		manager.setBaseConfiguration( conf);
		s = t() - s;
		out( "setBaseConfiguration(BaseConfiguration)", s);
	}

	public void registerContext(Context context) {
		long s = t();
		manager.registerContext( context);
		s = t() - s;
		out( "registerContext(context)", s);
	}

	public void unregisterContext(Context context) {
		long s = t();
		manager.unregisterContext( context);
		s = t() - s;
		out( "unregisterContext(context)", s);
	}

	public Document signDocument(Document document, Context context) {
		long s = t();
		Document r = manager.signDocument( document, context);
		s = t() - s;
		out( "signDocument(Document, Context)", s);
		return r;
	}

	public Document[] verifyDocument(Document document, Context context) {
		long s = t();
		Document[] r = manager.verifyDocument( document, context);
		s = t() - s;
		out( "verifyDocument(Document, Context)", s);
		return r;
	}

	public void registerSentData(String id, byte[] data, String[] recipient,
			String[] purpose, String retention, Context context) {
		long s = t();
		manager.registerSentData( id, data, recipient, purpose, retention, context);
		s = t() - s;
		// The label need not match the real parameter list, since labels only serve as map keys,
		// but each must stay distinct to keep methods apart in the report.
		out( "registerSentData(id, content, Context)", s);
	}

	public void registerReceivedData(String id, byte[] data, String[] recipient,
			String[] purpose, String retention, Context context) {
		long s = t();
		manager.registerReceivedData( id, data, recipient, purpose, retention, context);
		s = t() - s;
		out( "registerReceivedData(id, content, Context)", s);
	}

	public byte[][] getSentData(String id, Context context) {
		long s = t();
		byte[][] r = manager.getSentData( id, context);
		s = t() - s;
		out( "getSentData(id, Context)", s);
		return r;
	}

	public byte[][] getReceivedData(String id, Context context) {
		long s = t();
		byte[][] r = manager.getReceivedData( id, context);
		s = t() - s;
		out( "getReceivedData(id, Context)", s);
		return r;
	}

	public Context createContext(String rolename) {
		long s = t();
		Context r = manager.createContext( rolename);
		s = t() - s;
		out( "createContext(String)", s);
		return r;
	}

	public boolean requestData(String[] ids, String[] recipient,
			String[] purpose, String retention, Context context) {
		long s = t();
		boolean r = manager.requestData( ids, recipient, purpose, retention, context);
		s = t() - s;
		out( "requestData(String[], String[], String[], String, Context)", s);
		return r;
	}

	public boolean ensureDetectablePartner(Context context) {
		long s = t();
		boolean r = manager.ensureDetectablePartner( context);
		s = t() - s;
		out( "ensureDetectablePartner(Context)", s);
		return r;
	}

	public boolean isDetectablePartner(Context context) {
		long s = t();
		boolean r = manager.isDetectablePartner( context);
		s = t() - s;
		out( "isDetectablePartner(Context)", s);
		return r;
	}
}
