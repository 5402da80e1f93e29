/*
 * Stand-in for the APPEL library's evidence (org.p4pp), which no registry serves:
 * the policy of the partner that the rules of a ruleset are evaluated on.
 */
package org.p4pp.p3p.appel.ruleset;

import java.net.URL;

import org.p4pp.p3p.document.Policy;

public class Evidence {

  private Policy policy;

  public Evidence(URL location, Policy policy) {
    this.policy = policy;
  }

  public Policy getPolicy() {
    return policy;
  }
}
