/*
 * Stand-in for psman.data.Property: a named property of a pseudonym.
 */
package psman.data;

public class Property {

  private String name;

  public Property(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
