package idman;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/**
 * The manager, idman.Main, as started from the command line: its usage and the mistakes it checks
 * for, and a store it cannot reach.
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
    Programs main = new Programs(new File("unreachable"), "idman.Main").until("All setup. Press Ctrl+C to stop.");
    main.process.destroy();
    main.exit();
    assertTrue(main.err(), main.err().startsWith("Verbindung zur Datenbank fehlgeschlagen.\n"
                                                 + "Bitte überprüfen sie die Datei cfg/dbi.properties"));
  }
}
