/*
 * Stand-in for psman.gui.TPartnerPanel: the known communication partners.
 */
package psman.gui;

import psman.dbi.DBI;

public class TPartnerPanel extends TablePanel {

  public TPartnerPanel(Mediator mediator) {
    super(mediator, "ID", "Name");
  }

  protected Object[][] rows(DBI db) throws Exception {
    return db.tPartnerTable();
  }
}
