/*
 * Stand-in for the P3P policy library's expiry date (org.p4pp), which no registry serves.
 * It keeps the EXPIRY element of a policy document, or none; rule matching does not read it.
 */
package org.p4pp.p3p.document;

import org.jdom.Element;

public class ExpiryDate {

  private Element expiry;

  /** A policy without EXPIRY element. */
  public ExpiryDate() {
  }

  public ExpiryDate(Element expiry) {
    this.expiry = expiry;
  }
}
