/*
 * Stand-in for psman.data.SecretKey: an encoded (PKCS#8) private key under the id of its public
 * key.
 */
package psman.data;

public class SecretKey implements java.io.Serializable {

  private byte[] id, encoded;

  public SecretKey(byte[] id, byte[] encoded) {
    this.id = id;
    this.encoded = encoded;
  }

  public byte[] getID() {
    return id;
  }

  public byte[] getEncoded() {
    return encoded;
  }
}
