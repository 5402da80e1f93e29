/*
 * Stand-in for psman.data.PublicKey: an encoded (X.509) public key under its id, which
 * computeID derives from the encoding as hex text of a SHA-1 digest.
 */
package psman.data;

import java.security.MessageDigest;

public class PublicKey implements java.io.Serializable {

  private byte[] id, encoded;

  public PublicKey(byte[] id, byte[] encoded) {
    this.id = id;
    this.encoded = encoded;
  }

  public static byte[] computeID(byte[] encoded) throws Exception {
    return hash(encoded);
  }

  /** Hex text of the SHA-1 digest of the parts, in ASCII. */
  static byte[] hash(byte[]... parts) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    for (byte[] p : parts) md.update(p);
    StringBuilder sb = new StringBuilder();
    for (byte b : md.digest()) sb.append(String.format("%02x", b));
    return sb.toString().getBytes("US-ASCII");
  }

  public byte[] getID() {
    return id;
  }

  public byte[] getEncoded() {
    return encoded;
  }
}
