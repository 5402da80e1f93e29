package idman.gui;

import idman.Ui;
import idman.dbi.Database;

import java.io.File;
import java.util.Properties;

import junit.framework.TestCase;

import psman.data.Pseudonym;
import psman.data.TPartner;
import psman.dbi.DBI;
import authority.IdentityAuthority;

/**
 * The Installer's wizard, run through as a user does.
 */
public class TestInstaller extends TestCase {

  public void testWizardSetsUpTheStore() throws Exception {
    File dir = new File("installer");
    dir.mkdirs();
    Properties p = new Properties();
    p.setProperty("dbi.driverClass", "psman.dbi.XML");
    p.setProperty("dbi.filename", new File(dir, "store.xml").getAbsolutePath());
    String[] empty = { "dbi.hostname", "dbi.port", "dbi.database", "dbi.username", "dbi.password" };
    for (int i = 0; i < empty.length; i++) p.setProperty(empty[i], "");
    IdentityAuthority authority = new IdentityAuthority(new File(dir, "authority"));
    Installer in = Installation.run(p, "Alice", dir, authority, 7777);
    assertEquals(Ui.messages.toString(), "finish", in.panelName);
    DBI dbi = Database.getDBI(p);
    TPartner[] ca = dbi.selectTPartner(dbi.selectType("Identit\u00e4tstreuh\u00e4nder"));
    assertEquals(1, ca.length);
    Pseudonym[] personal = dbi.selectPseudonym(dbi.selectPseudonymType("personal"));
    assertEquals("Alice", personal[0].getName());
    assertNotNull(dbi.selectChain("Webserver"));
    Database.ungetDBI();
    in.dispose();
  }
}
