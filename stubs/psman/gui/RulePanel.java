/*
 * Stand-in for psman.gui.RulePanel: the rule chains.
 */
package psman.gui;

import psman.dbi.DBI;

public class RulePanel extends TablePanel {

  public RulePanel(Mediator mediator) {
    super(mediator, "Kette", "Rang", "Bedingung", "Aktion", "Parameter");
  }

  protected Object[][] rows(DBI db) throws Exception {
    return db.ruleTable();
  }
}
