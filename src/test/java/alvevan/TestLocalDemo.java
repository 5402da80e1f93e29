package alvevan;

import idman.Partners;
import idman.dbi.Database;

import java.util.Properties;

import junit.framework.TestCase;

import psman.data.Transaction;
import psman.dbi.DBI;

/**
 * The demo pair: TestLocalServer in the server's directory, TestLocalClient's connections from the
 * client's store.
 */
public class TestLocalDemo extends TestCase {

  public void testConnectionsAreLoggedAsTransactions() throws Exception {
    Properties client = Partners.store(Partners.CLIENT);
    Partners.Program server = new Partners.Program(Partners.SERVER, "alvevan.TestLocalServer");
    try {
      server.waitFor("Press a key to stop.", 1);
      new TestLocalClient(client).work();
      new TestLocalClient(client).work();
      // what came: a length of 0 and nothing more, before the end of the connection
      assertTrue(server.waitFor("after accept", 2).contains("Waiting for client.\n0\nall:"));
      server.stop();
      assertTransactions(client, "TestLocalClient");
      assertTransactions(Partners.store(Partners.SERVER), "TestLocalServer");
    } finally {
      server.process.destroy();
      server.process.waitFor();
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
