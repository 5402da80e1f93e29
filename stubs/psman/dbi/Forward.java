/*
 * Stand-in for the common part of the psman DBI wrappers: forwards every call to the wrapped DBI.
 * A wrapper is connected after the wrapped one, so connect leaves a connected inner DBI alone;
 * disconnect closes the whole chain.
 */
package psman.dbi;

import java.util.Properties;

import psman.data.*;

public abstract class Forward implements DBI {

  protected final DBI dbi;

  protected Forward(DBI dbi) {
    this.dbi = dbi;
  }

  public void connect(Properties settings) throws Exception {
    if (!dbi.isConnected()) dbi.connect(settings);
  }

  public void disconnect() throws Exception { dbi.disconnect(); }
  public boolean isConnected() throws Exception { return dbi.isConnected(); }
  public void create() throws Exception { dbi.create(); }
  public void drop() throws Exception { dbi.drop(); }
  public Object[][] roleTable() throws Exception { return dbi.roleTable(); }
  public Object[][] categoryTable() throws Exception { return dbi.categoryTable(); }
  public Object[][] pseudonymTable() throws Exception { return dbi.pseudonymTable(); }
  public Object[][] tPartnerTable() throws Exception { return dbi.tPartnerTable(); }
  public Object[][] typeTable() throws Exception { return dbi.typeTable(); }
  public Object[][] dataFieldTable() throws Exception { return dbi.dataFieldTable(); }
  public Object[][] ruleTable() throws Exception { return dbi.ruleTable(); }
  public Object[][] configurationTable() throws Exception { return dbi.configurationTable(); }
  public Object[][] keyTable() throws Exception { return dbi.keyTable(); }
  public Object[][] certificateTable() throws Exception { return dbi.certificateTable(); }
  public AppelRuleSet selectAppelRuleSet(String name) throws Exception { return dbi.selectAppelRuleSet(name); }
  public Category selectCategory(String name) throws Exception { return dbi.selectCategory(name); }
  public Certificate selectCertificate(byte[] id) throws Exception { return dbi.selectCertificate(id); }
  public Certificate[] selectCertificate(PublicKey key, boolean issuer) throws Exception { return dbi.selectCertificate(key, issuer); }
  public Certificate[] selectCertificate(PublicKey subject, PublicKey[] issuers) throws Exception { return dbi.selectCertificate(subject, issuers); }
  public Chain selectChain(String name) throws Exception { return dbi.selectChain(name); }
  public Configuration selectConfiguration(String name) throws Exception { return dbi.selectConfiguration(name); }
  public DataField[] selectDataField(String name, TPartner owner) throws Exception { return dbi.selectDataField(name, owner); }
  public DataField[] selectDataField(Transaction t) throws Exception { return dbi.selectDataField(t); }
  public Property[] selectProperty(Pseudonym p) throws Exception { return dbi.selectProperty(p); }
  public Pseudonym selectPseudonym(String name) throws Exception { return dbi.selectPseudonym(name); }
  public Pseudonym selectPseudonym(SecretKey masterKey) throws Exception { return dbi.selectPseudonym(masterKey); }
  public Pseudonym[] selectPseudonym(PseudonymType t) throws Exception { return dbi.selectPseudonym(t); }
  public Pseudonym[] selectPseudonym(Role r) throws Exception { return dbi.selectPseudonym(r); }
  public Pseudonym[] selectPseudonym(TPartner tp) throws Exception { return dbi.selectPseudonym(tp); }
  public Pseudonym[] selectPseudonym(Role r, TPartner tp) throws Exception { return dbi.selectPseudonym(r, tp); }
  public PseudonymType selectPseudonymType(String name) throws Exception { return dbi.selectPseudonymType(name); }
  public PseudonymType[] selectPseudonymType(Role r) throws Exception { return dbi.selectPseudonymType(r); }
  public PseudonymType[] selectPseudonymType(TPartner tp) throws Exception { return dbi.selectPseudonymType(tp); }
  public PseudonymType[] selectPseudonymType(Pseudonym p) throws Exception { return dbi.selectPseudonymType(p); }
  public PseudonymType selectPseudonymType(Role r, TPartner tp) throws Exception { return dbi.selectPseudonymType(r, tp); }
  public PublicKey selectPublicKey(byte[] id) throws Exception { return dbi.selectPublicKey(id); }
  public PublicKey[] selectPublicKey(Certificate c, boolean issuer) throws Exception { return dbi.selectPublicKey(c, issuer); }
  public Purpose selectPurpose(String name) throws Exception { return dbi.selectPurpose(name); }
  public Recipient selectRecipient(String name) throws Exception { return dbi.selectRecipient(name); }
  public Role selectRole(String name) throws Exception { return dbi.selectRole(name); }
  public Rule[] selectRule() throws Exception { return dbi.selectRule(); }
  public Rule selectRule(int chainID, int rank) throws Exception { return dbi.selectRule(chainID, rank); }
  public SecretKey selectSecretKey(byte[] id) throws Exception { return dbi.selectSecretKey(id); }
  public TPartner selectTPartner(String name) throws Exception { return dbi.selectTPartner(name); }
  public TPartner selectTPartner(PublicKey key) throws Exception { return dbi.selectTPartner(key); }
  public TPartner[] selectTPartner(Type t) throws Exception { return dbi.selectTPartner(t); }
  public Transaction[] selectTransaction() throws Exception { return dbi.selectTransaction(); }
  public Type selectType(String name) throws Exception { return dbi.selectType(name); }
  public Type[] selectType(TPartner tp) throws Exception { return dbi.selectType(tp); }
  public void insert(AppelRuleSet a) throws Exception { dbi.insert(a); }
  public void insert(Certificate c) throws Exception { dbi.insert(c); }
  public void insert(Certificate c, PublicKey issuer) throws Exception { dbi.insert(c, issuer); }
  public void insert(PublicKey key, Certificate[] cs) throws Exception { dbi.insert(key, cs); }
  public void insert(Chain c) throws Exception { dbi.insert(c); }
  public void insert(Configuration c) throws Exception { dbi.insert(c); }
  public void insert(DataField d) throws Exception { dbi.insert(d); }
  public void insert(DataField d, Category[] cs) throws Exception { dbi.insert(d, cs); }
  public void insert(Pseudonym p) throws Exception { dbi.insert(p); }
  public void insert(Pseudonym p, PseudonymType[] ts) throws Exception { dbi.insert(p, ts); }
  public void insert(PseudonymType t) throws Exception { dbi.insert(t); }
  public void insert(PublicKey k) throws Exception { dbi.insert(k); }
  public void insert(SecretKey k) throws Exception { dbi.insert(k); }
  public void insert(Purpose p) throws Exception { dbi.insert(p); }
  public void insert(Recipient r) throws Exception { dbi.insert(r); }
  public void insert(Role r) throws Exception { dbi.insert(r); }
  public void insert(Role r, TPartner tp, PseudonymType t) throws Exception { dbi.insert(r, tp, t); }
  public void insert(Rule r) throws Exception { dbi.insert(r); }
  public void insert(TPartner tp) throws Exception { dbi.insert(tp); }
  public void insert(TPartner tp, Type[] ts) throws Exception { dbi.insert(tp, ts); }
  public void insert(Transaction t) throws Exception { dbi.insert(t); }
  public void insert(Transaction t, DataField[] ds) throws Exception { dbi.insert(t, ds); }
  public void insert(Transaction t, DataField d, Recipient[] rs) throws Exception { dbi.insert(t, d, rs); }
  public void insert(Transaction t, DataField d, Purpose[] ps) throws Exception { dbi.insert(t, d, ps); }
  public void insert(Type t) throws Exception { dbi.insert(t); }
  public void update(AppelRuleSet a) throws Exception { dbi.update(a); }
  public void update(Configuration c) throws Exception { dbi.update(c); }
  public void update(Role r, TPartner tp, PseudonymType t) throws Exception { dbi.update(r, tp, t); }
  public void update(Transaction t) throws Exception { dbi.update(t); }
  public void delete(Rule r) throws Exception { dbi.delete(r); }
}
