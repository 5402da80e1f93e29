/*
 * Stand-in for the psman store: every DBI method written once over four table primitives
 * (get, put, set, del) that the JDBC drivers and the XML file store implement.
 */
package psman.dbi;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.*;

import psman.data.*;

public abstract class Store implements DBI {

  /**
   * The tables: name, then columns as name:kind. Kinds: A id set by the store, I int, L long
   * (times), N name, T long text, K short bytes (key and certificate ids), B bytes.
   */
  static final String[] TABLES = {
    "role id:A name:N", "category id:A name:N", "purpose id:A name:N", "recipient id:A name:N",
    "type id:A name:N", "pstype id:A name:N", "property pseudonym_id:I name:N",
    "tpartner id:A name:N pkey:K", "tptype tpartner_id:I type_name:N",
    "pseudonym id:A name:N skey:K", "pspstype pseudonym_id:I pstype_name:N",
    "preference role_id:I tpartner_id:I pstype_name:N",
    "publickey kid:K enc:B", "secretkey kid:K enc:B", "certificate cid:K val:B",
    "subject pkey:K cert:K", "issuer pkey:K cert:K",
    "trans id:A tstart:L tstop:L pseudonym_id:I tpartner_id:I role_id:I",
    "datafield id:A owner_id:I name:N val:B vfrom:L vuntil:L",
    "dfcategory datafield_id:I category_name:N", "tdatafield trans_id:I datafield_id:I",
    "tdfrecipient trans_id:I datafield_id:I recipient_name:N",
    "tdfpurpose trans_id:I datafield_id:I purpose_name:N",
    "chain id:A name:N", "rule chain_id:I rnk:I cond:T act:T param:T",
    "configuration name:N val:T", "appelruleset name:N val:T" };

  /** Rows of table t whose columns equal the values in where (column, value, ...; null: IS NULL). */
  protected abstract List<Object[]> get(String t, Object... where) throws Exception;

  /** Adds a row: the values of all columns but the id; gives the new id (0 without one). */
  protected abstract int put(String t, Object... values) throws Exception;

  /** Sets the columns in values (column, value, ...) of the rows matching where. */
  protected abstract void set(String t, Object[] values, Object... where) throws Exception;

  protected abstract void del(String t, Object... where) throws Exception;

  /** The columns of t as name:kind. */
  static String[] columns(String t) {
    for (String s : TABLES)
      if (s.startsWith(t + " ")) return s.substring(t.length() + 1).split(" ");
    throw new IllegalArgumentException(t);
  }

  static String name(String t) {
    return t.substring(0, t.indexOf(' '));
  }

  private Object[] one(String t, Object... where) throws Exception {
    List<Object[]> l = get(t, where);
    return l.isEmpty() ? null : l.get(0);
  }

  private Object[] row(String t, Object id) throws Exception {
    return id == null ? null : one(t, "id", id);
  }

  /** Puts the row unless one with the same first n values is there. */
  private void add(String t, int n, Object... values) throws Exception {
    String[] c = columns(t);
    Object[] w = new Object[2 * n];
    for (int i = 0; i < n; i++) {
      w[2 * i] = c[i].split(":")[0];
      w[2 * i + 1] = values[i];
    }
    if (get(t, w).isEmpty()) put(t, values);
  }

  private static Integer id(Role o) { return o == null ? null : o.getID(); }
  private static Integer id(TPartner o) { return o == null ? null : o.getID(); }
  private static Integer id(Pseudonym o) { return o == null ? null : o.getID(); }
  private static Long time(Date d) { return d == null ? null : d.getTime(); }
  private static Date date(Object l) { return l == null ? null : new Date((Long) l); }

  // rows to objects
  private Role role(Object[] r) {
    if (r == null) return null;
    Role o = new Role((String) r[1]);
    o.setID((Integer) r[0]);
    return o;
  }

  private TPartner tPartner(Object[] r) throws Exception {
    if (r == null) return null;
    TPartner o = new TPartner((String) r[1], r[2] == null ? null : selectPublicKey((byte[]) r[2]), null);
    o.setID((Integer) r[0]);
    return o;
  }

  private Pseudonym pseudonym(Object[] r) throws Exception {
    if (r == null) return null;
    Pseudonym o = new Pseudonym((String) r[1], r[2] == null ? null : selectSecretKey((byte[]) r[2]));
    o.setID((Integer) r[0]);
    return o;
  }

  private Chain chain(Object[] r) {
    if (r == null) return null;
    Chain o = new Chain((String) r[1]);
    o.setID((Integer) r[0]);
    return o;
  }

  private DataField dataField(Object[] r) throws Exception {
    DataField o = new DataField(tPartner(row("tpartner", r[1])), (String) r[2], (byte[]) r[3], date(r[4]), date(r[5]));
    o.setID((Integer) r[0]);
    return o;
  }

  private Rule rule(Object[] r) throws Exception {
    return r == null ? null : new Rule(chain(row("chain", r[0])), (Integer) r[1], (String) r[2], (String) r[3], (String) r[4]);
  }

  private Pseudonym[] pseudonyms(List<Object[]> rows, int col) throws Exception {
    Set<Object> ids = new LinkedHashSet<>();
    for (Object[] r : rows) if (r[col] != null) ids.add(r[col]);
    List<Pseudonym> l = new ArrayList<>();
    for (Object id : ids) l.add(pseudonym(row("pseudonym", id)));
    return l.toArray(new Pseudonym[0]);
  }

  private PseudonymType[] pseudonymTypes(List<Object[]> rows, int col) {
    List<PseudonymType> l = new ArrayList<>();
    for (Object[] r : rows) l.add(new PseudonymType((String) r[col]));
    return l.toArray(new PseudonymType[0]);
  }

  private Certificate[] certificates(List<Object[]> links) throws Exception {
    List<Certificate> l = new ArrayList<>();
    for (Object[] r : links) {
      Certificate c = selectCertificate((byte[]) r[1]);
      if (c != null) l.add(c);
    }
    return l.toArray(new Certificate[0]);
  }

  // views
  private Object[][] idName(String t) throws Exception {
    List<Object[]> l = new ArrayList<>();
    for (Object[] r : get(t)) l.add(new Object[] { r[0], r[1] });
    return l.toArray(new Object[0][]);
  }

  public synchronized Object[][] roleTable() throws Exception { return idName("role"); }
  public synchronized Object[][] categoryTable() throws Exception { return idName("category"); }
  public synchronized Object[][] pseudonymTable() throws Exception { return idName("pseudonym"); }
  public synchronized Object[][] tPartnerTable() throws Exception { return idName("tpartner"); }
  public synchronized Object[][] typeTable() throws Exception { return idName("type"); }

  /** ID, Name, Wert, Eigentümer, Eintragung (valid from). */
  public synchronized Object[][] dataFieldTable() throws Exception {
    List<Object[]> l = new ArrayList<>();
    for (Object[] r : get("datafield")) {
      TPartner o = tPartner(row("tpartner", r[1]));
      l.add(new Object[] { r[0], r[2], new String((byte[]) r[3]), o == null ? null : o.getName(), date(r[4]) });
    }
    return l.toArray(new Object[0][]);
  }

  /** Kette, Rang, Bedingung, Aktion, Parameter. */
  public synchronized Object[][] ruleTable() throws Exception {
    List<Object[]> l = new ArrayList<>();
    for (Rule u : selectRule())
      l.add(new Object[] { u.getChain().getName(), u.getRank(), u.getCondition(), u.getAction(), u.getParameter() });
    return l.toArray(new Object[0][]);
  }

  /** Schlüssel, Wert. */
  public synchronized Object[][] configurationTable() throws Exception {
    return get("configuration").toArray(new Object[0][]);
  }

  /** ID, Art (öffentlich/geheim), Inhaber (the partner, else the pseudonym, of the key). */
  public synchronized Object[][] keyTable() throws Exception {
    List<Object[]> l = new ArrayList<>();
    for (String t : new String[] { "publickey", "secretkey" })
      for (Object[] r : get(t)) {
        Object[] o = t.equals("publickey") ? one("tpartner", "pkey", r[0]) : null;
        if (o == null) o = one("pseudonym", "skey", r[0]);
        l.add(new Object[] { new String((byte[]) r[0]), t.equals("publickey") ? "öffentlich" : "geheim", o == null ? null : o[1] });
      }
    return l.toArray(new Object[0][]);
  }

  /** ID, Inhaber, Aussteller (names read from the certificate). */
  public synchronized Object[][] certificateTable() throws Exception {
    List<Object[]> l = new ArrayList<>();
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    for (Object[] r : get("certificate")) {
      Object[] o = { new String((byte[]) r[0]), "?", "?" };
      try {
        X509Certificate x = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream((byte[]) r[1]));
        o[1] = x.getSubjectX500Principal().getName();
        o[2] = x.getIssuerX500Principal().getName();
      } catch (Exception e) {
      }
      l.add(o);
    }
    return l.toArray(new Object[0][]);
  }

  // selects
  public synchronized AppelRuleSet selectAppelRuleSet(String name) throws Exception {
    Object[] r = one("appelruleset", "name", name);
    return r == null ? null : new AppelRuleSet(name, (String) r[1]);
  }

  public synchronized Category selectCategory(String name) throws Exception {
    return one("category", "name", name) == null ? null : new Category(name);
  }

  public synchronized Certificate selectCertificate(byte[] id) throws Exception {
    Object[] r = one("certificate", "cid", id);
    return r == null ? null : new Certificate(id, (byte[]) r[1]);
  }

  public synchronized Certificate[] selectCertificate(PublicKey key, boolean issuer) throws Exception {
    return certificates(get(issuer ? "issuer" : "subject", "pkey", key.getID()));
  }

  public synchronized Certificate[] selectCertificate(PublicKey subject, PublicKey[] issuers) throws Exception {
    List<Object[]> l = new ArrayList<>();
    for (Object[] r : get("subject", "pkey", subject.getID()))
      for (PublicKey i : issuers)
        if (i != null && !get("issuer", "pkey", i.getID(), "cert", r[1]).isEmpty()) l.add(r);
    return certificates(l);
  }

  public synchronized Chain selectChain(String name) throws Exception {
    return chain(one("chain", "name", name));
  }

  public synchronized Configuration selectConfiguration(String name) throws Exception {
    Object[] r = one("configuration", "name", name);
    return r == null ? null : new Configuration(name, (String) r[1]);
  }

  public synchronized DataField[] selectDataField(String name, TPartner owner) throws Exception {
    List<DataField> l = new ArrayList<>();
    for (Object[] r : get("datafield", "name", name, "owner_id", id(owner))) l.add(dataField(r));
    return l.toArray(new DataField[0]);
  }

  public synchronized DataField[] selectDataField(Transaction t) throws Exception {
    List<DataField> l = new ArrayList<>();
    for (Object[] r : get("tdatafield", "trans_id", t.getID())) l.add(dataField(row("datafield", r[1])));
    return l.toArray(new DataField[0]);
  }

  public synchronized Property[] selectProperty(Pseudonym p) throws Exception {
    List<Property> l = new ArrayList<>();
    for (Object[] r : get("property", "pseudonym_id", p.getID())) l.add(new Property((String) r[1]));
    return l.toArray(new Property[0]);
  }

  public synchronized Pseudonym selectPseudonym(String name) throws Exception {
    return pseudonym(one("pseudonym", "name", name));
  }

  public synchronized Pseudonym selectPseudonym(SecretKey masterKey) throws Exception {
    return pseudonym(one("pseudonym", "skey", masterKey.getID()));
  }

  public synchronized Pseudonym[] selectPseudonym(PseudonymType t) throws Exception {
    return pseudonyms(get("pspstype", "pstype_name", t.getName()), 0);
  }

  public synchronized Pseudonym[] selectPseudonym(Role r) throws Exception {
    return pseudonyms(get("trans", "role_id", r.getID()), 3);
  }

  public synchronized Pseudonym[] selectPseudonym(TPartner tp) throws Exception {
    return pseudonyms(get("trans", "tpartner_id", tp.getID()), 3);
  }

  public synchronized Pseudonym[] selectPseudonym(Role r, TPartner tp) throws Exception {
    return pseudonyms(get("trans", "role_id", r.getID(), "tpartner_id", tp.getID()), 3);
  }

  public synchronized PseudonymType selectPseudonymType(String name) throws Exception {
    return one("pstype", "name", name) == null ? null : new PseudonymType(name);
  }

  public synchronized PseudonymType[] selectPseudonymType(Role r) throws Exception {
    return pseudonymTypes(get("preference", "role_id", r.getID()), 2);
  }

  public synchronized PseudonymType[] selectPseudonymType(TPartner tp) throws Exception {
    return pseudonymTypes(get("preference", "tpartner_id", tp.getID()), 2);
  }

  public synchronized PseudonymType[] selectPseudonymType(Pseudonym p) throws Exception {
    return pseudonymTypes(get("pspstype", "pseudonym_id", p.getID()), 1);
  }

  public synchronized PseudonymType selectPseudonymType(Role r, TPartner tp) throws Exception {
    Object[] o = one("preference", "role_id", r.getID(), "tpartner_id", id(tp));
    return o == null ? null : new PseudonymType((String) o[2]);
  }

  public synchronized PublicKey selectPublicKey(byte[] id) throws Exception {
    Object[] r = one("publickey", "kid", id);
    return r == null ? null : new PublicKey(id, (byte[]) r[1]);
  }

  public synchronized PublicKey[] selectPublicKey(Certificate c, boolean issuer) throws Exception {
    List<PublicKey> l = new ArrayList<>();
    for (Object[] r : get(issuer ? "issuer" : "subject", "cert", c.getID())) {
      PublicKey k = selectPublicKey((byte[]) r[0]);
      if (k != null) l.add(k);
    }
    return l.toArray(new PublicKey[0]);
  }

  public synchronized Purpose selectPurpose(String name) throws Exception {
    return one("purpose", "name", name) == null ? null : new Purpose(name);
  }

  public synchronized Recipient selectRecipient(String name) throws Exception {
    return one("recipient", "name", name) == null ? null : new Recipient(name);
  }

  public synchronized Role selectRole(String name) throws Exception {
    return role(one("role", "name", name));
  }

  /** All rules, by chain and rank. */
  public synchronized Rule[] selectRule() throws Exception {
    List<Rule> l = new ArrayList<>();
    for (Object[] r : get("rule")) l.add(rule(r));
    l.sort(Comparator.comparingInt((Rule u) -> u.getChain().getID()).thenComparingInt(Rule::getRank));
    return l.toArray(new Rule[0]);
  }

  public synchronized Rule selectRule(int chainID, int rank) throws Exception {
    return rule(one("rule", "chain_id", chainID, "rnk", rank));
  }

  public synchronized SecretKey selectSecretKey(byte[] id) throws Exception {
    Object[] r = one("secretkey", "kid", id);
    return r == null ? null : new SecretKey(id, (byte[]) r[1]);
  }

  public synchronized TPartner selectTPartner(String name) throws Exception {
    return tPartner(one("tpartner", "name", name));
  }

  public synchronized TPartner selectTPartner(PublicKey key) throws Exception {
    return tPartner(one("tpartner", "pkey", key.getID()));
  }

  public synchronized TPartner[] selectTPartner(Type t) throws Exception {
    List<TPartner> l = new ArrayList<>();
    for (Object[] r : get("tptype", "type_name", t.getName())) l.add(tPartner(row("tpartner", r[0])));
    return l.toArray(new TPartner[0]);
  }

  public synchronized Transaction[] selectTransaction() throws Exception {
    List<Transaction> l = new ArrayList<>();
    for (Object[] r : get("trans"))
      l.add(new Transaction((Integer) r[0], date(r[1]), date(r[2]), pseudonym(row("pseudonym", r[3])),
                            tPartner(row("tpartner", r[4])), role(row("role", r[5]))));
    return l.toArray(new Transaction[0]);
  }

  public synchronized Type selectType(String name) throws Exception {
    return one("type", "name", name) == null ? null : new Type(name);
  }

  public synchronized Type[] selectType(TPartner tp) throws Exception {
    List<Type> l = new ArrayList<>();
    for (Object[] r : get("tptype", "tpartner_id", tp.getID())) l.add(new Type((String) r[1]));
    return l.toArray(new Type[0]);
  }

  // inserts and updates
  public synchronized void insert(AppelRuleSet a) throws Exception { put("appelruleset", a.getName(), a.getValue()); }
  public synchronized void insert(Certificate c) throws Exception { add("certificate", 1, c.getID(), c.getValue()); }

  public synchronized void insert(Certificate c, PublicKey issuer) throws Exception {
    if (issuer != null) add("issuer", 2, issuer.getID(), c.getID());
  }

  public synchronized void insert(PublicKey key, Certificate[] cs) throws Exception {
    for (Certificate c : cs) add("subject", 2, key.getID(), c.getID());
  }

  public synchronized void insert(Chain c) throws Exception { c.setID(put("chain", c.getName())); }
  public synchronized void insert(Configuration c) throws Exception { put("configuration", c.getName(), c.getValue()); }

  public synchronized void insert(DataField d) throws Exception {
    d.setID(put("datafield", id(d.getOwner()), d.getName(), d.getValue(), time(d.getValidFrom()), time(d.getValidUntil())));
  }

  public synchronized void insert(DataField d, Category[] cs) throws Exception {
    for (Category c : cs) add("dfcategory", 2, d.getID(), c.getName());
  }

  public synchronized void insert(Pseudonym p) throws Exception {
    p.setID(put("pseudonym", p.getName(), p.getMasterKey() == null ? null : p.getMasterKey().getID()));
  }

  public synchronized void insert(Pseudonym p, PseudonymType[] ts) throws Exception {
    for (PseudonymType t : ts) add("pspstype", 2, p.getID(), t.getName());
  }

  public synchronized void insert(PseudonymType t) throws Exception { put("pstype", t.getName()); }
  public synchronized void insert(PublicKey k) throws Exception { add("publickey", 1, k.getID(), k.getEncoded()); }
  public synchronized void insert(SecretKey k) throws Exception { add("secretkey", 1, k.getID(), k.getEncoded()); }
  public synchronized void insert(Purpose p) throws Exception { put("purpose", p.getName()); }
  public synchronized void insert(Recipient r) throws Exception { put("recipient", r.getName()); }
  public synchronized void insert(Role r) throws Exception { r.setID(put("role", r.getName())); }

  public synchronized void insert(Role r, TPartner tp, PseudonymType t) throws Exception {
    put("preference", r.getID(), id(tp), t.getName());
  }

  public synchronized void insert(Rule r) throws Exception {
    put("rule", r.getChain().getID(), r.getRank(), r.getCondition(), r.getAction(), r.getParameter());
  }

  public synchronized void insert(TPartner tp) throws Exception {
    tp.setID(put("tpartner", tp.getName(), tp.getPublicKey() == null ? null : tp.getPublicKey().getID()));
    if (tp.getTypes() != null) insert(tp, tp.getTypes());
  }

  public synchronized void insert(TPartner tp, Type[] ts) throws Exception {
    for (Type t : ts) add("tptype", 2, tp.getID(), t.getName());
  }

  public synchronized void insert(Transaction t) throws Exception {
    t.setID(put("trans", time(t.getStartTime()), time(t.getStopTime()), id(t.getPseudonym()), id(t.getPartner()), id(t.getRole())));
  }

  public synchronized void insert(Transaction t, DataField[] ds) throws Exception {
    for (DataField d : ds) add("tdatafield", 2, t.getID(), d.getID());
  }

  public synchronized void insert(Transaction t, DataField d, Recipient[] rs) throws Exception {
    for (Recipient r : rs) add("tdfrecipient", 3, t.getID(), d.getID(), r.getName());
  }

  public synchronized void insert(Transaction t, DataField d, Purpose[] ps) throws Exception {
    for (Purpose p : ps) add("tdfpurpose", 3, t.getID(), d.getID(), p.getName());
  }

  public synchronized void insert(Type t) throws Exception { put("type", t.getName()); }

  public synchronized void update(AppelRuleSet a) throws Exception {
    set("appelruleset", new Object[] { "val", a.getValue() }, "name", a.getName());
  }

  public synchronized void update(Configuration c) throws Exception {
    set("configuration", new Object[] { "val", c.getValue() }, "name", c.getName());
  }

  public synchronized void update(Role r, TPartner tp, PseudonymType t) throws Exception {
    set("preference", new Object[] { "pstype_name", t.getName() }, "role_id", r.getID(), "tpartner_id", id(tp));
  }

  public synchronized void update(Transaction t) throws Exception {
    set("trans", new Object[] { "tstart", time(t.getStartTime()), "tstop", time(t.getStopTime()),
      "pseudonym_id", id(t.getPseudonym()), "tpartner_id", id(t.getPartner()), "role_id", id(t.getRole()) },
      "id", t.getID());
  }

  public synchronized void delete(Rule r) throws Exception {
    del("rule", "chain_id", r.getChain().getID(), "rnk", r.getRank());
  }
}
