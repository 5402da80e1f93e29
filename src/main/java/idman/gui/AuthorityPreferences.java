/*
 * Provides a Swing panel for choosing which identity-authority certificate to trust, and the host
 * and port at which that authority is reached. The user either keeps the authority already on
 * record, whose subject fields setAuthority displays, or loads a new X.509 certificate from a file
 * or from an alias in a Java key store. A confirmed load is turned into PublicKey, Certificate,
 * Type and TPartner objects held in package-visible fields. Host and port come from the pki.host
 * and pki.port properties and are read back through getSettings, getHostname and getPort. Two
 * pairs of radio buttons switch two CardLayouts through itemStateChanged. The reuse option starts
 * disabled until setReusable(true) is called.
 */
package idman.gui;

import idman.dbi.Database;
import idman.util.PKI;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import psman.data.Certificate;
import psman.data.PublicKey;
import psman.data.TPartner;
import psman.data.Type;

/**
 * A panel to choose the certificate authority to trust:<br>
 * Either keep the previous one or load anew via file or JKS.<br>
 * Also holds the host name and port of the authority.
 */
public class AuthorityPreferences extends JPanel
            implements ActionListener, ItemListener
{
  /**
   * Set on each load attempt that reaches PKI, so a failed attempt leaves null here. It keeps the
   * loaded certificate even when the user then declines it in the confirmation dialog.
   */
  private X509Certificate certificate = null;
  /**
   * The properties given to the constructor; the load button passes them to Database.getDBI before
   * converting a certificate.
   */
  private Properties settings = null;

  /**
   * Results of the last confirmed load, readable by other classes in the package; all four stay
   * null until the user answers Yes to the confirmation dialog.
   */
  Certificate  pCertificate = null;
  PublicKey    pPublicKey = null;
  Type         pType = null;
  TPartner     pTPartner = null;

  public AuthorityPreferences(Properties settings)
  {
    // Must run first: setFromProperties and the listener registrations below use components that
    // initComponents creates.
    initComponents();
    this.settings = settings;
    // A missing pki.host or pki.port property gives null, and setText(null) empties the field, so
    // the "localhost" and "7777" defaults from initComponents survive only when the keys are
    // present.
    setFromProperties(settings);

    storeButton.addActionListener(this);
    fileButton.addActionListener(this);
    aliasButton.addActionListener(this);
    loadButton.addActionListener(this);
    reuseSelector.addItemListener(this);
    createSelector.addItemListener(this);
    fileSelector.addItemListener(this);
    storeSelector.addItemListener(this);
   
    // createSelector is already selected by initComponents, so this fires no item event;
    // reusePanel keeps showing its first-added card, "load".
    createSelector.setSelected(true);
    // storeSelector was not selected before (fileSelector was), so this fires itemStateChanged
    // with the listeners in place and switches cardPanel to the "jks" card, which the panel
    // therefore starts with.
    storeSelector.setSelected(true);
  }

  // <editor-fold defaultstate="collapsed" desc=" Generated Code <editor-fold defaultstate="collapsed"> ">//GEN-BEGIN:initComponents
  private void initComponents() {
    loadGroup = new ButtonGroup();
    reuseGroup = new ButtonGroup();
    jPanel1 = new JPanel();
    reuseSelector = new JRadioButton();
    createSelector = new JRadioButton();
    reusePanel = new JPanel();
    jPanel20 = new JPanel();
    jPanel23 = new JPanel();
    fileSelector = new JRadioButton();
    storeSelector = new JRadioButton();
    cardPanel = new JPanel();
    jPanel27 = new JPanel();
    jLabel10 = new JLabel();
    storeField = new JTextField();
    storeButton = new JButton();
    jLabel11 = new JLabel();
    aliasBox = new JComboBox<>();
    aliasButton = new JButton();
    jPanel25 = new JPanel();
    jLabel9 = new JLabel();
    fileField = new JTextField();
    fileButton = new JButton();
    jPanel26 = new JPanel();
    jPanel5 = new JPanel();
    loadButton = new JButton();
    jPanel19 = new JPanel();
    jPanel3 = new JPanel();
    jTextArea1 = new JTextArea();
    jLabel3 = new JLabel();
    oldCNField = new JTextField();
    jLabel4 = new JLabel();
    oldLField = new JTextField();
    jLabel5 = new JLabel();
    oldOUField = new JTextField();
    jLabel6 = new JLabel();
    oldSTField = new JTextField();
    jLabel7 = new JLabel();
    oldOField = new JTextField();
    jLabel8 = new JLabel();
    oldCField = new JTextField();
    jPanel4 = new JPanel();
    jPanel2 = new JPanel();
    jLabel1 = new JLabel();
    pkiHostField = new JTextField();
    jLabel2 = new JLabel();
    pkiPortField = new JTextField();
    pkiConnectButton = new JButton();
    spacerPanel = new JPanel();

    setLayout(new GridBagLayout());

    setBorder(new TitledBorder(new EtchedBorder(), "Identitätstreuhänder"));
    reuseSelector.setText("weiterverwenden");
    reuseGroup.add(reuseSelector);
    // Disabled until setReusable(true); isReusable reports exactly this enabled state.
    reuseSelector.setEnabled(false);
    jPanel1.add(reuseSelector);

    createSelector.setSelected(true);
    createSelector.setText("neu eintragen");
    reuseGroup.add(createSelector);
    jPanel1.add(createSelector);

    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();

    add(jPanel1, gridBagConstraints1);

    // Holds the cards "load" and "reuse" added below; the names must match the strings
    // itemStateChanged passes to CardLayout.show.
    reusePanel.setLayout(new CardLayout());

    jPanel20.setLayout(new GridBagLayout());

    jPanel20.setBorder(new TitledBorder(new EtchedBorder(), "Zertifikat laden aus"));
    fileSelector.setSelected(true);
    fileSelector.setText("Datei");
    loadGroup.add(fileSelector);
    jPanel23.add(fileSelector);

    storeSelector.setText("Java Key Store");
    loadGroup.add(storeSelector);
    jPanel23.add(storeSelector);

    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridwidth = 2;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;

    jPanel20.add(jPanel23, gridBagConstraints2);

    // Holds the cards "jks" and "file"; as with reusePanel, itemStateChanged selects them by these
    // exact names.
    cardPanel.setLayout(new CardLayout());

    jPanel27.setLayout(new GridBagLayout());

    jLabel10.setText("Dateiname ");
    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.insets = new Insets(5, 5, 5, 5);

    jPanel27.add(jLabel10, gridBagConstraints3);

    storeField.setMargin(new Insets(2, 2, 2, 2));
    gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints3.insets = new Insets(2, 0, 2, 0);
    gridBagConstraints3.weightx = 10.0;

    jPanel27.add(storeField, gridBagConstraints3);

    storeButton.setText("Auswählen");
    storeButton.setDoubleBuffered(true);
    storeButton.setMargin(new Insets(2, 4, 2, 4));
    gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.insets = new Insets(2, 0, 2, 5);

    jPanel27.add(storeButton, gridBagConstraints3);

    jLabel11.setText("Aliasname ");
    gridBagConstraints3 = new GridBagConstraints();
    // gridx 0 with the default relative gridy starts a new row, putting the alias controls under
    // the file name row.
    gridBagConstraints3.gridx = 0;
    gridBagConstraints3.insets = new Insets(5, 5, 5, 5);

    jPanel27.add(jLabel11, gridBagConstraints3);

    gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 1;
    gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints3.insets = new Insets(2, 0, 2, 0);

    jPanel27.add(aliasBox, gridBagConstraints3);

    aliasButton.setText("Erneuern");
    aliasButton.setMargin(new Insets(2, 4, 2, 4));
    gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 2;
    gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints3.insets = new Insets(2, 0, 2, 5);

    jPanel27.add(aliasButton, gridBagConstraints3);

    cardPanel.add(jPanel27, "jks");

    jPanel25.setLayout(new GridBagLayout());

    jLabel9.setText("Dateiname ");
    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.insets = new Insets(5, 5, 5, 5);

    jPanel25.add(jLabel9, gridBagConstraints4);

    fileField.setMargin(new Insets(2, 2, 2, 2));
    gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints4.insets = new Insets(2, 0, 2, 0);
    gridBagConstraints4.weightx = 10.0;

    jPanel25.add(fileField, gridBagConstraints4);

    fileButton.setText("Auswählen");
    fileButton.setMargin(new Insets(2, 4, 2, 4));
    gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.insets = new Insets(2, 0, 2, 5);

    jPanel25.add(fileButton, gridBagConstraints4);

    // Empty filler with weighty 1 takes the spare height, keeping the file name row at the top of
    // its card.
    gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 0;
    gridBagConstraints4.fill = GridBagConstraints.BOTH;
    gridBagConstraints4.weighty = 1.0;

    jPanel25.add(jPanel26, gridBagConstraints4);

    cardPanel.add(jPanel25, "file");

    gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridwidth = 2;
    gridBagConstraints2.fill = GridBagConstraints.BOTH;
    gridBagConstraints2.weightx = 10.0;

    jPanel20.add(cardPanel, gridBagConstraints2);

    gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridwidth = 2;
    gridBagConstraints2.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints2.weighty = 10.0;

    // jPanel5 sits in row 2 with weighty 10, so it absorbs extra height and pushes the load
    // button, placed in row 3, to the bottom.
    jPanel20.add(jPanel5, gridBagConstraints2);

    loadButton.setFont(new Font("Dialog", Font.BOLD, 11));
    loadButton.setText("Laden!");
    loadButton.setMargin(new Insets(2, 4, 2, 4));
    gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 3;
    gridBagConstraints2.gridwidth = 2;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;

    jPanel20.add(loadButton, gridBagConstraints2);

    reusePanel.add(jPanel20, "load");

    // A CardLayout with a single card, "generate", which is therefore always shown.
    jPanel19.setLayout(new CardLayout());

    jPanel19.setBorder(new TitledBorder(new EtchedBorder(), "Bisheriger Treuhänder"));
    jPanel3.setLayout(new GridBagLayout());

    jTextArea1.setText("Bisher ist folgender Identitätstreuhänder eingetragen:\n(Zum Ändern wählen Sie bitte \"neu eintragen\")");
    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridwidth = 4;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(3, 5, 10, 5);
    gridBagConstraints5.weightx = 10.0;

    jPanel3.add(jTextArea1, gridBagConstraints5);

    jLabel3.setText("Name (CN) ");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(5, 5, 5, 5);

    jPanel3.add(jLabel3, gridBagConstraints5);

    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 1;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(2, 0, 2, 0);
    gridBagConstraints5.weightx = 10.0;

    jPanel3.add(oldCNField, gridBagConstraints5);

    jLabel4.setText(" Ort (L) ");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 2;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(5, 5, 5, 5);

    jPanel3.add(jLabel4, gridBagConstraints5);

    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 3;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(2, 0, 2, 5);
    gridBagConstraints5.weightx = 10.0;

    jPanel3.add(oldLField, gridBagConstraints5);

    jLabel5.setText("Abteilung (OU) ");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(5, 5, 5, 5);

    jPanel3.add(jLabel5, gridBagConstraints5);

    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 1;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(2, 0, 2, 0);

    jPanel3.add(oldOUField, gridBagConstraints5);

    jLabel6.setText(" Bundesland (ST) ");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 2;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(5, 5, 5, 5);

    jPanel3.add(jLabel6, gridBagConstraints5);

    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 3;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(2, 0, 2, 5);

    jPanel3.add(oldSTField, gridBagConstraints5);

    jLabel7.setText("Organisation (O) ");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(5, 5, 5, 5);

    jPanel3.add(jLabel7, gridBagConstraints5);

    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 1;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(2, 0, 2, 0);

    jPanel3.add(oldOField, gridBagConstraints5);

    jLabel8.setText(" Länderkürzel (C) ");
    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 2;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(5, 5, 5, 5);

    jPanel3.add(jLabel8, gridBagConstraints5);

    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 3;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(2, 0, 2, 5);

    jPanel3.add(oldCField, gridBagConstraints5);

    gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.gridwidth = 4;
    gridBagConstraints5.fill = GridBagConstraints.BOTH;
    gridBagConstraints5.weighty = 10.0;

    jPanel3.add(jPanel4, gridBagConstraints5);

    jPanel19.add(jPanel3, "generate");

    reusePanel.add(jPanel19, "reuse");

    // gridx 0 with relative gridy stacks each top-level section in its own row, in the order they
    // are added.
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.weightx = 10.0;

    add(reusePanel, gridBagConstraints1);

    jPanel2.setLayout(new GridBagLayout());

    jPanel2.setBorder(new TitledBorder(new EtchedBorder(), "Adresse des Treuhänders"));
    jLabel1.setText("Rechnername");
    GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.insets = new Insets(5, 5, 5, 5);

    jPanel2.add(jLabel1, gridBagConstraints6);

    // Overwritten by setFromProperties in the constructor, with an empty string if the property is
    // absent.
    pkiHostField.setText("localhost");
    gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints6.insets = new Insets(2, 0, 2, 0);
    gridBagConstraints6.weightx = 10.0;

    jPanel2.add(pkiHostField, gridBagConstraints6);

    jLabel2.setText("  Portnummer ");
    gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.insets = new Insets(5, 5, 5, 5);

    jPanel2.add(jLabel2, gridBagConstraints6);

    pkiPortField.setText("7777");
    gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints6.insets = new Insets(2, 0, 2, 5);
    gridBagConstraints6.weightx = 2.0;

    jPanel2.add(pkiPortField, gridBagConstraints6);

    pkiConnectButton.setText("Verbindung testen!");
    pkiConnectButton.setMargin(new Insets(2, 4, 2, 4));
    // Disabled here; nothing in this class enables it.
    pkiConnectButton.setEnabled(false);
    gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.gridx = 0;
    gridBagConstraints6.gridwidth = 4;
    gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints6.insets = new Insets(5, 5, 5, 5);

    jPanel2.add(pkiConnectButton, gridBagConstraints6);

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;

    add(jPanel2, gridBagConstraints1);

    // The spacer takes all spare vertical space so the three sections stay packed at the top of
    // the panel.
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.weighty = 10.0;

    add(spacerPanel, gridBagConstraints1);

  } 
  
  private javax.swing.ButtonGroup loadGroup;
  private javax.swing.ButtonGroup reuseGroup;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JRadioButton reuseSelector;
  private javax.swing.JRadioButton createSelector;
  private javax.swing.JPanel reusePanel;
  private javax.swing.JPanel jPanel20;
  private javax.swing.JPanel jPanel23;
  private javax.swing.JRadioButton fileSelector;
  private javax.swing.JRadioButton storeSelector;
  private javax.swing.JPanel cardPanel;
  private javax.swing.JPanel jPanel27;
  private javax.swing.JLabel jLabel10;
  private javax.swing.JTextField storeField;
  private javax.swing.JButton storeButton;
  private javax.swing.JLabel jLabel11;
  /**
   * Raw type; its items are the Strings from PKI.getAliasFromStore, and actionPerformed casts the
   * selection back to String.
   */
  private javax.swing.JComboBox aliasBox;
  private javax.swing.JButton aliasButton;
  private javax.swing.JPanel jPanel25;
  private javax.swing.JLabel jLabel9;
  private javax.swing.JTextField fileField;
  private javax.swing.JButton fileButton;
  private javax.swing.JPanel jPanel26;
  private javax.swing.JPanel jPanel5;
  private javax.swing.JButton loadButton;
  private javax.swing.JPanel jPanel19;
  private javax.swing.JPanel jPanel3;
  private javax.swing.JTextArea jTextArea1;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JTextField oldCNField;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JTextField oldLField;
  private javax.swing.JLabel jLabel5;
  private javax.swing.JTextField oldOUField;
  private javax.swing.JLabel jLabel6;
  private javax.swing.JTextField oldSTField;
  private javax.swing.JLabel jLabel7;
  private javax.swing.JTextField oldOField;
  private javax.swing.JLabel jLabel8;
  private javax.swing.JTextField oldCField;
  private javax.swing.JPanel jPanel4;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JTextField pkiHostField;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JTextField pkiPortField;
  private javax.swing.JButton pkiConnectButton;
  private javax.swing.JPanel spacerPanel;
  // </editor-fold>//GEN-END:initComponents
  // </editor-fold>

  /**
   * Handles the load, file chooser and alias buttons
   */
  public void actionPerformed(ActionEvent actionEvent)
  {
    // Each check compares the event source by identity. The load branch can run to its end and
    // fall into the later checks, but they are false for that source.
    Object source = actionEvent.getSource();
    if(source == loadButton)
    {
      // loadGroup keeps exactly one of fileSelector and storeSelector selected, so the else branch
      // means key store loading.
      if(fileSelector.isSelected())
      {
        String filename = fileField.getText();
        String err = null;
        // Checks run in order: empty name, then missing file, then the load itself. Only the first
        // failure is reported, and nothing below runs.
        if(filename.length() == 0)
          err = "Sie haben keinen Dateinamen angegeben.";
        else if(!(new File(filename)).exists())
          err = "Die angegebene Datei existiert nicht.";
        else
        {
          // PKI returning null is treated as a failed load; certificate is left null in that case.
          certificate = PKI.getFileCertificate(filename);
          if(certificate == null)
            err = "Zertifikat konnte nicht geladen werden!";
        }
        if(err != null)
        {
          JOptionPane.showMessageDialog(this, err, "Fehler",
                  JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      else
      {
        String filename = storeField.getText();
        // Null when the box has no items, for example before the alias button has been pressed or
        // when the store held no aliases.
        String alias = (String) aliasBox.getSelectedItem();
        String err = null;
        // Unlike the file branch, this one does not check that the key store file exists before
        // calling PKI.
        if(filename.length() == 0)
          err = "Sie haben keinen Dateinamen angegeben.";
        else if(alias == null)
          err = "Sie haben kein Alias ausgewählt.";
        else
        {
          // Both the store path and the chosen alias are needed to pick one certificate out of the
          // key store.
          certificate = PKI.getStoreCertificate(filename, alias);
          if(certificate == null)
            err = "Zertifikat konnte nicht geladen werden!";
        }
        if(err != null)
        {
          JOptionPane.showMessageDialog(this, err, "Fehler",
                  JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      // Reached only when one branch left a non-null certificate. JOptionPane shows each array
      // element as its own line, with the subject DN on the second.
      String[] msg = {"Es wurde ein Zertifikat für:",
                      certificate.getSubjectDN().getName(),
                      "als Zertifikat des Identitätstreuhänders (Root-CA)",
                      "importiert. Ist dies das beabsichtigte Zertifikat?"};
      int res = JOptionPane.showConfirmDialog(this, msg, "Ist das korrekt?",
              JOptionPane.YES_NO_OPTION);
      // Only an explicit "Yes" adopts the certificate; "No" and closing the dialog cancel.
      if(res != JOptionPane.YES_OPTION) return;
      // Any exception from here to the end of the conversion is shown in an error dialog, printed,
      // and ends the handler.
      try
      {
        // Called with the constructor's properties; its return value is not used.
        Database.getDBI(settings);
        java.security.PublicKey cpk = certificate.getPublicKey();
        // One ID, derived from the encoded public key, is given to both the PublicKey and the
        // Certificate object, which ties the two records together.
        byte[] id = PublicKey.computeID(cpk.getEncoded());
        pPublicKey = new PublicKey(id, cpk.getEncoded());
        pCertificate = new Certificate(id, certificate.getEncoded());
        pType = new Type("Identitätstreuhänder");
        // Uses the subject's CN. A certificate with no CN, or an empty one, gets the placeholder
        // name on the next line.
        String name = (String)PKI.getSubjectAttributes(certificate).get("CN");
        if(name == null || name.length() == 0) name = "no name given";
        // The trusted partner is built from the chosen name and the public key object created
        // above.
        pTPartner = new TPartner(name, pPublicKey, null);
      }
      catch(Exception e)
      {
        JOptionPane.showMessageDialog(this, e.getMessage(), "Fehler",
                  JOptionPane.ERROR_MESSAGE);
        e.printStackTrace();
        return;
      }
    }
    // Only an approved dialog writes the absolute path; cancelling leaves the field's text
    // unchanged.
    if(source == fileButton)
    {
      JFileChooser chooser = new JFileChooser();
      if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        fileField.setText(chooser.getSelectedFile().getAbsolutePath());
    }
    // Same as the file chooser above, but fills the key store path used by the alias and load
    // buttons.
    if(source == storeButton)
    {
      JFileChooser chooser = new JFileChooser();
      if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        storeField.setText(chooser.getSelectedFile().getAbsolutePath());
    }
    // Refreshes the alias list from the key store named in storeField.
    if(source == aliasButton)
    {
      String filename = storeField.getText();
      String err = null;
      if(filename.length() == 0)
        err = "Sie haben keinen Dateinamen angegeben.";
      else if((new File(filename)).exists())
      {
        // The box is cleared only once the file is known to exist, so an empty or missing path
        // leaves the previous aliases in place.
        String[] alias = PKI.getAliasFromStore(filename);
        // Removes the item at index 0 until none remain, emptying the box before the new aliases
        // are added.
        while(aliasBox.getItemCount() > 0)
          aliasBox.removeItem(aliasBox.getItemAt(0));
        // An existing store with no aliases leaves the box empty, so a later key store load
        // reports that no alias was chosen.
        if(alias.length > 0)
        {
          for(int i = 0; i < alias.length; i++)
            aliasBox.addItem(alias[i]);
        }
        else
          err = "Es wurden keine Aliase gefunden.";
      }
      else
        err = "Die angegebene Datei existiert nicht.";
      // At most one error dialog is shown per click, for whichever check failed.
      if(err != null)
        JOptionPane.showMessageDialog(this, err, "Fehler",
                JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Selecting reuseSelector fires itemStateChanged, which shows the "reuse" card with the previous
   * authority's fields.
   */
  public void setReusable(boolean reusable)
  {
    if(reusable)
    {
      reuseSelector.setEnabled(true);
      reuseSelector.setSelected(true);
    }
    else
    {
      // createSelector is selected before reuseSelector is disabled, so the group never leaves a
      // disabled button selected; the selection change switches the view to the "load" card.
      createSelector.setSelected(true);
      reuseSelector.setEnabled(false);
    }
  }

  public void setFromProperties(Properties props)
  {
    // Reads the same keys that getSettings writes back, so values round-trip between the
    // properties and this panel.
    String host = props.getProperty("pki.host");
    String port = props.getProperty("pki.port");
    pkiHostField.setText(host);
    pkiPortField.setText(port);
  }

  /**
   * Returns key/value pairs as rows: row 0 is pki.host with the host text, row 1 is pki.port with
   * the port text, both unvalidated.
   */
  public String[][] getSettings()
  {
    String[][] result = new String[2][2];
    result[0][0] = "pki.host";
    result[0][1] = pkiHostField.getText();
    result[1][0] = "pki.port";
    result[1][1] = pkiPortField.getText();
    return result;
  }

  /**
   * Mirrors the last setReusable call, since only setReusable changes reuseSelector's enabled
   * state.
   */
  public boolean isReusable()
  {
    return reuseSelector.isEnabled();
  }

  /**
   * Requires both states, so a selected but disabled reuse button still counts as not reusing.
   */
  public boolean isReusing()
  {
    return (reuseSelector.isEnabled() && reuseSelector.isSelected());
  }

  public String getHostname()
  {
    return pkiHostField.getText();
  }

  /**
   * Parses the field text as a decimal int, accepting a leading sign. For example "7777" gives
   * 7777, while "", " 7777" or "77a7" throw and give -1. No range check is made, so "99999" is
   * returned as is.
   */
  public int getPort()
  {
    try
    {
      return Integer.parseInt(pkiPortField.getText());
    }
    catch(NumberFormatException nfe)
    {
      // -1 marks text that is not a number.
      return -1;
    }
  }

  /**
   * Display the subject fields of the previous authority's certificate
   */
  public void setAuthority(X509Certificate cert)
  {
    // A null certificate yields an empty map. Every field then stays empty, as does the field of
    // any attribute missing from the subject.
    Hashtable map = (cert == null) ? new Hashtable() : PKI.getSubjectAttributes(cert);
    // Parallel to fields below: index i pairs an attribute key with its text field, such as
    // opts[1] "O" with oldOField, so both arrays must keep the same order.
    String[] opts = {"CN", "O", "OU", "L", "ST", "C"};
    JTextField[] fields = {oldCNField, oldOField, oldOUField, oldLField, oldSTField,
                           oldCField};
    for(int i = 0; i < opts.length; i++)
      fields[i].setText((String)map.get(opts[i]));
  }

  /**
   * A change within a button group fires events for both the deselected and the selected button.
   * Each branch reads the current selection rather than the event's state, so both events lead to
   * the same card.
   */
  public void itemStateChanged(ItemEvent itemEvent)
  {
    Object source = itemEvent.getSource();
    if(source == reuseSelector || source == createSelector)
    {
      // Shows the previous authority when reuse is selected; otherwise shows the load controls.
      if(reuseSelector.isSelected())
        ((CardLayout) reusePanel.getLayout()).show(reusePanel, "reuse");
      else
        ((CardLayout) reusePanel.getLayout()).show(reusePanel, "load");
    }
    if(source == fileSelector || source == storeSelector)
    {
      // Shows the file name input when fileSelector is selected; otherwise shows the key store
      // path and alias controls.
      if(fileSelector.isSelected())
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, "file");
      else
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, "jks");
    }
  }
}
