/*
 * Stand-in for the P3P policy library's expiry date (org.p4pp), which no registry serves.
 * Rule matching does not read a policy's EXPIRY element, so nothing is kept.
 */
package org.p4pp.p3p.document;

import org.jdom.Element;

public class ExpiryDate {

  /** A policy without EXPIRY element. */
  public ExpiryDate() {
  }

  public ExpiryDate(Element expiry) {
  }
}
