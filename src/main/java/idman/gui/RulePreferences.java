package idman.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Editor for a rule chain and the chains it calls. Each row is
 * {chain, condition class, action, parameter}; the order of the rows is the rank order.
 */
public class RulePreferences extends JPanel implements ActionListener {

  /** The conditions of idman.rules. */
  private static final String[] CONDITIONS = {
    "idman.rules.AllwaysTrue", "idman.rules.HasRole", "idman.rules.HasToolKit",
    "idman.rules.IsIdentityAuthority", "idman.rules.TPartnerKnown", "idman.rules.UsePersonal",
    "idman.rules.UseRelation", "idman.rules.UseRole", "idman.rules.UseRoleRelation",
    "idman.rules.UseTransaction", "idman.rules.ValidPseudonym" };

  /** The actions of idman.rules.ChainEvaluator; CALL and methods are typed in. */
  private static final String[] ACTIONS = { "ACCEPT", "REJECT", "WARN", "CALL " };

  private DefaultTableModel model = new DefaultTableModel(
    new String[] { "Kette", "Bedingung", "Aktion", "Parameter" }, 0);
  private JTable table = new JTable(model);

  private JButton newButton = new JButton("Neu");
  private JButton deleteButton = new JButton("L\u00f6schen");
  private JButton upButton = new JButton("Nach oben");
  private JButton downButton = new JButton("Nach unten");

  /**
   * @param settings the settings; the rows come from fromStringArray.
   */
  public RulePreferences(Properties settings) {
    setLayout(new BorderLayout());
    setBorder(new TitledBorder(new EtchedBorder(), "Regeln in Reihenfolge ihres Rangs"));
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getColumnModel().getColumn(1).setCellEditor(
      new DefaultCellEditor(new JComboBox(CONDITIONS)));
    JComboBox actions = new JComboBox(ACTIONS);
    actions.setEditable(true);
    table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(actions));
    add(new JScrollPane(table), "Center");
    JPanel buttons = new JPanel();
    buttons.add(newButton);
    buttons.add(deleteButton);
    buttons.add(upButton);
    buttons.add(downButton);
    add(buttons, "South");
    newButton.addActionListener(this);
    deleteButton.addActionListener(this);
    upButton.addActionListener(this);
    downButton.addActionListener(this);
  }

  /**
   * Shows the given rows.
   * @param rules rows {chain, condition, action, parameter} in rank order.
   */
  public void fromStringArray(String[][] rules) {
    model.setRowCount(0);
    for (int i = 0; i < rules.length; i++) model.addRow(rules[i]);
  }

  /**
   * @param chainName the chain of rows that name none.
   * @return the rows shown, in rank order.
   */
  public String[][] toStringArray(String chainName) {
    if (table.isEditing()) table.getCellEditor().stopCellEditing();
    String[][] rules = new String[model.getRowCount()][4];
    for (int i = 0; i < rules.length; i++) {
      for (int j = 0; j < 4; j++) {
        Object o = model.getValueAt(i, j);
        rules[i][j] = (o == null) ? "" : o.toString().trim();
      }
      if (rules[i][0].length() == 0) rules[i][0] = chainName;
      if (rules[i][3].length() == 0) rules[i][3] = "N/A";
    }
    return rules;
  }

  public void actionPerformed(ActionEvent e) {
    if (table.isEditing()) table.getCellEditor().stopCellEditing();
    int row = table.getSelectedRow();
    Object src = e.getSource();
    if (src == newButton) {
      // A new rule belongs to the chain of the selected rule and follows it.
      Object chain = (row < 0) ? "" : model.getValueAt(row, 0);
      row = (row < 0) ? model.getRowCount() : row + 1;
      model.insertRow(row, new Object[] { chain, CONDITIONS[0], ACTIONS[1], "N/A" });
    } else if (row < 0) {
      return;
    } else if (src == deleteButton) {
      model.removeRow(row);
      row = Math.min(row, model.getRowCount() - 1);
    } else if ((src == upButton) && (row > 0)) {
      model.moveRow(row, row, --row);
    } else if ((src == downButton) && (row < model.getRowCount() - 1)) {
      model.moveRow(row, row, ++row);
    }
    if (row >= 0) table.setRowSelectionInterval(row, row);
  }
}
