/*
 * Runs idman.AppelRules in a JVM of its own in the working directory "appelrules", against a new
 * XML store, and checks what it prints and its exit code. The first test imports two rulesets
 * under role "Shop" one after the other, exports the role, and checks that a context of that role
 * gets a P3PFilterStream. The second test runs a table of faulty command lines.
 */
package idman;

import static org.junit.Assert.*;

import idman.dbi.Database;
import idman.dbi.Init;
import idman.mngt.impl.LocalManagement;
import idman.mngt.impl.P3PFilterStream;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * idman.AppelRules as run from the command line: a ruleset imported under a role's name is the one
 * the manager negotiates with for that role, and comes back out as it went in; the mistakes it
 * checks for.
 */
public class TestAppelRules {

  private static final File DIR = new File("appelrules");

  @Test
  public void importedRulesetServesItsRoleAndExportsUnchanged() throws Exception {
    Properties p = Programs.store(DIR.getPath());
    String first = new File("example2-ruleset.appel").getAbsolutePath();
    File ruleset = new File("example1-ruleset.appel").getAbsoluteFile();
    // The first import into a new store creates the entry; the second overwrites it, so the export
    // must equal example1, not example2.
    Programs in = Programs.run(DIR, "idman.AppelRules", "import", "Shop", first);
    assertEquals(0, in.exit());
    assertTrue(in.out(), in.out().startsWith("DBI was not inited.\nCreating entry... All done."));
    in = Programs.run(DIR, "idman.AppelRules", "import", "Shop", ruleset.getPath());
    assertTrue(in.out(), in.out().startsWith("DBI was inited.\nOverwriting entry..."));
    Programs out = Programs.run(DIR, "idman.AppelRules", "export", "Shop", "out.appel");
    assertEquals(0, out.exit());
    assertArrayEquals(Files.readAllBytes(ruleset.toPath()), Files.readAllBytes(new File(DIR, "out.appel").toPath()));

    assertTrue(new LocalManagement(p).createContext("Shop").getIOFilterStream() instanceof P3PFilterStream);
    Database.ungetDBI();
  }

  @Test
  public void eachMistakeGivesItsMessageAndExitCode() throws Exception {
    Init.initialize(Programs.store(DIR.getPath()));
    // Each row is {expected exit code, expected message, arguments...}; a missing import file
    // still exits with 0.
    String[][] runs = { { "1", "No command given. Try -help." },
                        { "1", "AppelRuleset key: Nobody not found.", "export", "Nobody", "x.appel" },
                        { "0", "Could not import: missing.appel File does not exist.", "import", "Shop", "missing.appel" },
                        { "1", "Configfile: none.properties not found.", "-cfg", "none.properties", "export", "Shop", "x.appel" } };
    for (int i = 0; i < runs.length; i++) {
      // Row {"1", msg, "export", "Nobody", "x.appel"} has length 5, so args has length 4: elements
      // 2 to 4 go to places 1 to 3, and place 0 takes the main class. The first row leaves only
      // the main class.
      String[] args = new String[runs[i].length - 1];
      System.arraycopy(runs[i], 2, args, 1, args.length - 1);
      args[0] = "idman.AppelRules";
      Programs p = Programs.run(DIR, args);
      assertEquals(p.out(), Integer.parseInt(runs[i][0]), p.exit());
      // The appended newline makes the message match only as the end of a line.
      assertTrue(p.out(), p.out().contains(runs[i][1] + "\n"));
    }
  }
}
