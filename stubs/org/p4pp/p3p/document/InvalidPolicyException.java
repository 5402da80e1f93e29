/*
 * Stand-in for the P3P policy library's exception (org.p4pp), which no registry serves:
 * thrown when a policy cannot be evaluated.
 */
package org.p4pp.p3p.document;

public class InvalidPolicyException extends Exception {

  public InvalidPolicyException(String message) {
    super(message);
  }
}
