/*
 * Stand-in for org.ssonet.net.SSONETProtocolStream of the SSONET framework: the protocol of one
 * connection, over plain TCP. The framework's cryptographic mechanisms are not rebuilt: the
 * handshake only exchanges certificates, and nothing is encrypted or signed.
 */
package org.ssonet.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import org.ssonet.io.IOFilterStream;

/**
 * Wire format. Handshake, in this order: the server sends its hello (own test certificate, own
 * cipher certificate, each as int length + DER, length 0 for none); the client asks its CertificateListeners about the server's test
 * certificate, sets the partner certificates (the cipher certificate last) and sends its own
 * hello; the server does the same with the client's and answers with an int, 1 accepted or 0
 * refused. Any -1 of a listener refuses the connection; without a test certificate the listeners
 * are not asked. Afterwards frames: a byte type (1 application bytes, 2 a message between the
 * filters), an int length and the bytes. A per-connection daemon thread reads the frames, queues
 * application bytes for the input stream and hands filter messages to the context's
 * IOFilterStream, so they arrive while no application thread reads. Closing either stream, the
 * socket, closeIn or closeOut ends the whole connection, as does the partner's end; the end is
 * reported once as state 3.
 */
public class SSONETProtocolStream implements Runnable {

  private static final int DATA = 1, FILTER = 2;

  private final SSONETContext context;
  private final DataInputStream in;
  private final DataOutputStream out;
  private final Closeable socket;
  private final LinkedList<byte[]> received = new LinkedList<>();
  private int offset = 0;
  private boolean ended = false;
  private IOFilterStream filter = null;
  private InputStream appIn = null;
  private OutputStream appOut = null;

  /** socket closes the underlying connection. */
  public SSONETProtocolStream(SSONETContext context, InputStream in, OutputStream out,
    Closeable socket) {
    this.context = context;
    this.in = new DataInputStream(new BufferedInputStream(in));
    this.out = new DataOutputStream(new BufferedOutputStream(out));
    this.socket = socket;
    context.protocol = this;
  }

  public SSONETContext getContext() {
    return context;
  }

  /**
   * Runs the handshake in the calling thread, attaches the context's filter, reports state 2 and
   * starts the reader. On failure the connection is ended (state 3) and an IOException thrown.
   */
  public void handshake(boolean server) throws IOException {
    boolean done = false;
    try {
      if (server) {
        sendHello();
        boolean accepted = receiveHello();
        out.writeInt(accepted ? 1 : 0);
        out.flush();
        if (!accepted) throw new IOException("partner certificate refused");
      }
      else {
        if (!receiveHello()) throw new IOException("partner certificate refused");
        sendHello();
        if (in.readInt() != 1) throw new IOException("own certificate refused by partner");
      }
      filter = context.getIOFilterStream();
      appIn = new Input();
      appOut = new Output();
      if (filter != null) {
        appIn = filter.filterInput(appIn);
        appOut = filter.filterOutput(appOut);
        filter.open(this);
      }
      done = true;
    }
    finally {
      if (!done) end();
    }
    context.setConnectionState(2);
    Thread reader = new Thread(this, "SSONET reader");
    reader.setDaemon(true);
    reader.start();
  }

  private void sendHello() throws IOException {
    writeCertificate(context.getOwnTestCertificate());
    writeCertificate(context.getOwnCipherCertificate());
    out.flush();
  }

  private boolean receiveHello() throws IOException {
    X509Certificate test = readCertificate();
    X509Certificate cipher = readCertificate();
    if (test != null && !context.checkCertificate(test)) return false;
    context.setPartnerTestCertificate(test);
    context.setPartnerCipherCertificate(cipher);
    return true;
  }

  private void writeCertificate(X509Certificate certificate) throws IOException {
    try {
      byte[] der = (certificate == null) ? new byte[0] : certificate.getEncoded();
      out.writeInt(der.length);
      out.write(der);
    }
    catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  private X509Certificate readCertificate() throws IOException {
    byte[] der = new byte[in.readInt()];
    in.readFully(der);
    if (der.length == 0) return null;
    try {
      return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(der));
    }
    catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  /** The reader: runs until the connection ends. */
  public void run() {
    try {
      for (int type = in.read(); type >= 0; type = in.read()) {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        if (type == DATA) {
          synchronized (this) {
            received.add(bytes);
            notifyAll();
          }
        }
        else if (filter != null) {
          filter.receive(bytes);
        }
      }
    }
    catch (IOException e) {
      // the connection ended
    }
    finally {
      end();
    }
  }

  private void send(int type, byte[] bytes, int off, int len) throws IOException {
    synchronized (out) {
      out.writeByte(type);
      out.writeInt(len);
      out.write(bytes, off, len);
      out.flush();
    }
  }

  /** Sends a message of this connection's filter to the partner's filter. */
  public void sendFilterMessage(byte[] message) throws IOException {
    send(FILTER, message, 0, message.length);
  }

  /** The application's input, through the filter. */
  public InputStream getInputStream() {
    return appIn;
  }

  /** The application's output, through the filter. */
  public OutputStream getOutputStream() {
    return appOut;
  }

  public void closeIn() throws IOException {
    end();
  }

  public void closeOut() throws IOException {
    end();
  }

  private void end() {
    synchronized (this) {
      if (ended) return;
      ended = true;
      notifyAll();
    }
    try {
      socket.close();
    }
    catch (IOException e) {
      // closed anyway
    }
    context.setConnectionState(3);
  }

  /** Application bytes as they arrive; after the end what is left, then -1. */
  private class Input extends InputStream {

    public int read() throws IOException {
      byte[] b = new byte[1];
      return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
      synchronized (SSONETProtocolStream.this) {
        while (received.isEmpty() && !ended) {
          try {
            SSONETProtocolStream.this.wait();
          }
          catch (InterruptedException e) {
            throw new InterruptedIOException();
          }
        }
        if (received.isEmpty()) return -1;
        byte[] head = received.getFirst();
        int n = Math.min(len, head.length - offset);
        System.arraycopy(head, offset, b, off, n);
        offset += n;
        if (offset == head.length) {
          received.removeFirst();
          offset = 0;
        }
        return n;
      }
    }

    public void close() {
      end();
    }
  }

  private class Output extends OutputStream {

    public void write(int b) throws IOException {
      write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      if (len > 0) send(DATA, b, off, len);
    }

    public void close() {
      end();
    }
  }
}
