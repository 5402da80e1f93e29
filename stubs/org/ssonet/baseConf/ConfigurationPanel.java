/*
 * Stand-in for the SSONET framework's panels of the base configuration (org.ssonet.baseConf):
 * what the four Configuration* panels share, the level (0 to 6) of one security goal.
 */
package org.ssonet.baseConf;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class ConfigurationPanel extends JPanel {

  private final String key;
  private final JLabel label = new JLabel();
  private final JSpinner level = new JSpinner(new SpinnerNumberModel(0, 0, 6, 1));

  /** key names the goal in the bundle org.ssonet.baseConf.locale.Resources. */
  ConfigurationPanel(String key, Integer config) {
    this.key = key;
    setConfig(config);
    add(label);
    add(level);
  }

  public Integer getConfig() {
    return (Integer) level.getValue();
  }

  public void setConfig(Integer config) {
    level.setValue(config);
  }

  public void changeLanguage(Locale locale) {
    ResourceBundle r = ResourceBundle.getBundle("org.ssonet.baseConf.locale.Resources", locale);
    label.setText(r.getString(key) + ", " + r.getString("LEVEL"));
  }
}
