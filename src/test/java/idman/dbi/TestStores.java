/*
 * Runs the same store tests once for each driver name through the parameterized runner. Each run
 * builds connection properties from environment variables, sets up the schema through Init and
 * takes the DBI from Database, which the After method releases again. PostgreSQL and MySQL runs
 * are skipped unless DBI_TEST_SERVERS names them, so a plain run exercises only the XML file.
 */
package idman.dbi;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import psman.data.*;
import psman.dbi.DBI;

/**
 * The stores through Init and Database: the XML file always, PostgreSQL and MySQL (MariaDB) when
 * named in DBI_TEST_SERVERS, at DBI_TEST_HOST (localhost), database, user and password "idman"
 * (DBI_TEST_DATABASE, DBI_TEST_USER, DBI_TEST_PASSWORD).
 */
@RunWith(Parameterized.class)
public class TestStores {

  /**
   * The name pattern "{0}" labels each run with its driver string, so a failure shows which store
   * it came from.
   */
  @Parameterized.Parameters(name = "{0}")
  public static Object[] drivers() {
    // Each string is both the label of a run and the suffix of the driver class set in settings;
    // for example, "XML" gives psman.dbi.XML.
    return new Object[] { "XML", "PostgreSQL", "MySQL" };
  }

  /**
   * The runner fills this field from drivers() before each test, so it must be public.
   */
  @Parameterized.Parameter
  public String driver;

  /**
   * JUnit makes a new instance for each test method, so every test starts with empty properties;
   * settings fills them and a test may add more before calling initialized.
   */
  private Properties p = new Properties();

  private static String env(String name, String otherwise) {
    String v = System.getenv(name);
    return v == null ? otherwise : v;
  }

  @Before
  public void settings() {
    // assumeTrue marks the test as skipped rather than failed. contains is a substring test:
    // "PostgreSQL,MySQL" enables both servers, and an unset variable gives "", which enables only
    // XML.
    Assume.assumeTrue(driver.equals("XML") || env("DBI_TEST_SERVERS", "").contains(driver));
    p.setProperty("dbi.driverClass", "psman.dbi." + driver);
    // Every driver gets both the file setting and the server settings, and each driver class takes
    // what it needs.
    p.setProperty("dbi.filename", "target/test-store.xml");
    p.setProperty("dbi.hostname", env("DBI_TEST_HOST", "localhost"));
    p.setProperty("dbi.port", "");
    p.setProperty("dbi.database", env("DBI_TEST_DATABASE", "idman"));
    p.setProperty("dbi.username", env("DBI_TEST_USER", "idman"));
    p.setProperty("dbi.password", env("DBI_TEST_PASSWORD", "idman"));
  }

  @After
  public void release() throws Exception {
    // Releases the DBI that Database hands out, so the next test, which may have other properties,
    // gets a new one.
    Database.ungetDBI();
  }

  private DBI initialized() throws Exception {
    // The schema is initialised before the DBI is taken. concealedValuesAreStoredEncrypted later
    // calls getDBI without initialize, so it reopens the same data.
    Init.initialize(p);
    return Database.getDBI(p);
  }

  private static PublicKey key(String encoded) throws Exception {
    // The ID comes from the same bytes that are stored as the key, so equal strings give keys with
    // equal IDs.
    return new PublicKey(PublicKey.computeID(encoded.getBytes()), encoded.getBytes());
  }

  @Test
  public void initializeCreatesThePseudonymTypes() throws Exception {
    DBI dbi = initialized();
    // Each of these five pseudonym types must exist after initialisation and be found by its name.
    for (String t : new String[] { "personal", "role", "relation", "rolerelation", "transaction" })
      assertEquals(t, dbi.selectPseudonymType(t).getName());
    assertEquals(0, dbi.selectPseudonym(dbi.selectPseudonymType("personal")).length);
  }

  @Test
  public void concealedValuesAreStoredEncrypted() throws Exception {
    // Concealment and its passphrase are set before initialized(), so the values written below are
    // stored under that passphrase.
    p.setProperty("dbi.conceal", "true");
    p.setProperty("dbi.passphrase", "geheim");
    DBI dbi = initialized();
    DataField d = new DataField(null, "user.name.given", "Alice".getBytes(), new Date(), new Date(0));
    dbi.insert(d);
    Transaction t = new Transaction(new Date(), null, null, null, null);
    dbi.insert(t);
    dbi.insert(t, new DataField[] { d });
    dbi.insert(new SecretKey("k".getBytes(), "pkcs8".getBytes()));
    // With the same settings, reads return the plain values, both from selectDataField and from
    // the table view, where index 2 of a row holds the value.
    assertEquals("Alice", new String(dbi.selectDataField(t)[0].getValue()));
    assertEquals("Alice", dbi.dataFieldTable()[0][2]);
    assertEquals("pkcs8", new String(dbi.selectSecretKey("k".getBytes()).getEncoded()));

    // Reopening with concealment off reads the stored bytes as they are, and these must differ
    // from the plain text and key.
    Database.ungetDBI();
    p.setProperty("dbi.conceal", "false");
    dbi = Database.getDBI(p);
    assertFalse(Arrays.equals("Alice".getBytes(), dbi.selectDataField("user.name.given", null)[0].getValue()));
    assertFalse(Arrays.equals("pkcs8".getBytes(), dbi.selectSecretKey("k".getBytes()).getEncoded()));

    Database.ungetDBI();
    p.setProperty("dbi.conceal", "true");
    // Concealment on with a different passphrase must make the read throw.
    p.setProperty("dbi.passphrase", "falsch");
    DBI wrong = Database.getDBI(p);
    assertThrows(Exception.class, () -> wrong.selectDataField("user.name.given", null));
  }

  @Test
  public void nothingFoundIsNullOrEmptyAndNoSchemaThrows() throws Exception {
    DBI dbi = initialized();
    // Single lookups by name, or by role and partner, give null when nothing matches; lookups that
    // return arrays give length zero.
    assertNull(dbi.selectChain("Anonym"));
    assertNull(dbi.selectTPartner("Bob"));
    assertNull(dbi.selectPseudonymType(new Role("Einkauf"), null));
    assertEquals(0, dbi.selectRule().length);
    assertEquals(0, dbi.selectTPartner(new Type("Identitätstreuhänder")).length);
    // Once the schema is dropped, a single lookup and a table view must both throw rather than
    // return empty.
    dbi.drop();
    assertThrows(Exception.class, () -> dbi.selectType("Identitätstreuhänder"));
    assertThrows(Exception.class, dbi::roleTable);
  }

  @Test
  public void certificatesLinkSubjectAndIssuerOnce() throws Exception {
    DBI dbi = initialized();
    PublicKey ca = key("ca"), alice = key("alice");
    // The certificate ID is computed from the subject key and then the issuer key; the value bytes
    // are arbitrary.
    Certificate c = new Certificate(Certificate.computeID(alice.getEncoded(), ca.getEncoded()), "der".getBytes());
    dbi.insert(ca);
    dbi.insert(alice);
    dbi.insert(c);
    // Both links are inserted twice, and then a null issuer link once; every lookup below must
    // still find exactly one certificate.
    for (int i = 0; i < 2; i++) {
      dbi.insert(alice, new Certificate[] { c });
      dbi.insert(c, ca);
    }
    dbi.insert(c, null);
    Certificate[] one = { c };
    assertArrayEquals(one, dbi.selectCertificate(alice, false));
    // The boolean picks the direction: false finds certificates whose subject is the key, true
    // those the key issued. So ca has one as issuer and none as subject.
    assertArrayEquals(one, dbi.selectCertificate(ca, true));
    assertEquals(0, dbi.selectCertificate(ca, false).length);
    // With a list of keys, the certificate is found when the list holds its issuer ca and not when
    // the list holds only the subject.
    assertArrayEquals(one, dbi.selectCertificate(alice, new PublicKey[] { alice, ca }));
    assertEquals(0, dbi.selectCertificate(alice, new PublicKey[] { alice }).length);
    assertArrayEquals(alice.getEncoded(), dbi.selectPublicKey(c, false)[0].getEncoded());
  }

  @Test
  public void transactionsTiePseudonymsToRolesAndPartners() throws Exception {
    DBI dbi = initialized();
    PublicKey k = key("bob");
    dbi.insert(k);
    TPartner bob = new TPartner("Bob", k, null);
    dbi.insert(bob);
    Role shop = new Role("Einkauf");
    dbi.insert(shop);
    // The secret key takes the public key's ID, and the pseudonym holds it as its master key.
    SecretKey sk = new SecretKey(k.getID(), "pkcs8".getBytes());
    dbi.insert(sk);
    Pseudonym alice = new Pseudonym("Alice", sk);
    dbi.insert(alice);
    Transaction t = new Transaction(new Date(1000), new Date(1000), alice, bob, shop);
    dbi.insert(t);
    // insert must give the transaction an ID of zero or more, and update then uses that ID.
    assertTrue(t.getID() >= 0);
    // The update changes the stop time from 1000 to 2000 ms, and the select below must return the
    // new value.
    dbi.update(new Transaction(t.getID(), new Date(1000), new Date(2000), alice, bob, shop));
    Transaction[] ts = dbi.selectTransaction();
    assertEquals(2000, ts[0].getStopTime().getTime());
    assertEquals(bob.getID(), ts[0].getPartner().getID());
    // The transaction links the pseudonym to role and partner. It is found by role and partner
    // together, and by partner alone with its master key; a role it never used finds nothing.
    assertEquals(alice.getID(), dbi.selectPseudonym(shop, bob)[0].getID());
    assertArrayEquals(sk.getEncoded(), dbi.selectPseudonym(bob)[0].getMasterKey().getEncoded());
    assertEquals(0, dbi.selectPseudonym(new Role("Surfen")).length);

    // Inserting and then updating the pair (role, no partner) replaces its type, so it reads
    // "role". The pair with the partner is a separate entry, so the role has two types in all.
    dbi.insert(shop, null, dbi.selectPseudonymType("personal"));
    dbi.update(shop, null, dbi.selectPseudonymType("role"));
    dbi.insert(shop, bob, dbi.selectPseudonymType("relation"));
    assertEquals("role", dbi.selectPseudonymType(shop, null).getName());
    assertEquals("relation", dbi.selectPseudonymType(shop, bob).getName());
    assertEquals(2, dbi.selectPseudonymType(shop).length);

    // A null owner marks own data. Selecting with a null owner returns only that value, not the
    // partner's value stored under the same name.
    dbi.insert(new DataField(null, "user.name", "A".getBytes(), new Date(), new Date(0)));
    dbi.insert(new DataField(bob, "user.name", "B".getBytes(), new Date(), new Date(0)));
    DataField[] own = dbi.selectDataField("user.name", null);
    assertEquals(1, own.length);
    assertEquals("A", new String(own[0].getValue()));
    assertEquals("Bob", dbi.selectDataField("user.name", bob)[0].getOwner().getName());
  }

  @Test
  public void rulesByChainAndRank() throws Exception {
    DBI dbi = initialized();
    Chain c = new Chain("Anonym");
    dbi.insert(c);
    // Rules are keyed by chain ID and rank. Rank 2, looked up through the chain found by name, is
    // the ACCEPT rule, and an unused rank gives null.
    dbi.insert(new Rule(c, 1, "idman.rules.AllwaysTrue", "CALL Surfen", "N/A"));
    dbi.insert(new Rule(c, 2, "idman.rules.AllwaysTrue", "ACCEPT", "N/A"));
    assertEquals("ACCEPT", dbi.selectRule(dbi.selectChain("Anonym").getID(), 2).getAction());
    assertNull(dbi.selectRule(c.getID(), 3));
    Rule[] all = dbi.selectRule();
    assertEquals("Anonym", all[0].getChain().getName());
    // Deleting all[0] must empty rank 1, so the first rule selectRule() returns is the rank-1
    // rule.
    dbi.delete(all[0]);
    assertNull(dbi.selectRule(c.getID(), 1));
  }
}
