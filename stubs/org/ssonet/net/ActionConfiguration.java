/*
 * Stand-in for org.ssonet.net.ActionConfiguration of the SSONET framework: the levels (0 to 6;
 * from 3 on a goal is wanted) of the security goals one action asks for.
 */
package org.ssonet.net;

/**
 * Goal indices of getSecurityGoalLevel: 0 confidentiality, 1 accountability of own messages
 * (signing), 2 accountability of the partner's messages (accepting), 3 anonymity, 4 integrity.
 * Both accountability goals share one level.
 */
public class ActionConfiguration {

  final int confidentiality, integrity, accountability, anonymity;

  public ActionConfiguration(int confidentiality, int integrity, int accountability,
    int anonymity) {
    this.confidentiality = confidentiality;
    this.integrity = integrity;
    this.accountability = accountability;
    this.anonymity = anonymity;
  }

  public int getSecurityGoalLevel(int goal) {
    switch (goal) {
      case 0: return confidentiality;
      case 1:
      case 2: return accountability;
      case 3: return anonymity;
      case 4: return integrity;
      default: throw new IllegalArgumentException("security goal " + goal);
    }
  }
}
