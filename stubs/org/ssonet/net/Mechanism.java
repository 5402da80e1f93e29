/*
 * Stand-in for org.ssonet.net.Mechanism of the SSONET framework: a cryptographic mechanism that
 * serves a security goal. The stand-in has none (the mechanism getters of SSONETContext answer
 * null).
 */
package org.ssonet.net;

public interface Mechanism {

  String getName();
}
