/*
 * Stand-in for org.ssonet.net.ConnectionListener of the SSONET framework: hears the state of a
 * context's connection (2 running, 3 closed).
 */
package org.ssonet.net;

public interface ConnectionListener {

  void connectionStateChanged(SSONETContext context, int currentState);
}
