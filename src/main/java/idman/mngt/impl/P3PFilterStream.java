package idman.mngt.impl;

import idman.mngt.Context;
import idman.mngt.Management;
import idman.neg.NegotiationListener;
import idman.neg.NegotiationManager;
import idman.neg.NegotiationResult;
import idman.neg.impl.P3PStandardNegotiationDocument;
import idman.rules.ChainEvaluator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ssonet.io.IOFilterStream;
import org.ssonet.net.ConnectionListener;
import org.ssonet.net.SSONETContext;
import org.w3c.dom.Document;

/**
 * The P3P part of a connection: asks the partner's filter for personal data and answers its
 * requests by P3P negotiation (NegotiationManager), and asks for or hands out a certificate issued
 * by an identity authority. Data sent and received are registered with the manager.
 * Messages to the partner's filter are a type byte followed by the content:
 * REQUEST session id, newline, P3P document; ANSWER status, newline, P3P document (if any);
 * CERTIFICATE (empty); AUTHORIZED the DER certificate (empty for none).
 */
public class P3PFilterStream extends IOFilterStream implements NegotiationListener, ConnectionListener {

  public static boolean debug = false;

  private static final byte REQUEST = 'R', ANSWER = 'A', CERTIFICATE = 'C', AUTHORIZED = 'Z';

  protected Management manager = null;
  protected NegotiationManager negotiation = null;
  protected Context context = null;
  protected List listeners = new LinkedList();

  /** The session whose data are sent at the moment. */
  private String current = null;
  /** The answer to the last message sent, null while waiting. */
  private byte[] answer = null;
  private boolean closed = false;

  public P3PFilterStream(Management manager, NegotiationManager negotiation, Document ruleset, Context context) {
    this.manager = manager;
    this.negotiation = negotiation;
    this.context = context;
    context.addConnectionListener(this);
  }

  /**
   * @param listener hears of the exchanges; null is ignored.
   */
  public void addListener(P3PListener listener) {
    if (listener != null) listeners.add(listener);
  }

  /**
   * Negotiates with the partner until the data arrived or one side refused.
   * @return the data received, reference -> value; after a refusal what had arrived.
   * @throws Exception if the connection ended.
   */
  public synchronized Map requestData(String[] ids, String[] recipient, String[] purpose, String retention) throws Exception {
    Document doc = P3PStandardNegotiationDocument.buildNewDocument(new HashMap(), Arrays.asList(ids), recipient, purpose, retention);
    String session = negotiation.startNegotiationSession(doc);
    negotiation.addListener(session, this);
    try {
      while (true) {
        String[] reply = split(ask(REQUEST, (session + "\n" + serialize(doc)).getBytes("UTF-8")));
        if (!NegotiationResult.OK.equals(reply[0])) break;
        current = session;
        NegotiationResult result = negotiation.handleRequest(parse(reply[1]), session, this);
        if (!NegotiationResult.OK.equals(NegotiationResult.getResultStatus(result))) break;
        doc = NegotiationResult.getResultDocument(result);
      }
      Map received = negotiation.getReceivedDataToSession(session);
      for (Iterator i = received.keySet().iterator(); i.hasNext();) {
        String id = (String) i.next();
        String[] retentions = negotiation.getReceivedRetention(session, id);
        for (int j = 0; j < retentions.length; j++) {
          String[] rc = negotiation.getReceivedRecipient(session, id, retentions[j]);
          String[] pu = negotiation.getReceivedPurpose(session, id, retentions[j]);
          manager.registerReceivedData(id, ((String) received.get(id)).getBytes(), rc, pu, retentions[j], context);
          for (Iterator l = listeners.iterator(); l.hasNext();)
            ((P3PListener) l.next()).notifyReceived(new String[] { id }, rc, pu, retentions[j]);
        }
      }
      return received;
    } finally {
      negotiation.removeNegotiationSession(session);
    }
  }

  /**
   * Asks the partner for the certificate of its key issued by an identity authority; the partner's
   * chain "Zertifikatübermittlung" decides whether it is given.
   * @return the DER certificate, null if the partner gave none.
   */
  public synchronized byte[] requestAuthorizedCertificate() throws Exception {
    byte[] cert = ask(CERTIFICATE, new byte[0]);
    return (cert.length == 0) ? null : cert;
  }

  /** Sends a message and waits for the partner's answer. */
  private byte[] ask(byte type, byte[] content) throws Exception {
    answer = null;
    send(message(type, content));
    while (answer == null && !closed) wait();
    if (answer == null) throw new IOException("Verbindung beendet.");
    return answer;
  }

  private static byte[] message(byte type, byte[] content) {
    byte[] m = new byte[content.length + 1];
    m[0] = type;
    System.arraycopy(content, 0, m, 1, content.length);
    return m;
  }

  /** Handles a message of the partner's filter (in the connection's reader thread). */
  public void receive(byte[] message) {
    byte[] content = Arrays.copyOfRange(message, 1, message.length);
    try {
      if (message[0] == ANSWER || message[0] == AUTHORIZED) {
        synchronized (this) {
          answer = content;
          notifyAll();
        }
      } else if (message[0] == REQUEST) {
        send(message(ANSWER, answer(split(content)).getBytes("UTF-8")));
      } else if (message[0] == CERTIFICATE) {
        boolean give = ChainEvaluator.evaluate("Zertifikat\u00fcbermittlung", null, null, null, context)
          && context.getOwnTestCertificate() != null;
        send(message(AUTHORIZED, give ? context.getOwnTestCertificate().getEncoded() : new byte[0]));
      }
    } catch (Exception e) {
      if (debug) e.printStackTrace();
      manager.log(context, new java.util.Date(), "P3P-Fehler", e.toString());
    }
  }

  /** Negotiates on a request of the partner. @return status, newline, answer document. */
  private String answer(String[] request) {
    try {
      // data sent are registered with the transaction, which the application registers
      // once the connection is running
      for (int i = 0; i < 100 && context.getTransaction() == null; i++) Thread.sleep(50);
      current = request[0];
      NegotiationResult result = negotiation.handleRequest(parse(request[1]), request[0], this);
      Document doc = NegotiationResult.getResultDocument(result);
      return NegotiationResult.getResultStatus(result) + "\n" + ((doc == null) ? "" : serialize(doc));
    } catch (Exception e) {
      if (debug) e.printStackTrace();
      return NegotiationResult.SRY + "\n";
    }
  }

  public boolean allowSend(String[] ids, String[] recipient, String[] purpose, String retention) {
    // data under a block rule leave only if every listener, and at least one, allows it
    boolean result = listeners.size() > 0;
    for (Iterator i = listeners.iterator(); i.hasNext();)
      result &= ((P3PListener) i.next()).allowSend(ids, recipient, purpose, retention);
    return result;
  }

  public void notifySent(String[] ids, String[] recipient, String[] purpose, String retention) {
    Map sent = negotiation.getSentDataToSession(current);
    for (int i = 0; i < ids.length; i++) {
      manager.registerSentData(ids[i], ((String) sent.get(ids[i])).getBytes(), recipient, purpose, retention, context);
    }
    for (Iterator i = listeners.iterator(); i.hasNext();)
      ((P3PListener) i.next()).notifySent(ids, recipient, purpose, retention);
  }

  public void notifyReceived(String[] ids, String[] recipient, String[] purpose, String retention) {
  }

  public synchronized void connectionStateChanged(SSONETContext context, int currentState) {
    if (currentState == 3) {
      closed = true;
      notifyAll();
    }
  }

  private static String[] split(byte[] content) throws IOException {
    String s = new String(content, "UTF-8");
    int i = s.indexOf('\n');
    return new String[] { s.substring(0, i), s.substring(i + 1) };
  }

  private static String serialize(Document doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toString("UTF-8");
  }

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }
}
