/*
 * Stand-in for org.ssonet.net.CryptoTools of the SSONET framework: the certificate test.
 */
package org.ssonet.net;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class CryptoTools {

  /** Returns if certificate is signed with the key's private half, throws otherwise. */
  public static void testCertificate(X509Certificate certificate, PublicKey key)
    throws GeneralSecurityException {
    certificate.verify(key);
  }
}
