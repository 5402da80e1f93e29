package idman.gui;

import idman.Ui;
import idman.util.PKI;

import java.io.File;
import java.util.Properties;

import authority.IdentityAuthority;

/**
 * Test helper: goes through the Installer's wizard as a user does, on the database the settings
 * name: initialises it, registers the identity authority, makes the personal pseudonym, has it
 * certified by the authority and writes the default rules. Its steps serve the tests of single
 * cards too.
 */
public class Installation {

  /**
   * @param settings the database settings (dbi.*) entered on the database card.
   * @param name the name (CN) of the personal pseudonym.
   * @param dir where the certificate files go.
   * @return the wizard, on its last card.
   */
  public static Installer run(Properties settings, String name, File dir, IdentityAuthority authority,
                              int port) throws Exception {
    Installer in = start(settings);
    next(in, "database");
    ((javax.swing.JCheckBox) Ui.get(in, "initDo")).setSelected(true);
    next(in, "init");
    File ca = new File(dir, "authority.cer");
    PKI.saveCertificate(ca.getPath(), authority.getCertificate());
    Ui.click(in.authorityPreferences, "fileSelector");
    Ui.type(in.authorityPreferences, "fileField", ca.getPath());
    authority(in, "localhost", "" + port);
    person(in, name, dir, authority);
    next(in, "person");
    next(in, "remote");
    return in;
  }

  /** Opens the wizard on the settings and leaves its welcome card. */
  public static Installer start(Properties settings) throws Exception {
    Installer in = new Installer(settings);
    in.setSize(900, 700);
    in.setVisible(true);
    Ui.click(in, "welcomeContinue");
    return in;
  }

  /** Clicks the step's "Weiter" and waits until its worker is done. */
  public static void next(final Installer in, final String step) throws Exception {
    Ui.click(in, step + "Continue");
    Ui.until(() -> { try { return Ui.get(in, step + "Thread") == null; } catch (Exception e) { return false; } });
  }

  /** Loads the certificate chosen on the authority card, enters the address, goes on. */
  public static void authority(Installer in, String host, String port) throws Exception {
    AuthorityPreferences ap = in.authorityPreferences;
    Ui.click(ap, "loadButton");
    Ui.type(ap, "pkiHostField", host);
    Ui.type(ap, "pkiPortField", port);
    next(in, "authority");
  }

  /** Steps 1 to 4 of the person card: generate, save, have certified, import. */
  public static void person(Installer in, String name, File dir, IdentityAuthority authority) throws Exception {
    PersonPreferences pp = in.personPreferences;
    File own = new File(dir, name + ".cer"), certified = new File(dir, name + "-certified.cer");
    Ui.type(pp, "infoCNField", name);
    Ui.type(pp, "infoCField", "DE");
    Ui.click(pp, "generateAction");
    Ui.type(pp, "exportField", own.getPath());
    Ui.click(pp, "exportAction");
    PKI.saveCertificate(certified.getPath(), authority.certify(PKI.getFileCertificate(own.getPath())));
    Ui.type(pp, "importField", certified.getPath());
    Ui.click(pp, "importAction");
  }
}
