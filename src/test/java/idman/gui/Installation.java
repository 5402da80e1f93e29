package idman.gui;

import idman.Ui;
import idman.util.PKI;

import java.io.File;
import java.util.Properties;

import authority.IdentityAuthority;

/**
 * Test helper: goes through the Installer's wizard as a user does, on the database the settings
 * name: initialises it, registers the identity authority, makes the personal pseudonym, has it
 * certified by the authority and writes the default rules.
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
    final Installer in = new Installer(settings);
    in.setSize(900, 700);
    in.setVisible(true);
    Ui.click(in, "welcomeContinue");
    Ui.click(in, "databaseContinue");
    Ui.until(() -> in.databaseThread == null);
    ((javax.swing.JCheckBox) Ui.get(in, "initDo")).setSelected(true);
    Ui.click(in, "initContinue");
    Ui.until(() -> in.initThread == null);

    File ca = new File(dir, "authority.cer");
    PKI.saveCertificate(ca.getPath(), authority.getCertificate());
    AuthorityPreferences ap = in.authorityPreferences;
    Ui.click(ap, "fileSelector");
    Ui.type(ap, "fileField", ca.getPath());
    Ui.click(ap, "loadButton");
    Ui.type(ap, "pkiHostField", "localhost");
    Ui.type(ap, "pkiPortField", "" + port);
    Ui.click(in, "authorityContinue");
    Ui.until(() -> in.authorityThread == null);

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
    Ui.click(in, "personContinue");
    Ui.until(() -> in.personThread == null);

    Ui.click(in, "remoteContinue");
    Ui.until(() -> in.remoteThread == null);
    return in;
  }
}
