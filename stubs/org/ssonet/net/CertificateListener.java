/*
 * Stand-in for org.ssonet.net.CertificateListener of the SSONET framework: asked during the
 * handshake about the partner's (test) certificate.
 */
package org.ssonet.net;

import java.security.cert.X509Certificate;

public interface CertificateListener {

  /** Answers 1 (valid), -1 (invalid: the connection is refused) or 0 (undecided). */
  int checkCertificate(SSONETContext context, X509Certificate certificate);
}
