/*
 * Stand-in for psman.data.AppelRuleSet: the APPEL ruleset (XML text) stored under a name.
 */
package psman.data;

public class AppelRuleSet {

  private String name, value;

  public AppelRuleSet(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
