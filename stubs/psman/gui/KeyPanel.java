/*
 * Stand-in for psman.gui.KeyPanel: the stored public and secret keys and whose they are.
 */
package psman.gui;

import psman.dbi.DBI;

public class KeyPanel extends TablePanel {

  public KeyPanel(Mediator mediator) {
    super(mediator, "ID", "Art", "Inhaber");
  }

  protected Object[][] rows(DBI db) throws Exception {
    return db.keyTable();
  }
}
