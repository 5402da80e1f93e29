/*
 * Stand-in for psman.data.Role: a role the user acts in.
 */
package psman.data;

public class Role extends Item {

  public Role(String name) {
    super(name);
  }
}
