/*
 * Stand-in for psman.dbi.CryptedDBI: conceals the stored personal data values and secret keys.
 * They are kept AES/GCM-encrypted (as Base64 text) under a key derived from the setting
 * "passphrase" (none: empty) with PBKDF2; everything else passes unchanged, so to callers the
 * layer is transparent.
 */
package psman.dbi;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import psman.data.*;

public class CryptedDBI extends Forward {

  public static boolean debug = false;

  private static final byte[] SALT = "psman.dbi.CryptedDBI".getBytes(StandardCharsets.US_ASCII);
  private SecretKeySpec key;

  public CryptedDBI(DBI dbi) {
    super(dbi);
  }

  public void connect(Properties settings) throws Exception {
    PBEKeySpec spec = new PBEKeySpec(settings.getProperty("passphrase", "").toCharArray(), SALT, 65536, 128);
    key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
    super.connect(settings);
  }

  private byte[] encrypt(byte[] v) throws Exception {
    if (v == null) return null;
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(iv);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
    byte[] e = c.doFinal(v), out = Arrays.copyOf(iv, iv.length + e.length);
    System.arraycopy(e, 0, out, iv.length, e.length);
    return Base64.getEncoder().encode(out);
  }

  private byte[] decrypt(byte[] v) throws Exception {
    if (v == null) return null;
    byte[] in = Base64.getDecoder().decode(v);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
    return c.doFinal(in, 12, in.length - 12);
  }

  private DataField[] plain(DataField[] ds) throws Exception {
    for (int i = 0; i < ds.length; i++) {
      DataField d = ds[i];
      ds[i] = new DataField(d.getOwner(), d.getName(), decrypt(d.getValue()), d.getValidFrom(), d.getValidUntil());
      ds[i].setID(d.getID());
    }
    return ds;
  }

  private SecretKey plain(SecretKey k) throws Exception {
    return k == null ? null : new SecretKey(k.getID(), decrypt(k.getEncoded()));
  }

  private Pseudonym plain(Pseudonym p) throws Exception {
    if (p == null) return null;
    Pseudonym o = new Pseudonym(p.getName(), plain(p.getMasterKey()));
    o.setID(p.getID());
    return o;
  }

  private Pseudonym[] plain(Pseudonym[] ps) throws Exception {
    for (int i = 0; i < ps.length; i++) ps[i] = plain(ps[i]);
    return ps;
  }

  public Transaction[] selectTransaction() throws Exception {
    Transaction[] ts = dbi.selectTransaction();
    for (int i = 0; i < ts.length; i++) {
      Transaction t = ts[i];
      ts[i] = new Transaction(t.getID(), t.getStartTime(), t.getStopTime(), plain(t.getPseudonym()), t.getPartner(), t.getRole());
    }
    return ts;
  }

  public Object[][] dataFieldTable() throws Exception {
    Object[][] rows = dbi.dataFieldTable();
    for (Object[] r : rows) r[2] = new String(decrypt(((String) r[2]).getBytes(StandardCharsets.US_ASCII)));
    return rows;
  }

  public void insert(DataField d) throws Exception {
    DataField e = new DataField(d.getOwner(), d.getName(), encrypt(d.getValue()), d.getValidFrom(), d.getValidUntil());
    dbi.insert(e);
    d.setID(e.getID());
  }

  public DataField[] selectDataField(String name, TPartner owner) throws Exception { return plain(dbi.selectDataField(name, owner)); }
  public DataField[] selectDataField(Transaction t) throws Exception { return plain(dbi.selectDataField(t)); }

  public void insert(SecretKey k) throws Exception { dbi.insert(new SecretKey(k.getID(), encrypt(k.getEncoded()))); }
  public SecretKey selectSecretKey(byte[] id) throws Exception { return plain(dbi.selectSecretKey(id)); }

  public Pseudonym selectPseudonym(String name) throws Exception { return plain(dbi.selectPseudonym(name)); }
  public Pseudonym selectPseudonym(SecretKey masterKey) throws Exception { return plain(dbi.selectPseudonym(masterKey)); }
  public Pseudonym[] selectPseudonym(PseudonymType t) throws Exception { return plain(dbi.selectPseudonym(t)); }
  public Pseudonym[] selectPseudonym(Role r) throws Exception { return plain(dbi.selectPseudonym(r)); }
  public Pseudonym[] selectPseudonym(TPartner tp) throws Exception { return plain(dbi.selectPseudonym(tp)); }
  public Pseudonym[] selectPseudonym(Role r, TPartner tp) throws Exception { return plain(dbi.selectPseudonym(r, tp)); }
}
