/*
 * Stand-in for org.ssonet.net.AnonymityListener of the SSONET framework. The stand-in has no
 * anonymity service, so it never fires these events.
 */
package org.ssonet.net;

public interface AnonymityListener {

  void anonymityLevelChanged(SSONETContext context, int level);

  /** state: 0 normal, 1 warning, 2 abort. */
  void anonymityStateChanged(SSONETContext context, int state);
}
