/*
 * Stand-in for psman.gui.ConfigurationPanel: the stored settings.
 */
package psman.gui;

import psman.dbi.DBI;

public class ConfigurationPanel extends TablePanel {

  public ConfigurationPanel(Mediator mediator) {
    super(mediator, "Schlüssel", "Wert");
  }

  protected Object[][] rows(DBI db) throws Exception {
    return db.configurationTable();
  }
}
