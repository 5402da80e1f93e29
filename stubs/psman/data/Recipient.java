/*
 * Stand-in for psman.data.Recipient: a P3P recipient data was given to.
 */
package psman.data;

public class Recipient {

  private String name;

  public Recipient(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
