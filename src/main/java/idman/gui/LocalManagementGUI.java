/*
 * Builds the identity manager's local management window as a Swing applet inside a caller's frame.
 * The constructor creates the preference panels, then the widgets in initComponents, then one
 * non-modal dialog per panel in initDialogs, and only then wires each item and button to
 * actionPerformed, which picks a handler by event source. Rule chains are read from the DBI into
 * string rows by collectChain and written back by rulesOkAction and sendOkAction, while other
 * settings go into the shared Properties and through Configuration. As a ManagementListener it
 * mirrors contexts into ActiveTableModel and log events into LogTableModel, and HintedTable reuses
 * ContextRenderer's fields for tooltips.
 */
package idman.gui;

import idman.dbi.Database;
import idman.mngt.Context;
import idman.mngt.Management;
import idman.mngt.ManagementListener;
import idman.util.Configuration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.ssonet.help.Help;
import org.ssonet.net.ActionConfiguration;
import org.ssonet.net.BaseConfiguration;
import org.ssonet.net.Mechanism;
import org.ssonet.net.SSONETContext;
import org.ssonet.net.SSONETProtocolStream;

import psman.data.Chain;
import psman.data.Rule;
import psman.data.Transaction;
import psman.dbi.DBI;

/**
 * The local management GUI of the identity manager.
 */
public class LocalManagementGUI extends JApplet
  implements ActionListener,
             ManagementListener, PropertyChangeListener {

  /**
   * Set this to true to enable debug messages.
   */
  public static boolean debug=false;

  /** The idman management instance, can be null.*/
  private Management manager=null;
  /** The parent frame.*/
  private JFrame parent=null;
  /** The properties instance.*/
  private Properties settings=null;
  /** The preferences panel.*/
  private RulePreferences rulePreferences=null;
  /**
   * A second RulePreferences panel, shown in the send dialog. It holds the rows of the
   * Zertifikatübermittlung chain, while rulePreferences holds those of the Pseudonymverwaltung
   * chain, so the two dialogs edit separate chains with the same panel type.
   */
  private RulePreferences sendPreferences=null;
  /** The preferences panel.*/
  private DatabasePreferences databasePreferences=null;
  /** The preferences panel.*/
  private DatabaseAdministration databaseAdministration=null;
  /** The preferences panel.*/
  private RemotePreferences remotePreferences=null;
  /** The preferences panel.*/
  private CertificatePreferences certificatePreferences=null;
  /** The preferences panel.*/
  private SSONETPreferences ssonetPreferences=null;
  /** The context panel.*/
  private ContextPanel contextPanel=null;

  /** The active connections table model.*/
  private ActiveTableModel activeModel=new ActiveTableModel();
  /** The log table model.*/
  private LogTableModel logModel=new LogTableModel();
  /** The renderer for the security column.*/
  private ContextRenderer renderer=new ContextRenderer();

  /** The preferences dialog.*/
  private JDialog rulesDialog=null;
  /** The preferences dialog.*/
  private JDialog sendDialog=null;
  /** The preferences dialog.*/
  private JDialog connectionDialog=null;
  /** The preferences dialog.*/
  private JDialog remoteDialog=null;
  /** The preferences dialog.*/
  private JDialog certificateDialog=null;
  /** The preferences dialog.*/
  private JDialog administrationDialog=null;
  /** The preferences dialog.*/
  private JDialog ssonetDialog=null;
  /** The preferences dialog.*/
  private JDialog contextDialog=null;
  /** The help.*/
  private Help helpDialog=null;

  /** The preferences buttons.*/
  private JButton rulesHelpButton=null;
  /**
   * Apply and discard buttons of the rules dialog. actionPerformed tells every button apart only
   * by object identity, so each dialog needs its own instances rather than shared ones.
   */
  private JButton rulesOkButton=null;
  private JButton rulesAbortButton=null;
  /** The preferences buttons.*/
  private JButton sendHelpButton=null;
  /**
   * Apply and discard buttons of the send dialog, matched by identity in actionPerformed against
   * sendOkAction and sendAbortAction.
   */
  private JButton sendOkButton=null;
  private JButton sendAbortButton=null;
  /** The preferences buttons.*/
  private JButton connectionHelpButton=null;
  /**
   * The connection dialog is the only one with a test button; it checks the values typed into the
   * panel without storing them.
   */
  private JButton connectionTestButton=null;
  private JButton connectionOkButton=null;
  private JButton connectionAbortButton=null;
  /** The preferences buttons.*/
  private JButton remoteHelpButton=null;
  /**
   * Apply and discard buttons of the remote access dialog.
   */
  private JButton remoteOkButton=null;
  private JButton remoteAbortButton=null;
  /** The preferences buttons.*/
  private JButton certificateHelpButton=null;
  /**
   * Apply and discard buttons of the certificate dialog.
   */
  private JButton certificateOkButton=null;
  private JButton certificateAbortButton=null;
  /** The preferences buttons.*/
  private JButton ssonetHelpButton=null;
  /**
   * Apply and discard buttons of the base configuration dialog, whose handlers call the manager
   * and so are only reachable when one is present.
   */
  private JButton ssonetOkButton=null;
  private JButton ssonetAbortButton=null;
  /** The preferences buttons.*/
  private JButton contextHelpButton=null;
  /**
   * The context and administration dialogs only show data, so they get a close button instead of
   * apply and discard.
   */
  private JButton contextCloseButton=null;
  /** The preferences buttons.*/
  private JButton administrationHelpButton=null;
  /**
   * Closing the administration dialog also calls close on the administration panel, pairing the
   * open call made when it is shown.
   */
  private JButton administrationCloseButton=null;

  /** The supports icon.*/
  private static ImageIcon useMechYesIcon=new ImageIcon(
    Toolkit.getDefaultToolkit().createImage(
    LocalManagementGUI.class.getResource("images/lock_closed.png")));
  /** The no support icon.*/
  private static ImageIcon useMechNoIcon=new ImageIcon(
    Toolkit.getDefaultToolkit().createImage(
    LocalManagementGUI.class.getResource("images/lock_open.png")));

  /**
   * Main method (test purposes).
   * @param args the arguments.
   */
  public static final void main(String[] args) {
    // Starts the window on its own with a null manager, so the base configuration item and the
    // show and disconnect buttons come up disabled and the connection table stays empty.
    JFrame frame=new JFrame();
    // The settings come from Configuration, the same source that remoteOkAction,
    // certificateOkAction and connectionOkAction write back to.
    Properties props=Configuration.getSettings();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // The frame is passed as parent so that every dialog and the help window are owned by it and
    // its icon can be set.
    LocalManagementGUI ui=new LocalManagementGUI(null,frame,props);
    frame.getContentPane().add(ui);
    frame.setSize(400,400);
    frame.show();
  }

  /**
   * The default constructor.
   * @param manager optional management instance.
   * @param parent the parent frame for all dialogs.
   * @param settings the properties.
   */
  public LocalManagementGUI(Management manager, JFrame parent, Properties settings) {
    //init members
    this.manager=manager;
    this.parent=parent;
    this.settings=settings;

    //databasePreferences stuff
    this.databasePreferences=new DatabasePreferences(settings);
    // Every panel must exist before initDialogs runs, because that method adds each one into the
    // centre of its dialog's content pane.
    this.sendPreferences=new RulePreferences(settings);
    this.rulePreferences=new RulePreferences(settings);
    this.remotePreferences=new RemotePreferences(settings);
    this.certificatePreferences=new CertificatePreferences(settings);
    this.databaseAdministration=new DatabaseAdministration(settings);
    // The administration panel receives the parent frame, and the SSONET panel gets it through its
    // constructor.
    databaseAdministration.setJFrame(parent);
    this.ssonetPreferences=new SSONETPreferences(settings,parent);
    this.contextPanel=new ContextPanel();

    // Registration happens before the widgets exist; contextListChanged catches any exception, and
    // activeModel and contextPanel are already created at this point.
    if(manager != null) {
      manager.addListener(this);
    }
    // initComponents creates the menu items, buttons and tables, so every line below that
    // dereferences them depends on this call coming first.
    initComponents();
    // Base configuration and connections come from the manager, so without one they are not
    // offered.
    baseItem.setEnabled(manager != null);
    // Showing and closing a connection both call manager.getExportContexts, so these buttons are
    // only enabled when a manager was given.
    showButton.setEnabled(manager != null);
    disconnectButton.setEnabled(manager != null);
    // This works only because ActiveTableModel declares column 5 with the Context class.
    // initComponents must run first, since it creates connectionTable.
    connectionTable.setDefaultRenderer(Context.class,renderer);
    // Column 5 is split into four quarters that each hold one lock icon. With a 16 pixel icon the
    // minimum is 16*4+8=72 pixels, so each quarter gets at least 18 pixels, two more than the
    // icon.
    TableColumn columnSecurity=connectionTable.getColumnModel().getColumn(5);
    columnSecurity.setMinWidth(useMechYesIcon.getIconWidth()*4+8);
    // Dialogs are built after initComponents and after the panels, since they hold the panels and
    // share the menu bar.
    initDialogs();

    //init listeners
    exitItem.addActionListener(this);
    // Every menu item and main button sends its events to actionPerformed; dialog buttons are
    // registered inside initDialogs instead.
    baseItem.addActionListener(this);
    connectionItem.addActionListener(this);
    adminItem.addActionListener(this);
    sendItem.addActionListener(this);
    rulesItem.addActionListener(this);
    remoteItem.addActionListener(this);
    certificateItem.addActionListener(this);
    helpItem.addActionListener(this);
    aboutItem.addActionListener(this);
    showButton.addActionListener(this);
    disconnectButton.addActionListener(this);
    // Registered with UIManager so that propertyChange runs when the look and feel is changed and
    // all windows can be restyled.
    UIManager.addPropertyChangeListener(this);

    // A missing or unreadable icon resource must not stop the window from opening, so any
    // exception here is dropped and the frame keeps its default icon.
    try {
      Image logo= Toolkit.getDefaultToolkit().createImage(getClass().getResource("/idman/gui/images/who.gif"));
      parent.setIconImage(logo);
    }
    catch(Exception e) {
      //never mind
    }

    // add the menubar to the frame
    this.setJMenuBar(menuBar);
  }

  /**
   * Creates the dialogs and their buttons.
   */
  private void initDialogs() {
    // All dialogs are non-modal and owned by the parent frame, so several can be open beside the
    // main window at once.
    sendDialog=new JDialog(parent,false);
    rulesDialog=new JDialog(parent,false);
    connectionDialog=new JDialog(parent,false);
    remoteDialog=new JDialog(parent,false);
    certificateDialog=new JDialog(parent,false);
    administrationDialog=new JDialog(parent,false);
    ssonetDialog=new JDialog(parent,false);
    contextDialog=new JDialog(parent,false);
    sendDialog.setTitle("Identit\u00e4tsmanager/"+
      "Zertifikat\u00fcbermittlung");
    rulesDialog.setTitle("Identit\u00e4tsmanager/"+
      "Pseudonymauswahl");
    connectionDialog.setTitle("Identit\u00e4tsmanager/"+
      "Datenbankverbindung");
    remoteDialog.setTitle("Identit\u00e4tsmanager/"+
      "Fernzugriff");
    certificateDialog.setTitle("Identit\u00e4tsmanager/"+
      "Personenpseudonym");
    administrationDialog.setTitle("Identit\u00e4tsmanager/"+
      "Datenbankinhalt");
    ssonetDialog.setTitle("Identit\u00e4tsmanager/"+
      "Schutzeinstellungen");
    contextDialog.setTitle("Verbindungsdaten");
    // The help pages are looked up relative to the working directory first; if the index file is
    // not there, the path with a leading slash is passed instead.
    if(new File("doc/manager/index.html").exists()) {
      helpDialog=new Help(parent,"doc/manager","index.html");
    }
    else {
      helpDialog=new Help(parent,"/doc/manager","index.html");
    }
    helpDialog.setTitle("Identit\u00e4tsmanager/"+
      "Hilfe");
    Container pane;
    JPanel buttonPanel;
    //SendRules Dialog
    pane=sendDialog.getContentPane();
    // Each dialog uses the same layout: the button row goes to SOUTH and the panel, added without
    // a constraint, fills BorderLayout's CENTER.
    pane.setLayout(new BorderLayout());
    buttonPanel=new JPanel();
    sendHelpButton=new JButton("Hilfe");
    sendOkButton=new JButton("\u00dcbernehmen");
    sendAbortButton=new JButton("Verwerfen");
    buttonPanel.add(sendHelpButton);
    buttonPanel.add(sendOkButton);
    buttonPanel.add(sendAbortButton);
    sendHelpButton.addActionListener(this);
    sendOkButton.addActionListener(this);
    sendAbortButton.addActionListener(this);
    pane.add(buttonPanel,BorderLayout.SOUTH);
    pane.add(sendPreferences);
    // The window's close box does nothing, so the dialog can only be left through its own buttons,
    // which run the matching apply or discard handler.
    sendDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    // pack runs after the panel and buttons are added so the dialog is sized to their preferred
    // sizes.
    sendDialog.pack();
    // The discard button is the default, so pressing Enter in the dialog throws away edits rather
    // than storing them.
    sendDialog.getRootPane().setDefaultButton(sendAbortButton);
    //Rules Dialog
    pane=rulesDialog.getContentPane();
    pane.setLayout(new BorderLayout());
    buttonPanel=new JPanel();
    rulesHelpButton=new JButton("Hilfe");
    rulesOkButton=new JButton("\u00dcbernehmen");
    rulesAbortButton=new JButton("Verwerfen");
    buttonPanel.add(rulesHelpButton);
    buttonPanel.add(rulesOkButton);
    buttonPanel.add(rulesAbortButton);
    rulesHelpButton.addActionListener(this);
    rulesOkButton.addActionListener(this);
    rulesAbortButton.addActionListener(this);
    pane.add(buttonPanel,BorderLayout.SOUTH);
    pane.add(rulePreferences);
    rulesDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    rulesDialog.pack();
    rulesDialog.getRootPane().setDefaultButton(rulesAbortButton);
    //Connection Dialog
    pane=connectionDialog.getContentPane();
    pane.setLayout(new BorderLayout());
    buttonPanel=new JPanel();
    connectionHelpButton=new JButton("Hilfe");
    // The test button sits between help and apply; connectionOkAction runs the same test silently
    // before storing anything.
    connectionTestButton=new JButton("Testen");
    connectionOkButton=new JButton("\u00dcbernehmen");
    connectionAbortButton=new JButton("Verwerfen");
    buttonPanel.add(connectionHelpButton);
    buttonPanel.add(connectionTestButton);
    buttonPanel.add(connectionOkButton);
    buttonPanel.add(connectionAbortButton);
    connectionHelpButton.addActionListener(this);
    connectionTestButton.addActionListener(this);
    connectionOkButton.addActionListener(this);
    connectionAbortButton.addActionListener(this);
    pane.add(buttonPanel,BorderLayout.SOUTH);
    pane.add(databasePreferences);
    connectionDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    connectionDialog.pack();
    connectionDialog.getRootPane().setDefaultButton(connectionAbortButton);

    //Remote Dialog
    pane=remoteDialog.getContentPane();
    pane.setLayout(new BorderLayout());
    buttonPanel=new JPanel();
    remoteHelpButton=new JButton("Hilfe");
    remoteOkButton=new JButton("\u00dcbernehmen");
    remoteAbortButton=new JButton("Verwerfen");
    buttonPanel.add(remoteHelpButton);
    buttonPanel.add(remoteOkButton);
    buttonPanel.add(remoteAbortButton);
    remoteHelpButton.addActionListener(this);
    remoteOkButton.addActionListener(this);
    remoteAbortButton.addActionListener(this);
    pane.add(buttonPanel,BorderLayout.SOUTH);
    pane.add(remotePreferences);
    remoteDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    remoteDialog.pack();
    remoteDialog.getRootPane().setDefaultButton(remoteAbortButton);

    //Administration Dialog
    pane=administrationDialog.getContentPane();
    pane.setLayout(new BorderLayout());
    buttonPanel=new JPanel();
    administrationHelpButton=new JButton("Hilfe");
    // The administration dialog has no apply step; its panel works on the database directly
    // between open and close.
    administrationCloseButton=new JButton("Schliessen");
    buttonPanel.add(administrationHelpButton);
    buttonPanel.add(administrationCloseButton);
    administrationHelpButton.addActionListener(this);
    administrationCloseButton.addActionListener(this);
    pane.add(buttonPanel,BorderLayout.SOUTH);
    pane.add(databaseAdministration);
    administrationDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    administrationDialog.pack();
    // Close is the default button here, so Enter closes the dialog and runs
    // databaseAdministration.close.
    administrationDialog.getRootPane().setDefaultButton(administrationCloseButton);
    //Certificate Dialog
    pane=certificateDialog.getContentPane();
    pane.setLayout(new BorderLayout());
    buttonPanel=new JPanel();
    certificateHelpButton=new JButton("Hilfe");
    certificateOkButton=new JButton("\u00dcbernehmen");
    certificateAbortButton=new JButton("Verwerfen");
    buttonPanel.add(certificateHelpButton);
    buttonPanel.add(certificateOkButton);
    buttonPanel.add(certificateAbortButton);
    certificateHelpButton.addActionListener(this);
    certificateOkButton.addActionListener(this);
    certificateAbortButton.addActionListener(this);
    pane.add(buttonPanel,BorderLayout.SOUTH);
    pane.add(certificatePreferences);
    certificateDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    certificateDialog.pack();
    certificateDialog.getRootPane().setDefaultButton(certificateAbortButton);

    //SSONET Dialog
    pane=ssonetDialog.getContentPane();
    pane.setLayout(new BorderLayout());
    buttonPanel=new JPanel();
    ssonetHelpButton=new JButton("Hilfe");
    ssonetOkButton=new JButton("\u00dcbernehmen");
    ssonetAbortButton=new JButton("Verwerfen");
    buttonPanel.add(ssonetHelpButton);
    buttonPanel.add(ssonetOkButton);
    buttonPanel.add(ssonetAbortButton);
    ssonetHelpButton.addActionListener(this);
    ssonetOkButton.addActionListener(this);
    ssonetAbortButton.addActionListener(this);
    pane.add(buttonPanel,BorderLayout.SOUTH);
    // The SSONET panel is filled from the manager's base configuration each time baseAction opens
    // the dialog.
    pane.add(ssonetPreferences);
    ssonetDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    ssonetDialog.pack();
    ssonetDialog.getRootPane().setDefaultButton(ssonetAbortButton);

    //Context Dialog
    pane=contextDialog.getContentPane();
    pane.setLayout(new BorderLayout());
    buttonPanel=new JPanel();
    contextHelpButton=new JButton("Hilfe");
    contextCloseButton=new JButton("Schliessen");
    buttonPanel.add(contextHelpButton);
    buttonPanel.add(contextCloseButton);
    contextHelpButton.addActionListener(this);
    contextCloseButton.addActionListener(this);
    pane.add(buttonPanel,BorderLayout.SOUTH);
    // The context panel is filled by showAction before the dialog is shown, and is kept current by
    // contextListChanged and contextDataChanged.
    pane.add(contextPanel);
    contextDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    contextDialog.pack();
    contextDialog.getRootPane().setDefaultButton(contextCloseButton);
    // set the menubar
    setJMenuBar(menuBar);
  }

  /**
   * Creates the menu and the main window components.
   */
  private void initComponents() {
    // Every widget field is created here before any property is set, so the later setup lines can
    // add them to one another in any order.
    menuBar=new JMenuBar();
    fileMenu=new JMenu();
    exitItem=new JMenuItem();
    configMenu=new JMenu();
    ssonetMenu=new JMenu();
    baseItem=new JMenuItem();
    psmanMenu=new JMenu();
    connectionItem=new JMenuItem();
    adminItem=new JMenuItem();
    idmanMenu=new JMenu();
    rulesItem=new JMenuItem();
    sendItem=new JMenuItem();
    certificateItem=new JMenuItem();
    remoteItem=new JMenuItem();
    helpMenu=new JMenu();
    helpItem=new JMenuItem();
    aboutItem=new JMenuItem();
    jPanel1=new JPanel();
    logoLabel=new JLabel();
    programLabel=new JLabel();
    authorLabel=new JLabel();
    jSplitPane1=new JSplitPane();
    jPanel3=new JPanel();
    jScrollPane3=new JScrollPane();
    // The connection table is a HintedTable so it can compute per-quarter tooltips for the
    // security column.
    connectionTable=new HintedTable();
    showButton=new JButton();
    disconnectButton=new JButton();
    jPanel4=new JPanel();
    jScrollPane4=new JScrollPane();
    logTable=new JTable();
    statusLabel=new JLabel();
    fileMenu.setText("Programm");
    exitItem.setText("Beenden");
    fileMenu.add(exitItem);
    menuBar.add(fileMenu);
    configMenu.setText("Konfiguration");
    ssonetMenu.setText("SSONET");
    baseItem.setText("Grundeinstellung");
    ssonetMenu.add(baseItem);
    configMenu.add(ssonetMenu);
    psmanMenu.setText("Datenbank");
    connectionItem.setText("Verbindung");
    psmanMenu.add(connectionItem);
    adminItem.setText("Administration");
    psmanMenu.add(adminItem);
    configMenu.add(psmanMenu);
    idmanMenu.setText("Identit\u00e4tsmanager");
    rulesItem.setText("Pseudonymauswahl");
    idmanMenu.add(rulesItem);
    sendItem.setText("Zertifikat\u00fcbermittlung");
    idmanMenu.add(sendItem);
    certificateItem.setText("Personenpseudonym");
    idmanMenu.add(certificateItem);
    remoteItem.setText("Fernzugriff");
    idmanMenu.add(remoteItem);
    configMenu.add(idmanMenu);
    menuBar.add(configMenu);
    helpMenu.setText("Hilfe");
    helpItem.setText("Hilfe");
    helpMenu.add(helpItem);
    aboutItem.setText("\u00dcber");
    helpMenu.add(aboutItem);
    menuBar.add(helpMenu);
    // The content pane has three rows: the header panel, the split pane at gridy 1 and the status
    // label at gridy 10; the empty rows between take no space.
    getContentPane().setLayout(new GridBagLayout());
    jPanel1.setLayout(new GridBagLayout());
    jPanel1.setBorder(new BevelBorder(BevelBorder.LOWERED));
    logoLabel.setIcon(
      new ImageIcon(getClass().getResource("/idman/gui/images/who.gif")));
    GridBagConstraints gridBagConstraints;
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.gridx=0;
    gridBagConstraints.gridy=0;
    // The logo spans four rows so the program and author labels at rows 1 and 2 sit beside it.
    gridBagConstraints.gridheight=4;
    gridBagConstraints.insets=new Insets(5,5,5,5);
    jPanel1.add(logoLabel,gridBagConstraints);
    programLabel.setText("Identitätsmanager");
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.gridx=1;
    gridBagConstraints.gridy=1;
    gridBagConstraints.fill=GridBagConstraints.BOTH;
    gridBagConstraints.weightx=10.0;
    gridBagConstraints.insets=new Insets(5,5,0,5);
    jPanel1.add(programLabel,gridBagConstraints);
    authorLabel.setText("(c) 2001-2004 Acme Developers");
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.gridx=1;
    gridBagConstraints.gridy=2;
    gridBagConstraints.fill=GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets=new Insets(0,5,5,5);
    jPanel1.add(authorLabel,gridBagConstraints);
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.fill=GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor=GridBagConstraints.NORTH;
    gridBagConstraints.weightx=10.0;
    getContentPane().add(jPanel1,gridBagConstraints);
    // With a vertical split, the left component is the top one and the right is the bottom; a
    // resize weight of 0.7 gives the connection table 70 percent of any extra height.
    jSplitPane1.setDividerLocation(180);
    jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jSplitPane1.setResizeWeight(0.7);
    jPanel3.setLayout(new GridBagLayout());
    jPanel3.setBorder(new TitledBorder(
      new EtchedBorder(),"Aktive Verbindungen"));
    // The model's column classes drive rendering: column 5 reports Context.class, which the
    // renderer set in the constructor is registered for.
    connectionTable.setModel(activeModel);
    jScrollPane3.setViewportView(connectionTable);
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.gridwidth=2;
    gridBagConstraints.fill=GridBagConstraints.BOTH;
    gridBagConstraints.weightx=10.0;
    gridBagConstraints.weighty=20.0;
    // The scroll pane spans both columns of row 0, so the show and disconnect buttons share row 1
    // beneath it.
    jPanel3.add(jScrollPane3,gridBagConstraints);
    showButton.setText("Anzeigen");
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.gridx=0;
    gridBagConstraints.gridy=1;
    gridBagConstraints.weightx=10.0;
    gridBagConstraints.insets=new Insets(5,0,0,0);
    jPanel3.add(showButton,gridBagConstraints);
    disconnectButton.setText("Trennen");
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.gridx=1;
    gridBagConstraints.gridy=1;
    gridBagConstraints.weightx=10.0;
    gridBagConstraints.insets=new Insets(5,0,0,0);
    jPanel3.add(disconnectButton,gridBagConstraints);
    jSplitPane1.setLeftComponent(jPanel3);
    jPanel4.setLayout(new GridBagLayout());
    jPanel4.setBorder(new TitledBorder(
      new EtchedBorder(),"Log"));
    logTable.setModel(logModel);
    // Log rows cannot be selected, since no action works on a log entry.
    logTable.setRowSelectionAllowed(false);
    logTable.setShowVerticalLines(false);
    jScrollPane4.setViewportView(logTable);
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.fill=GridBagConstraints.BOTH;
    gridBagConstraints.weightx=10.0;
    gridBagConstraints.weighty=10.0;
    jPanel4.add(jScrollPane4,gridBagConstraints);
    jSplitPane1.setRightComponent(jPanel4);
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.gridx=0;
    gridBagConstraints.gridy=1;
    gridBagConstraints.fill=GridBagConstraints.BOTH;
    gridBagConstraints.weightx=10.0;
    gridBagConstraints.weighty=10.0;
    getContentPane().add(jSplitPane1,gridBagConstraints);
    statusLabel.setText("  Status");
    statusLabel.setBorder(new BevelBorder(BevelBorder.LOWERED));
    gridBagConstraints=new GridBagConstraints();
    gridBagConstraints.gridx=0;
    // gridy 10 only places the status bar below the split pane; it gets no vertical weight and
    // keeps its preferred height plus the 10 pixel internal padding.
    gridBagConstraints.gridy=10;
    gridBagConstraints.fill=GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx=10;
    gridBagConstraints.ipady=10;
    gridBagConstraints.anchor=GridBagConstraints.SOUTH;
    gridBagConstraints.weightx=10.0;
    getContentPane().add(statusLabel,gridBagConstraints);
  }

  /* Listeners ******************************************************/

  /**
   * Handler for all actions
   */
  public void actionPerformed(ActionEvent ae) {
    // Handlers are chosen by comparing the source with each stored widget; a source that matches
    // none of them is ignored.
    Object src=ae.getSource();
    if(src == exitItem) {
       exitAction();
    }
    else if(src == showButton) {
      showAction();
    }
    else if(src == disconnectButton) {
      disconnectAction();
    }
    else if(src == aboutItem) {
      aboutAction();
    }
    else if(src == helpItem) {
      // Each help button opens the help window on its own page, and the menu item opens the index
      // page.
      helpAction("index.html");
    }
    else if(src == baseItem) {
      baseAction();
    }
    else if(src == ssonetHelpButton) {
      helpAction("Schutzeinstellungen.html");
    }
    else if(src == ssonetOkButton) {
      ssonetOkAction();
    }
    else if(src == ssonetAbortButton) {
      ssonetAbortAction();
    }
    else if(src == adminItem) {
      adminAction();
    }
    else if(src == sendItem) {
      sendAction();
    }
    else if(src == sendHelpButton) {
      helpAction("Zertifikat\u00fcbermittlung.html");
    }
    else if(src == sendOkButton) {
      sendOkAction();
    }
    else if(src == sendAbortButton) {
      sendAbortAction();
    }
    else if(src == rulesItem) {
      rulesAction();
    }
    else if(src == rulesHelpButton) {
      helpAction("Pseudonymauswahl.html");
    }
    else if(src == rulesOkButton) {
      rulesOkAction();
    }
    else if(src == rulesAbortButton) {
      rulesAbortAction();
    }
    else if(src == connectionItem) {
      connectionAction();
    }
    else if(src == connectionHelpButton) {
      helpAction("Datenbankverbindung.html");
    }
    else if(src == connectionTestButton) {
      connectionTestAction();
    }
    else if(src == connectionOkButton) {
      connectionOkAction();
    }
    else if(src == connectionAbortButton) {
      connectionAbortAction();
    }
    else if(src == administrationHelpButton) {
      helpAction("Datenbankinhalt.html");
    }
    else if(src == administrationCloseButton) {
      administrationCloseAction();
    }
    else if(src == remoteItem) {
      remoteAction();
    }
    else if(src == remoteHelpButton) {
      helpAction("Fernzugriff.html");
    }
    else if(src == remoteOkButton) {
      remoteOkAction();
    }
    else if(src == remoteAbortButton) {
      remoteAbortAction();
    }
    else if(src == certificateItem) {
      certificateAction();
    }
    else if(src == certificateHelpButton) {
      helpAction("Personenpseudonym.html");
    }
    else if(src == certificateOkButton) {
      certificateOkAction();
    }
    else if(src == certificateAbortButton) {
      certificateAbortAction();
    }

    else if(src == contextHelpButton) {
      helpAction("Verbindungsdaten.html");
    }
    else if(src == contextCloseButton) {
      contextCloseAction();
    }
  }

  /**
   * This method gets called when a bound property is changed.
   * @param evt A PropertyChangeEvent object describing the
   * event source and the property that has changed.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    // Restyles the applet and every dialog that exists after a look and feel change; each dialog
    // is checked for null before use, and the help window is included.
    SwingUtilities.updateComponentTreeUI(this);
    if(ssonetDialog != null) {
      SwingUtilities.updateComponentTreeUI(ssonetDialog);
    }
    if(rulesDialog != null) {
      SwingUtilities.updateComponentTreeUI(rulesDialog);
    }
    if(sendDialog != null) {
      SwingUtilities.updateComponentTreeUI(sendDialog);
    }
    if(connectionDialog != null) {
      SwingUtilities.updateComponentTreeUI(connectionDialog);
    }
    if(certificateDialog != null) {
      SwingUtilities.updateComponentTreeUI(certificateDialog);
    }
    if(administrationDialog != null) {
      SwingUtilities.updateComponentTreeUI(administrationDialog);
    }
    if(contextDialog != null) {
      SwingUtilities.updateComponentTreeUI(contextDialog);
    }
    if(helpDialog != null) {
      SwingUtilities.updateComponentTreeUI(helpDialog);
    }
    if(remoteDialog!= null) {
      SwingUtilities.updateComponentTreeUI(remoteDialog);
    }
  }

  /* Actions *********************************************************/

  /**
   * Called if the exit item is selected
   */
  private void exitAction() {
    try {
      // Any failure while releasing the database interface is ignored so that exiting always
      // reaches System.exit.
      Database.ungetDBI();
    }
    catch(Exception e) {
      //never mind
    }
    System.exit(0);
  }

  /**
   * Online Help
   */
  private void helpAction(String page) {
    // The page is loaded before the window is shown so it opens on the requested topic.
    helpDialog.viewPage(page);
    helpDialog.show();
  }

  /**
   * Show the about message
   */
  private void aboutAction() {
    // The empty strings add blank lines between the message groups in the option pane.
    String[] arr= {
      "Identit\u00e4tsmanager",
      "(c) 2001-2004 Acme Developers",
      "Example Institute",
      "",
      "Parts of this software were developed by:",
      "- The Apache Software Foundation "+
      "http://jakarta.apache.org/",
      "- The P4PP Project "+
      "http://www.sourceforge.net/projects/p4pp/",
      "- The Legions of the Bouncy Castle "+
      "http://www.bouncycastle.org/",
      "- The JDOM Project "+
      "http://www.jdom.org/",
      ""
    };
    JOptionPane.showMessageDialog(this,arr);
  }

  /**
   * Show the base preferences
   */
  private synchronized void baseAction() {
    // Reloads the panel from the manager each time, so edits discarded earlier never reappear;
    // this needs a manager, which the disabled base item ensures.
    ssonetPreferences.setBaseConfiguration(
      manager.getBaseConfiguration());
    ssonetDialog.show();
  }

  /**
   * Administration
   */
  private void adminAction() {
    // open prepares the administration panel before the dialog becomes visible;
    // administrationCloseAction calls close when the dialog is hidden.
    databaseAdministration.open();
    administrationDialog.show();
  }

  /**
   * Administration
   */
  private void administrationCloseAction() {
    // The dialog is hidden before the panel is closed, so it is not visible while the panel
    // releases its state.
    administrationDialog.hide();
    databaseAdministration.close();
  }

  /**
   * Applies the base preferences
   */
  private void ssonetOkAction() {
    // Hands the edited configuration to the manager; baseConfigurationChanged may later push a
    // configuration back into the panel.
    manager.setBaseConfiguration(
      ssonetPreferences.getBaseConfiguration());
    ssonetDialog.hide();
  }

  /**
   * Discards the edited base preferences
   */
  private void ssonetAbortAction() {
    // Discarding resets the panel to the manager's current configuration, so the next opening
    // shows stored values rather than the abandoned edits.
    ssonetPreferences.setBaseConfiguration(
      manager.getBaseConfiguration());
    ssonetDialog.hide();
  }

  /**
   * Shows the selected context.
   */
  private void showAction() {
    // The selected table row is used as an index into a fresh getExportContexts array, which
    // relies on the table rows being in the same order; the table has no sorter, so view and model
    // rows coincide. Nothing happens when there are no contexts or no row is selected.
    Context[] contexts=manager.getExportContexts();
    if(contexts.length > 0) {
      int i=connectionTable.getSelectedRow();
      if(i >= 0) {
        contextPanel.showContext(contexts[i]);
         contextDialog.show();
      }
    }
  }

  /**
   * Hides the context dialog.
   */
  private void contextCloseAction() {
    contextDialog.setVisible(false);
  }

  /**
   * Closes the selected connection.
   */
  private void disconnectAction() {
    // Fetches the contexts again and uses the selected row as the index, as showAction does; each
    // failure case below shows its own message instead of throwing.
    Context[] contexts=manager.getExportContexts();
    if(contexts.length > 0) {
      int i=connectionTable.getSelectedRow();
      if(i >= 0) {
        SSONETContext ctx=contexts[i];
        SSONETProtocolStream stream=ctx.getSSONETProtocolStream();
        if(stream != null) {
          try {
            if(ctx instanceof Context) {
              Context con=(Context)ctx;
              Transaction trans=con.getTransaction();
              // A context with no transaction is logged with id -1, which the log text shows as
              // Unbekannt instead of an ID.
              int id=-1;
              if(trans!=null) id=trans.getID();
              // The disconnect is logged before the streams are closed, so the entry is written
              // even if closing fails.
              manager.log(con,new Date(),
                "Verbindungsabbruch",
                (id < 0)?("Unbekannt"):("ID: "+id));
            }
            // Closes the input side first and then the output side; an IOException from either is
            // reported in the message below.
            stream.closeIn();
            stream.closeOut();
          }
          catch(IOException ioe) {
            String[] arr={
              "Ein Fehler ist beim Trennen der Verbindung "+
                "aufgetreten.",
              "Das Trennen ist fehlgeschlagen.",
              ioe.getMessage()};
            JOptionPane.showMessageDialog(this,arr);
          }
        }
        else {
          // A context without a protocol stream cannot be closed, so only a message is shown.
          String[] arr={
            "Ein Fehler ist beim Trennen der Verbindung "+
              "aufgetreten.",
            "Die Protokollinstanz wurde nicht gefunden."
          };
          JOptionPane.showMessageDialog(this,arr);
        }
      }
      else {
        // Reached when contexts exist but no row is selected, where getSelectedRow returns -1.
        String[] arr={"Sie haben keine Verbindung ausgew\u00e4hlt."
        };
        JOptionPane.showMessageDialog(this,arr);
      }
    }
    else {
      // Reached when the manager reports no contexts at all.
      String[] arr={"Es sind keine Verbindungen offen."
      };
      JOptionPane.showMessageDialog(this,arr);
    }
  }

  /**
   * Rule choice
   */
  private void rulesAction() {
    // Reads the Pseudonymverwaltung chain and every chain it calls into rows of four strings for
    // the rules panel.
    try {
      Vector v=new Vector();
      DBI dbi=Database.getDBI(settings);
      Chain c=dbi.selectChain("Pseudonymverwaltung");
      if(c != null) {
        collectChain(c,v,dbi);
      }
      else {
        if(debug) System.out.println(
          "Chain Pseudonymverwaltung not found!?!");
        // If the chain is missing, the panel still gets one placeholder row for that chain instead
        // of an empty table.
        v.addElement(new String[] { "Pseudonymverwaltung",
        "idman.rules.AllwaysTrue", "REJECT", "N/A" });
      }
      // The vector holds String arrays, so toArray with a String[0][] template yields the
      // String[][] the panel expects.
      String[][] rules=(String[][])v.toArray(new String[0][]);
      rulePreferences.fromStringArray(rules);
    }
    catch(Exception e) {
      String[] arr = {
        "Fehler in der Datenbank aufgetreten.",
        "Auslesen der Regelkette ist fehlgeschlagen.",
        e.getClass().toString()+": "+e.getMessage() };
      JOptionPane.showMessageDialog(this,arr);
      e.printStackTrace();
    }
    // The dialog is shown even after a database error, with whatever rows the panel held before.
    rulesDialog.show();
  }

  /**
   * Send Rule choice
   */
  private void sendAction() {
    // Same steps as rulesAction, but for the Zertifikatübermittlung chain and the send panel.
    try {
      Vector v=new Vector();
      DBI dbi=Database.getDBI(settings);
      Chain c=dbi.selectChain("Zertifikat\u00fcbermittlung");
      if(c != null) {
        collectChain(c,v,dbi);
      }
      else {
        if(debug) System.out.println(
          "Chain Zertifikat\u00fcbermittlung not found!?!");
        v.addElement(new String[] { "Zertifikat\u00fcbermittlung",
        "idman.rules.AllwaysTrue", "REJECT", "N/A" });
      }
      String[][] rules=(String[][])v.toArray(new String[0][]);
      sendPreferences.fromStringArray(rules);
    }
    catch(Exception e) {
      String[] arr = {
        "Fehler in der Datenbank aufgetreten.",
        "Auslesen der Regelkette ist fehlgeschlagen.",
        e.getClass().toString()+": "+e.getMessage() };
      JOptionPane.showMessageDialog(this,arr);
      e.printStackTrace();
    }
    sendDialog.show();
  }

  /**
   * Collects the rules of a chain into the vector, following
   * CALL actions into the called chains.
   */
  private void collectChain(Chain c, Vector v, DBI dbi)
    throws Exception {
    // Walks the rules of one chain in rank order and appends each as {chain, condition, action,
    // parameter}, recursing into called chains.
    String chain=c.getName();
    int cid=c.getID();
    Rule rule=null;
    String action=null;
    String param=null;
    String cond=null;
    Chain next=null;
    // Ranks are read starting at 1 and rising by one, and the walk stops at the first rank with no
    // rule, so a gap in the ranks ends the chain there.
    int start=1;
    for(;;) {
      rule=dbi.selectRule(cid,start);
      if(rule == null) break;
      action=rule.getAction();
      param=rule.getParameter();
      cond=rule.getCondition();
      // Each row carries its own chain name, so rows from called chains can be told apart when
      // they are written back.
      v.addElement(new String[] { chain,cond,action,param });
      // A CALL action names its target after the first five characters, so CALL Foo calls chain
      // Foo. The called chain's rows are appended right after the CALL row, depth first; an
      // unknown chain is only reported on the console.
      if(action.startsWith("CALL")) {
        next=dbi.selectChain(action.substring(5));
        if(next == null)
          System.out.println("Chain: >>"+
            action.substring(5)+"<< not found.");
        else
          collectChain(next,v,dbi);
      }
      start++;
    }
  }

  /**
   * Stores the edited rule chain
   */
  private void rulesOkAction() {
    // Hides the dialog first, so error messages below appear over the main window.
    rulesDialog.setVisible(false);
    DBI db;
    try {
      // The panel returns its rows with the chain name in column 0 and the remaining three strings
      // in columns 1 to 3.
      String[][] rules=rulePreferences.toStringArray(
        "Pseudonymverwaltung");
      db=Database.getDBI(settings);
      // Loads every stored rule so the loops below can delete those belonging to any chain named
      // in the edited rows.
      Rule[] orules=db.selectRule();
      // A stored rule is deleted when its chain name matches any edited row, and its slot is set
      // to null so later rows naming the same chain do not delete it again. Chains named by no
      // edited row keep their stored rules.
      for(int i=rules.length-1;i >= 0;i--) {
        for(int j=orules.length-1;j >= 0;j--) {
          if((orules[j] != null) && (orules[j].getChain().
              getName().equals(rules[i][0]))) {
            db.delete(orules[j]);
            orules[j]=null;
          }
        }
      }
      // Inserts the rows in order, creating a chain when the lookup finds none.
      for(int i=0;i < rules.length;i++) {
        Chain c=null;
        Rule r=null;
        try {
          // A failing lookup counts as a missing chain, so a new one is created.
          c=db.selectChain(rules[i][0]);
        }
        catch(Exception e) {
          c=null;
        }
        try {
          if(c == null) {
            c=new Chain(rules[i][0]);
            db.insert(c);
          }
        }
        catch(Exception e) {
          String[] arr = { "Fehler in der Datenbank aufgetreten.",
          "Erzeugung einer Regelkette fehlgeschlagen.",
          e.getMessage() };
          JOptionPane.showMessageDialog(this,arr);
        }
        try {
          // Finds the first free rank by probing 1, 2, 3 until no rule is found. After the
          // deletions, rows A, A, B get ranks 1 and 2 in chain A and rank 1 in chain B, keeping
          // their order.
          int rank=0;
          do {
            try {
              rank++;
              r=db.selectRule(c.getID(),rank);
            }
            catch(Exception e) {
              r=null;
            }
          }
          while(r != null);
          // The rule is inserted at the rank the probe stopped at; a failure is shown and the loop
          // goes on with the next row.
          r=new Rule(c,rank,rules[i][1],rules[i][2],rules[i][3]);
          db.insert(r);
        }
        catch(Exception e) {
          String[] arr = { "Fehler in der Datenbank aufgetreten.",
          "Erzeugung einer Regel fehlgeschlagen.",
          e.getMessage() };
          JOptionPane.showMessageDialog(this,arr);
        }
      }
    }
    catch(Exception e) {
      String[] arr = { "Fehler in der Datenbank aufgetreten.",
      e.getMessage() };
      e.printStackTrace();
      JOptionPane.showMessageDialog(this,arr);
      // Any error outside the per-row handling aborts the whole store, possibly after some rules
      // were already deleted.
      return;
    }
  }

  /**
   * Hides the rules preferences
   */
  private void rulesAbortAction() {
    // Discarding only hides the dialog; rulesAction reads the chain from the database again on the
    // next opening.
    rulesDialog.setVisible(false);
  }

  /**
   * Stores the edited send rule chain
   */
  private void sendOkAction() {
    // Same store procedure as rulesOkAction, applied to the send panel's Zertifikatübermittlung
    // rows.
    sendDialog.setVisible(false);
    DBI db;
    try {
      String[][] rules=sendPreferences.toStringArray(
        "Zertifikat\u00fcbermittlung");
      db=Database.getDBI(settings);
      Rule[] orules=db.selectRule();
      // Deletes stored rules of every chain named in the edited rows, nulling each slot once it is
      // deleted.
      for(int i=rules.length-1;i >= 0;i--) {
        for(int j=orules.length-1;j >= 0;j--) {
          if((orules[j] != null) && (orules[j].getChain().
              getName().equals(rules[i][0]))) {
            db.delete(orules[j]);
            orules[j]=null;
          }
        }
      }
      for(int i=0;i < rules.length;i++) {
        Chain c=null;
        Rule r=null;
        try {
          c=db.selectChain(rules[i][0]);
        }
        catch(Exception e) {
          c=null;
        }
        try {
          if(c == null) {
            c=new Chain(rules[i][0]);
            db.insert(c);
          }
        }
        catch(Exception e) {
          String[] arr = { "Fehler in der Datenbank aufgetreten.",
          "Erzeugung einer Regelkette fehlgeschlagen.",
          e.getMessage() };
          JOptionPane.showMessageDialog(this,arr);
        }
        try {
          // Probes ranks from 1 upward so each new rule is appended after those already inserted
          // for its chain.
          int rank=0;
          do {
            try {
              rank++;
              r=db.selectRule(c.getID(),rank);
            }
            catch(Exception e) {
              r=null;
            }
          }
          while(r != null);
          r=new Rule(c,rank,rules[i][1],rules[i][2],rules[i][3]);
          db.insert(r);
        }
        catch(Exception e) {
          String[] arr = { "Fehler in der Datenbank aufgetreten.",
          "Erzeugung einer Regel fehlgeschlagen.",
          e.getMessage() };
          JOptionPane.showMessageDialog(this,arr);
        }
      }
    }
    catch(Exception e) {
      String[] arr = { "Fehler in der Datenbank aufgetreten.",
      e.getMessage() };
      e.printStackTrace();
      JOptionPane.showMessageDialog(this,arr);
      return;
    }
  }

  /**
   * Hides the send rules preferences
   */
  private void sendAbortAction() {
    // Hides without saving; sendAction rereads the chain from the database when the dialog is
    // opened again.
    sendDialog.setVisible(false);
  }

  /**
   * Show the remote preferences
   */
  private void remoteAction() {
    // The panel is refilled from settings each time, so discarded edits do not survive a
    // reopening.
    remotePreferences.setFromProperties(settings);
    remoteDialog.show();
  }

  /**
   * Update settings
   */
  private void remoteOkAction() {
    // Each entry is a key and value pair copied into the shared settings before they are stored.
    String[][] tmp=remotePreferences.getSettings();
    for(int i=0;i < tmp.length;i++) {
      settings.setProperty(tmp[i][0],tmp[i][1]);
    }
    // The settings are stored with false as the second argument, while connectionOkAction passes
    // true.
    Configuration.setSettings(settings,false);
    remoteDialog.setVisible(false);
  }

  /**
   * The abort button was pressed.
   */
  private void remoteAbortAction() {
    // Hides only; settings are left unchanged and remoteAction reloads the panel from them.
    remoteDialog.setVisible(false);
  }

  /**
   * Show the certificate preferences
   */
  private void certificateAction() {
    // Refills the panel from settings on every opening, as remoteAction does.
    certificatePreferences.setFromProperties(settings);
    certificateDialog.show();
  }

  /**
   * Update settings
   */
  private void certificateOkAction() {
    // Copies each key and value pair from the panel into the shared settings.
    String[][] tmp=certificatePreferences.getSettings();
    for(int i=0;i < tmp.length;i++) {
      settings.setProperty(tmp[i][0],tmp[i][1]);
    }
    // Stores the updated settings through Configuration with the same false flag as
    // remoteOkAction.
    Configuration.setSettings(settings,false);
    certificateDialog.setVisible(false);
  }

  /**
   * The abort button was pressed.
   */
  private void certificateAbortAction() {
    // Hides only; certificateAction reloads the panel from settings next time.
    certificateDialog.setVisible(false);
  }

    /**
   * Show the database preferences
   */
  private void connectionAction() {
    // Reloaded on every opening, so it shows the settings in use, also after Main's start-up
    // dialog has changed them.
    databasePreferences.setFromProperties(settings);
    connectionDialog.show();
  }

  /**
   * Tests the given connection settings.
   */
  private void connectionTestAction() {
    // The test button reports every outcome, including success, by calling the worker with
    // silentOk false.
    connectionTestAction(false);
  }

  /**
   * Tests the given connection settings.
   */
  private boolean connectionTestAction(boolean silentOk) {
    // Builds its own Properties from the panel's current values, so the test checks unsaved edits
    // and leaves the shared settings alone.
    Properties props=new Properties();
    String[][] tmp=databasePreferences.getSettings();
    for(int i=0;i < tmp.length;i++) {
      props.setProperty(tmp[i][0],tmp[i][1]);
    }
    boolean connectable=true;
    boolean initialized=true;
    Exception e=null;
    try {
      // The driver is chosen by the class named in dbi.driverClass, loaded by reflection and
      // created through its no-argument constructor.
      DBI dbi=(DBI)
        Class.forName(props.getProperty("dbi.driverClass")).newInstance();
      //fill properties
      Properties dbsettings=new Properties();
      // The dbi.* keys are copied to plain names for connect; a key missing from the panel gives a
      // null value, which Properties.setProperty rejects, and that counts as not connectable.
      dbsettings.setProperty("username",props.getProperty("dbi.username"));
      dbsettings.setProperty("password",props.getProperty("dbi.password"));
      dbsettings.setProperty("hostname",props.getProperty("dbi.hostname"));
      dbsettings.setProperty("database",props.getProperty("dbi.database"));
      dbsettings.setProperty("port",props.getProperty("dbi.port"));
      dbsettings.setProperty("filename",props.getProperty("dbi.filename"));
      //try connect
      dbi.connect(dbsettings);
      // A connection can succeed on a database without the expected tables, so roleTable is tried
      // as a deeper check and a failure only marks it uninitialized.
      try {
        //try deep test
        dbi.roleTable();
      }
      catch(Exception ex) {
        //db is not initialized
        initialized=false;
      }
      // Reached only when connect succeeded; any exception before it jumps to the outer catch.
      dbi.disconnect();
    }
    catch(Exception ex) {
      connectable=false;
      initialized=false;
      e=ex;
    }
    // With silentOk true, a message appears only when the database is uninitialized; with false,
    // success is reported too.
    if(connectable) {
      if(!silentOk || !initialized) {
        String[] arr = { "Verbindung konnte hergestellt werden.",
        (initialized)?("Datenbank bereit."):
        ("Datenbank nicht initialisiert.") };
        JOptionPane.showMessageDialog(this,arr);
      }
    }
    else {
      // e is set whenever connectable is false, since both are assigned only in the outer catch.
      String[] arr = { "Verbindung konnte nicht hergestellt werden.",
      "Einstellungen sind fehlerhaft oder die ",
      "Datenbank ist nich erreichbar.",
      e.getMessage() };
      JOptionPane.showMessageDialog(this,arr);
    }
    // An uninitialized but reachable database still returns true, so it can be saved.
    return connectable;
  }

  /**
   * The ok button was pressed.
   */
  private void connectionOkAction() {
    // Runs the test silently and stores the values only if a connection could be made; otherwise
    // the dialog stays open after the error message.
    if(connectionTestAction(true)) {
      String[][] tmp=databasePreferences.getSettings();
      for(int i=0;i < tmp.length;i++) {
        settings.setProperty(tmp[i][0],tmp[i][1]);
      }
      // Stores with true as the second argument, unlike the remote and certificate handlers.
      Configuration.setSettings(settings,true);
      try {
        // ungetDBI runs before getDBI, so the interface is obtained again from the settings just
        // stored; errors are only printed.
        Database.ungetDBI();
        DBI db=Database.getDBI(settings);
        try {
          db.roleTable();
        }
        catch(Exception e) {
          System.err.println("Database not initialized.");
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      // Hidden only after storing; a failed test leaves the dialog open for correction.
      connectionDialog.setVisible(false);
    }
  }

  /**
   * The abort button was pressed.
   */
  private void connectionAbortAction() {
    // Hides only; connectionAction reloads the panel from settings when it is opened again.
    connectionDialog.setVisible(false);
  }

  /**
   * A context was added or removed.
   * @param manager the manager.
   */
  public void contextListChanged(Management manager) {
    // Rebuilds the connection table and lets the context panel update; any exception is dropped so
    // a listener failure cannot disturb the manager.
    try  {
      activeModel.setContexts(manager);
      contextPanel.contextListChanged(manager);
    }
    catch(Exception e) {
      //never mind
    }
  }

  /**
   * A context has changed (the protocol has advanced).
   * @param manager the manager.
   * @param context the management-context (not the main context).
   */
  public void contextDataChanged(Management manager,
                                 Context context) {
    // Forwards protocol progress to the context panel only; the connection table is rebuilt only
    // on list changes.
    contextPanel.contextDataChanged(manager,context);
  }

  /**
   * Log a management event.
   * @param manager the manager.
   * @param context the associated context - can be null.
   * @param date the event date.
   * @param id the optional ID.
   * @param content the management information.
   */
  public void log(Management manager, Context context,
                  Date date, String id, String content) {
    // New entries go to the top of the log table, and are echoed to the console when debug is set.
    logModel.log(manager,context,date,id,content);
    if(debug) System.out.println("Log: ("+date+") "+id+"/"+content);
  }

  /**
   * The status message should change.
   * @param manager the manager.
   * @param status the new status message.
   */
  public void setStatus(Management manager, String status) {
    // The two leading spaces match the initial text, keeping the status away from the label's
    // border.
    statusLabel.setText("  "+status);
  }

  /**
   * The configuration has changed.
   * @param manager the manager.
   * @param conf the new base configuration (may be null).
   */
  public void baseConfigurationChanged(Management manager,
                                       BaseConfiguration conf) {
    // A null configuration is ignored, so the panel keeps its last values.
    if(conf != null) {
      ssonetPreferences.setBaseConfiguration(conf);
    }
  }

  /**
   * A table model for the log table.
   */
  private static class LogTableModel extends AbstractTableModel {
    /** The table headers.*/
    private String[] names=
      { "Datum", "Aktion", "Ergänzung" };
    /** The table data.*/
    private Object[][] mydata=new Object[0][];
    /** The col classes.*/
    private Class[] classes={
      Object.class,
      String.class,
      String.class };
    /**
     * Returns the table headers.
     * @param c the col index.
     * @return the name.
     */
    public String getColumnName(int c) {
      // Column order is date, id and content, matching the row layout built in log.
      return names[c];
    }
    /**
     * Returns the col class.
     * @param c the col index.
     * @return the class.
     */
    public Class getColumnClass(int c) {
      // The date column reports Object.class, so the default renderer shows the Date's toString
      // text.
      return classes[c];
    }
    /**
     * Not relevant.
     * @param r row.
     * @param c col.
     * @return always false.
     */
    public boolean isCellEditable(int r, int c) {
      // The log is read-only; setValueAt below ignores any write.
      return false;
    }
    /**
     * Returns the table size.
     * @return the col count.
     */
    public int getColumnCount() {
      return names.length;
    }
    /**
     * Returns the table size.
     * @return the row count.
     */
    public int getRowCount() {
      return mydata.length;
    }
    /**
     * Not relevant.
     * @param o the value.
     * @param r the table row.
     * @param c the table col.
     */
    public void setValueAt(Object o, int r, int c) {
      //never mind
    }
    /**
     * Returns values from the table.
     * @param r the table row.
     * @param c the table col.
     * @return the value.
     */
    public Object getValueAt(int r, int c) {
      // Rows are indexed newest first, since log inserts at position 0.
      return mydata[r][c];
    }
    /**
     * Adds a log entry at the top of the table.
     * @param manager the manager.
     * @param context the associated context - can be null.
     * @param date the event date.
     * @param id the optional ID.
     * @param content the management information.
     */
    public void log(Management manager, Context context,
             Date date, String id, String content) {
      // Prepends by copying: with 2 rows, tmp has 3 slots, the old rows move to slots 1 and 2 and
      // the new row takes slot 0. The array grows by one on every call.
      Object[][] tmp=new Object[mydata.length+1][];
      Object[] arr=new Object[names.length];
      System.arraycopy(mydata,0,tmp,1,mydata.length);
      tmp[0]=arr;
      arr[0]=date;
      arr[1]=id;
      arr[2]=content;
      mydata=tmp;
      // A full data change is fired because every row index shifts by one.
      fireTableDataChanged();
    }
  }

  /**
   * A table model for the active connections table.
   */
  private static class ActiveTableModel extends AbstractTableModel {
    /** The table headers.*/
    private String[] names=
      { "Anwendung", "Partner", "Host", "Port", "Beginn", "Sicherheit" };
    /** The table data.*/
    private Object[][] mydata=new Object[0][];
    /** The col classes.*/
    private Class[] classes={
      String.class,
      String.class,
      String.class,
      Integer.class,
      Object.class,
      Context.class };
    /**
     * Returns the table headers.
     * @param c the col index.
     * @return the name.
     */
    public String getColumnName(int c) {
      // Header order here must match the columns filled in setContexts.
      return names[c];
    }
    /**
     * Returns the col class.
     * @param c the col index.
     * @return the class.
     */
    public Class getColumnClass(int c) {
      // Column 5 reports Context.class, which selects the ContextRenderer registered in the
      // constructor.
      return classes[c];
    }
    /**
     * Not relevant.
     * @param r row.
     * @param c col.
     * @return always false.
     */
    public boolean isCellEditable(int r, int c) {
      // Cells cannot be edited; setValueAt below ignores any write.
      return false;
    }
    /**
     * Returns the table size.
     * @return the col count.
     */
    public int getColumnCount() {
      return names.length;
    }
    /**
     * Returns the table size.
     * @return the row count.
     */
    public int getRowCount() {
      return mydata.length;
    }
    /**
     * Not relevant.
     * @param o the value.
     * @param r the table row.
     * @param c the table col.
     */
    public void setValueAt(Object o, int r, int c) {
      //never mind
    }
    /**
     * Returns values from the table.
     * @param r the table row.
     * @param c the table col.
     * @return the value, or the model itself if out of range.
     */
    public Object getValueAt(int r, int c) {
      // Out-of-range coordinates return the model itself, which is not a Context, so a tooltip
      // outside any row falls back to its toString instead of failing.
      if((r >= 0) && (r < mydata.length) &&
          (c >= 0) && (c < mydata[r].length))
        return mydata[r][c];
      else
        return this;
    }
    /**
     * Sets the table elements from the manager's contexts.
     */
    public void setContexts(Management manager) {
      // Rebuilds the whole table from the manager's contexts, in the order getExportContexts
      // returns them, which showAction and disconnectAction rely on.
      Context[] arr=manager.getExportContexts();
      Object[][] tmp=new Object[arr.length][names.length];
      //fill out list
      for(int i=0;i < arr.length;i++) {
        // Missing role, partner, address or transaction are shown as N/A, so no cell holds null.
        if(arr[i].getRole()!=null) {
          tmp[i][0]=arr[i].getRole().getName();
        }
        else {
          tmp[i][0]="N/A";
        }
        if(arr[i].getTPartner() != null) {
          tmp[i][1]=arr[i].getTPartner().getName();
        }
        else {
          tmp[i][1]="N/A";
        }
        if(arr[i].getTargetAddress() != null) {
          tmp[i][2]=arr[i].getTargetAddress().getHostAddress();
        }
        else {
          tmp[i][2]="N/A";
        }
        // The port is wrapped as an Integer to match the column's declared class.
        tmp[i][3]=new Integer(arr[i].getTargetPort());
        if(arr[i].getTransaction() != null) {
          tmp[i][4]=arr[i].getTransaction().getStartTime();
        }
        else {
          tmp[i][4]="N/A";
        }
        // The context itself is stored as the security cell so the renderer and tooltip can read
        // its mechanisms.
        tmp[i][5]=arr[i];//Security
      }
      // The new array replaces the old one whole, then a full data change is fired.
      mydata=tmp;
      fireTableDataChanged();
    }
  }

  /**
   * A renderer.
   */
  private static class ContextRenderer
    extends JComponent implements TableCellRenderer {
    /**
     * Color indexes into cols for the four quarters, 0 to 2, set by update. They are
     * package-private so HintedTable can read them after calling update.
     */
    int dconf=0;
    int daccs=0;
    int dinte=0;
    int dacca=0;
    /**
     * Whether a mechanism is in use for each quarter, chosen between the closed and open lock
     * icons.
     */
    boolean useConf=false;
    boolean useAccs=false;
    boolean useInte=false;
    boolean useAcca=false;

    /**
     * Colors.
     */
    private static final Color[] cols={
      Color.decode("#7DFF86"),
      Color.decode("#FFFA64"),
      Color.decode("#FF9C9C"),
    };

    /**
     * Component returned for values that are no contexts.
     */
    private final JLabel empty=new JLabel("ERROR");

    /**
     * Updates mechanism information.
     */
    private void update(Context context) {
      // Derives each quarter from a goal level and a mechanism. A goal below 3 gives 0 without a
      // mechanism, 2 with one and goal 0, else 1; a goal of 3 or more gives 0 with a mechanism, 2
      // without one and goal 6, else 1.
      if(context != null) {
        ActionConfiguration ownac=context.getOwnActionConfiguration();
        // Worked example: goal 0 with a confidentiality mechanism set gives useConf true and dconf
        // 2, the third color; the tooltip then ends with done[2].
        int goal=ownac.getSecurityGoalLevel(0);
        Mechanism mech=context.getConfidentialityMechanism();
        useConf=mech!=null;
        dconf=(goal < 3)?
          ((mech==null)?(0):((goal==0)?(2):(1))):
          ((mech!=null)?(0):((goal==6)?(2):(1)));
        // Integrity reads goal index 4, the sign and accept quarters read indices 1 and 2, each
        // with the same formula.
        goal=ownac.getSecurityGoalLevel(4);
        mech=context.getIntegrityMechanism();
        useInte=mech!=null;
        dinte=(goal < 3)?
          ((mech==null)?(0):((goal==0)?(2):(1))):
          ((mech!=null)?(0):((goal==6)?(2):(1)));
        goal=ownac.getSecurityGoalLevel(1);
        mech=context.getAccountabilitySignMechanism();
        useAccs=mech!=null;
        daccs=(goal < 3)?
          ((mech==null)?(0):((goal==0)?(2):(1))):
          ((mech!=null)?(0):((goal==6)?(2):(1)));
        goal=ownac.getSecurityGoalLevel(2);
        mech=context.getAccountabilityAcceptMechanism();
        useAcca=mech!=null;
        dacca=(goal < 3)?
          ((mech==null)?(0):((goal==0)?(2):(1))):
          ((mech!=null)?(0):((goal==6)?(2):(1)));
      }
      else {
        // Without a context, every quarter takes color 2 and shows the open lock.
        dconf=2;
        dinte=2;
        dacca=2;
        daccs=2;
        useConf=false;
        useInte=false;
        useAcca=false;
        useAccs=false;
      }
    }

    /**
     * Paints the component.
     */
    public void paintComponent(Graphics g) {
      // One shared component paints every security cell, so it draws from the fields that update
      // set just before.
      super.paintComponent(g);
      Dimension d=this.getSize();
      int w=d.width;
      int h=d.height;
      //fill background
      g.setColor(cols[dconf]);
      // Each fill starts further right and runs to the edge, so later fills cover earlier ones.
      // With w=100, quarters start at 0, 25, 50 and 75, the same bounds HintedTable uses.
      g.fillRect(0,0,w,h);
      g.setColor(cols[dinte]);
      g.fillRect(w/4,0,w,h);
      g.setColor(cols[daccs]);
      g.fillRect(w/2,0,w,h);
      g.setColor(cols[dacca]);
      g.fillRect(w*3/4,0,w,h);
      //draw lines
      g.setColor(Color.black);
      g.drawLine(w/4,0,w/4,h);
      g.drawLine(w/2,0,w/2,h);
      g.drawLine(w*3/4,0,w*3/4,h);
      //draw mechanisms
      int iconOffset=(w/4-useMechYesIcon.getIconWidth())/2;
      if(useConf) {
        useMechYesIcon.paintIcon(this,g,iconOffset,0);
      }
      else {
        useMechNoIcon.paintIcon(this,g,iconOffset,0);
      }
      if(useInte) {
        useMechYesIcon.paintIcon(this,g,w/4+iconOffset,0);
      }
      else {
        useMechNoIcon.paintIcon(this,g,w/4+iconOffset,0);
      }
      if(useAccs) {
        useMechYesIcon.paintIcon(this,g,w/2+iconOffset,0);
      }
      else {
        useMechNoIcon.paintIcon(this,g,w/2+iconOffset,0);
      }
      if(useAcca) {
        useMechYesIcon.paintIcon(this,g,w*3/4+iconOffset,0);
      }
      else {
        useMechNoIcon.paintIcon(this,g,w*3/4+iconOffset,0);
      }
    }

    /**
     * Returns this renderer for contexts, an error label otherwise.
     */
    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
      // The shared component is updated for this cell's context and returned, so the table paints
      // it right away.
      if(value instanceof Context) {
        //update data
        update((Context)value);
        //return component
        return this;
      }
      else {
        // Anything that is not a context, such as the model returned for an out-of-range cell,
        // gets a fixed error label.
        return empty;
      }
    }
  }

  /**
   * JTable for the connections.
   */
  private static class HintedTable extends JTable {
    /** Hints.*/
    String[] targets=new String[] {
      "Verschlüsselung: ",
      "Integrität: ",
      "Zurechnung: ",
      "Beweisbarkeit: "
    };
    /** Hints.*/
    String[] set=new String[] {
      "ja, ",
      "nein, "
    };
    /** Hints.*/
    String[] done=new String[] {
      "(Wunsch durchgesetzt)",
      "(Wunsch nicht durchgesetzt)",
      "(in Aushandlung nachgegeben)"
    };
    /**
     * Returns a hint.
     */
    public String getToolTipText(MouseEvent e) {
      // Builds the tooltip; for a security cell it names the hovered quarter, whether its
      // mechanism is used and which color state it has.
      String tip=null;
      Point p = e.getPoint();
      // rowAtPoint returns -1 below the last row; the model then returns itself and the plain
      // toString branch is used.
      int rowIndex = rowAtPoint(p);
      int colIndex = columnAtPoint(p);
      int realColumnIndex = convertColumnIndexToModel(colIndex);
      TableModel tm=getModel();
      TableColumnModel tcm=getColumnModel();
      TableColumn tc=tcm.getColumn(colIndex);
      int x=0;
      // Sums the widths of the view columns left of the hovered one, so x becomes the offset
      // inside the cell.
      for(int j=0;j < colIndex;j++) {
        x+=tcm.getColumn(j).getWidth();
      }
      x=p.x-x;
      // The model column is used for the value, so reordered columns still find the context.
      Object value=tm.getValueAt(rowIndex,realColumnIndex);
      if(value instanceof Context) {
        int w=tc.getWidth();
        int c;
        boolean k;
        int j;
        //which quarter of the security cell is pointed at
        c=(x < w/2)?((x < w/4)?(0):(1)):((x < w*3/4)?(2):(3));
        // The renderer is taken from the table, so any other renderer falls back to the default
        // tooltip.
        TableCellRenderer tcr=getCellRenderer(rowIndex,colIndex);
        if(tcr instanceof ContextRenderer) {
          ContextRenderer cr=(ContextRenderer)tcr;
          // k and j are read from the shared renderer fields, set here for the hovered row's
          // context, in the same quarter order in which the renderer paints its colors.
          cr.update((Context)value);
          k=(c < 2)?((c == 0)?(cr.useConf):(cr.useInte)):
            ((c == 2)?(cr.useAccs):(cr.useAcca));
          j=(c < 2)?((c == 0)?(cr.dconf):(cr.dinte)):
            ((c == 2)?(cr.daccs):(cr.dacca));
          // Example: in an 80 pixel cell, x=30 is at least 20 and below 40, so c is 1 and the hint
          // starts with targets[1].
          String target=targets[c];
          target+=(k)?(set[0]):(set[1]);
          target+=done[j];
          tip=target;
        }
        else {
          tip=super.getToolTipText(e);
        }
      }
      else {
        // Values that are not contexts become the tooltip text as they are.
        tip=value.toString();
      }
      return tip;
    }
  }

  /**
   * Widget fields created by initComponents; each is null until it runs, which is why the
   * constructor calls it before using them.
   */
  private JMenuItem aboutItem;
  private JMenuItem adminItem;
  private JLabel authorLabel;
  private JMenuItem baseItem;
  private JMenuItem certificateItem;
  private JMenu configMenu;
  private JMenuItem connectionItem;
  private JButton disconnectButton;
  private JMenuItem exitItem;
  private JMenu fileMenu;
  private JMenuItem helpItem;
  private JMenu helpMenu;
  private JMenu idmanMenu;
  private JPanel jPanel1;
  private JPanel jPanel3;
  private JPanel jPanel4;
  private JScrollPane jScrollPane3;
  private JScrollPane jScrollPane4;
  private JSplitPane jSplitPane1;
  /**
   * Declared as JTable but holds the HintedTable created in initComponents, which supplies the
   * tooltips.
   */
  private JTable connectionTable;
  private JTable logTable;
  private JLabel logoLabel;
  private JMenuBar menuBar;
  private JLabel programLabel;
  private JMenu psmanMenu;
  private JMenuItem remoteItem;
  private JMenuItem rulesItem;
  private JMenuItem sendItem;
  private JButton showButton;
  private JMenu ssonetMenu;
  private JLabel statusLabel;

}
