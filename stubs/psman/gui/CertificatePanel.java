/*
 * Stand-in for psman.gui.CertificatePanel: the stored certificates.
 */
package psman.gui;

import psman.dbi.DBI;

public class CertificatePanel extends TablePanel {

  public CertificatePanel(Mediator mediator) {
    super(mediator, "ID", "Inhaber", "Aussteller");
  }

  protected Object[][] rows(DBI db) throws Exception {
    return db.certificateTable();
  }
}
