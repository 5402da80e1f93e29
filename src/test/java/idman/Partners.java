package idman;

import idman.dbi.Database;
import idman.gui.DatabaseAdministration;
import idman.gui.Installation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.regex.Pattern;

import org.ssonet.net.impl.SSONETServerSocket;

import psman.data.AppelRuleSet;
import psman.data.Chain;
import psman.data.Rule;
import psman.dbi.DBI;
import authority.IdentityAuthority;

/**
 * Test helper: the two partners of the demos, each a store the Installer set up in a working
 * directory of its own (its cfg/dbi.properties and the rulesets), as the README has them, both for
 * the name the demo programs take, Alice: "server" (the server's ruleset stored for role "Shop")
 * and "client" (own data entered in the database window, and a chain "Zertifikatübermittlung"
 * that hands out the certificate the authority certified); the identity authority serving on
 * 7777; and the demo programs run in a JVM of their own in such a directory.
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
      setUp(SERVER, "Alice");
      setUp(CLIENT, "Alice");
      DBI dbi = Database.getDBI(settings(CLIENT));
      DatabaseAdministration window = new DatabaseAdministration(settings(CLIENT));
      Object panel = Ui.get(window, "dataFieldPanel");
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
      String ruleset = new String(Files.readAllBytes(new File(SERVER, "example1-ruleset.appel").toPath()));
      Database.getDBI(settings(SERVER)).insert(new AppelRuleSet("Shop", ruleset));
      Database.ungetDBI();
      installed = true;
    }
    return settings(dir);
  }

  /** The XML store data/store.xml in dir, set up by the Installer as name. */
  private static void setUp(File dir, String name) throws Exception {
    Properties p = new Properties();
    String[] empty = { "dbi.hostname", "dbi.port", "dbi.database", "dbi.username", "dbi.password" };
    for (int i = 0; i < empty.length; i++) p.setProperty(empty[i], "");
    p.setProperty("dbi.driverClass", "psman.dbi.XML");
    p.setProperty("dbi.filename", "data/store.xml");
    new File(dir, "cfg").mkdirs();
    FileOutputStream out = new FileOutputStream(new File(dir, "cfg/dbi.properties"));
    p.store(out, null);
    out.close();
    String[] rulesets = { "example1-ruleset.appel", "example2-ruleset.appel" };
    for (int i = 0; i < rulesets.length; i++)
      Files.copy(new File(rulesets[i]).toPath(), new File(dir, rulesets[i]).toPath(), StandardCopyOption.REPLACE_EXISTING);
    Database.ungetDBI();
    Installation.run(settings(dir), name, dir, authority(), 7777).dispose();
    Database.ungetDBI();
  }

  private static Properties settings(File dir) throws Exception {
    Properties p = new Properties(System.getProperties());
    FileInputStream in = new FileInputStream(new File(dir, "cfg/dbi.properties"));
    p.load(in);
    in.close();
    p.setProperty("dbi.filename", new File(dir, p.getProperty("dbi.filename")).getAbsolutePath());
    return p;
  }

  /** A program started by its main in a JVM of its own, its output collected. */
  public static class Program {

    public final Process process;
    private final StringBuffer out = new StringBuffer();

    /** Starts main of the class in dir, without a display, the authority on this machine. */
    public Program(File dir, String main) throws Exception {
      process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                                   "-Dpki.host=localhost", "-cp", System.getProperty("java.class.path"), main)
        .directory(dir).redirectErrorStream(true).start();
      Thread t = new Thread(() -> {
        try {
          BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
          for (String l = r.readLine(); l != null; l = r.readLine()) out.append(l).append('\n');
        } catch (Exception e) {
        }
      });
      t.setDaemon(true);
      t.start();
    }

    /** Waits (at most 60 s) until the program printed text as often. @return all it printed so far. */
    public String waitFor(String text, int times) throws Exception {
      for (int i = 0; i < 600 && count(text) < times; i++) Thread.sleep(100);
      if (count(text) < times) throw new AssertionError(times + " \"" + text + "\" awaited in:\n" + out);
      return out.toString();
    }

    private int count(String text) {
      return out.toString().split(Pattern.quote(text), -1).length - 1;
    }

    /** Presses a key, as the servers await to stop, and waits for the end. */
    public void stop() throws Exception {
      process.getOutputStream().write('\n');
      process.getOutputStream().flush();
      process.waitFor();
    }
  }
}
