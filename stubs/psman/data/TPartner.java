/*
 * Stand-in for psman.data.TPartner: a communication partner with its public key; the store links
 * the given types, if any, on insert.
 */
package psman.data;

public class TPartner extends Item {

  private PublicKey publicKey;
  private Type[] types;

  public TPartner(String name, PublicKey publicKey, Type[] types) {
    super(name);
    this.publicKey = publicKey;
    this.types = types;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public void setPublicKey(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  public Type[] getTypes() {
    return types;
  }
}
