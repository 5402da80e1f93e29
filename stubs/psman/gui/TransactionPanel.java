/*
 * Stand-in for psman.gui.TransactionPanel: the logged transactions.
 */
package psman.gui;

import psman.data.Transaction;
import psman.dbi.DBI;

public class TransactionPanel extends TablePanel {

  public TransactionPanel(Mediator mediator) {
    super(mediator, "ID", "Beginn", "Ende", "Pseudonym", "Partner", "Rolle");
  }

  protected Object[][] rows(DBI db) throws Exception {
    Transaction[] ts = db.selectTransaction();
    Object[][] rows = new Object[ts.length][];
    for (int i = 0; i < ts.length; i++)
      rows[i] = new Object[] { ts[i].getID(), ts[i].getStartTime(), ts[i].getStopTime(), ts[i].getPseudonym(), ts[i].getPartner(), ts[i].getRole() };
    return rows;
  }
}
