/*
 * Stand-in for psman.data.Purpose: a P3P purpose data was given for.
 */
package psman.data;

public class Purpose {

  private String name;

  public Purpose(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
