/*
 * Stand-in for psman.dbi.DBI: the database interface of the pseudonym manager, with the members
 * the identity manager calls (and the key and certificate views of its panels). Single selects
 * give null when nothing matches, array selects an empty array; on a store without schema every
 * query throws.
 */
package psman.dbi;

import java.util.Properties;

import psman.data.*;

public interface DBI {

  /** Settings: username, password, hostname, database, port, filename (values may be empty). */
  void connect(Properties settings) throws Exception;
  void disconnect() throws Exception;
  boolean isConnected() throws Exception;
  void create() throws Exception;
  void drop() throws Exception;

  // views, one Object[] per row
  Object[][] roleTable() throws Exception;
  Object[][] categoryTable() throws Exception;
  Object[][] pseudonymTable() throws Exception;
  Object[][] tPartnerTable() throws Exception;
  Object[][] typeTable() throws Exception;
  Object[][] dataFieldTable() throws Exception;
  Object[][] ruleTable() throws Exception;
  Object[][] configurationTable() throws Exception;
  Object[][] keyTable() throws Exception;
  Object[][] certificateTable() throws Exception;

  AppelRuleSet selectAppelRuleSet(String name) throws Exception;
  Category selectCategory(String name) throws Exception;
  Certificate selectCertificate(byte[] id) throws Exception;
  /** Certificates whose subject is key, or (issuer true) which key issued. */
  Certificate[] selectCertificate(PublicKey key, boolean issuer) throws Exception;
  Certificate[] selectCertificate(PublicKey subject, PublicKey[] issuers) throws Exception;
  Chain selectChain(String name) throws Exception;
  Configuration selectConfiguration(String name) throws Exception;
  /** Fields of that name and owner; owner null means the user's own fields. */
  DataField[] selectDataField(String name, TPartner owner) throws Exception;
  DataField[] selectDataField(Transaction t) throws Exception;
  Property[] selectProperty(Pseudonym p) throws Exception;
  Pseudonym selectPseudonym(String name) throws Exception;
  Pseudonym selectPseudonym(SecretKey masterKey) throws Exception;
  Pseudonym[] selectPseudonym(PseudonymType t) throws Exception;
  /** Pseudonyms of the transactions with that role and/or partner. */
  Pseudonym[] selectPseudonym(Role r) throws Exception;
  Pseudonym[] selectPseudonym(TPartner tp) throws Exception;
  Pseudonym[] selectPseudonym(Role r, TPartner tp) throws Exception;
  PseudonymType selectPseudonymType(String name) throws Exception;
  PseudonymType[] selectPseudonymType(Role r) throws Exception;
  PseudonymType[] selectPseudonymType(TPartner tp) throws Exception;
  PseudonymType[] selectPseudonymType(Pseudonym p) throws Exception;
  PseudonymType selectPseudonymType(Role r, TPartner tp) throws Exception;
  PublicKey selectPublicKey(byte[] id) throws Exception;
  /** Subject keys of c, or (issuer true) the key that issued c. */
  PublicKey[] selectPublicKey(Certificate c, boolean issuer) throws Exception;
  Purpose selectPurpose(String name) throws Exception;
  Recipient selectRecipient(String name) throws Exception;
  Role selectRole(String name) throws Exception;
  Rule[] selectRule() throws Exception;
  /** The rule at rank (1, 2, ...) of the chain. */
  Rule selectRule(int chainID, int rank) throws Exception;
  SecretKey selectSecretKey(byte[] id) throws Exception;
  TPartner selectTPartner(String name) throws Exception;
  TPartner selectTPartner(PublicKey key) throws Exception;
  TPartner[] selectTPartner(Type t) throws Exception;
  Transaction[] selectTransaction() throws Exception;
  Type selectType(String name) throws Exception;
  Type[] selectType(TPartner tp) throws Exception;

  // inserts set the id of what they store; links are kept once
  void insert(AppelRuleSet a) throws Exception;
  void insert(Certificate c) throws Exception;
  /** c was issued by issuer. */
  void insert(Certificate c, PublicKey issuer) throws Exception;
  /** key is the subject of cs. */
  void insert(PublicKey key, Certificate[] cs) throws Exception;
  void insert(Chain c) throws Exception;
  void insert(Configuration c) throws Exception;
  void insert(DataField d) throws Exception;
  void insert(DataField d, Category[] cs) throws Exception;
  void insert(Pseudonym p) throws Exception;
  void insert(Pseudonym p, PseudonymType[] ts) throws Exception;
  void insert(PseudonymType t) throws Exception;
  void insert(PublicKey k) throws Exception;
  void insert(SecretKey k) throws Exception;
  void insert(Purpose p) throws Exception;
  void insert(Recipient r) throws Exception;
  void insert(Role r) throws Exception;
  /** The pseudonym type to use for role r with partner tp (null: any partner). */
  void insert(Role r, TPartner tp, PseudonymType t) throws Exception;
  void insert(Rule r) throws Exception;
  void insert(TPartner tp) throws Exception;
  void insert(TPartner tp, Type[] ts) throws Exception;
  void insert(Transaction t) throws Exception;
  void insert(Transaction t, DataField[] ds) throws Exception;
  void insert(Transaction t, DataField d, Recipient[] rs) throws Exception;
  void insert(Transaction t, DataField d, Purpose[] ps) throws Exception;
  void insert(Type t) throws Exception;

  void update(AppelRuleSet a) throws Exception;
  void update(Configuration c) throws Exception;
  void update(Role r, TPartner tp, PseudonymType t) throws Exception;
  void update(Transaction t) throws Exception;

  void delete(Rule r) throws Exception;
}
