/*
 * Keeps one NegotiationHandler per session ID, each built through NegotiationHandlerFactory from
 * the personal data, ruleset and strategy given at construction. A session starts either
 * explicitly, with the handler seeded from the request's required data, or lazily on the first
 * handleRequest for an unknown ID. With selfinit set, lazy start is allowed only for IDs handed
 * out by getSessionID. Later requests on an ID reach the same handler. The per-session lookups
 * forward to that handler and return null when the ID has no session.
 */
package idman.neg;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.w3c.dom.Document;

public class NegotiationManager {

	/**
	 * Maps session ID to handler. Because it is a Hashtable, a null session ID throws
	 * NullPointerException at containsKey or get.
	 */
	private Hashtable negotiationsession = null;
	
	private PersonalData personalData = null;
	private Document ruleset = null;
	private Random random = null;
	private String negotiationstrategy = null;
	/**
	 * When true, handleRequest creates sessions only for IDs already issued by getSessionID.
	 */
	private boolean selfinit;
	/**
	 * Holds the IDs issued by getSessionID; an ID leaves only through removeNegotiationSession.
	 */
	private Vector sessionIDs = new Vector();
	
	public NegotiationManager(
			PersonalData personalData, 
			Document ruleset,
			String strategy,
			boolean selfinit) throws Exception {
		this.negotiationsession = new Hashtable();
		random = new SecureRandom();
		this.personalData = personalData;
		this.ruleset = ruleset;
		negotiationstrategy = strategy;
		this.selfinit = selfinit;
	}
	
	public NegotiationResult handleRequest(Document incomingP3PRequest, String sessionID, NegotiationListener listener) throws Exception {
		NegotiationHandler handler = null;
		// For an existing session the listener argument is not attached, so listeners for it must
		// go through addListener.
		if(negotiationsession.containsKey(sessionID)) {
			handler = (NegotiationHandler)negotiationsession.get(sessionID);
		} else if(selfinit) {
			// An ID that was never issued gets no handler and ends the call here.
			if(!sessionIDs.contains(sessionID))
				throw new Exception("ERROR selfinit=true, cant find given sessionID:"+sessionID);
			handler = NegotiationHandlerFactory.newNegotiationHandler(personalData, ruleset, negotiationstrategy);
			handler.addListener(listener);
			negotiationsession.put(sessionID, handler);
		} else {
			// Without selfinit, any ID, issued or not, starts a new session on first use.
			handler = NegotiationHandlerFactory.newNegotiationHandler(personalData, ruleset, negotiationstrategy);
			handler.addListener(listener);
			negotiationsession.put(sessionID, handler);
		}
		return handler.negotiate(incomingP3PRequest);
	}
	
	public String startNegotiationSession(Document incomingP3PRequest) 
	throws Exception {
		String sessionID = getSessionID();		
		// The ID comes from getSessionID, so it is also recorded in sessionIDs and later
		// handleRequest calls find the stored handler.
		startNegotiationSessionWithGivenSessionID(sessionID, incomingP3PRequest);
		return sessionID;
	}
	
	public void startNegotiationSessionWithGivenSessionID(String sessionID, Document incomingP3PRequest) 
			throws Exception {
		NegotiationHandler handler;
		// No listener is attached here, and any handler already stored under the same ID is
		// replaced.
		handler = NegotiationHandlerFactory.newNegotiationHandler(personalData, ruleset, negotiationstrategy);
		handler.setInitialRequiredData(incomingP3PRequest);
		negotiationsession.put(sessionID, handler);		
	}
	
	/**
	 * Ends the session of the ID, if there is one, and drops the ID from sessionIDs, so under
	 * selfinit it starts no new session.
	 */
	public void removeNegotiationSession(String sessionID) {
		if(negotiationsession.containsKey(sessionID)) {
			negotiationsession.remove(sessionID);
		}
		sessionIDs.remove(sessionID);
	}
	
	public Map getReceivedDataToSession(String sessionID) {
		if(negotiationsession.containsKey(sessionID)) {
			return ((NegotiationHandler)negotiationsession.get(sessionID)).getReceivedData();
		}
		return null;
	}
	
	public Map getSentDataToSession(String sessionID) {
		if(negotiationsession.containsKey(sessionID)) {
			return ((NegotiationHandler)negotiationsession.get(sessionID)).getSentData();
		}
		return null;
	}
	/**
	 * The key argument is passed on as the URL and data as the field; the same holds for the other
	 * lookups below.
	 */
	public String[] getReceivedRecipient(String sessionID, String key, String data) {
		if(negotiationsession.containsKey(sessionID)) {
			return ((NegotiationHandler)negotiationsession.get(sessionID)).getReceivedRecipient(key,data);
		}
		return null;		
	}
	public String[] getReceivedPurpose(String sessionID, String key, String data) {
		if(negotiationsession.containsKey(sessionID)) {
			return ((NegotiationHandler)negotiationsession.get(sessionID)).getReceivedPurpose(key,data);
		}
		return null;		
	}
	public String[] getReceivedRetention(String sessionID, String key) {
		if(negotiationsession.containsKey(sessionID)) {
			return ((NegotiationHandler)negotiationsession.get(sessionID)).getReceivedRetention(key);
		}
		return null;		
	}

	public String[] getSentRecipient(String sessionID, String key, String data) {
		if(negotiationsession.containsKey(sessionID)) {
			return ((NegotiationHandler)negotiationsession.get(sessionID)).getSentRecipient(key,data);
		}
		return null;		
	}
	public String[] getSentPurpose(String sessionID, String key, String data) {
		if(negotiationsession.containsKey(sessionID)) {
			return ((NegotiationHandler)negotiationsession.get(sessionID)).getSentPurpose(key,data);
		}
		return null;		
	}
	public String[] getSentRetention(String sessionID, String key) {
		if(negotiationsession.containsKey(sessionID)) {
			return ((NegotiationHandler)negotiationsession.get(sessionID)).getSentRetention(key);
		}
		return null;		
	}

	public String getSessionID() {
		// A random long written in decimal, for example "-4213", so an ID may start with a minus
		// sign.
		String sessionID = new Long(random.nextLong()).toString();
		sessionIDs.addElement(sessionID);
		return sessionID;
	}

	/**
	 * adds a Listener to the given negotiation session<br>
	 * @see NegotiationListener
	 */
	public void addListener(String sessionID, NegotiationListener listener) {
		// For an unknown session ID this does nothing.
		NegotiationHandler impl = (NegotiationHandler)negotiationsession.get(sessionID);
		if(impl != null) {
			impl.addListener(listener);
		}
	}
	/**
	 * removes a Listener from the given negotiation session<br>
	 * @see #addListener(String, NegotiationListener) addListener
	 */
	public void removeListener(String sessionID, NegotiationListener listener) {
		NegotiationHandler impl = (NegotiationHandler)negotiationsession.get(sessionID);
		if(impl != null) {
			impl.removeListener(listener);
		}
	}
	
}
