/*
 * Builds a Swing settings panel with two halves, one for connections to unknown partners and one
 * for known partners. Each half has allow/deny radio buttons, a checkbox table of pseudonym types
 * per application (per application and partner in the known half) and a radio group for the type
 * of newly created pseudonyms. The constructor builds the widgets, loads both table models from
 * one Properties object, groups the radio buttons and routes the buttons to the single
 * actionPerformed dispatcher. Each table sits in a CardLayout whose "card1" shows the table and
 * "card2" a small form; the form's OK button passes the typed names to the model's addEntry and
 * flips back to card1. The two private table models keep at most one ticked type per row and turn
 * ticked rows into string arrays, which callers read through getKnownRules and getUnknownRules.
 */
package idman.gui;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * The panel is its own ActionListener, so every registered button ends up in actionPerformed,
 * which tells the buttons apart by comparing the event source to the fields by identity.
 */
public class PseudonymPreferences extends JPanel implements ActionListener {
	
	/**
	 * The four groups are filled in the constructor after initComponents has created the buttons;
	 * each makes its buttons mutually exclusive, so choosing deny unselects allow and picking one
	 * new-pseudonym type unselects the others in that half.
	 */
	private ButtonGroup unknownUseBG= new ButtonGroup();
	private ButtonGroup unknownNewBG= new ButtonGroup();
	private ButtonGroup knownUseBG= new ButtonGroup();
	private ButtonGroup knownNewBG= new ButtonGroup();
	
	/**
	 * Button labelled "Anzeigen"; its click is handled in actionPerformed and opens three dialogs
	 * that list the fixed rules and the current rules of both models.
	 */
	private JButton show= new JButton("Anzeigen");

	
	/**
	 * Rows of an application name plus one Boolean per pseudonym type; this one instance backs
	 * unknownTable and is read back by getUnknownRules and the show dialog.
	 */
	private UnknownTableModel unknownModel= new UnknownTableModel();
	
	/**
	 * Rows of application, partner and one Boolean per pseudonym type; backs knownTable and is
	 * read by getKnownRules.
	 */
	private KnownTableModel knownModel= new KnownTableModel();
	
	
	/**
	 * Taken from unknownTablePanel in the constructor once initComponents has given that panel a
	 * CardLayout; it is null until then, and actionPerformed uses it to switch between the table
	 * card and the new-row form.
	 */
	private CardLayout unknownCardLayout= null;
	
	/**
	 * Same role as unknownCardLayout for knownTablePanel.
	 */
	private CardLayout knownCardLayout= null;
	
	/**
	 * The order matters: initComponents must run first because every later line uses the widgets
	 * it creates, and the card layouts can only be read after their panels got a CardLayout.
	 * Loading from p replaces the sample rows the models are declared with, so the tables start
	 * with only the entries found in p.
	 */
	public PseudonymPreferences(Properties p) {
		initComponents();
		knownModel.setFromProperties(p);
		unknownModel.setFromProperties(p);
		
		// Allow and transaction were already selected inside initComponents; each is added to its
		// empty group first, so it stays the group's selection.
		unknownUseBG.add(unknownAllow);
		unknownUseBG.add(unknownDeny);
		knownUseBG.add(knownAllow);
		knownUseBG.add(knownDeny);
		
		unknownNewBG.add(unknownPerson);
		unknownNewBG.add(unknownRole);
		unknownNewBG.add(unknownTransaction);
		
		knownNewBG.add(knownPerson);
		knownNewBG.add(knownRole);
		knownNewBG.add(knownRelation);
		knownNewBG.add(knownRoleRelation);
		knownNewBG.add(knownTransaction);
		
		// The pseudonym-type radio buttons get no listener, so choosing among them triggers
		// nothing in actionPerformed; only allow/deny and the form buttons are registered.
		unknownAllow.addActionListener(this);
		unknownDeny.addActionListener(this);
		knownAllow.addActionListener(this);
		knownDeny.addActionListener(this);
		unknownEntryNew.addActionListener(this);
		unknownEntryOk.addActionListener(this);
		knownEntryNew.addActionListener(this);
		knownEntryOk.addActionListener(this);
		unknownEntryCancel.addActionListener(this);
		knownEntryCancel.addActionListener(this);
		
		unknownCardLayout= (CardLayout)unknownTablePanel.getLayout();
		knownCardLayout= (CardLayout)knownTablePanel.getLayout();
		
		show.addActionListener(this);
	}
	
    /**
     * Creates every widget first and then lays them out with nested GridBagLayouts: the panel puts
     * unknownPanel in row 0 and knownPanel in row 1, and each of those stacks the allow/deny row,
     * the card panel and the new-pseudonym type panel in rows 0 to 2.
     */
    private void initComponents() {
        unknownPanel = new JPanel();
        unknownAllow = new JRadioButton();
        unknownDeny = new JRadioButton();
        unknownTablePanel = new JPanel();
        unknownCard1 = new JPanel();
        unknownPane = new JScrollPane();
        unknownTable = new JTable();
        unknownEntryNew = new JButton();
        unknownCard2 = new JPanel();
        jLabel3 = new JLabel();
        unknownAppField = new JTextField();
        unknownEntryOk = new JButton();
        unknownEntryCancel = new JButton();
        unknownOtherPanel = new JPanel();
        unknownPerson = new JRadioButton();
        unknownRole = new JRadioButton();
        unknownTransaction = new JRadioButton();
        knownPanel = new JPanel();
        knownAllow = new JRadioButton();
        knownDeny = new JRadioButton();
        knownTablePanel = new JPanel();
        knownCard1 = new JPanel();
        knownPane = new JScrollPane();
        knownTable = new JTable();
        knownEntryNew = new JButton();
        knownCard2 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        knownAppField = new JTextField();
        knownPartnerField = new JTextField();
        knownEntryOk = new JButton();
        knownEntryCancel = new JButton();
        knownOtherPanel = new JPanel();
        knownOtherRow1 = new JPanel();
        knownPerson = new JRadioButton();
        knownRole = new JRadioButton();
        knownRelation = new JRadioButton();
        knownotherRow2 = new JPanel();
        knownRoleRelation = new JRadioButton();
        knownTransaction = new JRadioButton();

        GridBagConstraints gridBagConstraints;

        setLayout(new GridBagLayout());
        setBorder(new TitledBorder(new EtchedBorder(), "Einstellungen zur Pseudonymverwaltung"));

        {
            unknownPanel.setLayout(new GridBagLayout());
            unknownPanel.setBorder(new TitledBorder(new EtchedBorder(), "Verbindung zu unbekannten Partnern"));

            // Allow starts selected, which matches the enabled state every widget has at creation;
            // only deny later disables the dependent widgets.
            unknownAllow.setSelected(true);
            unknownAllow.setText("zulassen");
            unknownAllow.setHorizontalAlignment(SwingConstants.RIGHT);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            // Equal weightx of 50 on both buttons splits spare width evenly between the allow and
            // deny columns.
            gridBagConstraints.weightx = 50.0;
            gridBagConstraints.insets = new Insets(5, 5, 5, 5);
            unknownPanel.add(unknownAllow, gridBagConstraints);

            unknownDeny.setText("ablehnen");
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = 50.0;
            gridBagConstraints.insets = new Insets(5, 5, 5, 5);
            unknownPanel.add(unknownDeny, gridBagConstraints);

            {
                // Two cards share this panel: "card1" with the table and "card2" with the entry
                // form; CardLayout shows the first card added, so the table is what the user sees
                // at start.
                unknownTablePanel.setLayout(new CardLayout());

                {
                    unknownCard1.setLayout(new GridBagLayout());
                    unknownCard1.setBorder(new TitledBorder(new EtchedBorder(), "Zu verwendende Pseudonymtypen w\u00e4hlen"));

                    {

                        // Row selection is switched off; changes go through the Boolean cells,
                        // which the model reports as editable and JTable draws as checkboxes.
                        unknownTable.setModel(unknownModel);
                        unknownTable.setRowSelectionAllowed(false);
                        unknownPane.setViewportView(unknownTable);
                    }
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 0;
                    gridBagConstraints.gridy = 0;
                    gridBagConstraints.fill = GridBagConstraints.BOTH;
                    gridBagConstraints.weightx = 10.0;
                    gridBagConstraints.weighty = 10.0;
                    gridBagConstraints.insets = new Insets(0, 5, 5, 5);
                    unknownCard1.add(unknownPane, gridBagConstraints);

                    unknownEntryNew.setText("Neue Zeile erzeugen");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 0;
                    gridBagConstraints.gridy = 1;
                    gridBagConstraints.insets = new Insets(0, 5, 5, 5);
                    unknownCard1.add(unknownEntryNew, gridBagConstraints);
                }
                unknownTablePanel.add(unknownCard1, "card1");

                {
                    unknownCard2.setLayout(new GridBagLayout());
                    unknownCard2.setBorder(new TitledBorder(new EtchedBorder(), "Neue Zeile erzeugen"));

                    jLabel3.setText("Anwendung");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 0;
                    gridBagConstraints.gridy = 0;
                    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    unknownCard2.add(jLabel3, gridBagConstraints);

                    // No gridx or gridy is set, so GridBagLayout places the field relative to the
                    // previous component, to the right of the label in row 0. The prefilled text
                    // is passed unchanged to UnknownTableModel.addEntry on OK.
                    unknownAppField.setText("Kunde");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    unknownCard2.add(unknownAppField, gridBagConstraints);

                    unknownEntryOk.setText("Anlegen");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 0;
                    gridBagConstraints.gridy = 1;
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    unknownCard2.add(unknownEntryOk, gridBagConstraints);

                    unknownEntryCancel.setText("Abbrechen");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 1;
                    gridBagConstraints.gridy = 1;
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    unknownCard2.add(unknownEntryCancel, gridBagConstraints);
                }
                unknownTablePanel.add(unknownCard2, "card2");
            }
            // The card panel spans both columns (gridwidth 2) below the allow/deny row and takes
            // spare space through its weights.
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 10.0;
            gridBagConstraints.weighty = 10.0;
            gridBagConstraints.insets = new Insets(0, 5, 5, 5);
            unknownPanel.add(unknownTablePanel, gridBagConstraints);

            {
                unknownOtherPanel.setLayout(new GridBagLayout());
                unknownOtherPanel.setBorder(new TitledBorder(new EtchedBorder(), "Pseudonymtyp bei Erzeugung neuer Pseudonyme"));

                unknownPerson.setText("Personenpseudonym");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                unknownOtherPanel.add(unknownPerson, gridBagConstraints);

                unknownRole.setText("Rollenpseudonym");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                unknownOtherPanel.add(unknownRole, gridBagConstraints);

                // Transaction is the initial choice for new pseudonyms in this half.
                unknownTransaction.setSelected(true);
                unknownTransaction.setText("Transaktionspseudonym");
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                unknownOtherPanel.add(unknownTransaction, gridBagConstraints);
            }
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.insets = new Insets(0, 5, 5, 5);
            unknownPanel.add(unknownOtherPanel, gridBagConstraints);
        }
        // weighty of 1.0 here and for knownPanel lets the two halves share spare height equally.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 10.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        add(unknownPanel, gridBagConstraints);

        {
            knownPanel.setLayout(new GridBagLayout());
            knownPanel.setBorder(new TitledBorder(new EtchedBorder(), "Verbindung zu bekannten Partnern"));

            knownAllow.setSelected(true);
            knownAllow.setText("zulassen");
            knownAllow.setHorizontalAlignment(SwingConstants.RIGHT);
            gridBagConstraints = new GridBagConstraints();
            // Without gridx or gridy, allow and deny are placed one after another in the first
            // row, as in the unknown half.
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.EAST;
            gridBagConstraints.weightx = 50.0;
            gridBagConstraints.insets = new Insets(5, 5, 5, 5);
            knownPanel.add(knownAllow, gridBagConstraints);

            knownDeny.setText("ablehnen");
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = 50.0;
            gridBagConstraints.insets = new Insets(5, 5, 5, 5);
            knownPanel.add(knownDeny, gridBagConstraints);

            {
                knownTablePanel.setLayout(new CardLayout());

                {
                    knownCard1.setLayout(new GridBagLayout());
                    knownCard1.setBorder(new TitledBorder(new EtchedBorder(), "Zu verwendende Pseudonymtypen w\u00e4hlen"));

                    {

                        knownTable.setModel(knownModel);
                        knownTable.setRowSelectionAllowed(false);
                        knownPane.setViewportView(knownTable);
                    }
                    // knownPane relies on the default relative placement, which lands it in the
                    // top-left cell above the New button at gridy 1.
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.fill = GridBagConstraints.BOTH;
                    gridBagConstraints.weightx = 10.0;
                    gridBagConstraints.weighty = 10.0;
                    gridBagConstraints.insets = new Insets(0, 5, 5, 5);
                    knownCard1.add(knownPane, gridBagConstraints);

                    knownEntryNew.setText("Neue Zeile erzeugen");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 0;
                    gridBagConstraints.gridy = 1;
                    gridBagConstraints.insets = new Insets(0, 5, 5, 5);
                    knownCard1.add(knownEntryNew, gridBagConstraints);
                }
                knownTablePanel.add(knownCard1, "card1");

                {
                    knownCard2.setLayout(new GridBagLayout());
                    knownCard2.setBorder(new TitledBorder(new EtchedBorder(), "Neue Zeile erzeugen"));

                    jLabel1.setText("Anwendung");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 0;
                    gridBagConstraints.gridy = 0;
                    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    knownCard2.add(jLabel1, gridBagConstraints);

                    jLabel2.setText("Partner");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 0;
                    gridBagConstraints.gridy = 1;
                    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                    gridBagConstraints.insets = new Insets(0, 5, 5, 5);
                    knownCard2.add(jLabel2, gridBagConstraints);

                    // Both fields start prefilled; on OK their texts go unchanged to
                    // KnownTableModel.addEntry as application and partner.
                    knownAppField.setText("Kunde");
                    knownAppField.setToolTipText("null");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 1;
                    gridBagConstraints.gridy = 0;
                    gridBagConstraints.fill = GridBagConstraints.BOTH;
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    knownCard2.add(knownAppField, gridBagConstraints);

                    knownPartnerField.setText("haendler2");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 1;
                    gridBagConstraints.gridy = 1;
                    gridBagConstraints.fill = GridBagConstraints.BOTH;
                    gridBagConstraints.insets = new Insets(0, 5, 5, 5);
                    knownCard2.add(knownPartnerField, gridBagConstraints);

                    knownEntryOk.setText("Anlegen");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 0;
                    gridBagConstraints.gridy = 2;
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    knownCard2.add(knownEntryOk, gridBagConstraints);

                    knownEntryCancel.setText("Abbrechen");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 1;
                    gridBagConstraints.gridy = 2;
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    knownCard2.add(knownEntryCancel, gridBagConstraints);
                }
                knownTablePanel.add(knownCard2, "card2");
            }
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 10.0;
            gridBagConstraints.weighty = 10.0;
            gridBagConstraints.insets = new Insets(0, 5, 5, 5);
            knownPanel.add(knownTablePanel, gridBagConstraints);

            {
                knownOtherPanel.setLayout(new GridBagLayout());
                knownOtherPanel.setBorder(new TitledBorder(new EtchedBorder(), "Pseudonymtyp bei Erzeugung neuer Pseudonyme"));

                {
                    // The five type buttons are split over two sub-panels, which knownOtherPanel
                    // stacks at gridy 0 and 1.
                    knownOtherRow1.setLayout(new GridBagLayout());

                    knownPerson.setText("Personenpseudonym");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    knownOtherRow1.add(knownPerson, gridBagConstraints);

                    knownRole.setText("Rollenpseudonym");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    knownOtherRow1.add(knownRole, gridBagConstraints);

                    knownRelation.setText("Beziehungspseudonym");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    knownOtherRow1.add(knownRelation, gridBagConstraints);
                }
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.weightx = 10.0;
                gridBagConstraints.insets = new Insets(0, 5, 5, 5);
                knownOtherPanel.add(knownOtherRow1, gridBagConstraints);

                {
                    knownotherRow2.setLayout(new GridBagLayout());

                    knownRoleRelation.setText("Rollenbeziehungspseudonym");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 1;
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    knownotherRow2.add(knownRoleRelation, gridBagConstraints);

                    knownTransaction.setSelected(true);
                    knownTransaction.setText("Transaktionspseudonym");
                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.gridx = 2;
                    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
                    knownotherRow2.add(knownTransaction, gridBagConstraints);
                }
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 1;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.insets = new Insets(0, 5, 5, 5);
                knownOtherPanel.add(knownotherRow2, gridBagConstraints);
            }
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.insets = new Insets(0, 5, 5, 5);
            knownPanel.add(knownOtherPanel, gridBagConstraints);
        }
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 20.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        add(knownPanel, gridBagConstraints);
    }

	/**
	 * Dispatches on the event source through an if-else chain; a source not listed has no effect.
	 * Allow and deny toggle the enabled state of the type buttons, the table, its scroll pane and
	 * the New button of their half.
	 */
	public void actionPerformed(ActionEvent ae){
		Object quelle= ae.getSource();
		if(quelle==unknownAllow){
			unknownPerson.setEnabled(true);
			unknownRole.setEnabled(true);
			unknownTransaction.setEnabled(true);
			unknownPane.setEnabled(true);
			unknownTable.setEnabled(true);
			unknownEntryNew.setEnabled(true);
		}
		else if(quelle==unknownDeny){
			unknownPerson.setEnabled(false);
			unknownRole.setEnabled(false);
			unknownTransaction.setEnabled(false);
			unknownPane.setEnabled(false);
			unknownTable.setEnabled(false);
			unknownEntryNew.setEnabled(false);
			// Going back to card1 hides an open entry form; its OK and Cancel buttons are not
			// disabled by deny, but with the form hidden and New disabled the form cannot be
			// reached from the panel while the half is denied.
			unknownCardLayout.show(unknownTablePanel,"card1");
		}else if(quelle==knownAllow){
			knownPerson.setEnabled(true);
			knownRole.setEnabled(true);
			knownRelation.setEnabled(true);
			knownRoleRelation.setEnabled(true);
			knownTransaction.setEnabled(true);
			knownPane.setEnabled(true);
			knownTable.setEnabled(true);
			knownEntryNew.setEnabled(true);
			
		}else if(quelle==knownDeny){
			knownPerson.setEnabled(false);
			knownRole.setEnabled(false);
			knownRelation.setEnabled(false);
			knownRoleRelation.setEnabled(false);
			knownTransaction.setEnabled(false);
			knownPane.setEnabled(false);
			knownTable.setEnabled(false);
			knownEntryNew.setEnabled(false);
			
			// Same return to the table card as for the unknown half.
			knownCardLayout.show(knownTablePanel,"card1");
		}else if(quelle==show){
			// Three modal dialogs appear one after another, and JOptionPane shows a String array
			// message one element per line. The first lists the fixed rules as "source:
			// condition-> action", e.g. "Pseudonymverwaltung: idman.rules.UseRole->
			// idman.rules.PseudonymProvider.getRolePseudonym"; the fourth column is not shown.
			String srules[][]= getRules();
			String mess[]= new String[srules.length];
			for(int i=0; i<mess.length; i++){
				mess[i]= (new StringBuffer().append(srules[i][0]))
							.append(": ")
							.append(srules[i][1])
							.append("-> ")
							.append(srules[i][2])
							.toString();
			}
			JOptionPane.showMessageDialog(this, mess);
			// Second dialog: one line per unknown-partner row with a ticked type, e.g. "Kunde:
			// transaction".
			srules=unknownModel.getRules();
			mess= new String[srules.length];
			for(int i=0; i<mess.length; i++){
				mess[i]= (new StringBuffer().append(srules[i][0]))
							.append(": ")
							.append(srules[i][1])
							.toString();
			}
			JOptionPane.showMessageDialog(this, mess);
			// Third dialog: application and partner joined by a dot, then the type, e.g.
			// "Kunde.haendler1: relation", the same shape as the property keys KnownTableModel
			// reads.
			srules=knownModel.getRules();
			mess= new String[srules.length];
			for(int i=0; i<mess.length; i++){
				mess[i]= (new StringBuffer().append(srules[i][0]))
							.append(".")
							.append(srules[i][1])
							.append(": ")
							.append(srules[i][2])
							.toString();
			}
			JOptionPane.showMessageDialog(this, mess);
		}else if(quelle==knownEntryNew){
			// Shows the entry form in place of the table; the rows stay in the model and reappear
			// when card1 is shown again.
			knownCardLayout.show(knownTablePanel,"card2");
		}else if(quelle==knownEntryCancel){
			knownCardLayout.show(knownTablePanel,"card1");
		}else if(quelle==knownEntryOk){
			// Texts are taken as typed; addEntry ignores an application/partner pair already in
			// the table, and the form returns to card1 in either case.
			String kAnw= knownAppField.getText();
			String kPart= knownPartnerField.getText();
			knownModel.addEntry(kAnw,kPart);
			knownCardLayout.show(knownTablePanel,"card1");
		}else if(quelle==unknownEntryNew){
			unknownCardLayout.show(unknownTablePanel,"card2");
		}else if(quelle== unknownEntryCancel){
			unknownCardLayout.show(unknownTablePanel,"card1");
		}else if(quelle==unknownEntryOk){
			// As for the known half, but only the application name is checked for duplicates.
			String unkAnw= unknownAppField.getText();
			unknownModel.addEntry(unkAnw);
			unknownCardLayout.show(unknownTablePanel,"card1");
		}
	}
	
	
	/**
	 * Returns a new array on each call holding a fixed list of 17 rows of four strings: source
	 * name, condition class, action, and a fourth column that is "N/A" in every row. The first 16
	 * rows come in pairs of a condition with an action followed by ValidPseudonym with ACCEPT, and
	 * row 17 pairs AllwaysTrue with REJECT. The table settings do not change this list.
	 */
	public String [][] getRules(){
		String result[][]= {
			{"Pseudonymverwaltung",
			"idman.rules.IsIdentityAuthority", 
			"idman.rules.PseudonymProvider.getPersonalPseudonym",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.ValidPseudonym", 
			"ACCEPT",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.UseTransaction", 
			"idman.rules.PseudonymProvider.getTransactionPseudonym",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.ValidPseudonym", 
			"ACCEPT",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.UseRoleRelation", 
			"idman.rules.PseudonymProvider.getRoleRelationPseudonym",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.ValidPseudonym", 
			"ACCEPT",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.UseRelation", 
			"idman.rules.PseudonymProvider.getRelationPseudonym",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.ValidPseudonym", 
			"ACCEPT",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.UseRole", 
			"idman.rules.PseudonymProvider.getRolePseudonym",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.ValidPseudonym", 
			"ACCEPT",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.UsePersonal", 
			"idman.rules.PseudonymProvider.getPersonalPseudonym",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.ValidPseudonym", 
			"ACCEPT",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.HasToolKit",
			"idman.rules.GUI.getClientPseudonym",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.ValidPseudonym", 
			"ACCEPT",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.AllwaysTrue",
			"idman.rules.PseudonymProvider.getTransactionPseudonym",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.ValidPseudonym", 
			"ACCEPT",
			"N/A"},
			{"Pseudonymverwaltung",
			"idman.rules.AllwaysTrue", 
			"REJECT",
			"N/A"}
		};
		return result;
	}
	
	/**
	 * Each row is {application, partner, type}; rows with no ticked type are left out.
	 */
	public String[][] getKnownRules(){
		return knownModel.getRules();
	}
	
	/**
	 * Each row is {application, type}; rows with no ticked type are left out.
	 */
	public String[][] getUnknownRules(){
		return unknownModel.getRules();
	}
	
	/**
	 * Replaces the rows of both tables, discarding rows added through the forms; keys with a dot
	 * go to the known table and keys without one to the unknown table, so one Properties object
	 * can carry both.
	 */
	public void setFromProperties(Properties p){
		knownModel.setFromProperties(p);
		unknownModel.setFromProperties(p);
	}

    private JPanel unknownPanel;
    private JRadioButton unknownAllow;
    private JRadioButton unknownDeny;
    private JPanel unknownTablePanel;
    private JPanel unknownCard1;
    private JScrollPane unknownPane;
    private JTable unknownTable;
    private JButton unknownEntryNew;
    private JPanel unknownCard2;
    private JLabel jLabel3;
    private JTextField unknownAppField;
    private JButton unknownEntryOk;
    private JButton unknownEntryCancel;
    private JPanel unknownOtherPanel;
    private JRadioButton unknownPerson;
    private JRadioButton unknownRole;
    private JRadioButton unknownTransaction;
    private JPanel knownPanel;
    private JRadioButton knownAllow;
    private JRadioButton knownDeny;
    private JPanel knownTablePanel;
    private JPanel knownCard1;
    private JScrollPane knownPane;
    private JTable knownTable;
    private JButton knownEntryNew;
    private JPanel knownCard2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JTextField knownAppField;
    private JTextField knownPartnerField;
    private JButton knownEntryOk;
    private JButton knownEntryCancel;
    private JPanel knownOtherPanel;
    private JPanel knownOtherRow1;
    private JRadioButton knownPerson;
    private JRadioButton knownRole;
    private JRadioButton knownRelation;
    private JPanel knownotherRow2;
    private JRadioButton knownRoleRelation;
    private JRadioButton knownTransaction;
	
	/**
	 * Column 0 holds the application name and columns 1 to 3 a Boolean or null for personal, role
	 * and transaction; types[j-1] maps column j to the type string used in properties and rules.
	 * As a static class it shares no state with the panel and reports changes only through
	 * fireTableDataChanged.
	 */
	private static class UnknownTableModel extends AbstractTableModel{
		private String names[]= {
			"Anwendung",
			"Personenp.",
			"Rollenp.",
			"Transaktionsp."};
		
		/**
		 * Sample rows; the panel's constructor replaces them through setFromProperties.
		 */
		private Object mydata[][]={
			{"Kunde", null, null, null},
			{"H\u00e4ndler", null, null, null},
			{"Treuh\u00e4nder", null, null, null}
		};
		/**
		 * The order must match columns 1 to 3 of names, since getRules and setFromProperties both
		 * rely on the offset of one.
		 */
		private String types[]={"personal", "role", "transaction"};
		
		public String getColumnName(int col){
			return names[col];
		}
		/**
		 * Reporting Boolean for the type columns makes JTable show and edit them as checkboxes.
		 */
		public Class getColumnClass(int col){
			if (col<1)
				return String.class;
			else return Boolean.class;
		}
		
		/**
		 * Only the type checkboxes can be changed; the application name in column 0 is fixed once
		 * the row exists.
		 */
		public boolean isCellEditable(int r, int c){
			return (c>0);
		}
		
		public int getColumnCount(){
			return names.length;
		}
		
		public int getRowCount(){
			return mydata.length;
		}
		
		// Selecting one pseudonym type clears the other type columns of the row
		public void setValueAt(Object data, int r, int c){
			// Example: ticking column 2 (role) stores TRUE there and FALSE in columns 1 and 3;
			// unticking stores FALSE only in that cell and can leave the row with no type. The
			// whole table is reported changed so the other checkboxes repaint.
			mydata[r][c]=data;
			if(data.equals(Boolean.TRUE)){
				for(int i=1; i<c; i++)
					mydata[r][i]=Boolean.FALSE;
				for(int i=c+1; i<names.length; i++)
					mydata[r][i]= Boolean.FALSE;
			}
			fireTableDataChanged();
		}
		
		public Object getValueAt(int r, int c){
			return mydata[r][c];
		}
		
		/**
		 * Scans each row for its first TRUE type column and emits {name, type}; null or FALSE
		 * cells are skipped, and a row with no ticked type produces nothing. Example: {"Kunde",
		 * null, FALSE, TRUE} gives {"Kunde", "transaction"}. The Vector is copied into a
		 * String[][] row by row because toArray returns Object[].
		 */
		public String [][] getRules(){
			Vector entries= new Vector();
			for(int i=0; i<mydata.length; i++){
				for(int j=1; j<names.length; j++){
					if(mydata[i][j]!=null && ((Boolean)mydata[i][j]).booleanValue()){
						entries.addElement(new String[]{(String)mydata[i][0], types[j-1]});
						break;
					}
				}
			}
			Object a1[]= entries.toArray();
			String result[][]= new String[a1.length][];
			for(int i=0; i<a1.length; i++){
				result[i]= (String[])a1[i];
			}
			return result;
		}
		
		
		// Keys without a dot name an application used with unknown partners
		public void setFromProperties(Properties p){
			// Every row is rebuilt from p; a key is kept only if its value matches a type name
			// ignoring case, e.g. Kunde=Transaction becomes {"Kunde", null, null, TRUE}, while a
			// value matching no type drops the key. Row order follows the enumeration of
			// propertyNames, and an empty p leaves an empty table.
			Enumeration keys= p.propertyNames();
			Vector entries= new Vector();
			while(keys.hasMoreElements()){
				String key= (String)keys.nextElement();
				String val= p.getProperty(key);
				int pos= key.indexOf(".");
				if(pos>=0) continue;
				String appl= key;
				for(int i=0; i<types.length;i++){
					if(types[i].equalsIgnoreCase(val)){
						Object tmp[]= new Object[names.length];
						tmp[i+1]= Boolean.TRUE;
						tmp[0]= appl;
						entries.addElement(tmp);
						break;
					}
				}
			}
			// A new Object[][] replaces mydata as a whole, so rows added earlier through addEntry
			// are gone.
			Object ta[]= entries.toArray();
			mydata= new Object[ta.length][];
			for(int i=0; i<ta.length;i++){
				mydata[i]=(Object[])ta[i];
			}
			fireTableDataChanged();
		}
		
		/**
		 * Appends a row named app with all type cells null unless a row with that name exists, in
		 * which case nothing changes. The array grows by one through a copy that keeps the
		 * existing row arrays; the new row is left out of getRules until one of its boxes is
		 * ticked.
		 */
		public void addEntry(String app){
			for(int i=0; i<mydata.length; i++){
				if(app.equals(mydata[i][0]))
					return;
			}
			Object tmp[][]= new Object[mydata.length+1][];
			System.arraycopy(mydata, 0, tmp, 0, mydata.length);
			Object[] entry= new Object[names.length];
			entry[0]=app;
			tmp[mydata.length]=entry;
			mydata=tmp;
			fireTableDataChanged();
		}
	}
	
	/**
	 * Same scheme as UnknownTableModel with the partner in column 1, so type columns run from 2 to
	 * 6 and types[j-2] names column j.
	 */
	private static class KnownTableModel extends AbstractTableModel{
		private String names[]= {
			"Anwendung",
			"Partner",
			"Personenp.",
			"Rollenp.",
			"Beziehungsp.",
			"Rollenbeziehungsp.",
			"Transaktionsp."};
		
		private Object mydata[][]={
			{"Kunde", "haendler1", null, null, null, null, null},
			{"Kunde", "treuhaender1", null, null, null, null, null},
			{"Treuh\u00e4nder", "haendler1", null, null, null, null, null},
		};
		/**
		 * The order must match columns 2 to 6 of names.
		 */
		private String types[]={"personal", "role", "relation", "rolerelation", "transaction"};
		
		public String getColumnName(int col){
			return names[col];
		}
		/**
		 * Application and partner are text columns; the rest report Boolean so JTable shows them
		 * as checkboxes.
		 */
		public Class getColumnClass(int col){
			if (col<2)
				return String.class;
			else return Boolean.class;
		}
		
		/**
		 * Application and partner are read-only; only columns 2 to 6 accept edits.
		 */
		public boolean isCellEditable(int r, int c){
			return (c>1);
		}
		
		public int getColumnCount(){
			return names.length;
		}
		
		public int getRowCount(){
			return mydata.length;
		}
		
		// Selecting one pseudonym type clears the other type columns of the row
		public void setValueAt(Object data, int r, int c){
			// Example: ticking column 4 (relation) sets columns 2, 3, 5 and 6 to FALSE; unticking
			// clears only that cell.
			mydata[r][c]=data;
			if(data.equals(Boolean.TRUE)){
				for(int i=2; i<c; i++)
					mydata[r][i]=Boolean.FALSE;
				for(int i=c+1; i<names.length; i++)
					mydata[r][i]= Boolean.FALSE;
			}
			fireTableDataChanged();
		}
		
		public Object getValueAt(int r, int c){
			return mydata[r][c];
		}
		
		/**
		 * Emits {application, partner, type} for the first TRUE type column of each row; rows
		 * without one are skipped. Example: {"Kunde", "haendler1", null, null, TRUE, null, null}
		 * gives {"Kunde", "haendler1", "relation"}.
		 */
		public String [][] getRules(){
			Vector entries= new Vector();
			for(int i=0; i<mydata.length; i++){
				for(int j=2; j<names.length; j++){
					if(mydata[i][j]!=null && ((Boolean)mydata[i][j]).booleanValue()){
						entries.addElement(new String[]{(String)mydata[i][0], (String)mydata[i][1], types[j-2]});
						break;
					}
				}
			}
			Object a1[]= entries.toArray();
			String result[][]= new String[a1.length][];
			for(int i=0; i<a1.length; i++){
				result[i]= (String[])a1[i];
			}
			return result;
		}
		
		
		// Keys of the form "application.partner" describe known partners
		public void setFromProperties(Properties p){
			// The key is split at its first dot, so Kunde.haendler1=relation becomes {"Kunde",
			// "haendler1", null, null, TRUE, null, null}, and a key a.b.c yields partner "b.c".
			// Keys without a dot and values matching no type are skipped, and all previous rows,
			// including ones added through addEntry, are discarded.
			Enumeration keys= p.propertyNames();
			Vector entries= new Vector();
			while(keys.hasMoreElements()){
				String key= (String)keys.nextElement();
				String val= p.getProperty(key);
				int pos= key.indexOf(".");
				if(pos<0) continue;
				String appl= key.substring(0,pos);
				String partner= key.substring(pos+1, key.length());
				for(int i=0; i<types.length;i++){
					if(types[i].equalsIgnoreCase(val)){
						Object tmp[]= new Object[names.length];
						tmp[i+2]= Boolean.TRUE;
						tmp[0]= appl;
						tmp[1]= partner;
						entries.addElement(tmp);
						break;
					}
				}
			}
			Object ta[]= entries.toArray();
			mydata= new Object[ta.length][];
			for(int i=0; i<ta.length;i++){
				mydata[i]=(Object[])ta[i];
			}
			fireTableDataChanged();
		}
		
		/**
		 * Ignores a pair already present; the same application with a different partner, or the
		 * reverse, still gets a new row with all type cells null.
		 */
		public void addEntry(String app, String part){
			for(int i=0; i<mydata.length; i++){
				if(app.equals(mydata[i][0]) && part.equals(mydata[i][1]))
					return;
			}
			Object tmp[][]= new Object[mydata.length+1][];
			System.arraycopy(mydata, 0, tmp, 0, mydata.length);
			Object[] entry= new Object[names.length];
			entry[0]=app;
			entry[1]=part;
			tmp[mydata.length]=entry;
			mydata=tmp;
			fireTableDataChanged();
		}
	}
}
