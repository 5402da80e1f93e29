/*
 * Stand-in for the APPEL library's exception (org.p4pp), which no registry serves:
 * thrown when a rule cannot be evaluated.
 */
package org.p4pp.p3p.appel.ruleset;

public class InvalidRulesetException extends Exception {

  public InvalidRulesetException(String message) {
    super(message);
  }
}
