/*
 * Swing panel that shows one selected connection context in three tabs: partner and pseudonym
 * details, the sent and received data fields of the context's transaction, and a four-row table of
 * security goals with the mechanism in use and an outcome for each. showContext or replaceContext
 * swaps the context being shown and moves this panel's listener registration. It then calls
 * contextChanged to fill the text fields and security table, and display to load the two data
 * tables. Every listener callback compares its argument with the shared field context by identity
 * and ignores events for any other context. Pseudonym types, properties and data fields are read
 * through the DBI from Database.getDBI; read failures are printed and leave blank fields or empty
 * tables.
 */
package idman.gui;

import idman.dbi.Database;
import idman.mngt.Context;
import idman.mngt.Management;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.InetAddress;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.Mechanism;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.SSONETContextListener;

import psman.data.DataField;
import psman.data.Property;
import psman.data.Pseudonym;
import psman.data.PseudonymType;
import psman.data.TPartner;
import psman.data.Transaction;
import psman.dbi.DBI;

/**
 * Registers itself as a listener only through replaceContext, on the context it is about to show,
 * after unregistering from the one it showed before.
 */
public class ContextPanel extends JPanel implements SSONETContextListener {
		
	/**
	 * Holds the data fields whose owner is null; display fills it.
	 */
	private DataTableModel sentModel = new DataTableModel();
	/**
	 * Holds the data fields that have an owner; display fills it.
	 */
	private DataTableModel receivedModel = new DataTableModel();
	/**
	 * Holds four fixed rows that contextChanged rewrites cell by cell.
	 */
	private SecurityTableModel securityModel = new SecurityTableModel();
	
	/**
	 * Stays null until the first showContext; the callbacks compare against it with == rather than
	 * equals.
	 */
	private Context context = null;
	
    private JScrollPane jScrollPane1;
    private JPanel jPanel4;
    private JTextField partnerNameField;
    private JLabel pseudonymRoleLabel;
    private JLabel pseudonymNameLabel;
    private JLabel transactionStopLabel;
    private JPanel jPanel3;
    private JTable securityTable;
    private JLabel pseudonymPropertyLabel;
    private JLabel pseudonymTypeLabel;
    private JLabel partnerNameLabel;
    private JPanel jPanel2;
    private JTable receivedTable;
    private JPanel jPanel5;
    private JScrollPane jScrollPane2;
    private JTextField partnerPortField;
    private JLabel partnerAddressLabel;
    private JTextField pseudonymPropertyField;
    private JTextField pseudonymRoleField;
    private JTextField partnerAddressField;
    private JPanel jPanel7;
    private JPanel jPanel1;
    private JTextField pseudonymTypeField;
    private JLabel partnerPortLabel;
    private JPanel jPanel6;
    private JTable sentTable;
    private JTextField transactionStopField;
    private JTextField pseudonymNameField;
    private JLabel transactionStartLabel;
    private JScrollPane jScrollPane3;
    private JTabbedPane jTabbedPane1;
    private JTextField transactionStartField;

	
	/**
	 * Builds the widgets only. The text fields stay empty, the data tables have no rows and the
	 * security table shows four blank rows until a context is shown.
	 */
	public ContextPanel() {
        initComponents();
	}
	
    /**
     * Creates three tabs inside a titled border. Every text field is set read-only because the
     * panel only reports a context. A fresh GridBagConstraints is made for each component, so no
     * setting from the previous component carries over.
     */
    private void initComponents() {
        jTabbedPane1 = new JTabbedPane();
        jPanel6 = new JPanel();
        jPanel1 = new JPanel();
        partnerNameLabel = new JLabel();
        partnerNameField = new JTextField();
        partnerAddressLabel = new JLabel();
        partnerAddressField = new JTextField();
        partnerPortLabel = new JLabel();
        partnerPortField = new JTextField();
        jPanel2 = new JPanel();
        pseudonymNameLabel = new JLabel();
        pseudonymNameField = new JTextField();
        pseudonymTypeLabel = new JLabel();
        pseudonymTypeField = new JTextField();
        pseudonymRoleLabel = new JLabel();
        pseudonymRoleField = new JTextField();
        pseudonymPropertyLabel = new JLabel();
        pseudonymPropertyField = new JTextField();
        jPanel3 = new JPanel();
        jPanel4 = new JPanel();
        jScrollPane1 = new JScrollPane();
        sentTable = new JTable();
        jPanel5 = new JPanel();
        jScrollPane2 = new JScrollPane();
        receivedTable = new JTable();
        transactionStartLabel = new JLabel();
        transactionStartField = new JTextField();
        transactionStopLabel = new JLabel();
        transactionStopField = new JTextField();
        jPanel7 = new JPanel();
        jScrollPane3 = new JScrollPane();
        securityTable = new JTable();

        setLayout(new BorderLayout());

        setBorder(new TitledBorder(new EtchedBorder(), "Ausgewählte Verbindung"));
        setPreferredSize(new Dimension(502, 502));
        // Scroll tab layout keeps all tabs on one row and scrolls them instead of wrapping them
        // into several rows.
        jTabbedPane1.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        jPanel6.setLayout(new GridBagLayout());

        jPanel1.setLayout(new GridBagLayout());

        jPanel1.setBorder(new TitledBorder(new EtchedBorder(), "Partner"));
        partnerNameLabel.setText("Name");
        // In the partner box, row 0 holds the name field across columns 1 to 3. Row 1 holds the
        // address field in column 1 and the port label and field in columns 2 and 3.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(partnerNameLabel, gridBagConstraints1);

        partnerNameField.setEditable(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 40.0;
        gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(partnerNameField, gridBagConstraints1);

        partnerAddressLabel.setText("Adresse");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        // Rows after the first use a top inset of 0, so the previous row's bottom inset of 5 is
        // the only gap and rows are not spaced 10 pixels apart.
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel1.add(partnerAddressLabel, gridBagConstraints1);

        partnerAddressField.setEditable(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 20.0;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel1.add(partnerAddressField, gridBagConstraints1);

        partnerPortLabel.setText("Port");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel1.add(partnerPortLabel, gridBagConstraints1);

        partnerPortField.setEditable(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 10.0;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel1.add(partnerPortField, gridBagConstraints1);

        // The partner box sits at row 0 of the first tab and the pseudonym box at row 1, both
        // anchored top-left and stretched horizontally.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 10.0;
        gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(jPanel1, gridBagConstraints1);

        jPanel2.setLayout(new GridBagLayout());

        jPanel2.setBorder(new TitledBorder(new EtchedBorder(), "Pseudonym"));
        // The pseudonym box uses the same grid as the partner box: the name across columns 1 to 3,
        // type and role sharing row 1, and properties across row 2.
        pseudonymNameLabel.setText("Name");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(pseudonymNameLabel, gridBagConstraints1);

        pseudonymNameField.setEditable(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.weightx = 40.0;
        gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(pseudonymNameField, gridBagConstraints1);

        pseudonymTypeLabel.setText("Typ");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel2.add(pseudonymTypeLabel, gridBagConstraints1);

        pseudonymTypeField.setEditable(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.weightx = 20.0;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel2.add(pseudonymTypeField, gridBagConstraints1);

        pseudonymRoleLabel.setText("Rolle");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel2.add(pseudonymRoleLabel, gridBagConstraints1);

        pseudonymRoleField.setEditable(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.weightx = 10.0;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel2.add(pseudonymRoleField, gridBagConstraints1);

        pseudonymPropertyLabel.setText("Eigenschaften");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        // Only the property row has weighty, so any extra height inside the pseudonym box goes to
        // that row while the north anchor keeps the field at its top.
        gridBagConstraints1.weighty = 10.0;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel2.add(pseudonymPropertyLabel, gridBagConstraints1);

        pseudonymPropertyField.setEditable(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.weightx = 40.0;
        gridBagConstraints1.weighty = 10.0;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel2.add(pseudonymPropertyField, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 10.0;
        // The partner box has no weighty, so extra height in the first tab goes to the pseudonym
        // box below it.
        gridBagConstraints1.weighty = 10.0;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel6.add(jPanel2, gridBagConstraints1);

        // The tab gets a tooltip string as its fourth argument.
        jTabbedPane1.addTab("Partner/Pseudonym", null, jPanel6, "null");

        jPanel3.setLayout(new GridBagLayout());

        // In the transaction tab, row 0 holds the start and stop label-field pairs in columns 0 to
        // 3. The sent and received boxes span all four columns in rows 1 and 2 and split extra
        // height equally through their equal weighty.
        jPanel3.setPreferredSize(new Dimension(485, 250));
        jPanel4.setLayout(new GridBagLayout());

        jPanel4.setBorder(new TitledBorder(new EtchedBorder(), "gesendete Daten"));
        sentTable.setModel(sentModel);
        // Row selection is turned off on each table in this panel, so clicks do not highlight rows
        // of these read-only views.
        sentTable.setRowSelectionAllowed(false);
        jScrollPane1.setViewportView(sentTable);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 10.0;
        gridBagConstraints1.weighty = 10.0;
        gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(jScrollPane1, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 4;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 10.0;
        gridBagConstraints1.weighty = 10.0;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel3.add(jPanel4, gridBagConstraints1);

        jPanel5.setLayout(new GridBagLayout());

        jPanel5.setBorder(new TitledBorder(new EtchedBorder(), "empfangene Daten"));
        receivedTable.setModel(receivedModel);
        receivedTable.setRowSelectionAllowed(false);
        jScrollPane2.setViewportView(receivedTable);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 10.0;
        gridBagConstraints1.weighty = 10.0;
        gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
        jPanel5.add(jScrollPane2, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = 4;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 10.0;
        gridBagConstraints1.weighty = 10.0;
        gridBagConstraints1.insets = new Insets(0, 5, 5, 5);
        jPanel3.add(jPanel5, gridBagConstraints1);

        transactionStartLabel.setText("Beginn");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(10, 10, 5, 5);
        jPanel3.add(transactionStartLabel, gridBagConstraints1);

        transactionStartField.setEditable(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 40.0;
        gridBagConstraints1.insets = new Insets(10, 5, 5, 5);
        // Start and stop fields share weightx 40, so they widen equally while the labels keep
        // their natural width.
        jPanel3.add(transactionStartField, gridBagConstraints1);

        transactionStopLabel.setText("Ende");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(10, 5, 5, 5);
        jPanel3.add(transactionStopLabel, gridBagConstraints1);

        transactionStopField.setEditable(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 40.0;
        gridBagConstraints1.insets = new Insets(10, 5, 5, 10);
        jPanel3.add(transactionStopField, gridBagConstraints1);

        jTabbedPane1.addTab("Transaktion", jPanel3);
        jPanel7.setLayout(new GridBagLayout());

        // GridBagLayout falls back to minimum sizes when space runs short; a minimum height of 90
        // keeps the security table from collapsing.
        jScrollPane3.setMinimumSize(new Dimension(22, 90));
        securityTable.setModel(securityModel);
        securityTable.setRowSelectionAllowed(false);
        jScrollPane3.setViewportView(securityTable);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new Insets(10, 10, 10, 10);
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.weightx = 10.0;
        gridBagConstraints1.weighty = 10.0;
        jPanel7.add(jScrollPane3, gridBagConstraints1);

        jTabbedPane1.addTab("Sicherheit", jPanel7);

        // The tabbed pane in CENTER takes all space inside the border.
        add(jTabbedPane1, BorderLayout.CENTER);

    }
    
	/**
	 * Acts only when oldContext is the context now shown, compared by identity; otherwise the call
	 * does nothing. newContext must be non-null and an idman.mngt.Context, or the add call or the
	 * cast throws. The listener moves from old to new before the views refresh, so later change
	 * events of the new context reach this panel.
	 */
	public void replaceContext(SSONETContext oldContext, SSONETContext newContext) {
		if (oldContext == context) {
			if (oldContext != null)				
				oldContext.removeSSONETContextListener(this);
			newContext.addSSONETContextListener(this);
			context = (Context) newContext;
			// Must come after the assignment above, because contextChanged returns at once unless
			// its argument is the stored context.
			contextChanged(newContext);
			display(context);
		}
	}

	/**
	 * Passes the stored context as the old one, so the identity check in replaceContext passes and
	 * the new context is shown.
	 */
	public void showContext(SSONETContext newContext) {
		replaceContext(context, newContext);
	}
	
	/**
	 * Refreshes the partner, pseudonym, time and security views from the stored context and leaves
	 * data tables to display.
	 */
	public void contextChanged(SSONETContext changed) {		
		if (changed == context) {
			
			TPartner partner = context.getTPartner();
			InetAddress address = context.getTargetAddress();
			int port = context.getTargetPort();
			Pseudonym pseudonym = context.getPseudonym();
			Transaction transaction = context.getTransaction();
			// The empty defaults make a failed database read show blank type and property fields
			// instead of those of the previous context.
			PseudonymType[] pseudonymTypes = new PseudonymType[0];
			Property[] properties = new Property[0];
			
			try {
				DBI db = Database.getDBI(context);
				pseudonymTypes = db.selectPseudonymType(pseudonym);
				properties = db.selectProperty(pseudonym);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// Without a transaction, both start and stop show the current time. With one, a null
			// stop time shows as unbekannt further down.
			Date start = (transaction == null) ? new Date() : transaction.getStartTime();
			Date stop = (transaction == null) ? new Date() :transaction.getStopTime();
			
			partnerNameField.setText((partner == null) ? "N/A" : partner.getName());
			// getHostAddress gives the numeric textual form, so no name lookup happens here.
			partnerAddressField.setText((address == null) ? "N/A" : address.getHostAddress());
			// The port is printed as a plain number even when the address is null.
			partnerPortField.setText("" + port);

			pseudonymNameField.setText(pseudonym.getName());
			String text = "";
			// Puts ", " only between names: types A and B give "A, B", a single type gives just
			// its name, and none gives an empty string.
			for (int i = 0; i < pseudonymTypes.length; i++) {
				text += pseudonymTypes[i].getName();
				if (i < pseudonymTypes.length -1)
					text += ", ";
			}
			pseudonymTypeField.setText(text);
			text = "";
			for (int i = 0; i < properties.length; i++) {
				text += properties[i].getName();
				if (i < properties.length -1)
					text += ", ";
			}
			pseudonymPropertyField.setText(text);
			pseudonymRoleField.setText(context.getRole().getName());
			transactionStartField.setText(start.toString());
			transactionStopField.setText((stop == null) ? "unbekannt" : stop.toString());
			
			// This is the SecurityTableModel set in initComponents. Each of its four rows gets a
			// goal name, a mechanism-present flag, the mechanism name or "-", and an outcome
			// string.
			TableModel model = securityTable.getModel();
			ActionConfiguration actionconfig = context.getOwnActionConfiguration();
			// Indexed by the status values 0, 1 and 2 chosen below.
			String[] outcome = { "durchgesetzt", "nicht durchgesetzt", "nachgegeben" };
			int status;
			// confidentiality
			model.setValueAt("Vertraulichkeit", 0, 0);
			Mechanism mechanism = context.getConfidentialityMechanism();
			model.setValueAt(new Boolean(mechanism != null), 0, 1);
			if (mechanism != null)
				model.setValueAt(mechanism.getName(), 0, 2);
			else
				model.setValueAt("-", 0, 2);
			// Row 0 reads goal level index 0, while rows 1 to 3 read indices 4, 1 and 2, so the
			// row order and the level index differ.
			int level = actionconfig.getSecurityGoalLevel(0);
			// levels below 3 count as met without a mechanism, levels from 3 on need one
			if (level < 3) {
				// Examples: level 1 without a mechanism gives status 0, level 0 with one gives 2,
				// and level 2 with one gives 1.
				if (mechanism == null)
					status = 0; // durchgesetzt
				else if (level == 0)
 					status = 2; // nachgegeben
				else
					status = 1; // nicht durchgesetzt
			}
			else {
				// Examples: level 4 with a mechanism gives 0. Without one, level 6 gives 2 and any
				// other level of 3 or more gives 1.
				if (mechanism != null)
					status = 0; // durchgesetzt
				else if (level == 6)
 					status = 2; // nachgegeben
				else
					status = 1; // nicht durchgesetzt
			}
			model.setValueAt(outcome[status], 0, 3);
			// integrity
			model.setValueAt("Integrität", 1, 0);
			// Row 1 applies the same decision rule to the integrity mechanism and level index 4.
			mechanism = context.getIntegrityMechanism();
			model.setValueAt(new Boolean(mechanism != null), 1, 1);
			if (mechanism != null)
				model.setValueAt(mechanism.getName(), 1, 2);
			else
				model.setValueAt("-", 1, 2);
			level = actionconfig.getSecurityGoalLevel(4);
			if (level < 3) {
				if (mechanism == null)
					status = 0; // durchgesetzt
				else if (level == 0)
 					status = 2; // nachgegeben
				else
					status = 1; // nicht durchgesetzt
			}
			else {
				if (mechanism != null)
					status = 0; // durchgesetzt
				else if (level == 6)
 					status = 2; // nachgegeben
				else
					status = 1; // nicht durchgesetzt
			}
			model.setValueAt(outcome[status], 1, 3);
			// accountability (own)
			model.setValueAt("Zurechenbarkeit (eigene)", 2, 0);
			// Row 2 pairs the signing mechanism with level index 1, under the same rule.
			mechanism = context.getAccountabilitySignMechanism();
			model.setValueAt(new Boolean(mechanism != null), 2, 1);
			if (mechanism != null)
				model.setValueAt(mechanism.getName(), 2, 2);
			else
				model.setValueAt("-", 2, 2);
			level = actionconfig.getSecurityGoalLevel(1);
			if (level < 3) {
				if (mechanism == null)
					status = 0; // durchgesetzt
				else if (level == 0)
 					status = 2; // nachgegeben
				else
					status = 1; // nicht durchgesetzt
			}
			else {
				if (mechanism != null)
					status = 0; // durchgesetzt
				else if (level == 6)
 					status = 2; // nachgegeben
				else
					status = 1; // nicht durchgesetzt
			}
			model.setValueAt(outcome[status], 2, 3);
			// accountability (partner)
			model.setValueAt("Zurechenbarkeit (Partner)", 3, 0);
			// Row 3 pairs the accepting mechanism with level index 2, under the same rule.
			mechanism = context.getAccountabilityAcceptMechanism();
			model.setValueAt(new Boolean(mechanism != null), 3, 1);
			if (mechanism != null)
				model.setValueAt(mechanism.getName(), 3, 2);
			else
				model.setValueAt("-", 3, 2);
			level = actionconfig.getSecurityGoalLevel(2);
			if (level < 3) {
				if (mechanism == null)
					status = 0; // durchgesetzt
				else if (level == 0)
 					status = 2; // nachgegeben
				else
					status = 1; // nicht durchgesetzt
			}
			else {
				if (mechanism != null)
					status = 0; // durchgesetzt
				else if (level == 6)
 					status = 2; // nachgegeben
				else
					status = 1; // nicht durchgesetzt
			}
			model.setValueAt(outcome[status], 3, 3);
		}
	}
			
	/**
	 * Reloads both data tables from the data fields of the context's transaction, keeping database
	 * order within each table.
	 */
	private void display(Context context) {
			
		DataField[] sentData = null;
		DataField[] receivedData = null;	
		DataField[] allData = null;
		Transaction transaction = context.getTransaction();
		
		try {
			DBI db = Database.getDBI(context);
			allData = db.selectDataField(transaction);
			// Both scratch arrays get the full length because the split is unknown until the loop
			// ends; the copies below trim them.
			sentData = new DataField[allData.length];
			receivedData = new DataField[allData.length];
			int sent = 0;
			int received = 0;
			for (int i = 0; i < allData.length; i++) {
				// A field without an owner counts as sent, and any owned field counts as received.
				if (allData[i].getOwner() == null)
					sentData[sent++] = allData[i];
				else 
					receivedData[received++] = allData[i];
			}
			// allData is reused as a holder for the untrimmed array. Example: five fields, two of
			// them with no owner, give a sent table of 2 rows and a received table of 3.
			allData = sentData;
			sentData = new DataField[sent];
			System.arraycopy(allData, 0, sentData,0, sent);
			allData = receivedData;
			receivedData = new DataField[received];
			System.arraycopy(allData, 0, receivedData,0, received);
			// Each display call replaces the model's rows and fires a full data change, so the
			// table picks up the new row count.
			sentModel.display(sentData);
			receivedModel.display(receivedData);
		}
		catch (Exception e) {
			e.printStackTrace();
			// no data of the previous connection stays shown
			sentModel.display(new DataField[0]);
			receivedModel.display(new DataField[0]);
		}
	}
	  
	/**
	 * Runs when the list of contexts changes. Only the stop time of the shown transaction is
	 * refreshed, and a missing transaction or stop time shows as unbekannt.
	 */
	public void contextListChanged(Management sender) { 
		if (context != null) {
			Transaction transaction = context.getTransaction();
			Date stop = (transaction == null) ? null : transaction.getStopTime();
			transactionStopField.setText((stop == null) ? "unbekannt" : stop.toString());
		}
	}
    
	/**
	 * Reloads the data tables only when the changed context is the one shown, compared by
	 * identity.
	 */
	public void contextDataChanged(Management sender, Context changed) {
		if (changed == context)
			display(context);
	} 

	/**
	 * Log entries are not displayed by this panel.
	 */
	public void log(Management sender, Context changed, Date date, String category, String message) {
	}
	
	/**
	 * Status messages are not displayed by this panel.
	 */
	public void setStatus(Management sender, String message) {
	}
	
	/**
	 * A fixed 4 by 4 grid that contextChanged fills. Its size never changes, so only cell updates
	 * are fired. The Boolean column class lets JTable draw the second column as a check box.
	 */
	private static class SecurityTableModel extends AbstractTableModel {
	
		private String[] names = {"Schutzziel", "Eingesetzt", "Mechanismus", "Aushandlungswunsch"};
		/**
		 * All cells start null, so the table shows four blank rows until a context is shown.
		 */
		private Object[][] mydata = { {null, null, null, null}, {null, null, null, null}, {null, null, null, null}, {null, null, null, null} };
		private Class[] types = { String.class, Boolean.class, String.class, String.class };

		/**
		 * column must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
		 */
		public String getColumnName(int column) {
			return names[column];
		}		 
	 
		public Class getColumnClass(int column) {
			return types[column];
		}
	
		/**
		 * No cell is editable, so only code calls setValueAt, and contextChanged is the caller in
		 * this class.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	
		public int getColumnCount() {
			return names.length;
		}
	
		public int getRowCount() {
			return mydata.length;
		}
	
		/**
		 * Stores the cell and tells the table, so a shown table repaints it.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			mydata[rowIndex][columnIndex] = aValue;
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	
		public Object getValueAt(int rowIndex, int columnIndex) {
			return mydata[rowIndex][columnIndex];
		}
	}
	
	/**
	 * A two-column name and content model whose rows display replaces all at once. It starts with
	 * no rows.
	 */
	private static class DataTableModel extends AbstractTableModel {
	
		private String[] names = {"Name", "Inhalt"};
		private String[][] mydata = new String[0][];
	
		public String getColumnName(int column) {
			return names[column];
		}		 
	 
		public Class getColumnClass(int column) {
			return String.class;
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	 
		public int getColumnCount() {
			return names.length;
		}
	
		public int getRowCount() {
			return mydata.length;
		}
	
		/**
		 * Writes are discarded; display is the only way the rows change.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}
	
		public Object getValueAt(int rowIndex, int columnIndex) {
			return mydata[rowIndex][columnIndex];
		}
	
		/**
		 * Builds a new array before swapping it in, so getValueAt never reads a half-filled table.
		 * data must be non-null, and so must each element; an empty array clears the table.
		 */
		public void display(DataField[] data) {
			String[][] tmp = new String[data.length][names.length];
			for (int i = 0; i < tmp.length; i++) {
				tmp[i][0] = data[i].getName();
				// The value goes through a String constructor, so each cell holds a String,
				// matching getColumnClass.
				tmp[i][1] = new String(data[i].getValue());
			}	
			mydata = tmp;
			fireTableDataChanged();
		}		
		
	}
}
