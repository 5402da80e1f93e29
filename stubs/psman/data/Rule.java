/*
 * Stand-in for psman.data.Rule: the rule at a rank (1, 2, ...) of a chain: the condition class,
 * the action and its parameter.
 */
package psman.data;

public class Rule {

  private Chain chain;
  private int rank;
  private String condition, action, parameter;

  public Rule(Chain chain, int rank, String condition, String action, String parameter) {
    this.chain = chain;
    this.rank = rank;
    this.condition = condition;
    this.action = action;
    this.parameter = parameter;
  }

  public Chain getChain() {
    return chain;
  }

  public int getRank() {
    return rank;
  }

  public String getCondition() {
    return condition;
  }

  public String getAction() {
    return action;
  }

  public String getParameter() {
    return parameter;
  }
}
