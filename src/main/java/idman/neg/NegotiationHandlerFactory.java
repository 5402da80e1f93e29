/*
 * Maps short strategy names to handler class names in a static table that starts with one entry.
 * Handlers are built by reflection and have init called on them before they are returned. Further
 * strategies can be registered at runtime as name-to-class pairs.
 */
package idman.neg;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;

public class NegotiationHandlerFactory {

	public static final String RELEVANTSTRATEGY = "RELEVANTSTRATEGY";
	
	private static Hashtable allnames = null;
	
	static {
		allnames = new Hashtable(2);
		allnames.put(RELEVANTSTRATEGY, "idman.neg.impl.RelevantNegotiationHandler");
	}
	
	public static NegotiationHandler newNegotiationHandler(PersonalData attributecontainer, Document ruleset, String strategy) throws Exception {
		// A null, empty or unregistered name fails here, before any class is loaded.
		if(strategy == null || strategy.equals("") || !allnames.containsKey(strategy)) { 
			throw new Exception("ERROR: could not find "+strategy+" strategy");
		}
		Class handlerclass = Class.forName((String)allnames.get(strategy));
		// newInstance needs a public no-argument constructor, and the cast fails if the loaded
		// class does not implement NegotiationHandler.
		NegotiationHandler handlerobj = (NegotiationHandler)handlerclass.newInstance();
		handlerobj.init(attributecontainer,  ruleset);
		return handlerobj;
	}
	
	public static String[] getNamesOfImplementedStrategies() {
		Enumeration enumeration = allnames.keys();
		String[] result = new String[allnames.size()];
		ArrayList list = new ArrayList();
		while(enumeration.hasMoreElements()) {
			list.add(enumeration.nextElement());
		}
		// The names come out in Hashtable key order, which is unspecified.
		result = (String[])list.toArray(result);
		return result;
	}
	
	public static void addNewNegotiationHandler(String classname, String shortname) {
		// Reusing a short name replaces its earlier class, and the class name is not checked until
		// newNegotiationHandler loads it.
		allnames.put(shortname, classname);
	}
}
