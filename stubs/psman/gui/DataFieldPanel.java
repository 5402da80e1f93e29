/*
 * Stand-in for psman.gui.DataFieldPanel: the stored personal data fields.
 */
package psman.gui;

import psman.dbi.DBI;

public class DataFieldPanel extends TablePanel {

  public DataFieldPanel(Mediator mediator) {
    super(mediator, "ID", "Name", "Wert", "Eigentümer", "Eintragung");
  }

  protected Object[][] rows(DBI db) throws Exception {
    return db.dataFieldTable();
  }
}
