/*
 * Swing panel for editing a database connection setup held in a Properties object under "dbi."
 * keys. setFromProperties copies the keys into the widgets and getSettings reads them back as
 * key/value pairs. The driver combo box picks which CardLayout card is visible: a file card for
 * the XML driver, a host/port/database/user/password card for the others. The conceal checkbox
 * switches the passphrase field on and off. The constructor registers the item listeners before
 * loading the properties, so loading a saved driver or conceal flag fires the same listeners a
 * user click would.
 */
package idman.gui;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class DatabasePreferences extends JPanel implements ItemListener, ActionListener {
	
	/**
	 * Offers four fixed driver class names; the selected one is written back as "dbi.driverClass"
	 * and decides which card is shown.
	 */
	private JComboBox<Object> driverClassBox;
	private JTextField filenameField;
	private JCheckBox concealBox;
	private JPasswordField passphraseField;
	private JPanel jPanel4;
	private JLabel jLabel1;
	private JButton filenameButton;
	private JTextField hostnameField;
	private JPanel jPanel13;
	private JTextField databaseField;
	private JPanel jPanel3;
	private JPanel jPanel10;
	private JTextField portField;
	private JPasswordField passwordField;
	private JPanel jPanel2;
	private JPanel jPanel5;
	private JPanel jPanel11;
	private JTextField usernameField;
	private JPanel jPanel8;
	private JPanel jPanel7;
	private JPanel jPanel1;
	private JPanel jPanel6;
	/**
	 * Uses a CardLayout holding the cards "sql", "xml" and a label card. CardLayout sizes itself
	 * to the largest card, so every card affects the panel's size even when hidden.
	 */
	private JPanel cardPanel;
	private JPanel jPanel9;
	
	/**
	 * Standalone harness: shows the panel in a frame with empty Properties, so every text field
	 * starts empty and encryption starts off.
	 */
	public static void main( String[] args ) {
		JFrame frame = new JFrame("Test");
		Properties props  = new Properties();
		DatabasePreferences prefs = new DatabasePreferences(props);
		frame.getContentPane().add(prefs);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.show();
	}
	
	
	
	/**
	 * The listeners must be added before setFromProperties. A loaded "psman.dbi.XML" then flips
	 * the card, and a loaded conceal flag enables the passphrase field. The file button listener
	 * is added last because loading never clicks it.
	 */
	public DatabasePreferences( Properties settings ) {
		initComponents();
		driverClassBox.addItemListener(this);
		concealBox.addItemListener(this);
		setFromProperties(settings);
		filenameButton.addActionListener(this);
	}
	
	/**
	 * Missing keys give null for most fields, and setText(null) leaves the field empty. So
	 * getSettings later reports "" instead of null for them. Passphrase and conceal have explicit
	 * defaults instead.
	 */
	public void setFromProperties( Properties settings ) {
		String driverClass = settings.getProperty("dbi.driverClass");
		String hostname = settings.getProperty("dbi.hostname");
		String database = settings.getProperty("dbi.database");
		String username = settings.getProperty("dbi.username");
		String port = settings.getProperty("dbi.port");
		String password = settings.getProperty("dbi.password");
		String filename = settings.getProperty("dbi.filename");
		String passphrase = settings.getProperty("dbi.passphrase","");
		String conceal = settings.getProperty("dbi.conceal","0");
		
		// Goes through the model, so the combo box fires item events only if the selection
		// actually changes. Reloading the current driver leaves the card as it is.
		ComboBoxModel model = driverClassBox.getModel();
		model.setSelectedItem(driverClass);
		
		hostnameField.setText(hostname);
		databaseField.setText(database);
		usernameField.setText(username);
		portField.setText(port);
		passwordField.setText(password);
		filenameField.setText(filename);
		passphraseField.setText(passphrase);
		// Accepts "1" or, ignoring case, "yes", "on" or "true". Anything else, including the
		// default "0", clears the box. getSettings writes "true" or "false", so a saved value
		// reads back the same.
		if( "1".equals(conceal)||"yes".equalsIgnoreCase(conceal)||"on".equalsIgnoreCase(conceal)||"true".equalsIgnoreCase(conceal)){
			concealBox.setSelected(true);
		} else {
			concealBox.setSelected(false);
		}
	}
	
	/**
	 * Returns a fixed 9x2 array in a fixed order: column 0 holds the property key and column 1 the
	 * current widget value. Callers that index rows depend on that order. Password fields are
	 * turned into Strings here.
	 */
	public String[][] getSettings() {
		String[][] result = new String[9][2];
		
		result[0][0] = "dbi.driverClass";
		// Cast to String is safe for the built-in choices. If setFromProperties set a null
		// selection, the value here is null.
		result[0][1] = (String)driverClassBox.getSelectedItem();
		
		result[1][0] = "dbi.hostname";
		result[1][1] = hostnameField.getText();
		
		result[2][0] = "dbi.database";
		result[2][1] = databaseField.getText();
		
		result[3][0] = "dbi.username";
		result[3][1] = usernameField.getText();
		
		result[4][0] = "dbi.port";
		result[4][1] = portField.getText();
		
		result[5][0] = "dbi.password";
		result[5][1] = new String(passwordField.getPassword());
		
		result[6][0] = "dbi.filename";
		result[6][1] = filenameField.getText();
		
		result[7][0] = "dbi.conceal";
		// Written whether or not a passphrase is entered; the passphrase row is written even while
		// its field is disabled.
		result[7][1] = concealBox.isSelected()?"true":"false";
		
		result[8][0] = "dbi.passphrase";
		result[8][1] = new String(passphraseField.getPassword());

		return result;
	}
	
	/**
	 * Builds the outer grid: driver box at row 1, encryption row at row 2, the card panel at row 3
	 * and an empty filler at row 4. Each titled sub-panel wraps one input that stretches
	 * horizontally.
	 */
	private void initComponents(){
		jPanel1 = new JPanel();
		// The first item becomes the initial selection, matching "sql" as the first card added,
		// which CardLayout shows first.
		driverClassBox = new JComboBox<Object>(new Object[]{"psman.dbi.MySQL","psman.dbi.Sybase","psman.dbi.PostgreSQL", "psman.dbi.XML"});
		jPanel7 = new JPanel();
		concealBox = new JCheckBox();
		passphraseField = new JPasswordField();
		cardPanel = new JPanel();
		jPanel2 = new JPanel();
		jPanel9 = new JPanel();
		hostnameField = new JTextField();
		jPanel3 = new JPanel();
		portField = new JTextField();
		jPanel4 = new JPanel();
		databaseField = new JTextField();
		jPanel5 = new JPanel();
		usernameField = new JTextField();
		jPanel6 = new JPanel();
		passwordField = new JPasswordField();
		jPanel8 = new JPanel();
		jPanel10 = new JPanel();
		filenameField = new JTextField();
		filenameButton = new JButton();
		jPanel11 = new JPanel();
		jLabel1 = new JLabel();
		jPanel13 = new JPanel();
		
		setLayout(new GridBagLayout());

		setBorder(new TitledBorder(new EtchedBorder(), "Einstellungen zur Datenbankanbindung"));
		setMinimumSize(new Dimension(356, 316));

		jPanel1.setLayout(new GridBagLayout());

		jPanel1.setBorder(new TitledBorder(new EtchedBorder(), "Treibername"));
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.weightx = 10.0;
		jPanel1.add(driverClassBox, gridBagConstraints1);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		gridBagConstraints.weightx = 10.0;
		add(jPanel1, gridBagConstraints);

		jPanel7.setLayout(new GridBagLayout());

		jPanel7.setBorder(new TitledBorder(new EtchedBorder(), "Verschlüsselung"));
		concealBox.setText("verwenden");
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.insets = new Insets(0, 0, 0, 5);
		jPanel7.add(concealBox, gridBagConstraints8);

		// Starts disabled to match the unchecked conceal box; only itemStateChanged re-enables it.
		passphraseField.setEnabled(false);
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints9.weightx = 10.0;
		jPanel7.add(passphraseField, gridBagConstraints9);

		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(0, 5, 5, 5);
		add(jPanel7, gridBagConstraints2);

		cardPanel.setLayout(new CardLayout());

		jPanel2.setLayout(new GridBagLayout());

		jPanel9.setLayout(new GridBagLayout());

		jPanel9.setBorder(new TitledBorder(new EtchedBorder(), "Host"));
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.fill = GridBagConstraints.BOTH;
		gridBagConstraints10.weightx = 10.0;
		jPanel9.add(hostnameField, gridBagConstraints10);

		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.insets = new Insets(0, 5, 5, 5);
		gridBagConstraints3.weightx = 10.0;
		jPanel2.add(jPanel9, gridBagConstraints3);

		jPanel3.setLayout(new GridBagLayout());

		jPanel3.setBorder(new TitledBorder(new EtchedBorder(), "Port"));
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.fill = GridBagConstraints.BOTH;
		gridBagConstraints11.weightx = 10.0;
		jPanel3.add(portField, gridBagConstraints11);

		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 2;
		gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints4.insets = new Insets(0, 5, 5, 5);
		jPanel2.add(jPanel3, gridBagConstraints4);

		jPanel4.setLayout(new GridBagLayout());

		jPanel4.setBorder(new TitledBorder(new EtchedBorder(), "Name der Datenbank"));
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.fill = GridBagConstraints.BOTH;
		gridBagConstraints12.weightx = 10.0;
		jPanel4.add(databaseField, gridBagConstraints12);

		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 3;
		gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints5.insets = new Insets(0, 5, 5, 5);
		jPanel2.add(jPanel4, gridBagConstraints5);

		jPanel5.setLayout(new GridBagLayout());

		jPanel5.setBorder(new TitledBorder(new EtchedBorder(), "Name des Nutzers"));
		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.fill = GridBagConstraints.BOTH;
		gridBagConstraints13.weightx = 10.0;
		jPanel5.add(usernameField, gridBagConstraints13);

		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 4;
		gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints6.insets = new Insets(0, 5, 5, 5);
		jPanel2.add(jPanel5, gridBagConstraints6);

		jPanel6.setLayout(new GridBagLayout());

		jPanel6.setBorder(new TitledBorder(new EtchedBorder(), "Passwort des Nutzers"));
		GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
		gridBagConstraints14.fill = GridBagConstraints.BOTH;
		gridBagConstraints14.weightx = 10.0;
		jPanel6.add(passwordField, gridBagConstraints14);

		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 5;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(0, 5, 5, 5);
		jPanel2.add(jPanel6, gridBagConstraints7);

		// The name "sql" must match the string itemStateChanged passes to CardLayout.show; a
		// mismatch would leave the card unchanged.
		cardPanel.add(jPanel2, "sql");

		jPanel8.setLayout(new GridBagLayout());

		jPanel10.setLayout(new GridBagLayout());

		jPanel10.setBorder(new TitledBorder(new EtchedBorder(), "Name der Datei"));
		filenameField.setMargin(new Insets(1, 0, 2, 0));
		GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
		gridBagConstraints16.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints16.weightx = 10.0;
		jPanel10.add(filenameField, gridBagConstraints16);

		filenameButton.setText("Auswählen");
		filenameButton.setMargin(new Insets(0, 4, 0, 4));
		jPanel10.add(filenameButton, new GridBagConstraints());

		GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
		gridBagConstraints15.gridx = 0;
		gridBagConstraints15.gridy = 0;
		gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints15.weightx = 10.0;
		gridBagConstraints15.insets = new Insets(0, 5, 5, 5);
		// The file row sits at the top of the xml card; the weighted jPanel11 below it soaks up
		// extra height so the row does not stretch or center.
		jPanel8.add(jPanel10, gridBagConstraints15);

		GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
		gridBagConstraints17.gridx = 0;
		gridBagConstraints17.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints17.weighty = 10.0;
		jPanel8.add(jPanel11, gridBagConstraints17);

		// The key "xml" is what itemStateChanged shows when the XML driver is chosen.
		cardPanel.add(jPanel8, "xml");

		// itemStateChanged never shows this card. It only widens the card panel through
		// CardLayout's largest-card sizing, so the sql and xml cards get at least the label's
		// width.
		jLabel1.setText("Ich bin ein großes, böses Label und sorge für die Mindestbreite.");
		cardPanel.add(jLabel1, "jLabel1");

		GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
		gridBagConstraints18.gridx = 0;
		gridBagConstraints18.gridy = 3;
		gridBagConstraints18.fill = GridBagConstraints.BOTH;
		add(cardPanel, gridBagConstraints18);

		GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
		gridBagConstraints19.gridx = 0;
		gridBagConstraints19.gridy = 4;
		gridBagConstraints19.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints19.weighty = 10.0;
		// The empty filler gets all the extra vertical weight, which keeps the other rows packed
		// at the top when the panel grows.
		add(jPanel13, gridBagConstraints19);

	}
	
	/**
	 * Handles both registered sources. For the combo box, any driver other than exactly
	 * "psman.dbi.XML" shows the sql card; a null selection falls into that branch as well.
	 */
	public void itemStateChanged( ItemEvent event ) {
		Object src = event.getSource();
		if(src==driverClassBox){
			// Reads the box's current selection, not the event item, so deselect and select events
			// for one change both show the same card.
			String selection = (String)driverClassBox.getSelectedItem();
			
			CardLayout layout = (CardLayout)cardPanel.getLayout();
			if("psman.dbi.XML".equals(selection)){
				layout.show(cardPanel, "xml");
			} else {
				layout.show(cardPanel, "sql");
			}
			
		} else if(src==concealBox) {
			// Mirrors the checkbox state, so a passphrase can be typed only while encryption is
			// checked.
			passphraseField.setEnabled(concealBox.isSelected());
		}
	}
	
	
	/**
	 * Only the file button is registered here. Cancelling or closing the dialog leaves the file
	 * name field unchanged.
	 */
	public void actionPerformed( ActionEvent event ) {
		Object src = event.getSource();
		
		if(src==filenameButton){
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("Datei auswählen");
			chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			int result = chooser.showOpenDialog(this);
			if(result==JFileChooser.APPROVE_OPTION){
				// Stores the absolute path, so the saved "dbi.filename" does not depend on the
				// working directory.
				filenameField.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		}
	}
	
}
