/*
 * Stand-in for org.ssonet.baseConf.ConfigurationAccountability of the SSONET framework:
 * the panel for the level of accountability in the base configuration.
 */
package org.ssonet.baseConf;

import javax.swing.JFrame;

public class ConfigurationAccountability extends ConfigurationPanel {

  public ConfigurationAccountability(JFrame frame, Integer config) {
    super("ACCOUNTABILITY", config);
  }
}
