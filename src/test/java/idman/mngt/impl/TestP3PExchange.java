package idman.mngt.impl;

import idman.Partners;
import idman.Programs;
import idman.dbi.Database;
import idman.mngt.Context;
import idman.mngt.Management;
import idman.rules.ChainEvaluator;
import idman.rules.DefaultCertificateListener;

import java.net.Socket;

import junit.framework.TestCase;

import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.impl.SSONETServerClientSocket;
import org.ssonet.net.impl.SSONETServerSocket;

/**
 * Personal data and certificates between two partners' P3P filters: the demo pair, and
 * Management.requestData and ensureDetectablePartner on a server context of role "Shop" (with the
 * server's ruleset stored for it) against P3PLocalClient in the client's directory.
 */
public class TestP3PExchange extends TestCase {

  private static final String[] OURS = { "ours" }, CURRENT = { "current" };
  private static final String[] IDS = { "#user.name.given", "#user.department" };

  private Programs program = null;
  private Socket socket = null;

  protected void tearDown() throws Exception {
    if (program != null) {
      program.process.destroy();
      program.exit();
    }
    Database.ungetDBI();
  }

  public void testDemoPairExchangesTheDataTheClientsRulesetGives() throws Exception {
    Management m = new LocalManagement(Partners.store(Partners.CLIENT));
    // a transaction without partner beside those of the exchange
    m.registerContext(m.createContext("P3PLocalClient"));
    final Context[] c = new Context[1];
    program = Partners.start(Partners.SERVER, "idman.mngt.impl.P3PLocalServer");
    program.until("Press a key to stop.");
    new P3PLocalClient(Partners.store(Partners.CLIENT)) {
      public SSONETContext createContext() {
        return c[0] = (Context) super.createContext();
      }
    }.work();
    assertTrue(program.until("Server done.").out().contains("{#user.department=Einkauf, #user.name.given=Bob}"));
    assertEquals("Bob", new String(m.getSentData("#user.name.given", c[0])[0]));
    assertEquals(1, m.getSentData("#user.department", c[0]).length);
  }

  public void testRequestDataGetsWhatTheRulesetAllows() throws Exception {
    Management m = new LocalManagement(Partners.store(Partners.SERVER));
    Context c = accept(m);
    assertTrue(m.requestData(IDS, OURS, CURRENT, "no-retention", c));
    assertEquals("Einkauf", new String(m.getReceivedData("#user.department", c)[0]));
    // the client's ruleset blocks the birth date
    assertFalse(m.requestData(new String[] { "#user.bdate" }, OURS, CURRENT, "no-retention", c));
    release(m, c);
  }

  public void testEnsureDetectablePartnerGetsTheCertifiedCertificate() throws Exception {
    Management m = new LocalManagement(Partners.store(Partners.SERVER));
    Context c = accept(m);
    assertFalse(m.isDetectablePartner(c));
    assertTrue(m.ensureDetectablePartner(c));
    assertTrue(m.isDetectablePartner(c));
    release(m, c);
  }

  /** A connection of P3PLocalClient, run in the client's directory, to a server context of role Shop. */
  private Context accept(final Management m) throws Exception {
    SSONETServerSocket server = new SSONETServerSocket(6789, () -> {
      Context c = m.createContext("Shop");
      c.addCertificateListener(new DefaultCertificateListener());
      ChainEvaluator.evaluate("Pseudonymverwaltung", null, null, null, c);
      c.setOwnActionConfiguration(new ActionConfiguration(3, 3, 0, 0));
      return c;
    });
    program = Partners.start(Partners.CLIENT, "idman.mngt.impl.P3PLocalClient");
    socket = server.accept();
    server.close();
    Context c = (Context) ((SSONETServerClientSocket) socket).getContext();
    c.setTargetAddress(socket.getInetAddress());
    c.setTargetPort(socket.getPort());
    m.registerContext(c);
    return c;
  }

  /** Lets the client end, as P3PLocalServer does. */
  private void release(Management m, Context c) throws Exception {
    socket.getOutputStream().write(0);
    socket.close();
    m.unregisterContext(c);
    program.until("Client done.");
  }
}
