package idman.neg;

/**
 * Callbacks from a handler. allowSend lets the listener refuse to send a single attribute, and the
 * notify methods report attributes that were actually sent or received.
 */
public interface NegotiationListener {

	/**
	 * method which indicates that an attribute was sent to the partner.
	 * 
	 * @param ids URLs identifying the attributes
	 * @param recipient List of recipients expressed in POLICY
	 * @param purpose List of purposes that will be expressed in POLICY
	 * @param retention retention expressed in POLICY
	 */
	public void notifySent(String[] ids, String[] recipient, String[] purpose, String retention);

	/**
	 * method which indicates that an attribute was successfully received
	 * 
	 * @param ids URLs identifying the attributes
	 * @param recipient List of recipients expressed in POLICY
	 * @param purpose List of purposes that will be expressed in POLICY
	 * @param retention retention expressed in POLICY
	 */
	public void notifyReceived(String[] ids, String[] recipient, String[] purpose, String retention);

	/**
	 * method which asks whether an attribute may be sent
	 * 
	 * @param ids URLs identifying the attributes
	 * @param recipient List of recipients expressed in POLICY
	 * @param purpose List of purposes that will be expressed in POLICY
	 * @param retention retention expressed in POLICY
	 * @return true, if attribute is allowed to send
	 */
	public boolean allowSend(String[] ids, String[] recipient, String[] purpose, String retention);
	
}
