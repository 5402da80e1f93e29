/*
 * Stand-in for psman.data.Certificate: an encoded (X.509) certificate under its id, which
 * computeID derives from the subject's and the issuer's key. Equal by id.
 */
package psman.data;

import java.util.Arrays;

public class Certificate {

  private byte[] id, value;

  public Certificate(byte[] id, byte[] value) {
    this.id = id;
    this.value = value;
  }

  public static byte[] computeID(byte[] subjectKey, byte[] issuerKey) throws Exception {
    return PublicKey.hash(subjectKey, issuerKey);
  }

  public byte[] getID() {
    return id;
  }

  public byte[] getValue() {
    return value;
  }

  public boolean equals(Object o) {
    return o instanceof Certificate && Arrays.equals(id, ((Certificate) o).id);
  }

  public int hashCode() {
    return Arrays.hashCode(id);
  }
}
