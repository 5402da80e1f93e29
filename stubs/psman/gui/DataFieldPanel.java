/*
 * Stand-in for psman.gui.DataFieldPanel: the stored personal data fields; the user enters an own
 * one (no owner, valid from now on) by its P3P reference, e.g. "#user.name.given", and value.
 */
package psman.gui;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import psman.data.DataField;
import psman.dbi.DBI;

public class DataFieldPanel extends TablePanel {

  private final JTextField nameField = new JTextField("#user.name.given", 16);
  private final JTextField valueField = new JTextField(16);
  private final JButton insertButton = new JButton("Eintragen");

  public DataFieldPanel(Mediator mediator) {
    super(mediator, "ID", "Name", "Wert", "Eigentümer", "Eintragung");
    JPanel own = new JPanel();
    own.add(new JLabel("Eigene Angabe:"));
    own.add(nameField);
    own.add(new JLabel("Wert:"));
    own.add(valueField);
    own.add(insertButton);
    add(own, BorderLayout.NORTH);
    insertButton.addActionListener(e -> insert());
  }

  private void insert() {
    try {
      DBI db = mediator.getDB();
      if (db == null) throw new Exception("keine Verbindung");
      db.insert(new DataField(null, nameField.getText(), valueField.getText().getBytes(), new Date(), new Date(0)));
      open();
    } catch (Exception e) {
      JOptionPane.showMessageDialog(mediator.getFrame(), "Nicht eingetragen: " + e.getMessage());
    }
  }

  protected Object[][] rows(DBI db) throws Exception {
    return db.dataFieldTable();
  }
}
