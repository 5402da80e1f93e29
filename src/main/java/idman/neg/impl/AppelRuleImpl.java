/*
 * Wraps one APPEL RULE element from a DOM tree. The constructor first pulls an optional
 * DATA-REQUEST out of the rule, recording the data refs and the recipient, purpose and retention
 * it demands, and removes it from the tree. It then converts the remaining element to JDOM to
 * build the library rule used by fires. The behavior and named data are read again from the kept
 * DOM element on every call, so those getters can throw at any time if the element lacks them. The
 * required-data getters return the recorded values only when the behavior is negotiate, and null
 * otherwise.
 */
package idman.neg.impl;

import idman.p3p.element.PurposeElement;
import idman.p3p.element.RecipientElement;
import idman.p3p.element.RetentionElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.input.DOMBuilder;
import org.p4pp.p3p.appel.ruleset.AppelRule;
import org.p4pp.p3p.appel.ruleset.Evidence;
import org.p4pp.p3p.appel.ruleset.InvalidRulesetException;
import org.p4pp.p3p.document.InvalidPolicyException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a APPEL rule
 */
public class AppelRuleImpl {
	/**
	 * Static, so setting it turns on diagnostic output for every rule at once.
	 */
	public static boolean debug = false;
	public static final String
		REQUEST = "request",
		BLOCK = "block",
		LIMITED = "limited",
		NEGOTIATE = "negotiate";

	private AppelRule rule = null;
	/**
	 * Data refs from the DATA-REQUEST; stays null when the rule has zero or several DATA-REQUEST
	 * elements.
	 */
	private List requiredData = null;
	private Element element = null;
	/**
	 * Local names of the P3P children of the first RECIPIENT in the last parsed STATEMENT; null
	 * when the DATA-REQUEST has no STATEMENT.
	 */
	private String[] requiredRecipient = null;
	private String[] requiredPurpose = null;
	private String requiredRetention = null;

	/**
	 * Builds a Rule
	 */
	public AppelRuleImpl(Element e) throws Exception {
		// Must run before the JDOM conversion: it removes the DATA-REQUEST from e, so the library
		// rule and getRuleNamedData never see the DATA elements inside it.
		fillRequiredData(e);
		rule = new AppelRule(builtElement(e));
		element = e;
	}

	/**
	 * evaluates wether this Rule fires on the collected Evidence
	 * @param ev collected Evidence
	 * @return wether or not this Rule fires or not
	 */
	public boolean fires(Evidence ev) throws InvalidRulesetException, InvalidPolicyException {
		boolean result = false;

		// The outcome comes only from the library rule; the debug block below cannot change it,
		// since its exceptions are caught and printed.
		result = rule.fires(ev);

		if (debug && result) {
			try {
				System.out.println("Rule fires: ");
				System.out.println("- Name:        " + getRuleNamedData());
				System.out.println("- Behavior:    " + getBehavior());
				if (NEGOTIATE.equals(getBehavior())) { 
					System.out.println("- Data:        " + getRequiredData());
					System.out.println("  - Recipient: " + Arrays.asList(requiredRecipient)); 
					System.out.println("  - Purpose:   " + Arrays.asList(requiredPurpose)); 
					System.out.println("  - Retention: " + requiredRetention); 
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * returns the named behavior
	 * @return behavior
	 */
	String getBehavior() throws Exception {
		String s = null;
		// Three lookups in turn: the namespaced attribute, then the literal prefixed name, then
		// the bare name; DOM returns an empty string for a missing attribute, which the length
		// checks treat as absent.
		s = element.getAttributeNS("http://www.w3.org/2001/02/APPELv1", "behavior");
		if ((s == null) || (s.length() < 1)) {
			// File is probably not namespace-aware
			s = element.getAttribute("appel:behavior");
		}
		if ((s == null) || (s.length() < 1)) {
			s = element.getAttribute("behavior");
		}
		if ((s == null) || (s.length() < 1)) {
			throw new Exception("Invalid Rule: no behavior");
		} else {
			// Returns the shared constant rather than s, so callers comparing with equals or by
			// identity both match; any other spelling, e.g. "Block", is rejected.
			if (s.equals(REQUEST)) {
				return REQUEST;
			} else if (s.equals(BLOCK)) {
				return BLOCK;
			} else if (s.equals(LIMITED)) {
				return LIMITED;
			} else if (s.equals(NEGOTIATE)) {
				return NEGOTIATE;
			} else {
				throw new Exception("Invalid Rule: invalid behavior");
			}
		}
	}

	/**
	 * if the behavior is negotiate, then this returnes the Data in the rule
	 * returns null otherwise
	 * @return list of needed names of data values
	 */
	List getRequiredData() throws Exception {
		if (getBehavior().equals(NEGOTIATE)) {
			return requiredData;
		} else {
			return null;
		}
	}

	String[] getRequiredRecipient() throws Exception {
		if (getBehavior().equals(NEGOTIATE)) {
			return requiredRecipient;
		} else {
			return null;
		}
	}

	String[] getRequiredPurpose() throws Exception {
		if (getBehavior().equals(NEGOTIATE)) {
			return requiredPurpose;
		} else {
			return null;
		}
	}

	String getRequiredRetention() throws Exception {
		if (getBehavior().equals(NEGOTIATE)) {
			return requiredRetention;
		} else {
			return null;
		}
	}

	/**
	 * returns the name of data in this rule
	 * @return name of the data value
	 */
	String getRuleNamedData() throws Exception {
		NodeList nl = null;
		// Counted after the constructor removed the DATA-REQUEST, so only the rule's own DATA
		// elements count; zero, or two or more, fail.
		nl = element.getElementsByTagNameNS("http://www.w3.org/2002/01/P3Pv1", "DATA");
		if (nl == null) {
			throw new Exception("Empty DATA Tag for " + getBehavior());
		}
		if (nl.getLength() != 1) {
			throw new Exception("Invalid DATA Tag for " + getBehavior() + ": " + nl.getLength());
		}
		String l = null;
		// The ref is read as a P3P-namespaced attribute; a ref attribute written without a
		// namespace prefix has no namespace, yields an empty string and fails here.
		l = ((Element)nl.item(0)).getAttributeNS("http://www.w3.org/2002/01/P3Pv1", "ref");
		if ((l == null) || (l.length() < 1)) {
			throw new Exception("Invalid name in DATA Tag for " + getBehavior());
		}
		return l;
	}

	/**
	 * gets the data elements for a negotiate rule and saves his values into requiredData
	 */
	private void fillRequiredData(Element e) {
		// Searches all descendants; exactly one match is parsed and removed, otherwise the
		// required fields stay null and a negotiate rule reports no required data.
		NodeList nl = e.getElementsByTagNameNS("http://www.w3.org/2002/01/P3Pv1", "DATA-REQUEST");
		if (nl.getLength() != 0) {
			if (nl.getLength() == 1) {
				parseStatements((Element)nl.item(0));
				// removeChild works only when the DATA-REQUEST is a direct child of e; DOM throws
				// for a deeper one.
				e.removeChild(nl.item(0));
			} else {
				if (debug) {
					System.out.println("more than one data request found for negotiate");
				}
			}
		}
	}

	private void parseStatements(Element e) {
		NodeList l = e.getElementsByTagNameNS("http://www.w3.org/2002/01/P3Pv1", "STATEMENT");
		// Each STATEMENT overwrites all four required fields, so with several statements only the
		// last one's values remain.
		for (int i = 0; i < l.getLength(); i++) {
			parseStatement((Element)l.item(i));
		}
		// Without any STATEMENT, every DATA below the DATA-REQUEST is taken directly, and
		// recipient, purpose and retention stay null.
		if (l.getLength() == 0) {
			requiredData = new ArrayList();
			NodeList l2 = e.getElementsByTagNameNS("http://www.w3.org/2002/01/P3Pv1", "DATA");
			for (int i = 0; i < l2.getLength(); i++) {
				requiredData.add(((Element)l2.item(i)).getAttributeNS("http://www.w3.org/2002/01/P3Pv1", "ref"));
			}
			return;
		}
	}

	private void parseStatement(Element e) {
		NodeList l = e.getElementsByTagNameNS("http://www.w3.org/2002/01/P3Pv1", "RECIPIENT");
		if (debug) { System.out.println("Recipients: " + l.getLength()); }
		NodeList l1 = e.getElementsByTagNameNS("http://www.w3.org/2002/01/P3Pv1", "PURPOSE");
		if (debug) { System.out.println("Purposes: " + l1.getLength()); }
		NodeList l2 = e.getElementsByTagNameNS("http://www.w3.org/2002/01/P3Pv1", "RETENTION");
		if (debug) { System.out.println("Retentions: " + l2.getLength()); }
		NodeList l3 = e.getElementsByTagNameNS("http://www.w3.org/2002/01/P3Pv1", "DATA-GROUP");
		if (debug) { System.out.println("Datagroups: " + l3.getLength()); }
		// Only the first DATA-GROUP is searched for DATA refs, and only the first RECIPIENT,
		// PURPOSE and RETENTION are parsed.
		e = (Element)l3.item(0);

		requiredData = new ArrayList();
		NodeList datas = e.getElementsByTagNameNS("http://www.w3.org/2002/01/P3Pv1", "DATA");
		if (debug) { System.out.println("Datas: " + datas.getLength()); }
		requiredRecipient = parseRecipient((Element)l.item(0));
		requiredPurpose = parsePurpose((Element)l1.item(0));
		requiredRetention = parseRetention((Element)l2.item(0));
		for (int i = 0; i < datas.getLength(); i++) {
			requiredData.add(((Element)datas.item(i)).getAttributeNS("http://www.w3.org/2002/01/P3Pv1", "ref"));
		}
	}

	/**
	 * Returns names in document order with duplicates kept, e.g. children ours and same give
	 * {"ours", "same"}; an element with no such children gives an empty array, not null.
	 */
	private String[] parseRecipient(Element e) {
		String[] result = new String[0];
		List temp = new ArrayList(10);
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e2 = (Element)n;
				String name = null;
				// Only element children in the P3P namespace are collected, each by its local name.
				if ("http://www.w3.org/2002/01/P3Pv1".equals(e2.getNamespaceURI())) {
					name = e2.getLocalName();
					if (!RecipientElement.isPredefined(name)) {
						name = e2.getLocalName();
					}
					temp.add(name);
				}
			}
		}
		return (String[])temp.toArray(result);
	}

	/**
	 * Same collection as parseRecipient, applied to the PURPOSE children.
	 */
	private String[] parsePurpose(Element e) {
		String[] result = new String[0];
		List temp = new ArrayList(10);
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e2 = (Element)n;
				String name = null;
				if ("http://www.w3.org/2002/01/P3Pv1".equals(e2.getNamespaceURI())) {
					name = e2.getLocalName();
					if (!PurposeElement.isPredefined(name)) {
						name = e2.getLocalName();
					}
					temp.add(name);
				}
			}
		}
		return (String[])temp.toArray(result);
	}

	/**
	 * Returns the first P3P child whose local name RetentionElement accepts as predefined, or null
	 * when none is; later children are ignored.
	 */
	private String parseRetention(Element e) {
		String result = null;
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e2 = (Element)n;
				String name = null;
				if ("http://www.w3.org/2002/01/P3Pv1".equals(e2.getNamespaceURI())) {
					name = e2.getLocalName();
					if (RetentionElement.isPredefined(name)) {
						result = name;
						break;
					}
				}
			}
		}
		return result;
	}

   /**
    * Converts the DOM subtree to JDOM, the form the library's AppelRule constructor takes.
    */
   private static org.jdom.Element builtElement(Element e){
      DOMBuilder builder = new DOMBuilder();
      return builder.build(e);
   }

}
