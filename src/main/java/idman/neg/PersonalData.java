package idman.neg;

/**
 * Attribute store keyed by attribute URL, with values in XML form. NegotiationManager passes one
 * instance to all of its handlers, so a set is visible across sessions.
 */
public interface PersonalData {
	
	/**
	 * used by the negotiation framework to get an Attribute for a supplied URL
	 * @param urlAttribute
	 * @return if != null returns the data in xml-format
	 */
	public byte[] get(String urlAttribute);
	
	/**
	 * used by the negotiation framework to store data for an attribute
	 * @param urlAttribute
	 * @param data
	 */
	public void set(String urlAttribute, byte[] data);
	
	/**
	 * returns all URLs for which the MAP contains values
	 */
	public String[] keys();
	
	/**
	 * checks if a given URL is contained inside of the underlying Map
	 * @param urlAttribute
	 * @return Map.containsKey(Object)
	 */
	public boolean containsKey(String urlAttribute);
	
}
