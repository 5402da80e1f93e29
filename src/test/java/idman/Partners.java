package idman;

import idman.dbi.Database;
import idman.gui.DatabaseAdministration;
import idman.gui.Installation;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.ssonet.net.impl.SSONETServerSocket;

import psman.data.Chain;
import psman.data.Rule;
import psman.dbi.DBI;
import authority.IdentityAuthority;

/**
 * Test helper: the two partners of the demos, each a store the Installer set up in a working
 * directory of its own (its cfg/dbi.properties and the rulesets), as the README has them, both for
 * the name the demo programs take, Alice: "server" (the server's ruleset imported for role "Shop")
 * and "client" (own data entered in the database window, and a chain "Zertifikatübermittlung"
 * that hands out the certificate the authority certified); and the identity authority serving on
 * 7777.
 */
public class Partners {

  public static final File SERVER = new File("server"), CLIENT = new File("client");

  private static IdentityAuthority authority = null;
  private static boolean installed = false;

  /** The identity authority, serving in this JVM from the first call on. */
  public static synchronized IdentityAuthority authority() throws Exception {
    if (authority == null) {
      final IdentityAuthority a = new IdentityAuthority(new File("authority"));
      final ServerSocket s = new SSONETServerSocket(7777, a);
      Thread t = new Thread(() -> a.serve(s));
      t.setDaemon(true);
      t.start();
      authority = a;
    }
    return authority;
  }

  /** The settings of the store in dir, as a program started there reads them; no DBI left open. */
  public static synchronized Properties store(File dir) throws Exception {
    if (!installed) {
      setUp(SERVER);
      setUp(CLIENT);
      Programs.run(SERVER, "idman.AppelRules", "import", "Shop", "example1-ruleset.appel");
      DBI dbi = Database.getDBI(settings(CLIENT));
      Object panel = Ui.get(new DatabaseAdministration(settings(CLIENT)), "dataFieldPanel");
      String[][] own = { { "#user.name.given", "Bob" }, { "#user.department", "Einkauf" }, { "#user.bdate", "1970-01-01" } };
      for (int i = 0; i < own.length; i++) {
        Ui.type(panel, "nameField", own[i][0]);
        Ui.type(panel, "valueField", own[i][1]);
        Ui.click(panel, "insertButton");
      }
      Chain c = new Chain("Zertifikat\u00fcbermittlung");
      dbi.insert(c);
      dbi.insert(new Rule(c, 1, "idman.rules.AllwaysTrue", "idman.rules.PseudonymProvider.getTrustedPseudonym", "N/A"));
      dbi.insert(new Rule(c, 2, "idman.rules.AllwaysTrue", "ACCEPT", "N/A"));
      Database.ungetDBI();
      installed = true;
    }
    return settings(dir);
  }

  private static void setUp(File dir) throws Exception {
    Properties p = Programs.store(dir.getPath());
    String[] rulesets = { "example1-ruleset.appel", "example2-ruleset.appel" };
    for (int i = 0; i < rulesets.length; i++)
      Files.copy(new File(rulesets[i]).toPath(), new File(dir, rulesets[i]).toPath(), StandardCopyOption.REPLACE_EXISTING);
    Installation.run(p, "Alice", dir, authority(), 7777).dispose();
    Database.ungetDBI();
  }

  private static Properties settings(File dir) throws Exception {
    Properties p = new Properties(System.getProperties());
    FileInputStream in = new FileInputStream(new File(dir, "cfg/dbi.properties"));
    p.load(in);
    in.close();
    return p;
  }

  /** Starts the demo program main in dir, its authority on this machine. */
  public static Programs start(File dir, String main) throws Exception {
    return new Programs(dir, "-Dpki.host=localhost", main);
  }

  /** Presses a key, as the demo servers await to stop, and waits for the end. */
  public static void stop(Programs server) throws Exception {
    server.process.getOutputStream().write('\n');
    server.process.getOutputStream().flush();
    server.exit();
  }
}
