package alvevan;

import idman.Partners;
import idman.Programs;
import idman.dbi.Database;
import idman.mngt.Context;
import idman.mngt.impl.LocalManagement;
import idman.rules.DefaultCertificateListener;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

import junit.framework.TestCase;

import psman.data.Transaction;
import authority.IdentityAuthority;

/**
 * The demo pair: TestLocalServer in the server's directory, TestLocalClient's connections from the
 * client's store; the certificate check of their connections.
 */
public class TestLocalDemo extends TestCase {

  public void testConnectionsAreLoggedAsTransactions() throws Exception {
    Properties client = Partners.store(Partners.CLIENT);
    Programs server = Partners.start(Partners.SERVER, "alvevan.TestLocalServer");
    try {
      server.until("Press a key to stop.");
      new TestLocalClient(client).work();
      new TestLocalClient(client).work();
      for (int i = 0; i < 600 && server.out().split("after accept").length < 3; i++) Thread.sleep(100);
      // what came: a length of 0 and nothing more, before the end of the connection
      assertTrue(server.out(), server.out().contains("Waiting for client.\n0\nall:"));
      // without a display the rule that asks the user is passed over: no dialog is tried
      assertFalse(server.err(), server.err().contains("HeadlessException"));
      Partners.stop(server);
      assertTransactions(client, "TestLocalClient");
      assertTransactions(Partners.store(Partners.SERVER), "TestLocalServer");
    } finally {
      server.process.destroy();
      server.exit();
      Database.ungetDBI();
    }
  }

  /** The partner a connection's certificate check settles on is the owner of the certificate's key. */
  public void testCertificateCheckTakesThePartnerOfTheKey() throws Exception {
    try {
      Context c = new LocalManagement(Partners.store(Partners.SERVER)).createContext("Anonym");
      DefaultCertificateListener l = new DefaultCertificateListener();
      // another authority's certificate: self-signed, the name of the one stored as partner
      X509Certificate other = new IdentityAuthority(new File("other-authority")).getCertificate();
      assertEquals(1, l.checkCertificate(c, other));
      assertTrue(Arrays.equals(other.getPublicKey().getEncoded(), c.getTPartner().getPublicKey().getEncoded()));
      // checked again, its partner known, as on a second connection of the context
      assertEquals(1, l.checkCertificate(c, other));
    } finally {
      Database.ungetDBI();
    }
  }

  /** Each connection a transaction with the pseudonym chosen and the partner checked, then ended. */
  private static void assertTransactions(Properties store, String role) throws Exception {
    Database.ungetDBI();
    Transaction[] t = Database.getDBI(store).selectTransaction();
    int n = 0;
    for (int i = 0; i < t.length; i++) {
      if (!t[i].getRole().getName().equals(role)) continue;
      n++;
      assertNotNull(t[i].getPseudonym());
      assertNotNull(t[i].getPartner());
      assertTrue(t[i].getStopTime().after(t[i].getStartTime()));
    }
    assertEquals(2, n);
  }
}
