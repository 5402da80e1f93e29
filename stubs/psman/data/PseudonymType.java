/*
 * Stand-in for psman.data.PseudonymType: a kind of pseudonym: personal, role, relation, rolerelation or transaction.
 */
package psman.data;

public class PseudonymType {

  private String name;

  public PseudonymType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
