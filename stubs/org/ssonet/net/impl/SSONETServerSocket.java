/*
 * Stand-in for org.ssonet.net.impl.SSONETServerSocket of the SSONET framework: a TCP server
 * socket that runs the SSONET handshake (see org.ssonet.net.SSONETProtocolStream) on every
 * connection it accepts, without encryption.
 */
package org.ssonet.net.impl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.ssonet.net.SSONETContextFactory;

public class SSONETServerSocket extends ServerSocket {

  private final SSONETContextFactory factory;

  public SSONETServerSocket(int port, SSONETContextFactory factory) throws IOException {
    super(port);
    this.factory = factory;
  }

  /**
   * Accepts a connection, gets its context from the factory and runs the handshake as server,
   * calling the context's listeners in this thread. Returns an SSONETServerClientSocket once the
   * connection is running (state 2); a connection whose handshake fails is closed and the next
   * one accepted.
   */
  public Socket accept() throws IOException {
    while (true) {
      SSONETServerClientSocket socket = new SSONETServerClientSocket();
      implAccept(socket);
      try {
        socket.open(factory.createContext(), true);
        return socket;
      }
      catch (IOException e) {
        System.err.println("SSONETServerSocket: handshake failed: " + e);
      }
    }
  }
}
