/*
 * Stand-in for psman.data.Pseudonym: a named pseudonym with its master (signing) key.
 */
package psman.data;

public class Pseudonym extends Item {

  private SecretKey masterKey;

  public Pseudonym(String name, SecretKey masterKey) {
    super(name);
    this.masterKey = masterKey;
  }

  public SecretKey getMasterKey() {
    return masterKey;
  }
}
