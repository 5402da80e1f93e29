/*
 * Stand-in for org.ssonet.net.SSONETContextFactory of the SSONET framework: gives the server
 * socket a fresh context for every accepted connection, before its handshake.
 */
package org.ssonet.net;

public interface SSONETContextFactory {

  SSONETContext createContext();
}
