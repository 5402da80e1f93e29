/*
 * Stand-in for org.ssonet.net.SSONETContextListener of the SSONET framework: hears changes of a
 * context.
 */
package org.ssonet.net;

public interface SSONETContextListener {

  void contextChanged(SSONETContext context);
}
