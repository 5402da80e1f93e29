package idman.neg;

/**
 * Callbacks from a handler. allowSend lets the listener refuse to send a single attribute, and the
 * notify methods report attributes that were actually sent or received.
 */
public interface NegotiationListener {

	/**
	 * method which indicates that an attribute was sent to the partner.
	 * 
	 * @param purpose List of purposes that will be expressed in POLICY
	 * @param recipient List of recipients expressed in POLICY
	 * @param retention List of retentions expressed in POLICY
	 * @param urlAttribute URL identifying the attribute
	 */
	public void notifySent(String[] purpose, String[] recipient, String[] retention, String urlAttribute);

	/**
	 * method which indicates that an attribute was successfully received
	 * 
	 * @param purpose List of purposes that will be expressed in POLICY
	 * @param recipient List of recipients expressed in POLICY
	 * @param retention List of retentions expressed in POLICY
	 * @param urlAttribute URL identifying the attribute
	 */
	public void notifyReceived(String[] purpose, String[] recipient, String[] retention, String urlAttribute);

	/**
	 * method which asks whether an attribute may be sent
	 * 
	 * @param purposelist List of purposes that will be expressed in POLICY
	 * @param recipientlist List of recipients expressed in POLICY
	 * @param retentionlist List of retentions expressed in POLICY
	 * @param urlAttribute URL identifying the attribute
	 * @return true, if attribute is allowed to send
	 */
	public boolean allowSend(String[] purposelist, String[] recipientlist, String[] retentionlist, String urlAttribute);
	
}
