/*
 * Stand-in for the APPEL library's rule (org.p4pp), which no registry serves.
 * A rule fires when each of its expressions (the RULE's children outside the APPEL namespace)
 * matches the evidence's POLICY as APPEL 1.0 matches: same element name and namespace, every
 * attribute of the expression present in the evidence with the same value ("*" matches any
 * value), and, under the connective "and" (the default and the only one the project's rulesets
 * use), every sub-expression matching some child of the evidence element.
 */
package org.p4pp.p3p.appel.ruleset;

import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;
import org.p4pp.p3p.document.InvalidPolicyException;

public class AppelRule {

  private static final String APPEL = "http://www.w3.org/2001/02/APPELv1";

  private Element rule;

  public AppelRule(Element rule) {
    this.rule = rule;
  }

  public boolean fires(Evidence evidence) throws InvalidRulesetException, InvalidPolicyException {
    Element policy = evidence.getPolicy().getElement();
    if (policy == null) throw new InvalidPolicyException("no POLICY in evidence");
    for (Iterator i = rule.getChildren().iterator(); i.hasNext();) {
      Element expression = (Element) i.next();
      if (!APPEL.equals(expression.getNamespaceURI()) && !matches(expression, policy)) return false;
    }
    return true;
  }

  private static boolean matches(Element expression, Element evidence) throws InvalidRulesetException {
    if (!expression.getName().equals(evidence.getName())
        || !expression.getNamespaceURI().equals(evidence.getNamespaceURI())) return false;
    for (Iterator i = expression.getAttributes().iterator(); i.hasNext();) {
      Attribute a = (Attribute) i.next();
      if (APPEL.equals(a.getNamespaceURI())) continue;
      String value = evidence.getAttributeValue(a.getName(), a.getNamespace());
      if (value == null || !("*".equals(a.getValue()) || a.getValue().equals(value))) return false;
    }
    String connective = expression.getAttributeValue("connective", Namespace.getNamespace(APPEL));
    if (connective != null && !"and".equals(connective))
      throw new InvalidRulesetException("connective not supported: " + connective);
    for (Iterator i = expression.getChildren().iterator(); i.hasNext();) {
      Element sub = (Element) i.next();
      boolean found = false;
      for (Iterator j = evidence.getChildren().iterator(); j.hasNext() && !found;) {
        found = matches(sub, (Element) j.next());
      }
      if (!found) return false;
    }
    return true;
  }
}
