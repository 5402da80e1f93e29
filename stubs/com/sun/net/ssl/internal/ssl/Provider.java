/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, which JDK 17 no longer has.
 * JDK 17 registers its own JSSE provider "SunJSSE" by default; this stand-in carries
 * that name and nothing else, so Security.addProvider(new Provider()) adds nothing.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

  public Provider() {
    super("SunJSSE", "17", "stand-in: JSSE is built into the JDK");
  }
}
