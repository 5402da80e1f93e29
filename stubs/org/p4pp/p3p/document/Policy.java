/*
 * Stand-in for the P3P policy library's policy (org.p4pp), which no registry serves.
 * It carries the POLICY element that APPEL rules are matched against.
 */
package org.p4pp.p3p.document;

import java.net.URL;

import org.jdom.Element;

public class Policy {

  private Element policy;

  /** Only the element is used by this stand-in. */
  public Policy(Element policy, ExpiryDate expiry, URL location, Object reference) {
    this.policy = policy;
  }

  public Element getElement() {
    return policy;
  }
}
