package idman;

import static org.junit.Assert.*;

import idman.dbi.Database;
import idman.dbi.Init;
import idman.mngt.Context;
import idman.mngt.Worker;
import idman.mngt.impl.LocalManagement;
import idman.rmi.RemoteContext;
import idman.rmi.RemoteManagement;
import idman.rmi.impl.RemoteSocketFactoryImpl;
import idman.rmi.impl.WorkerImpl;
import idman.rules.PseudonymProvider;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.Naming;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.impl.SSONETServerClientSocket;
import org.ssonet.net.impl.SSONETServerSocket;
import org.w3c.dom.Document;

import psman.data.Chain;
import psman.data.Rule;
import psman.dbi.DBI;

/**
 * The manager, idman.Main, as started from the command line: its usage and the mistakes it checks
 * for, a store it cannot reach, and alvevan.TestRemoteClient's managed session through -rmi, with
 * the personal pseudonym named by -name and seen on the -http view, beside a session of the test's
 * own whose failed signing fails the call and that signs for callers at the same time; and the
 * tunnel of such a session to a server that hangs up at once.
 */
public class TestMain {

  private static final File HERE = new File(".");

  @Test
  public void helpPrintsTheUsage() throws Exception {
    Programs p = Programs.run(HERE, "idman.Main", "-help");
    assertEquals(0, p.exit());
    assertTrue(p.out(), p.out().contains("-http <port> provide http on port <port>"));
  }

  @Test
  public void eachMistakeGivesItsMessageAndTheUsage() throws Exception {
    String[][] runs = { { "No name given.", "-name" }, { "No port for webinterface given.", "-http" },
                        { "Invalid port.", "-http", "x" }, { "Use port above 1024!", "-http", "80" } };
    for (int i = 0; i < runs.length; i++) {
      String[] args = runs[i].clone();
      args[0] = "idman.Main";
      Programs p = Programs.run(HERE, args);
      assertEquals(0, p.exit());
      assertTrue(p.out(), p.out().startsWith(runs[i][0] + "\nID-Management by Alex Example\n"));
    }
  }

  @Test
  public void anUnreachableStoreGetsTheHintOnStderr() throws Exception {
    Properties p = Programs.store("unreachable");
    p.setProperty("dbi.driverClass", "psman.dbi.PostgreSQL");
    p.setProperty("dbi.hostname", "localhost");
    p.setProperty("dbi.port", "1");
    Programs.write("unreachable", p);
    Programs main = new Programs(new File("unreachable"), "idman.Main");
    try {
      main.until("All setup. Press Ctrl+C to stop.");
    } finally {
      main.process.destroy();
    }
    main.exit();
    assertTrue(main.err(), main.err().startsWith("Verbindung zur Datenbank fehlgeschlagen.\n"
                                                 + "Bitte überprüfen sie die Datei cfg/dbi.properties"));
  }

  @Test
  public void remoteClientHasItsSessionManaged() throws Exception {
    // the manager's store gives every connection the personal pseudonym
    Properties m = Programs.store("manager");
    Init.initialize(m);
    DBI dbi = Database.getDBI(m);
    Chain chain = new Chain("Pseudonymverwaltung");
    dbi.insert(chain);
    dbi.insert(new Rule(chain, 1, "idman.rules.AllwaysTrue", "idman.rules.PseudonymProvider.getPersonalPseudonym", "N/A"));
    dbi.insert(new Rule(chain, 2, "idman.rules.ValidPseudonym", "ACCEPT", "N/A"));
    Database.ungetDBI();

    // the server the client talks to (TestLocalServer's port), with a pseudonym of its own
    Properties s = Programs.store("partner");
    Init.initialize(s);
    final LocalManagement partner = new LocalManagement(s);
    SSONETServerSocket server = new SSONETServerSocket(6789, () -> {
      Context c = partner.createContext("TestLocalServer");
      PseudonymProvider.getTransactionPseudonym(null, null, c);
      c.setOwnActionConfiguration(new ActionConfiguration(3, 3, 3, 3));
      return c;
    });
    server.setSoTimeout(60000);

    int http = Programs.freePort();
    Programs main = new Programs(new File("manager"), "-Drmi.usessl=false", "idman.Main", "-rmi", "-http", "" + http, "-name", "Bob");
    try {
      main.until("All setup. Press Ctrl+C to stop.");
      Programs client = new Programs(new File("manager"), "-Drmi.registry=localhost", "alvevan.TestRemoteClient");
      OutputStream key = client.process.getOutputStream();
      key.write('\n');
      key.close();

      // the signed document comes through the manager's tunnel, signed by the manager's context
      Socket socket = server.accept();
      socket.setSoTimeout(60000);
      DataInputStream in = new DataInputStream(socket.getInputStream());
      byte[] signed = new byte[in.readInt()];
      in.readFully(signed);
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signed));
      Document[] inner = partner.verifyDocument(doc, (Context) ((SSONETServerClientSocket) socket).getContext());
      assertEquals("dummydoc", inner[0].getDocumentElement().getTagName());
      assertEquals(0, in.read());
      socket.close();

      assertEquals(client.out() + client.err(), 0, client.exit());
      assertTrue(client.out(), client.out().contains("Got certificate for Partner."));
      assertTrue(client.out(), client.out().endsWith("Done.\n"));
      assertTrue(Programs.get(http, "GET /pseudonyms HTTP/1.0").contains("<TD>Bob</TD>"));

      // a session of this test's own: signing that fails (no XML, no pseudonym before the connection) fails the call
      final RemoteManagement rm = (RemoteManagement) Naming.lookup("//localhost/RemoteManagement");
      final RemoteContext rc = rm.createRemoteContext(InetAddress.getByName("localhost"), 6789, "TestRemoteClient", "remoteTest");
      String[] failing = { "kein XML", "<dummydoc></dummydoc>" };
      for (int i = 0; i < failing.length; i++) {
        try {
          rm.signDocument(failing[i].getBytes(), rc);
          fail(failing[i]);
        } catch (RuntimeException e) {}
      }
      // once connected, callers signing at the same time each get their document signed
      FutureTask<Integer> port = new FutureTask<>(() -> rm.prepareConnection(rc));
      new Thread(port).start();
      Socket tunnel = server.accept();
      port.get();
      final byte[][] docs = new byte[200][];
      final Thread[] callers = new Thread[8];
      for (int i = 0; i < callers.length; i++) {
        final int first = i;
        callers[i] = new Thread(() -> {
          for (int j = first; j < docs.length; j += callers.length)
            try { docs[j] = rm.signDocument("<dummydoc></dummydoc>".getBytes(), rc); } catch (Exception e) {}
        });
        callers[i].start();
      }
      for (int i = 0; i < callers.length; i++) callers[i].join();
      for (int j = 0; j < docs.length; j++) assertNotNull("call " + j, docs[j]);
      rm.destroyRemoteContext(rc);
      tunnel.close();
      // a session that never connected ends too
      rm.destroyRemoteContext(rm.createRemoteContext(InetAddress.getByName("localhost"), 6789, "TestRemoteClient", "remoteTest"));
    } finally {
      main.process.destroy();
      server.close();
      Database.ungetDBI();
    }
  }

  /** prepareConnection's tunnel to a server that hangs up at once: it starts and does not wait for ever. */
  @Test(timeout = 60000)
  public void aTunnelToAServerThatHangsUpStarts() throws Exception {
    Properties p = Programs.store("tunnel");
    Init.initialize(p);
    p.setProperty("rmi.usessl", "false");
    final SSONETServerSocket server = new SSONETServerSocket(Programs.freePort(), SSONETContext::new);
    new Thread(() -> { try { server.accept().close(); } catch (Exception e) {} }).start();
    Context c = new LocalManagement(p).createContext("Tunnel");
    c.setTargetAddress(InetAddress.getLoopbackAddress());
    c.setTargetPort(server.getLocalPort());
    Worker w = new WorkerImpl(null, new RemoteSocketFactoryImpl(p), c);
    w.getLocalPort();
    while (c.getConnectionState() != 3) Thread.sleep(10);
    w.start();
    w.stop();
    server.close();
    Database.ungetDBI();
  }
}
