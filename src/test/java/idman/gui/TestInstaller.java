/*
 * Drives the Installer wizard card by card through the Ui helper, each test on a new XML store in
 * its own directory. The tests check the dialog texts Ui recorded as well as what ended up in the
 * wizard's settings and in the store, which is read back through Database.getDBI with the same
 * properties. One identity authority, kept in a static field, serves all tests. A test either
 * stops at the authority card through toAuthority or runs the whole wizard through Installation.
 */
package idman.gui;

import idman.Programs;
import idman.Ui;
import idman.dbi.Database;
import idman.util.PKI;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import junit.framework.TestCase;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.X509V3CertificateGenerator;

import psman.data.Certificate;
import psman.data.Pseudonym;
import psman.data.PublicKey;
import psman.data.Rule;
import psman.data.TPartner;
import psman.dbi.DBI;
import authority.IdentityAuthority;

/**
 * The Installer's wizard, step by step as a user goes through it, on a new XML store each.
 */
public class TestInstaller extends TestCase {

  /**
   * The type under which the authority is registered, with umlauts written as escapes;
   * testAuthorityFromFile expects the partner's own name in its ASCII form.
   */
  private static final String CA = "Identit\u00e4tstreuh\u00e4nder";
  /**
   * Static, so the authority with its key material is created once and shared by every test and
   * every certificate file saved from it.
   */
  private static IdentityAuthority authority;
  private File dir;
  private Properties p;
  private Installer in;

  protected void setUp() throws Exception {
    // getName is the test method's name, so each test has its own directory. Deleting store.xml
    // makes each run start empty even if the directory is left from an earlier run.
    dir = new File("installer", getName());
    dir.mkdirs();
    new File(dir, "store.xml").delete();
    p = Programs.xml(new File(dir, "store.xml").getAbsoluteFile());
    if (authority == null) authority = new IdentityAuthority(new File("installer/authority"));
    // Ui.messages collects dialogs across all tests; clearing it here makes Ui.last refer only to
    // this test's dialogs.
    Ui.messages.clear();
  }

  protected void tearDown() throws Exception {
    // The DBI is released first, so the next test's getDBI opens its own store. in stays null when
    // a test fails before it opens the wizard.
    Database.ungetDBI();
    if (in != null) in.dispose();
  }

  /** Goes to the authority card of a new store; with a file, loads it there. */
  private void toAuthority(File certificate) throws Exception {
    in = Installation.start(p);
    // On a store that is not yet initialised, the database step ticks initDo itself
    // (testDatabaseStep checks this), so the init step initialises without a click.
    Installation.next(in, "database");
    Installation.next(in, "init");
    if (certificate != null) {
      // The certificate is only saved and chosen on the card here; Installation.authority loads it
      // with the load button.
      PKI.saveCertificate(certificate.getPath(), authority.getCertificate());
      Ui.click(in.authorityPreferences, "fileSelector");
      Ui.type(in.authorityPreferences, "fileField", certificate.getPath());
    }
  }

  private TPartner registered(DBI dbi) throws Exception {
    // Exactly one partner may have the authority type; a second registration would fail here.
    TPartner[] ca = dbi.selectTPartner(dbi.selectType(CA));
    assertEquals(1, ca.length);
    return ca[0];
  }

  public void testDatabaseStep() throws Exception {
    // A clone leaves p unchanged. The PostgreSQL driver on port 1 makes the connection fail, as
    // the next assertion requires.
    Properties wrong = (Properties) p.clone();
    wrong.setProperty("dbi.driverClass", "psman.dbi.PostgreSQL");
    wrong.setProperty("dbi.port", "1");
    in = Installation.start(wrong);
    Installation.next(in, "database");
    // Ui.last is passed as the failure message, so a wrong dialog text shows up in the report.
    assertTrue(Ui.last(), Ui.last().startsWith("Verbindung konnte nicht hergestellt werden."));
    // A failed connection keeps the wizard on the database card.
    assertEquals("database", in.panelName);

    ((JComboBox) Ui.get(in.databasePreferences, "driverClassBox")).setSelectedItem("psman.dbi.XML");
    // Choosing the XML driver and clearing the port on the card lets the connection succeed on the
    // store that is not yet initialised.
    Ui.type(in.databasePreferences, "portField", "");
    Installation.next(in, "database");
    assertEquals("Verbindung konnte hergestellt werden. Datenbank ist nicht initialisiert.", Ui.last());
    assertTrue(((JCheckBox) Ui.get(in, "initDo")).isSelected());
    assertEquals("init", in.panelName);
    Properties stored = new Properties();
    // Passing the database step writes cfg/dbi.properties, relative to the working directory, and
    // its file setting must equal the test's.
    stored.load(new FileInputStream("cfg/dbi.properties"));
    assertEquals(p.getProperty("dbi.filename"), stored.getProperty("dbi.filename"));
  }

  /** A second run finds what the first stored and offers it; initialising empties the store. */
  public void testStoreFoundAndInitialised() throws Exception {
    // The first run installs everything; ungetDBI releases its DBI so the second wizard reopens
    // the same file.
    Installation.run(p, "Alice", dir, authority, 7777).dispose();
    Database.ungetDBI();
    in = Installation.start(p);
    // Cleared after start, so the check below covers only the database step, which must raise no
    // dialog.
    Ui.messages.clear();
    Installation.next(in, "database");
    assertEquals("[]", Ui.messages.toString());
    JCheckBox initDo = (JCheckBox) Ui.get(in, "initDo");
    // Since the store is initialised, initDo starts unticked, and both cards offer to reuse the
    // stored authority and pseudonym.
    assertFalse(initDo.isSelected());
    assertTrue(in.authorityPreferences.isReusing());
    assertTrue(in.personPreferences.isReusing());
    assertEquals("Alice", ((JTextField) Ui.get(in.personPreferences, "oldCNField")).getText());

    // Initialising anyway removes pseudonyms, partners and rules but keeps the pseudonym types,
    // and leaves nothing on the authority card to reuse.
    initDo.setSelected(true);
    Installation.next(in, "init");
    assertEquals("authority", in.panelName);
    assertFalse(in.authorityPreferences.isReusable());
    DBI dbi = Database.getDBI(p);
    assertEquals(0, dbi.pseudonymTable().length);
    assertEquals(0, dbi.tPartnerTable().length);
    assertEquals(0, dbi.ruleTable().length);
    assertNotNull(dbi.selectPseudonymType("personal"));
  }

  /** The certificate from a file: type, key, partner and certificate stored, the address kept. */
  public void testAuthorityFromFile() throws Exception {
    toAuthority(new File(dir, "authority.cer"));
    // Both system properties are cleared first, so the host and port checked below were not left
    // there by another test.
    System.clearProperty("pki.host");
    System.clearProperty("pki.port");
    Installation.authority(in, "localhost", "7777");
    // The recorded dialogs serve as the failure message and explain why the wizard did not move
    // on.
    assertEquals(Ui.messages.toString(), "person", in.panelName);
    assertEquals("localhost", in.settings.getProperty("pki.host"));
    assertEquals("7777", in.settings.getProperty("pki.port"));
    DBI dbi = Database.getDBI(p);
    TPartner ca = registered(dbi);
    // The partner's name is the ASCII form, while its type carries the umlauts.
    assertEquals("Identitaetstreuhaender", ca.getName());
    assertEquals(CA, dbi.selectType(ca)[0].getName());
    Certificate[] c = dbi.selectCertificate(ca.getPublicKey(), false);
    // The stored certificate value must equal the authority's encoded certificate byte for byte.
    assertTrue(java.util.Arrays.equals(authority.getCertificate().getEncoded(), c[0].getValue()));
  }

  /** An authority whose name holds a comma: the name is taken whole. */
  public void testAuthorityWithACommaInItsName() throws Exception {
    toAuthority(null);
    // Builds a self-signed DSA certificate whose CN holds an escaped comma; the registered name
    // must be "Treuhand, Nord" as a whole.
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
    kpg.initialize(1024);
    KeyPair kp = kpg.generateKeyPair();
    X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
    X509Principal name = new X509Principal("CN=Treuhand\\, Nord,C=DE");
    gen.setSubjectDN(name);
    gen.setIssuerDN(name);
    gen.setPublicKey(kp.getPublic());
    gen.setNotBefore(new Date());
    // 86400000 ms is one day, so the certificate is valid from now until the same time tomorrow.
    gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
    gen.setSerialNumber(BigInteger.ONE);
    gen.setSignatureAlgorithm("SHA1withDSA");
    File file = new File(dir, "nord.cer");
    PKI.saveCertificate(file.getPath(), gen.generateX509Certificate(kp.getPrivate()));
    Ui.click(in.authorityPreferences, "fileSelector");
    Ui.type(in.authorityPreferences, "fileField", file.getPath());
    Installation.authority(in, "localhost", "7777");
    assertEquals(Ui.messages.toString(), "person", in.panelName);
    assertEquals("Treuhand, Nord", registered(Database.getDBI(p)).getName());
  }

  /** The certificate from a key store: "Erneuern" lists its aliases, one is loaded. */
  public void testAuthorityFromKeyStore() throws Exception {
    toAuthority(null);
    AuthorityPreferences ap = in.authorityPreferences;
    // The key store in the authority's directory has one alias; aliasButton lists it in aliasBox
    // and selects it.
    Ui.type(ap, "storeField", new File("installer/authority/authority.jks").getPath());
    Ui.click(ap, "aliasButton");
    JComboBox aliases = (JComboBox) Ui.get(ap, "aliasBox");
    assertEquals(1, aliases.getItemCount());
    assertEquals("authority", aliases.getSelectedItem());
    Installation.authority(in, "localhost", "7777");
    assertEquals(Ui.messages.toString(), "person", in.panelName);
    PublicKey key = registered(Database.getDBI(p)).getPublicKey();
    // The registered partner's key must be the public key from the authority's certificate.
    assertTrue(java.util.Arrays.equals(authority.getCertificate().getPublicKey().getEncoded(), key.getEncoded()));
  }

  /** Generate (once more after "Nochmal"), save, certify, import: the personal pseudonym. */
  public void testPersonalPseudonym() throws Exception {
    toAuthority(new File(dir, "authority.cer"));
    Installation.authority(in, "localhost", "7777");
    Ui.type(in.personPreferences, "infoCNField", "Bob");
    Ui.click(in.personPreferences, "generateAction");
    // A first key generated under another CN is thrown away with redoButton; the name generated
    // afterwards must be the only personal pseudonym.
    Ui.click(in.personPreferences, "redoButton");
    Installation.person(in, "Alice", dir, authority);
    Installation.next(in, "person");
    assertEquals(Ui.messages.toString(), "remote", in.panelName);
    // The CN of the personal pseudonym also goes into the wizard's settings.
    assertEquals("Alice", in.settings.getProperty("mngt.certificate.subjectCN"));
    DBI dbi = Database.getDBI(p);
    Pseudonym[] personal = dbi.selectPseudonym(dbi.selectPseudonymType("personal"));
    assertEquals(1, personal.length);
    assertEquals("Alice", personal[0].getName());
    PublicKey key = dbi.selectPublicKey(personal[0].getMasterKey().getID());
    // With the authority's key as the only issuer, exactly one certificate is found. verify throws
    // unless the authority's key signed it.
    Certificate[] c = dbi.selectCertificate(key, new PublicKey[] { registered(dbi).getPublicKey() });
    assertEquals(1, c.length);
    X509Certificate x = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
      .generateCertificate(new java.io.ByteArrayInputStream(c[0].getValue()));
    x.verify(authority.getCertificate().getPublicKey());
  }

  /** Remote options go into the settings; the default chains are written in rank order, once. */
  public void testRemoteAndDefaultRules() throws Exception {
    // Cleared so the registry value checked below is the one the wizard set.
    System.clearProperty("rmi.registry");
    in = Installation.run(p, "Alice", dir, authority, 7777);
    assertEquals(Ui.messages.toString(), "finish", in.panelName);
    assertEquals("localhost", in.settings.getProperty("rmi.registry"));
    // Going back from the finish card and passing the remote step again writes the rules a second
    // time. The count stays 33: 21 rules in the main chain plus three in each of the four role
    // chains.
    Ui.click(in, "finishBack");
    Installation.next(in, "remote");
    DBI dbi = Database.getDBI(p);
    assertEquals(33, dbi.ruleTable().length);
    // The main chain first calls the role chains through HasRole, then tries one pseudonym kind
    // after another, each followed by a validity check that accepts, and ends with a rejection.
    assertEquals("IsIdentityAuthority:getPersonalPseudonym ValidPseudonym:ACCEPT HasRole:CALL Anonym "
      + "HasRole:CALL Einkauf HasRole:CALL Surfen HasRole:CALL Webserver "
      + "UseTransaction:getTransactionPseudonym ValidPseudonym:ACCEPT "
      + "UseRoleRelation:getRoleRelationPseudonym ValidPseudonym:ACCEPT "
      + "UseRelation:getRelationPseudonym ValidPseudonym:ACCEPT UseRole:getRolePseudonym ValidPseudonym:ACCEPT "
      + "UsePersonal:getPersonalPseudonym ValidPseudonym:ACCEPT HasToolKit:getClientPseudonym ValidPseudonym:ACCEPT "
      + "AllwaysTrue:getTransactionPseudonym ValidPseudonym:ACCEPT AllwaysTrue:REJECT ",
      chain(dbi, "Pseudonymverwaltung"));
    String[][] chains = { { "Anonym", "getTransactionPseudonym" }, { "Einkauf", "getRoleRelationPseudonym" },
                          { "Surfen", "getRolePseudonym" }, { "Webserver", "getRolePseudonym" } };
    // Each role chain has three rules: get its pseudonym kind, accept it if valid, otherwise
    // reject.
    for (int i = 0; i < chains.length; i++)
      assertEquals("AllwaysTrue:" + chains[i][1] + " ValidPseudonym:ACCEPT AllwaysTrue:REJECT ", chain(dbi, chains[i][0]));
  }

  /** The chain's rules by rank, as condition:action with the class names cut off. */
  private static String chain(DBI dbi, String name) throws Exception {
    StringBuffer sb = new StringBuffer();
    int id = dbi.selectChain(name).getID();
    Rule r;
    // Ranks are read from 1 up until selectRule gives null, so a gap in the ranks ends the listing
    // there. A name without '.' gives lastIndexOf -1, so substring(0) keeps it whole: "ACCEPT"
    // stays "ACCEPT", while "idman.rules.AllwaysTrue" becomes "AllwaysTrue".
    for (int rank = 1; (r = dbi.selectRule(id, rank)) != null; rank++)
      sb.append(r.getCondition().substring(r.getCondition().lastIndexOf('.') + 1)).append(':')
        .append(r.getAction().substring(r.getAction().lastIndexOf('.') + 1)).append(' ');
    return sb.toString();
  }

  /** Host, port and certificate (refused, or its question closed) are checked before anything is stored. */
  public void testAuthorityMistakes() throws Exception {
    toAuthority(new File(dir, "authority.cer"));
    try {
      // Answering the load question with NO, and then closing it, must both leave the certificate
      // unloaded. finally restores YES because Ui.answer is static and used by later tests.
      Ui.answer = JOptionPane.NO_OPTION;
      Ui.click(in.authorityPreferences, "loadButton");
      Ui.answer = JOptionPane.CLOSED_OPTION;
      Ui.click(in.authorityPreferences, "loadButton");
    } finally {
      Ui.answer = JOptionPane.YES_OPTION;
    }
    // Each case fails one check, in order: empty host, port 1, port 65536, and finally a valid
    // address with no certificate loaded. Each check must show its own message and keep the wizard
    // on the card.
    String[][] cases = { { "", "7777", "Sie haben keinen Rechnernamen" },
                         { "localhost", "1", "Sie haben keine g\u00fcltige Portnummer" },
                         { "localhost", "65536", "Sie haben keine g\u00fcltige Portnummer" },
                         { "localhost", "7777", "Sie haben noch kein Zertifikat importiert." } };
    for (int i = 0; i < cases.length; i++) {
      Ui.type(in.authorityPreferences, "pkiHostField", cases[i][0]);
      Ui.type(in.authorityPreferences, "pkiPortField", cases[i][1]);
      Installation.next(in, "authority");
      assertTrue(Ui.last(), Ui.last().startsWith(cases[i][2]));
      assertEquals("authority", in.panelName);
    }
    // After every refusal, no partner may have been stored.
    assertEquals(0, Database.getDBI(p).tPartnerTable().length);
  }

  /** No name, a certificate from another issuer or for another key: nothing is taken. */
  public void testPersonMistakes() throws Exception {
    File ca = new File(dir, "authority.cer");
    toAuthority(ca);
    Installation.authority(in, "localhost", "7777");
    PersonPreferences pp = in.personPreferences;
    Ui.click(pp, "generateAction");
    // Generating with no CN entered is refused with the name message.
    assertEquals("Der Name (CN) mu\u00df angegeben werden.", Ui.last());
    // A certificate from a second authority in dir/other is refused, because its signer is not the
    // registered authority.
    Installation.person(in, "Alice", dir, new IdentityAuthority(new File(dir, "other")));
    assertEquals("Der Unterschreiber ist nicht als Identit\u00e4tstreuh\u00e4nder bekannt.", Ui.last());
    Ui.type(pp, "importField", ca.getPath());
    Ui.click(pp, "importAction");
    // Importing the authority's own certificate fails, since no stored key pair matches it; with
    // nothing imported, moving on is refused for lack of a private key.
    assertEquals("Zertifikat geh\u00f6rt zu keinem bekannten Schl\u00fcsselpaar.", Ui.last());
    Installation.next(in, "person");
    assertTrue(Ui.last(), Ui.last().startsWith("Sie haben keinen privaten Schl\u00fcssel."));
    assertEquals("person", in.panelName);
  }
}
