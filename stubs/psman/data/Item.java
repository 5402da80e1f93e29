/*
 * Stand-in for the common part of the psman.data classes that the store numbers: the id (-1
 * until stored; the store sets it on insert and load) and the name, which toString gives.
 */
package psman.data;

public abstract class Item implements java.io.Serializable {

  private int id = -1;
  private String name;

  protected Item(String name) {
    this.name = name;
  }

  public int getID() {
    return id;
  }

  public void setID(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }
}
