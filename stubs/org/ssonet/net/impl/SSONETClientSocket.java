/*
 * Stand-in for org.ssonet.net.impl.SSONETClientSocket of the SSONET framework: a TCP socket that
 * runs the SSONET handshake (see org.ssonet.net.SSONETProtocolStream) before it is handed out,
 * without encryption.
 */
package org.ssonet.net.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.ssonet.net.SSONETContext;
import org.ssonet.net.SSONETProtocolStream;

/**
 * The streams carry the application's bytes through the context's filter; closing one of them
 * closes the connection, as with a plain socket.
 */
public class SSONETClientSocket extends Socket {

  SSONETProtocolStream protocol = null;

  /**
   * Connects and runs the handshake as client, calling the context's listeners in this thread;
   * returns once the connection is running (state 2).
   */
  public SSONETClientSocket(String host, int port, SSONETContext context) throws IOException {
    super(host, port);
    open(context, false);
  }

  /** Unconnected, for SSONETServerSocket.accept. */
  SSONETClientSocket() {
    super();
  }

  void open(SSONETContext context, boolean server) throws IOException {
    protocol = new SSONETProtocolStream(context, super.getInputStream(), super.getOutputStream(),
      super::close);
    protocol.handshake(server);
  }

  public InputStream getInputStream() {
    return protocol.getInputStream();
  }

  public OutputStream getOutputStream() {
    return protocol.getOutputStream();
  }

  public void close() throws IOException {
    if (protocol == null) super.close();
    else protocol.closeOut();
  }
}
