/*
 * Stand-in for psman.data.Chain: a named rule chain.
 */
package psman.data;

public class Chain extends Item {

  public Chain(String name) {
    super(name);
  }
}
