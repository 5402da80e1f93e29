/*
 * Stand-in for psman.data.Category: a P3P data category (e.g. "physical"); equal by name.
 */
package psman.data;

public class Category {

  private String name;

  public Category(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean equals(Object o) {
    return o instanceof Category && name.equals(((Category) o).name);
  }

  public int hashCode() {
    return name.hashCode();
  }
}
