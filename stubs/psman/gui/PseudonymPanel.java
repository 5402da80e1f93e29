/*
 * Stand-in for psman.gui.PseudonymPanel: the stored pseudonyms.
 */
package psman.gui;

import psman.dbi.DBI;

public class PseudonymPanel extends TablePanel {

  public PseudonymPanel(Mediator mediator) {
    super(mediator, "ID", "Name");
  }

  protected Object[][] rows(DBI db) throws Exception {
    return db.pseudonymTable();
  }
}
