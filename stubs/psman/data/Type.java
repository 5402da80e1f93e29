/*
 * Stand-in for psman.data.Type: a kind of partner (e.g. "Identitätstreuhänder"); equal by name.
 */
package psman.data;

public class Type implements java.io.Serializable {

  private String name;

  public Type(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean equals(Object o) {
    return o instanceof Type && name.equals(((Type) o).name);
  }

  public int hashCode() {
    return name.hashCode();
  }
}
