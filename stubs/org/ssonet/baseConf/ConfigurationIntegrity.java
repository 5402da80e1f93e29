/*
 * Stand-in for org.ssonet.baseConf.ConfigurationIntegrity of the SSONET framework:
 * the panel for the level of integrity in the base configuration.
 */
package org.ssonet.baseConf;

import javax.swing.JFrame;

public class ConfigurationIntegrity extends ConfigurationPanel {

  public ConfigurationIntegrity(JFrame frame, Integer config) {
    super("INTEGRITY", config);
  }
}
