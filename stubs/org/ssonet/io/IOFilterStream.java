/*
 * Stand-in for org.ssonet.io.IOFilterStream of the SSONET framework: the base of the filter that
 * a context (SSONETContext.setIOFilterStream) puts between the application and its connection.
 */
package org.ssonet.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ssonet.net.SSONETProtocolStream;

/**
 * One filter serves one connection of its context. Once the handshake is done, before state 2,
 * the connection calls open with itself. Then
 * <ul>
 * <li>the application's bytes pass through filterInput/filterOutput, unchanged unless a subclass
 * wraps them;</li>
 * <li>send carries a message of the filter's own to the partner's filter, on the same
 * connection;</li>
 * <li>receive is called with each message of the partner's filter, in the connection's reader
 * thread, also while no application thread reads. It must not itself wait for a further message
 * (the reader delivers it only after receive returns): answer with send, or hand the message to
 * a waiting thread.</li>
 * </ul>
 * The end of the connection is reported as state 3 to the context's ConnectionListeners; send
 * then throws an IOException. For example, a filter that asks and waits for the answer:
 * <pre>
 * class Ask extends IOFilterStream {
 *   private byte[] answer = null;
 *   public synchronized byte[] ask(byte[] question) throws Exception {
 *     answer = null;
 *     send(question);
 *     while (answer == null) wait();
 *     return answer;
 *   }
 *   public synchronized void receive(byte[] message) {
 *     if (message[0] == '?') {
 *       try { send(new byte[] {'!'}); } catch (IOException e) {}
 *     }
 *     else { answer = message; notifyAll(); }
 *   }
 * }
 * </pre>
 */
public class IOFilterStream {

  private SSONETProtocolStream connection = null;

  /** Called by the connection; a subclass that overrides it calls super.open. */
  public void open(SSONETProtocolStream connection) {
    this.connection = connection;
  }

  /** Sends a message to the partner's filter. */
  protected void send(byte[] message) throws IOException {
    if (connection == null) throw new IOException("filter not connected");
    connection.sendFilterMessage(message);
  }

  /** A message of the partner's filter; ignored unless overridden. */
  public void receive(byte[] message) {
  }

  /** The application's input as the application reads it. */
  public InputStream filterInput(InputStream in) {
    return in;
  }

  /** The application's output as the application writes it. */
  public OutputStream filterOutput(OutputStream out) {
    return out;
  }
}
