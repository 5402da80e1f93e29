package idman.dbi;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

import psman.dbi.DBI;

/**
 * Database.getDBI after a failed connection, as the manager's start-up loop and the settings
 * dialog meet it: the corrected settings must be used.
 */
public class TestDatabaseConnect {

  @Test
  public void aFailedConnectionIsNotKept() throws Exception {
    Properties p = new Properties();
    String[] keys = { "hostname", "database", "username", "password", "filename" };
    for (int i = 0; i < keys.length; i++) p.setProperty("dbi." + keys[i], "idman");
    p.setProperty("dbi.driverClass", "psman.dbi.PostgreSQL");
    p.setProperty("dbi.hostname", "localhost");
    p.setProperty("dbi.port", "1");
    try {
      Database.getDBI(p);
      fail("connected to port 1");
    } catch (Exception expected) {
    }
    p.setProperty("dbi.driverClass", "psman.dbi.XML");
    p.setProperty("dbi.filename", "target/connect-store.xml");
    DBI dbi = Database.getDBI(p);
    assertTrue(dbi.isConnected());
    Database.ungetDBI();
  }
}
