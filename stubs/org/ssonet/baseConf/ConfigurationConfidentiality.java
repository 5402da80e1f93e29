/*
 * Stand-in for org.ssonet.baseConf.ConfigurationConfidentiality of the SSONET framework:
 * the panel for the level of confidentiality in the base configuration.
 */
package org.ssonet.baseConf;

import javax.swing.JFrame;

public class ConfigurationConfidentiality extends ConfigurationPanel {

  public ConfigurationConfidentiality(JFrame frame, Integer config) {
    super("CONFIDENTIALITY", config);
  }
}
