/*
 * Stand-in for the common part of the psman.gui panels: one part of the store shown as a table,
 * read anew from the mediator's DBI on every open().
 */
package psman.gui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import psman.dbi.DBI;

public abstract class TablePanel extends JPanel {

  protected final Mediator mediator;
  private final DefaultTableModel model;
  private final JLabel status = new JLabel(" ");

  protected TablePanel(Mediator mediator, String... columns) {
    super(new BorderLayout());
    this.mediator = mediator;
    model = new DefaultTableModel(columns, 0) {
      public boolean isCellEditable(int row, int column) {
        return false;
      }
    };
    add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
    add(status, BorderLayout.SOUTH);
  }

  /** The rows to show. */
  protected abstract Object[][] rows(DBI db) throws Exception;

  public void init() {
  }

  public void open() {
    close();
    DBI db = mediator.getDB();
    try {
      if (db == null) throw new Exception("keine Verbindung");
      for (Object[] r : rows(db)) model.addRow(r);
      status.setText(model.getRowCount() + " Einträge");
    } catch (Exception e) {
      status.setText("Datenbank nicht lesbar: " + e.getMessage());
    }
  }

  public void close() {
    model.setRowCount(0);
    status.setText(" ");
  }

  public void quit() {
    close();
  }
}
