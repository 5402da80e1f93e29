/*
 * Loads an APPEL ruleset document into one AppelRuleImpl per top-level RULE and evaluates a P3P
 * policy against them. evaluateDocument runs two passes over the rules: the first collects the
 * data named by firing block rules and lets the callback veto the exchange. The second, run only
 * when some rule fired and no veto happened, sorts request and negotiate rules into allowed data
 * and into data still to be requested. The allowed and required lists, the block flag and the
 * per-data recipient and purpose maps are rebuilt on each call and read through the getters
 * afterwards, so they reflect only the latest evaluation; the lists and maps are null before the
 * first.
 */
package idman.neg.impl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.p4pp.p3p.appel.ruleset.Evidence;
import org.p4pp.p3p.document.ExpiryDate;
import org.p4pp.p3p.document.Policy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class handels all Rules of an APPEL RuleSet
 */
class AppelRulesetHandler {
	public static boolean debug = false;

	private AppelRuleImpl[] rules = null;
	private boolean blockrulefires = false;
	private List allowedData = null;
	private List requiredData = null;
	/**
	 * Maps each required data ref to a map from retention to the recipients demanded for it;
	 * requiredPurpose has the same shape for purposes.
	 */
	private Map requiredRecipient = null;
	private Map requiredPurpose = null;
	/**
	 * Named data of every rule, filled once at construction and used by describesAll.
	 */
	private Set describedData = null;

	private void addRecipient(String key, String retention, String[] recipient) {
		Map m = (Map)requiredRecipient.get(key);
		if (m == null) {
			m = new HashMap();
			requiredRecipient.put(key, m);
		}

		// Repeated demands for the same ref and retention are concatenated with duplicates kept:
		// old {"ours"} plus {"ours", "same"} gives {"ours", "ours", "same"}.
		String[] old = (String[])m.get(retention);
		if (old != null) {
			String[] tmp = new String[old.length + recipient.length];
			System.arraycopy(old, 0, tmp, 0, old.length);
			System.arraycopy(recipient, 0, tmp, old.length, recipient.length);
			m.put(retention, tmp);
		} else {
			m.put(retention, recipient);
		}
	}

	private void addPurpose(String key, String retention, String[] purpose) {
		Map m = (Map)requiredPurpose.get(key);
		if (m == null) {
			m = new HashMap();
			requiredPurpose.put(key, m);
		}

		String[] old = (String[])m.get(retention);
		if (old != null) {
			String[] tmp = new String[old.length + purpose.length];
			System.arraycopy(old, 0, tmp, 0, old.length);
			System.arraycopy(purpose, 0, tmp, old.length, purpose.length);
			m.put(retention, tmp);
		} else {
			m.put(retention, purpose);
		}
	}

	/**
	 * Lists the retentions stored for key in the recipient map, in HashMap order; an unknown key
	 * gives an empty array.
	 */
	String[] getRetention(String key) {
		Map m = (Map)requiredRecipient.get(key);
		if (m == null) {
			return new String[0];
		}

		String[] result = (String[])m.keySet().toArray(new String[0]);
		return result;
	}

	/**
	 * Expects key to have been stored by the last evaluation, such as one taken from
	 * getRequiredData; the retention should come from getRetention, else the result is null.
	 */
	String[] getRecipient(String key, String retention) {
		String[] result = (String[])((Map)requiredRecipient.get(key)).get(retention);
		return result;
	}

	String[] getPurpose(String key, String retention) {
		String[] result = (String[])((Map)requiredPurpose.get(key)).get(retention);
		return result;
	}

	/**
	 * True when each element of c is the named data of some rule; an empty collection gives true.
	 */
	boolean describesAll(Collection c) {
		return describedData.containsAll(c);
	}

	/**
	 * Builds the RulesetHandler by a P3P RuleSet
	 * @param ruleset P3P RuleSet
	 */
	AppelRulesetHandler(Document ruleset) throws Exception {
		Element root = ruleset.getDocumentElement();
		if (("RULESET".equals(root.getLocalName())) && ("http://www.w3.org/2001/02/APPELv1".equals(root.getNamespaceURI()))) {
			// Only direct children of RULESET are considered; getRuleNamedData runs for each rule
			// here, so a rule without exactly one DATA makes construction fail.
			setRuleArray(root.getChildNodes());
		} else {
			throw new Exception("Invalid Document: no RuleSet Tag");
		}
	}

	private void setRuleArray(NodeList nodelist) throws Exception {
		ArrayList rulelist = new ArrayList();
		describedData = new HashSet();
		for (int i = 0; i < nodelist.getLength(); i++) {
			Node node = nodelist.item(i);
			if (("RULE".equals(node.getLocalName())) && ("http://www.w3.org/2001/02/APPELv1".equals(node.getNamespaceURI()))) {
				AppelRuleImpl ari = new AppelRuleImpl((Element)node);
				rulelist.add(ari);
				describedData.add(ari.getRuleNamedData());
			}
		}
		rules = (AppelRuleImpl[])rulelist.toArray(new AppelRuleImpl[rulelist.size()]);
	}

	/**
	 * Evaluating the Evidence from a P3P-Privacy Policy against the Rules in a RuleSet
	 * @param p3pdocument P3P Privacy Policy Document
	 */
	public void evaluateDocument(Element p3pdocument, Map receivedRecipient, Map receivedPurpose, NegotiationHandlerImpl callback, NegotiationHandlerImpl.Mapper mapper) throws Exception {
		// All result state is replaced per call, so results from an earlier document are dropped.
		requiredData = new ArrayList(rules.length);
		allowedData = new ArrayList(rules.length);
		requiredRecipient = new HashMap();
		requiredPurpose = new HashMap();

		Evidence e = getEvidenceFromDocument(p3pdocument);
		boolean fired = false;

		List l = new LinkedList();
		for (int i = 0; i < rules.length; i++) {
			AppelRuleImpl rule = rules[i];
			// First pass: only firing block rules matter here, and their named data is collected
			// for the callback.
			if (rule.fires(e)) {
				fired = true;
				if (rule.getBehavior().equals(AppelRuleImpl.BLOCK)) {
					String id = rule.getRuleNamedData();
					l.add(id);
				}
			}
		}
		// A veto needs at least one firing block rule, a callback, and allowSend returning false;
		// with no callback, the blocked data is accepted into allowedData.
		blockrulefires = ((l.size() > 0) && (callback != null) && (!callback.allowSend(l, mapper)));
		if (!blockrulefires) {
			allowedData.addAll(l);
		}

		if (debug) {
			System.out.println("fired: " + fired + " blockrulefires: " + blockrulefires);
		}

		// Second pass, skipped entirely on a veto or when no rule fired; fires is evaluated again
		// on the same evidence, and limited rules add nothing.
		for (int i = 0; (fired && !blockrulefires && (i < rules.length)); i++) {
			AppelRuleImpl rule = rules[i];
			if (rule.fires(e)) {
				if (rule.getBehavior().equals(AppelRuleImpl.REQUEST)) {
					if (debug) { System.out.println("request on: " + rule.getRuleNamedData()); }
					allowedData.add(rule.getRuleNamedData());
				}
				if (rule.getBehavior().equals(AppelRuleImpl.NEGOTIATE)) {
					if (debug) { System.out.println("negotiate upon: " + rule.getRuleNamedData()); }
					//if data-request: fill requiredData with datas in rule

					if (rule.getRequiredData() != null) {
						List required = rule.getRequiredData();

						// remove the data already received with the demanded recipients and purposes
						List toRequest = new ArrayList(required.size());
						toRequest.addAll(required);
						String retention = rule.getRequiredRetention();
						String[] recipient = rule.getRequiredRecipient();
						String[] purpose = rule.getRequiredPurpose();
						// clean drops refs already received with all demanded recipients and
						// purposes under this retention.
						clean(toRequest, receivedRecipient, receivedPurpose, retention, recipient, purpose);

						// If any ref remains, the rule's full list, not only what remains, is
						// required, and each ref gets the rule's recipients and purposes under its
						// retention; if all were received, the rule's named data becomes allowed.
						if (toRequest.size() != 0) {
							List keys = rule.getRequiredData();
							requiredData.addAll(keys);
							for (int j = 0; j < keys.size(); j++) {
								String key = (String)keys.get(j);
								addRecipient(key, retention, recipient);
								addPurpose(key, retention, purpose);
							}
						} else {
							allowedData.add(rule.getRuleNamedData());
						}
					} else {
						// A negotiate rule with no usable DATA-REQUEST allows its named data
						// directly.
						allowedData.add(rule.getRuleNamedData());
					}
				}
			}
		}
	}

	public List getAllowedData() {
		return allowedData;
	}

	public List getRequiredData() {
		return requiredData;
	}

	public boolean hasBlockRuleFired() {
		return blockrulefires;
	}

	/**
	 * Gets the Evidence from the P3P Privacy Policy Evidence
	 * according to the specification "A P3P preference exchange language (APPEL) 1.0"
	 * @param p3pdocument P3P Privacy Policy Document
	 */
	private Evidence getEvidenceFromDocument(Element p3pdocument) throws Exception {

		DOMBuilder builder = new DOMBuilder();
		// The policy is converted to JDOM because the library Policy and Evidence take JDOM
		// elements; the same fixed URL serves as the location of both.
		org.jdom.Element rootelement = builder.build(p3pdocument);
		URL dummy = new URL("http://localhost/dummy");
		// EXPIRY and POLICY are looked up in the root's namespace, and only the first POLICY is
		// used. A document without POLICY fails at get(0).
		org.jdom.Element expiryElement = rootelement.getChild("EXPIRY", rootelement.getNamespace());
		Namespace myNamespace = rootelement.getNamespace();

		ExpiryDate expiryDate = null;

		// Without EXPIRY the library's default ExpiryDate is used.
		if (expiryElement == null) {
			expiryDate = new ExpiryDate();
		} else {
			expiryDate = new ExpiryDate(expiryElement);
		}
		org.jdom.Element firstpolicy = (org.jdom.Element)rootelement.getChildren("POLICY", myNamespace).get(0);
		Policy police = new Policy(firstpolicy, expiryDate, dummy, null);
		Evidence evidence = new  Evidence(dummy, police);

		return evidence;
	}

	/**
	 * Writes e as XML to standard output through an identity transform, followed by a line break.
	 */
	protected void print(Element e) throws Exception {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t = tf.newTransformer();
		Result r = new StreamResult(System.out);
		Source s = new DOMSource(e);
		t.transform(s, r);
		System.out.println();
	}

	/**
	 * Expects both received maps keyed as data ref to a map from retention to a name array.
	 * Example: demanded recipient {"ours"} and purpose {"current"}; if a ref's received recipients
	 * under the same retention are {"ours", "delivery"} and its purposes {"current"}, the ref is
	 * removed, while a missing ref or retention keeps it.
	 */
	private static void clean(List what, Map receivedRecipient, Map receivedPurpose, String retention, String[] demandedRecipient, String[] demandedPurpose) {
		List toRemove = new ArrayList(what.size());

		Iterator i = what.iterator();
		while (i.hasNext()) {
			String name = (String)i.next();
			Map recM = (Map)receivedRecipient.get(name);
			Map purM = (Map)receivedPurpose.get(name);
			if ((recM != null) && (purM != null)) {
				String[] recA = (String[])recM.get(retention);		
				String[] purA = (String[])purM.get(retention);

				if ((recA != null) && (purA != null)) {
					List recL = Arrays.asList(recA);
					List purL = Arrays.asList(purA);

					if (recL.containsAll(Arrays.asList(demandedRecipient)) && purL.containsAll(Arrays.asList(demandedPurpose))) {
						toRemove.add(name);
					}
				}
			}
		}
		// Removal happens after the loop so the list is not changed while it is being iterated.
		what.removeAll(toRemove);
	}

}
