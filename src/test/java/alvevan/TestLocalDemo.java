package alvevan;

import idman.Partners;
import idman.Programs;
import idman.dbi.Database;

import java.util.Properties;

import junit.framework.TestCase;

import psman.data.Transaction;

/**
 * The demo pair: TestLocalServer in the server's directory, TestLocalClient's connections from the
 * client's store.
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
      Partners.stop(server);
      assertTransactions(client, "TestLocalClient");
      assertTransactions(Partners.store(Partners.SERVER), "TestLocalServer");
    } finally {
      server.process.destroy();
      server.exit();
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
