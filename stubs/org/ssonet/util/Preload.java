/*
 * Stand-in for org.ssonet.util.Preload of the SSONET framework: a thread, started at once, that
 * loads what the first connection needs while the program sets itself up; join waits for it.
 */
package org.ssonet.util;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class Preload extends Thread {

  public Preload() {
    start();
  }

  public void run() {
    try {
      CertificateFactory.getInstance("X.509");
    }
    catch (CertificateException e) {
      // the handshake will report it
    }
  }
}
