/*
 * Stand-in for org.ssonet.net.impl.SSONETServerClientSocket of the SSONET framework: the server's
 * end of an accepted SSONET connection.
 */
package org.ssonet.net.impl;

import org.ssonet.net.SSONETContext;

public class SSONETServerClientSocket extends SSONETClientSocket {

  /** The context the server's factory made for this connection. */
  public SSONETContext getContext() {
    return protocol.getContext();
  }
}
