/*
 * Stand-in for psman.data.Configuration: a stored setting, name and (possibly long) value.
 */
package psman.data;

public class Configuration {

  private String name, value;

  public Configuration(String name, String value) {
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
