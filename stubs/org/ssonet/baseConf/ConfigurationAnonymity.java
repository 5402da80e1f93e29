/*
 * Stand-in for org.ssonet.baseConf.ConfigurationAnonymity of the SSONET framework:
 * the panel for the level of anonymity in the base configuration.
 */
package org.ssonet.baseConf;

import javax.swing.JFrame;

public class ConfigurationAnonymity extends ConfigurationPanel {

  public ConfigurationAnonymity(JFrame frame, Integer config) {
    super("ANONYMITY", config);
  }
}
