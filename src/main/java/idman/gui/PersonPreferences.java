/*
 * Lets a user either keep an existing person pseudonym or create a new one through a four-step
 * wizard. The wizard generates a self-signed DSA certificate from typed name attributes, saves it
 * to a file and stores key pair and certificate in the database, has the user get it signed
 * elsewhere, and then imports the signed certificate, checks its signer and looks up the matching
 * stored key pair. Two radio buttons switch an outer card layout between a read-only view of the
 * current pseudonym, filled by setIdentity, and the wizard's own card layout, whose Continue and
 * Back buttons move between steps. Results pass between steps through instance fields, so Generate
 * must run before Save, and the redo button clears all of them.
 */
package idman.gui;

import idman.dbi.Database;
import idman.util.PKI;

import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.X509V3CertificateGenerator;

import psman.data.Certificate;
import psman.data.PublicKey;
import psman.data.SecretKey;
import psman.dbi.DBI;

/**
 * Acts as its own listener for the radio buttons and every wizard button; both handlers tell
 * events apart by comparing the event source with the component fields.
 */
public class PersonPreferences extends JPanel implements ActionListener, ItemListener {
	/**
	 * Certificate read from the file in step 4; once set, getSubjectCN takes the name from it. It
	 * is assigned before the signer and key checks run, so it holds the last certificate read even
	 * when those checks then throw.
	 */
	private X509Certificate certificate = null;
	/**
	 * Self-signed certificate made by Generate; Save refuses to run while it is null.
	 */
	private X509Certificate identity = null;
	/**
	 * Private key of the pair made by Generate; Save stores its encoding as a SecretKey under the
	 * public key's ID.
	 */
	private PrivateKey secretKey = null;
	/**
	 * Passed on to Database.getDBI and to the PKI constructor whenever the database or the
	 * certificate check is needed.
	 */
	private Properties settings = null;

	/**
	 * Database objects resolved by a successful import in step 4; they are package-private, and
	 * redo resets all three to null.
	 */
	Certificate pCertificate = null;
	PublicKey pPublicKey = null;
	SecretKey pSecretKey = null;

	/**
	 * Reads the CN value from the subject DN by cutting from just after "CN=" up to the next
	 * comma, or to the end when no comma follows. Example: "CN=Test, O=Org" gives begin 0 and end
	 * 7, so substring(3, 7) returns "Test"; "CN=Test" has no comma and substring(3) returns
	 * "Test".
	 */
	public String getSubjectCN() {
		if(certificate != null) {
			String dn = certificate.getSubjectDN().getName();
			int begin = dn.indexOf("CN=");
			int end = dn.indexOf(",",begin);
			if(end < 0)
				dn = dn.substring(begin+3);
			else
				dn = dn.substring(begin+3,end);
			return(dn);
		}
		// With no imported certificate, for example before step 4 or after redo, the name typed in
		// step 1 is returned instead.
		return(infoCNField.getText());
	}
				
	/**
	 * Listeners are added only after initComponents, because until then the component fields are
	 * still null.
	 */
	public PersonPreferences(Properties settings) {
		this.settings = settings;
		initComponents();
		reuseSelector.addItemListener(this);
		createSelector.addItemListener(this);
		exportButton.addActionListener(this);
		importButton.addActionListener(this);
		generateAction.addActionListener(this);
		exportAction.addActionListener(this);
		importAction.addActionListener(this);

		generateContinue.addActionListener(this);
		exportBack.addActionListener(this);
		exportContinue.addActionListener(this);
		signBack.addActionListener(this);
		signContinue.addActionListener(this);
		importBack.addActionListener(this);
		importContinue.addActionListener(this);

		redoButton.addActionListener(this);
	}

	/**
	 * Builds a nested layout: the outer grid holds the radio-button row, selectionPanel and a
	 * spacer, and selectionPanel is a card layout with "generate" (the wizard's cardPanel) and
	 * "reuse" (reusePanel). cardPanel holds the five steps named generate, export, sign, import
	 * and finish, and since a CardLayout first shows the first card added, the wizard opens at
	 * step 1.
	 */
	private void initComponents() {
		personGroup = new ButtonGroup();
		selectorPanel = new JPanel();
		reuseSelector = new JRadioButton();
		createSelector = new JRadioButton();
		selectionPanel = new JPanel();
		cardPanel = new JPanel();
		generatePanel = new JPanel();
		jTextArea1 = new JTextArea();
		jLabel1 = new JLabel();
		infoCNField = new JTextField();
		jLabel2 = new JLabel();
		infoLField = new JTextField();
		jLabel3 = new JLabel();
		infoOUField = new JTextField();
		jLabel4 = new JLabel();
		infoSTField = new JTextField();
		jLabel5 = new JLabel();
		infoOField = new JTextField();
		jLabel6 = new JLabel();
		infoCField = new JTextField();
		jPanel7 = new JPanel();
		jPanel8 = new JPanel();
		generateAction = new JButton();
		generateContinue = new JButton();
		exportPanel = new JPanel();
		jTextArea4 = new JTextArea();
		jLabel7 = new JLabel();
		exportField = new JTextField();
		exportButton = new JButton();
		jPanel15 = new JPanel();
		jPanel16 = new JPanel();
		exportBack = new JButton();
		exportAction = new JButton();
		exportContinue = new JButton();
		signPanel = new JPanel();
		jTextArea2 = new JTextArea();
		jPanel9 = new JPanel();
		jPanel10 = new JPanel();
		signBack = new JButton();
		signContinue = new JButton();
		importPanel = new JPanel();
		jTextArea3 = new JTextArea();
		jLabel8 = new JLabel();
		importField = new JTextField();
		importButton = new JButton();
		jPanel12 = new JPanel();
		jPanel13 = new JPanel();
		importBack = new JButton();
		importAction = new JButton();
		importContinue = new JButton();
		finishPanel = new JPanel();
		jTextArea5 = new JTextArea();
		jPanel18 = new JPanel();
		jPanel19 = new JPanel();
		redoButton = new JButton();
		reusePanel = new JPanel();
		jPanel1 = new JPanel();
		jTextArea6 = new JTextArea();
		jLabel9 = new JLabel();
		oldCNField = new JTextField();
		jLabel10 = new JLabel();
		oldLField = new JTextField();
		jLabel11 = new JLabel();
		oldOUField = new JTextField();
		jLabel12 = new JLabel();
		oldSTField = new JTextField();
		jLabel13 = new JLabel();
		oldOField = new JTextField();
		jLabel14 = new JLabel();
		oldCField = new JTextField();
		jPanel2 = new JPanel();
		spacerPanel = new JPanel();
		GridBagConstraints gridBagConstraints1;
		GridBagConstraints gridBagConstraints2;
		GridBagConstraints gridBagConstraints3;
		GridBagConstraints gridBagConstraints4;
		GridBagConstraints gridBagConstraints5;
		GridBagConstraints gridBagConstraints6;
		GridBagConstraints gridBagConstraints7;

		setLayout(new GridBagLayout());
		setBorder(new TitledBorder(new EtchedBorder(), "Personenpseudonym"));
		reuseSelector.setText("weiterverwenden");
		personGroup.add(reuseSelector);
		selectorPanel.add(reuseSelector);
		// Create is preselected, matching selectionPanel, which first shows its first card, the
		// wizard. No ItemEvent reaches this class here, because the listener is registered later.
		createSelector.setSelected(true);
		createSelector.setText("neu erzeugen");
		personGroup.add(createSelector);
		selectorPanel.add(createSelector);
		gridBagConstraints1 = new GridBagConstraints();
		add(selectorPanel, gridBagConstraints1);
		selectionPanel.setLayout(new CardLayout());

		cardPanel.setLayout(new CardLayout());
		cardPanel.setBorder(new TitledBorder(new EtchedBorder(), "Pseudonymerzeugung"));
		generatePanel.setLayout(new GridBagLayout());
		jTextArea1.setText("1. Schritt:\nErstellen Sie ein selbstunterschriebenes Zertifikat.");
		gridBagConstraints2 = new GridBagConstraints();
		// The step text spans all four columns (label, field, label, field), and fields with
		// weightx 10 share any extra width.
		gridBagConstraints2.gridwidth = 4;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(3, 5, 10, 5);
		gridBagConstraints2.weightx = 10.0;
		generatePanel.add(jTextArea1, gridBagConstraints2);

		jLabel1.setText("Name (CN) ");
		gridBagConstraints2 = new GridBagConstraints();
		// gridy is left RELATIVE, so each component goes to the first row below what already fills
		// its columns: a label and field at gridx 0 and 1 share a row with the pair at 2 and 3,
		// and the next gridx 0 starts a new row.
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(5, 5, 5, 5);
		generatePanel.add(jLabel1, gridBagConstraints2);

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(2, 0, 2, 0);
		gridBagConstraints2.weightx = 10.0;
		generatePanel.add(infoCNField, gridBagConstraints2);

		jLabel2.setText(" Ort (L) ");
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 2;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(5, 5, 5, 5);
		generatePanel.add(jLabel2, gridBagConstraints2);

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 3;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(2, 0, 2, 5);
		gridBagConstraints2.weightx = 10.0;
		generatePanel.add(infoLField, gridBagConstraints2);

		jLabel3.setText("Abteilung (OU) ");
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(5, 5, 5, 5);
		generatePanel.add(jLabel3, gridBagConstraints2);

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(2, 0, 2, 0);
		generatePanel.add(infoOUField, gridBagConstraints2);

		jLabel4.setText(" Bundesland (ST) ");
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 2;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(5, 5, 5, 5);
		generatePanel.add(jLabel4, gridBagConstraints2);

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 3;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(2, 0, 2, 5);
		generatePanel.add(infoSTField, gridBagConstraints2);

		jLabel5.setText("Organisation (O) ");
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(5, 5, 5, 5);
		generatePanel.add(jLabel5, gridBagConstraints2);

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(2, 0, 2, 0);
		generatePanel.add(infoOField, gridBagConstraints2);

		jLabel6.setText(" Länderkürzel (C) ");
		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 2;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(5, 5, 5, 5);
		generatePanel.add(jLabel6, gridBagConstraints2);

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 3;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(2, 0, 2, 5);
		generatePanel.add(infoCField, gridBagConstraints2);

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridwidth = 4;
		gridBagConstraints2.fill = GridBagConstraints.BOTH;
		gridBagConstraints2.weighty = 10.0;
		// Empty filler with vertical weight that takes up the spare height, so the button row
		// added after it sits at the bottom of the card.
		generatePanel.add(jPanel7, gridBagConstraints2);

		// Right-aligned row for the step's action and navigation buttons.
		jPanel8.setLayout(new FlowLayout(FlowLayout.RIGHT));
		generateAction.setText("Generieren");
		jPanel8.add(generateAction);

		generateContinue.setText("Weiter >>");
		jPanel8.add(generateContinue);

		gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridwidth = 4;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		generatePanel.add(jPanel8, gridBagConstraints2);

		// Card name used by the show calls in actionPerformed; a mismatch would make that step
		// unreachable.
		cardPanel.add(generatePanel, "generate");

		exportPanel.setLayout(new GridBagLayout());
		jTextArea4.setText("2. Schritt:\nSpeichern Sie das Zertifikat in eine Datei.");
		gridBagConstraints3 = new GridBagConstraints();
		// The export card uses three columns: label, file name field and chooser button.
		gridBagConstraints3.gridwidth = 3;
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.insets = new Insets(3, 5, 10, 5);
		gridBagConstraints3.weightx = 10.0;
		exportPanel.add(jTextArea4, gridBagConstraints3);

		jLabel7.setText("Dateiname ");
		gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.insets = new Insets(5, 5, 5, 5);
		exportPanel.add(jLabel7, gridBagConstraints3);

		exportField.setMargin(new Insets(2, 2, 2, 2));
		gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.insets = new Insets(2, 0, 2, 0);
		gridBagConstraints3.weightx = 10.0;
		exportPanel.add(exportField, gridBagConstraints3);

		exportButton.setText("Auswählen");
		exportButton.setMargin(new Insets(1, 4, 1, 4));
		gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 2;
		gridBagConstraints3.insets = new Insets(2, 0, 2, 5);
		exportPanel.add(exportButton, gridBagConstraints3);

		gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridwidth = 3;
		gridBagConstraints3.fill = GridBagConstraints.BOTH;
		gridBagConstraints3.weighty = 10.0;
		exportPanel.add(jPanel15, gridBagConstraints3);

		jPanel16.setLayout(new FlowLayout(FlowLayout.RIGHT));
		exportBack.setText("Zurück");
		jPanel16.add(exportBack);

		exportAction.setText("Speichern");
		jPanel16.add(exportAction);

		exportContinue.setText("Weiter >>");
		jPanel16.add(exportContinue);

		gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridwidth = 3;
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		exportPanel.add(jPanel16, gridBagConstraints3);

		cardPanel.add(exportPanel, "export");

		// The sign step has no action of its own; it only explains the step and offers navigation.
		signPanel.setLayout(new GridBagLayout());
		jTextArea2.setText("3. Schritt:\nLassen Sie das zuvor erstellte Zertifikat beglaubigen.");
		gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints4.insets = new Insets(3, 5, 10, 5);
		gridBagConstraints4.weightx = 10.0;
		signPanel.add(jTextArea2, gridBagConstraints4);

		gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.fill = GridBagConstraints.BOTH;
		gridBagConstraints4.weighty = 10.0;
		signPanel.add(jPanel9, gridBagConstraints4);

		jPanel10.setLayout(new FlowLayout(FlowLayout.RIGHT));
		signBack.setText("Zurück");
		jPanel10.add(signBack);

		signContinue.setText("Weiter >>");
		jPanel10.add(signContinue);

		gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
		signPanel.add(jPanel10, gridBagConstraints4);

		cardPanel.add(signPanel, "sign");

		// Same three-column layout as the export card, with a chooser that opens a file instead of
		// saving one.
		importPanel.setLayout(new GridBagLayout());
		jTextArea3.setText("4. Schritt:\nImportieren Sie die Beglaubigung aus einer Datei.");
		gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridwidth = 3;
		gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints5.insets = new Insets(3, 5, 10, 5);
		gridBagConstraints5.weightx = 10.0;
		importPanel.add(jTextArea3, gridBagConstraints5);

		jLabel8.setText("Dateiname ");
		gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.insets = new Insets(5, 5, 5, 5);
		importPanel.add(jLabel8, gridBagConstraints5);

		importField.setMargin(new Insets(2, 2, 2, 2));
		gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 1;
		gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints5.insets = new Insets(2, 0, 2, 0);
		gridBagConstraints5.weightx = 10.0;
		importPanel.add(importField, gridBagConstraints5);

		importButton.setText("Auswählen");
		importButton.setMargin(new Insets(1, 4, 1, 4));
		gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 2;
		gridBagConstraints5.insets = new Insets(2, 0, 2, 5);
		importPanel.add(importButton, gridBagConstraints5);

		gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridwidth = 3;
		gridBagConstraints5.fill = GridBagConstraints.BOTH;
		gridBagConstraints5.weighty = 10.0;
		importPanel.add(jPanel12, gridBagConstraints5);

		jPanel13.setLayout(new FlowLayout(FlowLayout.RIGHT));
		importBack.setText("Zurück");
		jPanel13.add(importBack);

		importAction.setText("Importieren");
		jPanel13.add(importAction);

		importContinue.setText("Weiter >>");
		jPanel13.add(importContinue);

		gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridwidth = 3;
		gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
		importPanel.add(jPanel13, gridBagConstraints5);

		cardPanel.add(importPanel, "import");

		// Final card; its only button, redo, resets the stored state and goes back to step 1.
		finishPanel.setLayout(new GridBagLayout());
		jTextArea5.setText("Fertig:\nSie haben erfolgreich ein Personenpseudonym erstellt.");
		gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints6.insets = new Insets(3, 5, 10, 5);
		gridBagConstraints6.weightx = 10.0;
		finishPanel.add(jTextArea5, gridBagConstraints6);

		gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.fill = GridBagConstraints.BOTH;
		gridBagConstraints6.weighty = 10.0;
		finishPanel.add(jPanel18, gridBagConstraints6);

		jPanel19.setLayout(new FlowLayout(FlowLayout.RIGHT));
		redoButton.setText("Nochmal");
		jPanel19.add(redoButton);

		gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
		finishPanel.add(jPanel19, gridBagConstraints6);

		cardPanel.add(finishPanel, "finish");
		// Card names here must match the names passed to show in itemStateChanged: cardPanel is
		// "generate" and reusePanel is "reuse".
		selectionPanel.add(cardPanel, "generate");

		// Card layout with a single card, so the read-only view of the existing pseudonym is shown
		// whenever selectionPanel shows "reuse".
		reusePanel.setLayout(new CardLayout());

		reusePanel.setBorder(new TitledBorder(new EtchedBorder(), "Bisheriges Personenpseudonym"));
		jPanel1.setLayout(new GridBagLayout());
		jTextArea6.setText("Bisher ist folgendes Personenpseudonym eingetragen:\n(Zum Ändern wählen Sie bitte \"neu erzeugen\")");
		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridwidth = 4;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(3, 5, 10, 5);
		gridBagConstraints7.weightx = 10.0;
		jPanel1.add(jTextArea6, gridBagConstraints7);

		jLabel9.setText("Name (CN) ");
		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(jLabel9, gridBagConstraints7);

		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 1;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(2, 0, 2, 0);
		gridBagConstraints7.weightx = 10.0;
		jPanel1.add(oldCNField, gridBagConstraints7);

		jLabel10.setText(" Ort (L) ");
		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 2;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(jLabel10, gridBagConstraints7);

		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 3;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(2, 0, 2, 5);
		gridBagConstraints7.weightx = 10.0;
		jPanel1.add(oldLField, gridBagConstraints7);

		jLabel11.setText("Abteilung (OU) ");
		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(jLabel11, gridBagConstraints7);

		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 1;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(2, 0, 2, 0);
		jPanel1.add(oldOUField, gridBagConstraints7);

		jLabel12.setText(" Bundesland (ST) ");
		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 2;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(jLabel12, gridBagConstraints7);

		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 3;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(2, 0, 2, 5);
		jPanel1.add(oldSTField, gridBagConstraints7);

		jLabel13.setText("Organisation (O) ");
		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(jLabel13, gridBagConstraints7);

		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 1;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(2, 0, 2, 0);
		jPanel1.add(oldOField, gridBagConstraints7);

		jLabel14.setText(" Länderkürzel (C) ");
		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 2;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(5, 5, 5, 5);
		jPanel1.add(jLabel14, gridBagConstraints7);

		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 3;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(2, 0, 2, 5);
		jPanel1.add(oldCField, gridBagConstraints7);

		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridwidth = 4;
		gridBagConstraints7.fill = GridBagConstraints.BOTH;
		gridBagConstraints7.weighty = 10.0;
		jPanel1.add(jPanel2, gridBagConstraints7);

		// Card names are kept per container, so reusing "generate" here does not clash with
		// cardPanel's card; no code here calls show on reusePanel.
		reusePanel.add(jPanel1, "generate");

		selectionPanel.add(reusePanel, "reuse");
		// selectionPanel gets the horizontal weight so it stretches to the panel's width.
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.weightx = 10.0;
		add(selectionPanel, gridBagConstraints1);
		// The spacer takes the vertical weight, keeping the selector and the card area at the top.
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.weighty = 10.0;
		add(spacerPanel, gridBagConstraints1);
	}

	/**
	 * The enabled state of the reuse button serves as the stored "reusable" flag. When reusable,
	 * reuse is enabled and selected, which switches to the "reuse" card through itemStateChanged.
	 * Otherwise create is selected before reuse is disabled, so the wizard card is shown and a
	 * disabled reuse button is never left selected.
	 */
	public void setReusable(boolean reusable) {
		if(reusable) {
			reuseSelector.setEnabled(true);
			reuseSelector.setSelected(true);
		} else {
			createSelector.setSelected(true);
			reuseSelector.setEnabled(false);
		}
	}

	/**
	 * Reports the flag last set by setReusable, read from the reuse button's enabled state.
	 */
	public boolean isReusable() {
		return(reuseSelector.isEnabled());
	}

	/**
	 * True only when an existing pseudonym may be kept and the user has chosen to keep it.
	 */
	public boolean isReusing() {
		return(reuseSelector.isEnabled() && reuseSelector.isSelected());
	}

	/**
	 * Fills the read-only fields from the subject attributes of id. A null id gives an empty
	 * table, so every lookup returns null and each field is cleared; a single missing attribute
	 * clears only its field.
	 */
	public void setIdentity(X509Certificate id) {
		Hashtable ht = (id == null) ? new Hashtable() : PKI.getSubjectAttributes(id);
		// entries and fields are parallel arrays: index i pairs an attribute key with its field,
		// for example i = 2 maps "OU" to oldOUField, so both orders must change together.
		String entries[] = { "CN", "O", "OU", "L", "ST", "C" };
		JTextField fields[] = { oldCNField, oldOField, oldOUField, oldLField, oldSTField, oldCField };
		for(int i=0; i < entries.length; i++)
			fields[i].setText((String)ht.get(entries[i]));
	}

	// Variables here
	private ButtonGroup personGroup;
	private JPanel selectorPanel;
	/**
	 * Its enabled state is the reusable flag read by isReusable and isReusing.
	 */
	private JRadioButton reuseSelector;
	private JRadioButton createSelector;
	/**
	 * Outer card layout switched by itemStateChanged between "generate" and "reuse".
	 */
	private JPanel selectionPanel;
	/**
	 * Wizard card layout navigated by actionPerformed through the five step names.
	 */
	private JPanel cardPanel;
	private JPanel generatePanel;
	private JTextArea jTextArea1;
	private JLabel jLabel1;
	private JTextField infoCNField;
	private JLabel jLabel2;
	private JTextField infoLField;
	private JLabel jLabel3;
	private JTextField infoOUField;
	private JLabel jLabel4;
	private JTextField infoSTField;
	private JLabel jLabel5;
	private JTextField infoOField;
	private JLabel jLabel6;
	private JTextField infoCField;
	private JPanel jPanel7;
	private JPanel jPanel8;
	private JButton generateAction;
	private JButton generateContinue;
	private JPanel exportPanel;
	private JTextArea jTextArea4;
	private JLabel jLabel7;
	private JTextField exportField;
	private JButton exportButton;
	private JPanel jPanel15;
	private JPanel jPanel16;
	private JButton exportBack;
	private JButton exportAction;
	private JButton exportContinue;
	private JPanel signPanel;
	private JTextArea jTextArea2;
	private JPanel jPanel9;
	private JPanel jPanel10;
	private JButton signBack;
	private JButton signContinue;
	private JPanel importPanel;
	private JTextArea jTextArea3;
	private JLabel jLabel8;
	private JTextField importField;
	private JButton importButton;
	private JPanel jPanel12;
	private JPanel jPanel13;
	private JButton importBack;
	private JButton importAction;
	private JButton importContinue;
	private JPanel finishPanel;
	private JTextArea jTextArea5;
	private JPanel jPanel18;
	private JPanel jPanel19;
	private JButton redoButton;
	private JPanel reusePanel;
	private JPanel jPanel1;
	private JTextArea jTextArea6;
	private JLabel jLabel9;
	private JTextField oldCNField;
	private JLabel jLabel10;
	private JTextField oldLField;
	private JLabel jLabel11;
	private JTextField oldOUField;
	private JLabel jLabel12;
	private JTextField oldSTField;
	private JLabel jLabel13;
	private JTextField oldOField;
	private JLabel jLabel14;
	private JTextField oldCField;
	private JPanel jPanel2;
	private JPanel spacerPanel;	

	/**
	 * Both radio buttons fire on deselect as well as select, so one click can arrive twice.
	 */
	public void itemStateChanged(ItemEvent evt) {
		Object src = evt.getSource();
		if(src == reuseSelector || src == createSelector) {
			// Reads the current state of reuseSelector rather than the event's state change, so
			// every event shows the right card and a repeated event only shows it again.
			if (reuseSelector.isSelected() )
				((CardLayout) selectionPanel.getLayout()).show(selectionPanel, "reuse");
			else
				((CardLayout) selectionPanel.getLayout()).show(selectionPanel, "generate");
		}
	}

	/**
	 * Single dispatcher for every button, using independent if tests on the event source, so at
	 * most one branch matches per event. Continue and Back only change the visible card and store
	 * nothing: Continue moves generate, export, sign, import, finish, and Back moves one step
	 * backwards.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if(src == generateContinue)
			((CardLayout) cardPanel.getLayout()).show(cardPanel, "export");
		if(src == exportContinue)
			((CardLayout) cardPanel.getLayout()).show(cardPanel, "sign");
		if(src == signContinue)
			((CardLayout) cardPanel.getLayout()).show(cardPanel, "import");
		if(src == importContinue)
			((CardLayout) cardPanel.getLayout()).show(cardPanel, "finish");
		// "Nochmal" clears everything the steps stored and returns to step 1.
		if(src == redoButton) {
			certificate = null;
			identity = null;
			secretKey = null;

			pCertificate = null;
			pPublicKey = null;
			pSecretKey = null;
			((CardLayout) cardPanel.getLayout()).show(cardPanel, "generate");
		}
		// Back buttons exist on the export, sign and import steps only; generate is the first step
		// and finish offers redo instead.
		if(src == exportBack)
			((CardLayout) cardPanel.getLayout()).show(cardPanel, "generate");
		if(src == signBack)
			((CardLayout) cardPanel.getLayout()).show(cardPanel, "export");
		if(src == importBack)
			((CardLayout) cardPanel.getLayout()).show(cardPanel, "sign");
		// The chooser only fills the file name field; the file is written when Save is pressed,
		// and cancelling leaves the field unchanged.
		if(src == exportButton) {
			JFileChooser fc = new JFileChooser();
			if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
				exportField.setText(fc.getSelectedFile().getAbsolutePath());
		}
		// Same as for export, but with an open dialog; the certificate is read when Import is
		// pressed.
		if(src == importButton) {
			JFileChooser fc = new JFileChooser();
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				importField.setText(fc.getSelectedFile().getAbsolutePath());
		}
		// Runs in three stages, each with its own catch that shows the exception message in an
		// error dialog. The first two return on failure, so no key is made without a valid name
		// and no certificate without a key pair.
		if(src == generateAction) {
			X509Principal name = null;
			java.security.PublicKey publicKey = null;
			try {
				String in = null;
				// CN is required; the other attributes are appended only when non-empty, in the
				// order OU, O, L, ST, C. Example: CN "Test", OU "Dev", C "DE", all others empty,
				// gives "CN=Test, OU=Dev, C=DE".
				if(infoCNField.getText().length() <= 0)
					throw new Exception("Der Name (CN) muß angegeben werden.");
				in = "CN="+infoCNField.getText();
				if(infoOUField.getText().length() > 0)
					in += ", OU="+infoOUField.getText();
				if(infoOField.getText().length() > 0)
					in += ", O="+infoOField.getText();
				if(infoLField.getText().length() > 0)
					in += ", L="+infoLField.getText();
				if(infoSTField.getText().length() > 0)
					in += ", ST="+infoSTField.getText();
				if(infoCField.getText().length() > 0)
					in += ", C="+infoCField.getText();
				// Any exception while building the name, including the missing-CN one thrown
				// above, ends in the dialog with its message as the text.
				name = new X509Principal(in);
			} catch(Exception ex) {
				JOptionPane.showMessageDialog(this, ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
				return;
			}
			try {
				// Makes a fresh 1024-bit DSA pair on every press of Generate, replacing any
				// previously stored private key.
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
				kpg.initialize(1024);
				KeyPair kp = kpg.generateKeyPair();
				secretKey = kp.getPrivate();
				publicKey = kp.getPublic();		
			} catch(Exception ex) {
				JOptionPane.showMessageDialog(this, ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
				return;
			}
									
			try {
				X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
				// Validity runs from the current time to the same time one year later, via
				// Calendar.add on the year field.
				Calendar c = Calendar.getInstance();
				Date notBefore = c.getTime();
				c.add(Calendar.YEAR,1);
				Date notAfter = c.getTime();
				certGen.setNotAfter(notAfter);
				certGen.setNotBefore(notBefore);
				// Issuer and subject are the same name, and the certificate is signed with the
				// matching private key, so it is self-signed; SHA1withDSA fits the DSA key made
				// above.
				certGen.setSignatureAlgorithm("SHA1withDSA");
				certGen.setIssuerDN(name);
				certGen.setSubjectDN(name);
				certGen.setPublicKey(publicKey);
				// Every generated certificate gets serial number 1.
				certGen.setSerialNumber(BigInteger.valueOf(1));
				
				// The result is kept in identity for the Save step; on failure the dialog is shown
				// and identity keeps its previous value.
				identity = certGen.generateX509Certificate(secretKey);
			} catch(Exception ex) {
				JOptionPane.showMessageDialog(this, ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
			}
		}
		// Checks that a certificate exists and a file name is given, writes the certificate file,
		// and only when neither check failed stores the key pair and certificate in the database.
		if(src == exportAction) {
			String err = null;
			if(identity == null)
				err = "Es wurde noch kein Zertifikat generiert. Bitte führen Sie erst Schritt 1 durch.";
			else {
				// An empty name skips the save; the first failing check sets err and the dialog
				// shows that message.
				String filename = exportField.getText();
				if (filename.length() == 0)
					err = "Kein Dateiname angegeben.";
				else
					PKI.saveCertificate(filename, identity);
			}
			if(err != null) {
				JOptionPane.showMessageDialog(this, err, "Fehler", JOptionPane.ERROR_MESSAGE);
				return;
			}
						
			// Database IDs come from the encoded public key: pid from PublicKey.computeID, and cid
			// from Certificate.computeID with that same encoding given as both arguments.
			try {
				java.security.PublicKey pk = identity.getPublicKey();
				byte[] pid = PublicKey.computeID(pk.getEncoded());
				byte[] cid = Certificate.computeID(pk.getEncoded(), pk.getEncoded());
				
				PublicKey ppk = new PublicKey(pid, pk.getEncoded());
				SecretKey psk = new SecretKey(pid, secretKey.getEncoded());
				Certificate pcr = new Certificate(cid, identity.getEncoded());
				
				// Each of the three objects is inserted only if no entry with its ID is found, so
				// pressing Save again for the same key pair adds no second copy.
				DBI dbi = Database.getDBI(settings);
				if(dbi.selectSecretKey(pid) == null)
					dbi.insert(psk);
				if(dbi.selectPublicKey(pid) == null)
					dbi.insert(ppk);
				if(dbi.selectCertificate(cid) == null)
					dbi.insert(pcr);
				// Links the public key to its certificate and the certificate to the key; these
				// two inserts run on every save, not only when new objects were added.
				dbi.insert(ppk, new Certificate[]{ pcr });
				dbi.insert(pcr, ppk);
			} catch(Exception ex) {
			    JOptionPane.showMessageDialog(this, ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
				return;
			}
		}
		// Checks run in order: empty name, then file existence, then whether the file holds a
		// certificate; only the first failure is reported, and an empty field never touches the
		// disk.
		if(src == importAction) {
			String filename = importField.getText();
			String err = null;
			if (filename.length() > 0) {
				if (new File(filename).exists()) {
					certificate = PKI.getFileCertificate(filename);
					if (certificate == null)
						err = "Datei enthält kein Zertifikat.";
				} else
					err = "Datei nicht gefunden.";
			} else
				err = "Kein Dateiname angegeben.";
				
			if (err != null) {
				JOptionPane.showMessageDialog(this, err, "Fehler", JOptionPane.ERROR_MESSAGE);
				return;
			}			

			// Import succeeds only if the signer is accepted and a stored key pair matches the
			// certificate's public key; any failure shows its message and ends the action.
			try {
				// A null result from PKI.checkCertificate is treated as a signer unknown as an
				// identity trustee.
				java.security.PublicKey ipk = (new PKI(settings)).checkCertificate(certificate);
				if (ipk == null)
					throw new Exception("Der Unterschreiber ist nicht als Identitätstreuhänder bekannt.");

				DBI dbi = Database.getDBI(settings);
				java.security.PublicKey cpk = certificate.getPublicKey();
				// Uses the same PublicKey.computeID as the Save step, so a certificate matches
				// only if its public key equals one saved in step 2; both the public and the
				// secret key must be found.
				byte[] id = PublicKey.computeID(cpk.getEncoded());
				pPublicKey = dbi.selectPublicKey(id);
				pSecretKey = dbi.selectSecretKey(id);
				if(pPublicKey == null || pSecretKey == null)
					throw new Exception("Zertifikat gehört zu keinem bekannten Schlüsselpaar.");
				// The imported certificate is stored under the public-key ID id.
				pCertificate = new Certificate(id, certificate.getEncoded());
			} catch(Exception ex) {
				JOptionPane.showMessageDialog(this, ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
				return;
			}

			// JOptionPane shows an array message as stacked lines, so subject and issuer DNs each
			// appear on their own line below their caption.
			String[] msg = { 	"Es wurde ein Zertifikat für:", certificate.getSubjectDN().getName(),
								"ausgestellt von: ", certificate.getIssuerDN().getName(),
								"importiert.", " ",
								"Wenn diese Angaben korrekt sind, können Sie", "den Vorgang nun abschließen." };
			JOptionPane.showMessageDialog(this, msg);
		}
	}
}
