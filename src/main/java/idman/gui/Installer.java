/*
 * Runs a step-by-step setup window that configures a database connection, can fill the database
 * with starting data, stores a trust authority's certificate and a personal identity, and writes a
 * default rule set. Each card of a CardLayout is one step. The "Weiter" buttons of the steps that
 * touch the database start a low-priority worker thread that runs this same Runnable, and run()
 * picks its branch by comparing the current thread with the stored thread fields. Workers never
 * switch cards themselves: they set panelName and post this object to the event thread with
 * invokeLater, where run() falls through to its last branch and shows that card. A shared
 * Properties object carries settings between steps and is persisted through Configuration.
 */
package idman.gui;

import idman.dbi.Database;
import idman.dbi.Init;
import idman.util.Configuration;

import java.util.Properties;

import psman.data.Certificate;
import psman.data.Chain;
import psman.data.Pseudonym;
import psman.data.PseudonymType;
import psman.data.PublicKey;
import psman.data.Rule;
import psman.data.SecretKey;
import psman.data.TPartner;
import psman.dbi.DBI;

public class Installer
extends javax.swing.JFrame
implements java.awt.event.ActionListener, java.lang.Runnable {

 /**
  * Settings shared by all steps. The constructor adds defaults for missing PKI and RMI entries.
  * The database step replaces this reference with the one Configuration returns after saving, and
  * later steps write host, port and remote entries into it.
  */
 protected java.util.Properties settings = null;
 /**
  * Layout of mainPanel, cached so that every card switch calls show with one of the card names
  * registered in initComponents.
  */
 protected java.awt.CardLayout cardLayout = null;

 /**
  * Preference panels placed in the center of their cards; the worker branches of run() read their
  * input and write loaded certificates and reuse flags back into them.
  */
 protected DatabasePreferences databasePreferences = null;
 protected AuthorityPreferences authorityPreferences = null;
 protected PersonPreferences personPreferences = null;
 protected RulePreferences rulePreferences = null;
 protected RemotePreferences remotePreferences = null;

 /**
  * Each step's thread is non-null from its start until its branch in run() finishes.
  * actionPerformed starts a new one only while the field is null, so a second click during work is
  * ignored, and run() identifies its task by comparing Thread.currentThread() with these fields.
  */
 protected Thread initThread = null;
 protected Thread databaseThread = null;

 protected Thread authorityThread = null;
 protected Thread personThread = null;
 protected Thread pseudonymsThread = null;
 protected Thread remoteThread = null;

 /**
  * Card name that the next event-thread call of run() shows; a worker sets it immediately before
  * each invokeLater.
  */
 protected String panelName = null;

 static {
  // Registers the Bouncy Castle provider under the name "BC" when the class is initialized, and
  // only if no provider of that name is installed yet, so this happens before any instance exists.
  if (java.security.Security.getProvider("BC") == null) {
   java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
  }
 }

 /**
  * The frame's components are built first, because the buttons that get listeners here are only
  * created by initComponents. Defaults are written into settings before the preference panels are
  * constructed, so the panels receive a Properties object that already holds them.
  */
 public Installer(java.util.Properties settings) {
  super("Installation und Konfiguration");

  initComponents();
  pack();

  this.settings = settings;

  getContentPane().setBackground(new java.awt.Color(100, 110, 255));

  // The cast holds because initComponents gives mainPanel a CardLayout.
  cardLayout = (java.awt.CardLayout)mainPanel.getLayout();
  cardLayout.show(mainPanel, "welcome");

  // Every navigation button reports to the same actionPerformed, which tells them apart by event
  // source.
  welcomeContinue.addActionListener(this);

  databaseContinue.addActionListener(this);
  initContinue.addActionListener(this);

  authorityContinue.addActionListener(this);

  personContinue.addActionListener(this);
  pseudonymsContinue.addActionListener(this);

  remoteContinue.addActionListener(this);

  finishClose.addActionListener(this);

  welcomeAbort.addActionListener(this);
  databaseAbort.addActionListener(this);
  initAbort.addActionListener(this);
  authorityAbort.addActionListener(this);
  personAbort.addActionListener(this);
  pseudonymsAbort.addActionListener(this);
  remoteAbort.addActionListener(this);

  databaseBack.addActionListener(this);
  initBack.addActionListener(this);
  authorityBack.addActionListener(this);
  personBack.addActionListener(this);
  pseudonymsBack.addActionListener(this);
  remoteBack.addActionListener(this);
  finishBack.addActionListener(this);

  String tmp = null;

  // A missing or empty value is replaced: a pki.port of "" becomes "7777", while any non-empty
  // value, even a non-numeric one, is kept.
  tmp = settings.getProperty("pki.port");
  if ((tmp == null)||(tmp.length() == 0)) {
   settings.setProperty("pki.port", "7777");
  }
  tmp = settings.getProperty("pki.host");
  if ((tmp == null)||(tmp.length() == 0)) {
   settings.setProperty("pki.host", "localhost");
  }

  tmp = settings.getProperty("rmi.registry");
  if ((tmp == null)||(tmp.length() == 0)) {
   settings.setProperty("rmi.registry", "localhost");
  }

  // All five panels receive the same settings object that now holds the defaults.
  databasePreferences = new DatabasePreferences(settings);
  authorityPreferences = new AuthorityPreferences(settings);
  personPreferences = new PersonPreferences(settings);
  rulePreferences = new RulePreferences(settings);
  remotePreferences = new RemotePreferences(settings);

  // The button bars occupy "South" of each card, so each preference panel fills the center; the
  // rule panel goes on the pseudonyms card.
  databasePanel.add(databasePreferences, "Center");
  pseudonymsPanel.add(rulePreferences, "Center");
  authorityPanel.add(authorityPreferences, "Center");
  personPanel.add(personPreferences, "Center");
  remotePanel.add(remotePreferences, "Center");
 }

 /**
  * Creates and lays out the nine cards of mainPanel (welcome, database, init, authority, person,
  * pseudonyms, remote, finish and working), with a title label above and a footer label below in a
  * GridBagLayout.
  */
 private void initComponents() {//GEN-BEGIN:initComponents
  jLabel1 = new javax.swing.JLabel();
  mainPanel = new javax.swing.JPanel();
  welcomePanel = new javax.swing.JPanel();
  welcomeLabel1 = new javax.swing.JLabel();
  welcomeLabel2 = new javax.swing.JLabel();
  welcomeLabel3 = new javax.swing.JLabel();
  jPanel13 = new javax.swing.JPanel();
  jPanel14 = new javax.swing.JPanel();
  welcomeContinue = new javax.swing.JButton();
  welcomeAbort = new javax.swing.JButton();
  databasePanel = new javax.swing.JPanel();
  jPanel1 = new javax.swing.JPanel();
  databaseBack = new javax.swing.JButton();
  databaseContinue = new javax.swing.JButton();
  databaseAbort = new javax.swing.JButton();
  initPanel = new javax.swing.JPanel();
  jPanel3 = new javax.swing.JPanel();
  initBack = new javax.swing.JButton();
  initContinue = new javax.swing.JButton();
  initAbort = new javax.swing.JButton();
  jPanel4 = new javax.swing.JPanel();
  jLabel3 = new javax.swing.JLabel();
  jLabel4 = new javax.swing.JLabel();
  initDo = new javax.swing.JCheckBox();
  jLabel5 = new javax.swing.JLabel();
  jPanel5 = new javax.swing.JPanel();
  authorityPanel = new javax.swing.JPanel();
  jPanel8 = new javax.swing.JPanel();
  authorityBack = new javax.swing.JButton();
  authorityContinue = new javax.swing.JButton();
  authorityAbort = new javax.swing.JButton();
  personPanel = new javax.swing.JPanel();
  jPanel7 = new javax.swing.JPanel();
  personBack = new javax.swing.JButton();
  personContinue = new javax.swing.JButton();
  personAbort = new javax.swing.JButton();
  pseudonymsPanel = new javax.swing.JPanel();
  jPanel15 = new javax.swing.JPanel();
  pseudonymsBack = new javax.swing.JButton();
  pseudonymsContinue = new javax.swing.JButton();
  pseudonymsAbort = new javax.swing.JButton();
  remotePanel = new javax.swing.JPanel();
  jPanel9 = new javax.swing.JPanel();
  remoteBack = new javax.swing.JButton();
  remoteContinue = new javax.swing.JButton();
  remoteAbort = new javax.swing.JButton();
  finishPanel = new javax.swing.JPanel();
  jPanel16 = new javax.swing.JPanel();
  finishBack = new javax.swing.JButton();
  finishClose = new javax.swing.JButton();
  jPanel2 = new javax.swing.JPanel();
  finishLabel1 = new javax.swing.JLabel();
  finishLabel2 = new javax.swing.JLabel();
  finishLabel3 = new javax.swing.JLabel();
  workingPanel = new javax.swing.JPanel();
  workingLabel1 = new javax.swing.JLabel();
  workingLabel2 = new javax.swing.JLabel();
  jLabel2 = new javax.swing.JLabel();

  getContentPane().setLayout(new java.awt.GridBagLayout());

  // The window ignores the default close action; the listener routes closing to exitForm, which
  // ends the JVM.
  setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
  addWindowListener(new java.awt.event.WindowAdapter() {
   public void windowClosing(java.awt.event.WindowEvent evt) {
    exitForm(evt);
   }
  });

  jLabel1.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 24));
  jLabel1.setForeground(java.awt.Color.white);
  jLabel1.setText("Identitätsmanager - Konfiguration");
  java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
  gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
  gridBagConstraints1.insets = new java.awt.Insets(20, 20, 20, 20);
  getContentPane().add(jLabel1, gridBagConstraints1);

  // The names passed to add for each card below are the keys used by every cardLayout.show call.
  mainPanel.setLayout(new java.awt.CardLayout());

  welcomePanel.setLayout(new java.awt.GridBagLayout());

  welcomeLabel1.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 18));
  welcomeLabel1.setText("Willkommen bei der Installation und");
  java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
  gridBagConstraints2.gridx = 0;
  gridBagConstraints2.gridy = 0;
  gridBagConstraints2.insets = new java.awt.Insets(50, 5, 5, 5);
  welcomePanel.add(welcomeLabel1, gridBagConstraints2);

  welcomeLabel2.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 18));
  welcomeLabel2.setText("Konfiguration des Identitätsmanagers");
  gridBagConstraints2 = new java.awt.GridBagConstraints();
  gridBagConstraints2.gridx = 0;
  gridBagConstraints2.gridy = 1;
  gridBagConstraints2.insets = new java.awt.Insets(5, 5, 5, 5);
  welcomePanel.add(welcomeLabel2, gridBagConstraints2);

  welcomeLabel3.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 14));
  welcomeLabel3.setText("Drücken sie Weiter um das Programm fortzusetzen.");
  gridBagConstraints2 = new java.awt.GridBagConstraints();
  gridBagConstraints2.gridx = 0;
  gridBagConstraints2.gridy = 2;
  gridBagConstraints2.insets = new java.awt.Insets(50, 5, 5, 5);
  welcomePanel.add(welcomeLabel3, gridBagConstraints2);

  jPanel13.setLayout(new java.awt.BorderLayout());

  jPanel14.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

  welcomeContinue.setText("Weiter >");
  jPanel14.add(welcomeContinue);

  welcomeAbort.setText("Abbrechen");
  jPanel14.add(welcomeAbort);

  jPanel13.add(jPanel14, "South");

  gridBagConstraints2 = new java.awt.GridBagConstraints();
  gridBagConstraints2.gridx = 0;
  gridBagConstraints2.gridy = 4;
  gridBagConstraints2.fill = java.awt.GridBagConstraints.BOTH;
  gridBagConstraints2.weightx = 10.0;
  gridBagConstraints2.weighty = 10.0;
  welcomePanel.add(jPanel13, gridBagConstraints2);

  mainPanel.add(welcomePanel, "welcome");

  databasePanel.setLayout(new java.awt.BorderLayout());

  jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

  databaseBack.setText("< Zurück");
  jPanel1.add(databaseBack);

  databaseContinue.setText("Weiter >");
  jPanel1.add(databaseContinue);

  databaseAbort.setText("Abbrechen");
  jPanel1.add(databaseAbort);

  databasePanel.add(jPanel1, "South");

  mainPanel.add(databasePanel, "database");

  initPanel.setLayout(new java.awt.BorderLayout());

  jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

  initBack.setText("< Zurück");
  jPanel3.add(initBack);

  initContinue.setText("Weiter >");
  jPanel3.add(initContinue);

  initAbort.setText("Abbrechen");
  jPanel3.add(initAbort);

  initPanel.add(jPanel3, "South");

  jPanel4.setLayout(new java.awt.GridBagLayout());

  jPanel4.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), "Datenbank initialisieren"));
  jLabel3.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 14));
  jLabel3.setText("Markieren sie dieses Feld, um die Datenbank");
  java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
  gridBagConstraints3.gridx = 0;
  gridBagConstraints3.gridy = 0;
  gridBagConstraints3.insets = new java.awt.Insets(5, 5, 5, 5);
  jPanel4.add(jLabel3, gridBagConstraints3);

  jLabel4.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 14));
  jLabel4.setText("mit sinnvollen Startwerten zu füllen.");
  gridBagConstraints3 = new java.awt.GridBagConstraints();
  gridBagConstraints3.gridx = 0;
  gridBagConstraints3.gridy = 1;
  gridBagConstraints3.insets = new java.awt.Insets(0, 5, 5, 5);
  jPanel4.add(jLabel4, gridBagConstraints3);

  // The box starts unselected. The database step selects it when the database lacks initial data,
  // and the init step reads it to decide whether to run Init.initialize.
  initDo.setForeground(java.awt.Color.red);
  initDo.setText("Datenbank initialisieren");
  gridBagConstraints3 = new java.awt.GridBagConstraints();
  gridBagConstraints3.gridx = 0;
  gridBagConstraints3.gridy = 2;
  gridBagConstraints3.insets = new java.awt.Insets(15, 15, 15, 15);
  jPanel4.add(initDo, gridBagConstraints3);

  jLabel5.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 14));
  jLabel5.setText("ACHTUNG: Dies löscht die bisher in der Datenbank gespeicherten Daten!");
  gridBagConstraints3 = new java.awt.GridBagConstraints();
  gridBagConstraints3.gridx = 0;
  gridBagConstraints3.gridy = 3;
  gridBagConstraints3.insets = new java.awt.Insets(5, 5, 5, 5);
  jPanel4.add(jLabel5, gridBagConstraints3);

  gridBagConstraints3 = new java.awt.GridBagConstraints();
  gridBagConstraints3.gridx = 0;
  gridBagConstraints3.fill = java.awt.GridBagConstraints.BOTH;
  gridBagConstraints3.weighty = 10.0;
  jPanel4.add(jPanel5, gridBagConstraints3);

  initPanel.add(jPanel4, "Center");

  mainPanel.add(initPanel, "init");

  authorityPanel.setLayout(new java.awt.BorderLayout());

  jPanel8.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

  authorityBack.setText("< Zurück");
  jPanel8.add(authorityBack);

  authorityContinue.setText("Weiter >");
  jPanel8.add(authorityContinue);

  authorityAbort.setText("Abbrechen");
  jPanel8.add(authorityAbort);

  authorityPanel.add(jPanel8, "South");

  mainPanel.add(authorityPanel, "authority");

  personPanel.setLayout(new java.awt.BorderLayout());

  jPanel7.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

  personBack.setText("< Zurück");
  jPanel7.add(personBack);

  personContinue.setText("Weiter >");
  jPanel7.add(personContinue);

  personAbort.setText("Abbrechen");
  jPanel7.add(personAbort);

  personPanel.add(jPanel7, "South");

  mainPanel.add(personPanel, "person");

  pseudonymsPanel.setLayout(new java.awt.BorderLayout());

  jPanel15.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

  pseudonymsBack.setText("< Zurück");
  jPanel15.add(pseudonymsBack);

  pseudonymsContinue.setText("Weiter >");
  jPanel15.add(pseudonymsContinue);

  pseudonymsAbort.setText("Abbrechen");
  jPanel15.add(pseudonymsAbort);

  pseudonymsPanel.add(jPanel15, "South");

  mainPanel.add(pseudonymsPanel, "pseudonyms");

  remotePanel.setLayout(new java.awt.BorderLayout());

  jPanel9.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

  remoteBack.setText("< Zurück");
  jPanel9.add(remoteBack);

  remoteContinue.setText("Weiter >");
  jPanel9.add(remoteContinue);

  remoteAbort.setText("Abbrechen");
  jPanel9.add(remoteAbort);

  remotePanel.add(jPanel9, "South");

  mainPanel.add(remotePanel, "remote");

  finishPanel.setLayout(new java.awt.BorderLayout());

  jPanel16.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

  finishBack.setText("< Zurück");
  jPanel16.add(finishBack);

  finishClose.setText("Beenden");
  jPanel16.add(finishClose);

  finishPanel.add(jPanel16, "South");

  jPanel2.setLayout(new java.awt.GridBagLayout());

  finishLabel1.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 18));
  finishLabel1.setText("Konfiguration erfolgreich");
  java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
  gridBagConstraints4.gridx = 0;
  gridBagConstraints4.gridy = 0;
  gridBagConstraints4.insets = new java.awt.Insets(50, 5, 5, 5);
  jPanel2.add(finishLabel1, gridBagConstraints4);

  finishLabel2.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 18));
  finishLabel2.setText("abgeschlossen.");
  gridBagConstraints4 = new java.awt.GridBagConstraints();
  gridBagConstraints4.gridx = 0;
  gridBagConstraints4.gridy = 1;
  gridBagConstraints4.insets = new java.awt.Insets(5, 5, 5, 5);
  jPanel2.add(finishLabel2, gridBagConstraints4);

  finishLabel3.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 14));
  finishLabel3.setText("Drücken sie Beenden um das Programm zu schliessen.");
  gridBagConstraints4 = new java.awt.GridBagConstraints();
  gridBagConstraints4.gridx = 0;
  gridBagConstraints4.gridy = 2;
  gridBagConstraints4.insets = new java.awt.Insets(50, 5, 5, 5);
  jPanel2.add(finishLabel3, gridBagConstraints4);

  finishPanel.add(jPanel2, "North");

  mainPanel.add(finishPanel, "finish");

  workingPanel.setLayout(new java.awt.GridBagLayout());

  workingLabel1.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 18));
  workingLabel1.setText("Bearbeitung läuft.");
  java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
  gridBagConstraints5.gridx = 0;
  gridBagConstraints5.gridy = 0;
  gridBagConstraints5.insets = new java.awt.Insets(50, 5, 5, 5);
  workingPanel.add(workingLabel1, gridBagConstraints5);

  workingLabel2.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 18));
  workingLabel2.setText("Bitte haben sie einen Moment Geduld.");
  gridBagConstraints5 = new java.awt.GridBagConstraints();
  gridBagConstraints5.gridx = 0;
  gridBagConstraints5.gridy = 1;
  gridBagConstraints5.insets = new java.awt.Insets(5, 5, 50, 5);
  workingPanel.add(workingLabel2, gridBagConstraints5);

  // No button leads to this card; the workers show it while they run.
  mainPanel.add(workingPanel, "working");

  gridBagConstraints1 = new java.awt.GridBagConstraints();
  gridBagConstraints1.gridx = 0;
  gridBagConstraints1.gridy = 1;
  gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
  gridBagConstraints1.insets = new java.awt.Insets(5, 5, 5, 5);
  gridBagConstraints1.weightx = 10.0;
  gridBagConstraints1.weighty = 10.0;
  // Weights of 10 let the card area take all extra space, while the title and footer rows keep
  // their preferred heights.
  getContentPane().add(mainPanel, gridBagConstraints1);

  jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
  jLabel2.setText("(c) 2001-2002 Jane Doe");
  gridBagConstraints1 = new java.awt.GridBagConstraints();
  gridBagConstraints1.gridx = 0;
  gridBagConstraints1.gridy = 2;
  gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
  gridBagConstraints1.insets = new java.awt.Insets(5, 5, 5, 5);
  getContentPane().add(jLabel2, gridBagConstraints1);

 }//GEN-END:initComponents

 /** Exits the application */
 final void exitForm(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_exitForm
  // Ends the whole JVM with status 0, as the Beenden button and every Abbrechen button do.
  System.exit(0);
 }//GEN-LAST:event_exitForm

 /**
  * Starts the wizard with the stored settings, sizes the window to the screen minus 140 by 70
  * pixels and centers it: on a 1024 by 768 screen that gives 884 by 698 at position 70, 35.
  */
 public static void main(String args[]) {
  java.util.Properties settings = Configuration.getSettings();
  Installer installer = new Installer(settings);
  java.awt.Dimension d = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
  installer.setSize(d.width-140, d.height-70);
  java.awt.Dimension i = installer.getSize();
  installer.setLocation((d.width - i.width)/2, (d.height - i.height)/2);
  installer.show();
  // Creates a cfg directory relative to the working directory if it is absent; this runs after the
  // window is already visible.
  if (!(new java.io.File("cfg")).exists()) {
   (new java.io.File("cfg")).mkdir();
  }
  // Looks for base.xml at the classpath root and only warns when it is missing; the wizard
  // continues either way.
  if (installer.getClass().getResourceAsStream("/base.xml") == null) {
   String [] arr = { "Datei \"base.xml\" nicht gefunden.",
    "Die Initialisierung der Datenbank wird ",
    "fehlschlagen." };
   javax.swing.JOptionPane.showMessageDialog(installer, arr);
  }
 }

 // Variables declaration - do not modify//GEN-BEGIN:variables
 private javax.swing.JLabel jLabel1;
 private javax.swing.JPanel mainPanel;
 private javax.swing.JPanel welcomePanel;
 private javax.swing.JLabel welcomeLabel1;
 private javax.swing.JLabel welcomeLabel2;
 private javax.swing.JLabel welcomeLabel3;
 private javax.swing.JPanel jPanel13;
 private javax.swing.JPanel jPanel14;
 private javax.swing.JButton welcomeContinue;
 private javax.swing.JButton welcomeAbort;
 private javax.swing.JPanel databasePanel;
 private javax.swing.JPanel jPanel1;
 private javax.swing.JButton databaseBack;
 private javax.swing.JButton databaseContinue;
 private javax.swing.JButton databaseAbort;
 private javax.swing.JPanel initPanel;
 private javax.swing.JPanel jPanel3;
 private javax.swing.JButton initBack;
 private javax.swing.JButton initContinue;
 private javax.swing.JButton initAbort;
 private javax.swing.JPanel jPanel4;
 private javax.swing.JLabel jLabel3;
 private javax.swing.JLabel jLabel4;
 private javax.swing.JCheckBox initDo;
 private javax.swing.JLabel jLabel5;
 private javax.swing.JPanel jPanel5;
 private javax.swing.JPanel authorityPanel;
 private javax.swing.JPanel jPanel8;
 private javax.swing.JButton authorityBack;
 private javax.swing.JButton authorityContinue;
 private javax.swing.JButton authorityAbort;
 private javax.swing.JPanel personPanel;
 private javax.swing.JPanel jPanel7;
 private javax.swing.JButton personBack;
 private javax.swing.JButton personContinue;
 private javax.swing.JButton personAbort;
 private javax.swing.JPanel pseudonymsPanel;
 private javax.swing.JPanel jPanel15;
 private javax.swing.JButton pseudonymsBack;
 private javax.swing.JButton pseudonymsContinue;
 private javax.swing.JButton pseudonymsAbort;
 private javax.swing.JPanel remotePanel;
 private javax.swing.JPanel jPanel9;
 private javax.swing.JButton remoteBack;
 private javax.swing.JButton remoteContinue;
 private javax.swing.JButton remoteAbort;
 private javax.swing.JPanel finishPanel;
 private javax.swing.JPanel jPanel16;
 private javax.swing.JButton finishBack;
 private javax.swing.JButton finishClose;
 private javax.swing.JPanel jPanel2;
 private javax.swing.JLabel finishLabel1;
 private javax.swing.JLabel finishLabel2;
 private javax.swing.JLabel finishLabel3;
 private javax.swing.JPanel workingPanel;
 private javax.swing.JLabel workingLabel1;
 private javax.swing.JLabel workingLabel2;
 private javax.swing.JLabel jLabel2;
 // End of variables declaration//GEN-END:variables

 public void actionPerformed(java.awt.event.ActionEvent evt) {
  Object src = evt.getSource();

  if (src == welcomeContinue) {
   // Nothing is checked on the welcome card, so no worker is needed.
   cardLayout.show(mainPanel, "database");
  } else if ((src == databaseContinue)&&(databaseThread == null)) {
   databaseThread = new Thread(this);
   databaseThread.setPriority(3);
   databaseThread.start();
  } else if ((src == initContinue)&&(initThread == null)) {
   initThread = new Thread(this);
   initThread.setPriority(3);
   initThread.start();
  } else if ((src == authorityContinue)&&(authorityThread == null)) {
   authorityThread = new Thread(this);
   authorityThread.setPriority(3);
   authorityThread.start();
  } else if ((src == personContinue)&&(personThread == null)) {
   personThread = new Thread(this);
   personThread.setPriority(3);
   personThread.start();
  } else if ((src == pseudonymsContinue)&&(pseudonymsThread == null)) {
   pseudonymsThread = new Thread(this);
   pseudonymsThread.setPriority(3);
   pseudonymsThread.start();
  } else if ((src == remoteContinue)&&(remoteThread == null)) {
   remoteThread = new Thread(this);
   remoteThread.setPriority(3);
   remoteThread.start();
  } else if (src == finishBack) {
   cardLayout.show(mainPanel, "remote");
  } else if (src == remoteBack) {
   cardLayout.show(mainPanel, "person");
  } else if (src == personBack) {
   cardLayout.show(mainPanel, "authority");
  } else if (src == authorityBack) {
   cardLayout.show(mainPanel, "init");
  } else if (src == initBack) {
   cardLayout.show(mainPanel, "database");
  } else if (src == databaseBack) {
   cardLayout.show(mainPanel, "welcome");
  } else if (src == finishClose) {
   System.exit(0);
  } else if (src == welcomeAbort) {
   System.exit(0);
  } else if (src == databaseAbort) {
   System.exit(0);
  } else if (src == initAbort) {
   System.exit(0);
  } else if (src == authorityAbort) {
   System.exit(0);
  } else if (src == personAbort) {
   System.exit(0);
  } else if (src == pseudonymsAbort) {
   System.exit(0);
  } else if (src == remoteAbort) {
   System.exit(0);
  }
 }

 /**
  * Serves two roles. On a worker thread it performs the step whose thread field equals the current
  * thread. On the event thread, where no field matches, it only shows the card named by panelName.
  * Each worker branch clears its own thread field around posting the next card, which lets the
  * same button start the step again.
  */
 public void run() {
  Thread me = Thread.currentThread();

  // Initial-data step: if the box is checked, the database is filled through Init.initialize with
  // the current settings; otherwise the step only moves on to the authority card.
  if (me == initThread) {
   if (initDo.isSelected()) {
    // The working card is posted before the long call so it is visible while initialization runs.
    panelName = "working";
    javax.swing.SwingUtilities.invokeLater(this);
    try {
     Init.initialize(settings);
     // Clearing the box means going back and continuing again does not wipe the data a second
     // time. The stored authority and identity stop being reusable because initialization replaced
     // the database contents.
     initDo.setSelected(false);
     authorityPreferences.setReusable(false);
     personPreferences.setReusable(false);
     // The field is cleared before the card switch is posted, so the event-thread call of run()
     // and any new click both see the step as finished.
     initThread = null;
     panelName = "authority";
     javax.swing.SwingUtilities.invokeLater(this);
    } catch (java.lang.Exception e) {
     // On failure the wizard returns to the database card rather than the init card, so the
     // connection settings can be corrected.
     String [] arr = new String[]{ "Es ist ein Fehler aufgetreten:",
      e.toString(),
      e.getMessage() };
     e.printStackTrace();
     javax.swing.JOptionPane.showMessageDialog(this, arr);
     initThread = null;
     panelName = "database";
     javax.swing.SwingUtilities.invokeLater(this);
    }
   } else {
    initThread = null;
    panelName = "authority";
    javax.swing.SwingUtilities.invokeLater(this);
   }
  } else if (me == databaseThread) {
   panelName = "working";
   javax.swing.SwingUtilities.invokeLater(this);

   java.util.Properties props = new java.util.Properties();

   boolean connectable = false;
   boolean initialized = false;
   // Never changes in this method, so the result dialog appears only when the database is
   // reachable but not initialized.
   boolean silentOk = true;
   boolean hasPerson = false;
   boolean hasRoot = false;
   java.lang.Exception e = null;

   DBI dbi = null;
   PseudonymType pseu = null;
   psman.data.Type type = null;
   String [][] tmp = databasePreferences.getSettings();
   for (int i=0; i<tmp.length; i++) {
    props.setProperty(tmp[i][0], tmp[i][1]);
   }
   try {
    dbi = (DBI)Class.forName(props.getProperty("dbi.driverClass")).newInstance();
    java.util.Properties dbsettings = new java.util.Properties();
    dbsettings.setProperty("username", props.getProperty("dbi.username"));
    dbsettings.setProperty("password", props.getProperty("dbi.password"));
    dbsettings.setProperty("hostname", props.getProperty("dbi.hostname"));
    dbsettings.setProperty("database", props.getProperty("dbi.database"));
    dbsettings.setProperty("port", props.getProperty("dbi.port"));
    dbsettings.setProperty("filename", props.getProperty("dbi.filename"));
    dbi.connect(dbsettings);
    connectable = true;
    try {
     // The getName call throws a NullPointerException when no "personal" type is returned, so
     // initialized becomes true only for a non-null result; any exception leaves it false.
     pseu = dbi.selectPseudonymType("personal");
     pseu.getName();
     initialized = true;
    } catch (java.lang.Exception ex) { }
    if (initialized) {
     try {
      // Same probe for the authority type. hasRoot is set once selectTPartner returns without
      // throwing, and hasPerson once selectPseudonym does, so a failure at any call leaves the
      // later flags false.
      type = dbi.selectType("Identitätstreuhänder");
      type.getName();
      dbi.selectTPartner(type);
      hasRoot = true;
      dbi.selectPseudonym(pseu);
      hasPerson = true;
     } catch (java.lang.Exception ex) { }
    }
   } catch (java.lang.Exception ex) {
    // Reached when loading the driver class or connecting fails. Any later failure inside this try
    // is caught by the inner blocks, so e is non-null whenever connectable is false.
    connectable = false;
    initialized = false;
    e = ex;
   } finally {
    try {
     // Disconnect runs on every path and its exceptions are swallowed, including the one thrown
     // when the driver class never loaded and dbi is still null.
     dbi.disconnect();
    } catch (java.lang.Exception ex) { }
   }

   // An uninitialized database pre-selects the init checkbox; the reuse flags tell the authority
   // and person panels whether stored entries exist.
   initDo.setSelected(!initialized);
   authorityPreferences.setReusable(hasRoot);
   personPreferences.setReusable(hasPerson);

   if (connectable) {
    if ((!silentOk)||(!initialized)) {
     String [] arr = new String[]{ "Verbindung konnte hergestellt werden.",
      (initialized) ? "Datenbank ist bereit." : "Datenbank ist nicht initialisiert." };
     javax.swing.JOptionPane.showMessageDialog(this, arr);
    }
    // Only a reachable configuration is saved. The field is then re-read, so later steps use the
    // settings Configuration now returns.
    Configuration.setSettings(props, true);
    this.settings = Configuration.getSettings();

    // read in certificate and all other stuff if there...
    try {
     // When an authority exists, the stored entries are loaded through a separate Database handle:
     // the first trust partner of the authority type, its public key and that key's certificates.
     // The first certificate, parsed as X.509, becomes the authority shown in its panel; without
     // any certificate both panels are cleared and marked not reusable.
     if (hasRoot) {
      dbi = Database.getDBI(settings);

      // authority
      type = dbi.selectType("Identitätstreuhänder");
      type.getName();
      TPartner partner = dbi.selectTPartner(type)[0];
      PublicKey pkey = partner.getPublicKey();
      Certificate [] cert = dbi.selectCertificate(pkey, false);
      // read in certificate
      if (cert.length > 0) {
       java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
       java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(cert[0].getValue());
       java.security.cert.X509Certificate auth = (java.security.cert.X509Certificate)cf.generateCertificate(bais);
       authorityPreferences.setAuthority(auth);

       Pseudonym [] ppseudonym = null;

       // personal
       if (hasPerson) {
        pseu = dbi.selectPseudonymType("personal");
        ppseudonym = dbi.selectPseudonym(pseu);
        Pseudonym pPseudonym = ppseudonym[0];
        // take first as default
        String CN = settings.getProperty("mngt.certificate.subjectCN");
        for (int i=0; i<ppseudonym.length; i++) {
         if (ppseudonym[i].getName().equals(CN)) {
          pPseudonym = ppseudonym[i];
          break;
         }
        }
        // read all from database
        SecretKey sk = pPseudonym.getMasterKey();
        PublicKey pk = dbi.selectPublicKey(sk.getID());
        cert = dbi.selectCertificate(pk, false);

        // read in certificate
        if (cert.length > 0) {
         bais = new java.io.ByteArrayInputStream(cert[0].getValue());
         java.security.cert.X509Certificate iden = (java.security.cert.X509Certificate)cf.generateCertificate(bais);
         personPreferences.setIdentity(iden);
        } else {
         hasPerson = false;
         personPreferences.setIdentity(null);
         personPreferences.setReusable(false);
        }
       }
      } else {
       hasRoot = false;
       hasPerson = false;
       authorityPreferences.setAuthority(null);
       authorityPreferences.setReusable(false);
       personPreferences.setIdentity(null);
       personPreferences.setReusable(false);
      }
     }
    } catch (java.lang.Exception ex) {
     // A failure while loading the stored certificates is only printed; the step still moves on to
     // the init card.
     ex.printStackTrace();
    } finally {
     try {
      // Called on every path of this block, even when hasRoot was false and getDBI was never
      // called; its exceptions are ignored.
      Database.ungetDBI();
     } catch (java.lang.Exception ex) { }
    }

    databaseThread = null;
    panelName = "init";
    javax.swing.SwingUtilities.invokeLater(this);
   } else {
    // A connection failure keeps the user on the database card and appends the exception's message
    // to the dialog.
    String [] arr = new String[]{ "Verbindung konnte nicht hergestellt werden.",
     "Einstellungen sind fehlerhaft oder die ",
     "Datenbank ist nich erreichbar.",
     e.getMessage() };
    javax.swing.JOptionPane.showMessageDialog(this, arr);
    databaseThread = null;
    panelName = "database";
    javax.swing.SwingUtilities.invokeLater(this);
   }
  } else if (me == authorityThread) {
   panelName = "working";
   javax.swing.SwingUtilities.invokeLater(this);
   String [] msg = null;
   if (!authorityPreferences.isReusing()) {
    if (authorityPreferences.getHostname().length() == 0) {
     msg = new String [] { "Sie haben keinen Rechnernamen für die",
      "Verbindungsaufnahme zum Identitätstreuhänder",
      "angegeben.",
      "Das Fortsetzen ohne diese Angabe ist unmöglich." };
    } else if ((authorityPreferences.getPort() <= 1)||
               (authorityPreferences.getPort() > 65535)) {
     msg = new String [] { "Sie haben keine gültige Portnummer für die",
      "Verbindungsaufnahme zum Identitätstreuhänder",
      "angegeben.",
      "Das Fortsetzen ohne diese Angabe ist unmöglich." };
    } else {
     if (authorityPreferences.pCertificate == null) {
      msg = new String [] { "Sie haben noch kein Zertifikat importiert.",
       "Das Fortsetzen ohne ein Zertifikat für ",
       "den Identitätstreuhänder ist unmöglich." };
     } else {
      try {
       // store
       DBI dbi = Database.getDBI(settings);
       Certificate pCertificate = authorityPreferences.pCertificate;
       TPartner pTPartner = authorityPreferences.pTPartner;
       PublicKey pPublicKey = authorityPreferences.pPublicKey;
       psman.data.Type pType = authorityPreferences.pType;
       psman.data.Type type = dbi.selectType(pType.getName());
       if (type != null) {
        pType = type;
       } else {
        dbi.insert(pType);
       }
       PublicKey publicKey = dbi.selectPublicKey(pPublicKey.getID());
       if (publicKey != null) {
        pPublicKey = publicKey;
       } else {
        dbi.insert(pPublicKey);
       }
       pTPartner.setPublicKey(pPublicKey);
       TPartner tPartner = dbi.selectTPartner(pTPartner.getName());
       if (tPartner != null) {
        pTPartner = tPartner;
       } else {
        dbi.insert(pTPartner);
       }
       Certificate certificate = dbi.selectCertificate(pCertificate.getID());
       if (certificate != null) {
        pCertificate = certificate;
       } else {
        dbi.insert(pCertificate);
       }
       // Links the key to its certificate, the partner to its type and the certificate to the key;
       // these calls run only after every object exists in the database.
       dbi.insert(pPublicKey, new Certificate[] { pCertificate });
       dbi.insert(pTPartner, new psman.data.Type[] { pType });
       dbi.insert(pCertificate, pPublicKey);
       // ungetDBI is reached only when every statement above succeeded.
       Database.ungetDBI();

       // generate x509 cert
       java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
       java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(pCertificate.getValue());
       java.security.cert.X509Certificate auth = (java.security.cert.X509Certificate)cf.generateCertificate(bais);
       authorityPreferences.setAuthority(auth);
       authorityPreferences.setReusable(true);
      } catch (java.lang.Exception e) {
       msg = new String [] { "Es ist ein Fehler aufgetreten:",
       "Typ: " + e.getClass().toString(),
       "Meldung: " + e.getMessage(),
       "Bitte wiederholen Sie den Vorgang." };
      }
      // Runs whether the storage succeeded or failed, which forces the person step through its
      // full checks again.
      personPreferences.setReusable(false);
     }
    }
   }
   // Any message keeps the user on the authority card. Otherwise host and port go into the
   // in-memory settings and the person card follows.
   if (msg != null) {
    javax.swing.JOptionPane.showMessageDialog(this, msg, "Fehler", javax.swing.JOptionPane.ERROR_MESSAGE);
    panelName = "authority";
    javax.swing.SwingUtilities.invokeLater(this);
   } else {
    settings.setProperty("pki.host", authorityPreferences.getHostname());
    settings.setProperty("pki.port", ""+authorityPreferences.getPort());
    panelName = "person";
    javax.swing.SwingUtilities.invokeLater(this);
   }
   authorityThread = null;
  } else if (me == personThread) {
   panelName = "working";
   javax.swing.SwingUtilities.invokeLater(this);
   String [] msg = null;
   Certificate pCertificate = personPreferences.pCertificate;
   SecretKey pSecretKey = personPreferences.pSecretKey;
   PublicKey pPublicKey = personPreferences.pPublicKey;
   String name = personPreferences.getSubjectCN();
   if (!personPreferences.isReusing()) {
    if (pSecretKey == null) {
     msg = new String [] { "Sie haben keinen privaten Schlüssel.",
      "Bitte starten Sie mit Schritt 1 ",
      "der Pseudonymerzeugung." };
    } else if (pCertificate == null) {
     msg = new String [] { "Sie haben kein Zertifikat importiert.",
      "Bitte wiederholen Sie die Schritte 2-4." };
    } else {
     try {
      // This local settings shadows the field; the subject CN written below goes into this object
      // and is saved through Configuration.
      Properties settings = Configuration.getSettings();
      DBI dbi = Database.getDBI(settings);
      psman.data.Type pType = dbi.selectType("Identitätstreuhänder");
      TPartner [] pTPartner = dbi.selectTPartner(pType);
      boolean valid = false;
      byte [] val = pCertificate.getValue();
      java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
      java.security.KeyFactory kf = java.security.KeyFactory.getInstance("DSA");
      java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate)cf.generateCertificate(new java.io.ByteArrayInputStream(val));
      // The message is set in advance and cleared only when a stored authority key verifies the
      // signature, so a certificate with no matching authority keeps it.
      msg = new String [] { "Das Zertifikat wurde nicht von einem bereits bekannten ",
           "Identitätstreuhänder ausgestellt.",
           "Bitte Importieren Sie erst das zugehörige Zertifikat",
           "des Treuhänders." };
      java.security.PublicKey sPK = null;
      // Each trust partner's key is decoded as an X.509-encoded DSA key. A decoding or
      // verification error just moves on to the next partner, and the loop stops at the first
      // success, so sPK then holds the signer's key.
      for (int i=0; (!valid)&&(i<pTPartner.length); i++) {
       PublicKey pPK = pTPartner[i].getPublicKey();
       try {
        java.security.spec.X509EncodedKeySpec spec = new java.security.spec.X509EncodedKeySpec(pPK.getEncoded());
        sPK = kf.generatePublic(spec);
        cert.verify(sPK);
        valid = true;
        msg = null;
       } catch (java.lang.Exception e) {
        valid = false;
       }
      }
      if (valid) {
       try {
        // checkValidity compares the certificate's validity period with the current system time,
        // which is why the message points at the system clock.
        cert.checkValidity();
       } catch (java.lang.Exception e) {
        valid = false;
        msg = new String [] { "Das Zertifikat ist im Moment nicht gültig.",
         "Bitte stellen Sie sicher, das die Systemuhr",
         "die richtige Uhrzeit liefert.",
         "Sollte diese korrekt arbeiten, lassen Sie",
         "sich bitte ein neues Zertifikat austellen.",
         "Dazu wiederholen Sie die Schritte 2 bis 4." };
       }
      }
      if (valid) {
       // compute id of certificate
       byte [] certId = Certificate.computeID(pPublicKey.getEncoded(), sPK.getEncoded());
       byte [] sId =  PublicKey.computeID(sPK.getEncoded());
       pCertificate = new Certificate(certId, pCertificate.getValue());
       Certificate[] c = new Certificate[]{ pCertificate };

       Pseudonym pseudo = new Pseudonym(name, pSecretKey);
       PseudonymType type = dbi.selectPseudonymType("personal");
       PseudonymType [] personal = new PseudonymType [] { type };

       // The public key, secret key and certificate are each inserted only when no entry with the
       // same ID exists, so a repeated run adds no duplicates.
       if (dbi.selectPublicKey(pPublicKey.getID()) == null) {
        dbi.insert(pPublicKey);
       }
       if (dbi.selectSecretKey(pSecretKey.getID()) == null) {
        dbi.insert(pSecretKey);
       }
       if (dbi.selectCertificate(pCertificate.getID()) == null) {
        dbi.insert(pCertificate);
       }
       dbi.insert(pPublicKey, c);
       dbi.insert(pCertificate, dbi.selectPublicKey(sId));
       // An existing pseudonym with the subject CN is reused instead of inserting a second one;
       // either way it is linked to the personal type.
       Pseudonym pPseudonym = dbi.selectPseudonym(name);
       if (pPseudonym == null) {
        dbi.insert(pseudo);
       } else {
        pseudo = pPseudonym;
       }
       dbi.insert(pseudo, personal);
       // Saving the CN lets the database step pick this pseudonym as the identity on a later run.
       settings.setProperty("mngt.certificate.subjectCN", name);
       Configuration.setSettings(settings, false);
       // generate x509 cert
       java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(val);
       java.security.cert.X509Certificate iden = (java.security.cert.X509Certificate)cf.generateCertificate(bais);
       personPreferences.setIdentity(iden);
       personPreferences.setReusable(true);
      }
      // Reached only when no exception occurred above.
      Database.ungetDBI();
     } catch (java.lang.Exception e) {
      msg = new String [] { "Es ist ein schwerwiegender Fehler aufgetreten.",
       "Fehlerursache: " + e.toString(),
       "Fehlermeldung: " + e.getMessage() };
      e.printStackTrace();
     }
    }
   }
   // Errors keep the user on the person card; success leads to the remote card, not to the
   // pseudonyms card.
   if (msg != null) {
    javax.swing.JOptionPane.showMessageDialog(this, msg, "Fehler", javax.swing.JOptionPane.ERROR_MESSAGE);
    panelName = "person";
    javax.swing.SwingUtilities.invokeLater(this);
   } else {
    panelName = "remote";
    javax.swing.SwingUtilities.invokeLater(this);
   }
   personThread = null;
  } else if (me == pseudonymsThread) {
   // Does no work and moves straight to the remote card.
   pseudonymsThread = null;
   panelName = "remote";
   javax.swing.SwingUtilities.invokeLater(this);
  } else if (me == remoteThread) {
   // Remote step: copies the remote panel's name/value pairs into settings, saves them, then
   // rewrites the rule chains of the table below. Errors are reported in dialogs, but the wizard
   // always ends on the finish card.
   panelName = "working";
   javax.swing.SwingUtilities.invokeLater(this);
   String [][] tmp = remotePreferences.getSettings();
   for (int i=0; i<tmp.length; i++) {
    settings.setProperty(tmp[i][0], tmp[i][1]);
   }
   Configuration.setSettings(settings, false);
   // generate rules
   try {
    // Each row holds a chain name followed by the three values passed to the Rule constructor
    // after chain and rank. Rows of one chain are inserted in table order, so their position
    // becomes their rank. "Pseudonymverwaltung" has 21 rows, and Anonym, Einkauf, Surfen and
    // Webserver have 3 each; these four match the names its CALL rows refer to.
    String [][] rules = {
     { "Pseudonymverwaltung", "idman.rules.IsIdentityAuthority", "idman.rules.PseudonymProvider.getPersonalPseudonym", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.ValidPseudonym", "ACCEPT", "N/A" },

     { "Pseudonymverwaltung", "idman.rules.HasRole", "CALL Anonym", "Anonym" },
     { "Pseudonymverwaltung", "idman.rules.HasRole", "CALL Einkauf", "Einkauf" },
     { "Pseudonymverwaltung", "idman.rules.HasRole", "CALL Surfen", "Surfen" },
     { "Pseudonymverwaltung", "idman.rules.HasRole", "CALL Webserver", "Webserver" },

     { "Pseudonymverwaltung", "idman.rules.UseTransaction", "idman.rules.PseudonymProvider.getTransactionPseudonym", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.ValidPseudonym", "ACCEPT", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.UseRoleRelation", "idman.rules.PseudonymProvider.getRoleRelationPseudonym", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.ValidPseudonym", "ACCEPT", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.UseRelation", "idman.rules.PseudonymProvider.getRelationPseudonym", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.ValidPseudonym", "ACCEPT", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.UseRole", "idman.rules.PseudonymProvider.getRolePseudonym", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.ValidPseudonym", "ACCEPT", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.UsePersonal", "idman.rules.PseudonymProvider.getPersonalPseudonym", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.ValidPseudonym", "ACCEPT", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.HasToolKit", "idman.rules.GUI.getClientPseudonym", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.ValidPseudonym", "ACCEPT", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.AllwaysTrue", "idman.rules.PseudonymProvider.getTransactionPseudonym", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.ValidPseudonym", "ACCEPT", "N/A" },
     { "Pseudonymverwaltung", "idman.rules.AllwaysTrue", "REJECT", "N/A" },

     { "Anonym", "idman.rules.AllwaysTrue", "idman.rules.PseudonymProvider.getTransactionPseudonym", "N/A" },
     { "Anonym", "idman.rules.ValidPseudonym", "ACCEPT", "N/A" },
     { "Anonym", "idman.rules.AllwaysTrue", "REJECT", "N/A" },

     { "Einkauf", "idman.rules.AllwaysTrue", "idman.rules.PseudonymProvider.getRoleRelationPseudonym", "N/A" },
     { "Einkauf", "idman.rules.ValidPseudonym", "ACCEPT", "N/A" },
     { "Einkauf", "idman.rules.AllwaysTrue", "REJECT", "N/A" },

     { "Surfen", "idman.rules.AllwaysTrue", "idman.rules.PseudonymProvider.getRolePseudonym", "N/A" },
     { "Surfen", "idman.rules.ValidPseudonym", "ACCEPT", "N/A" },
     { "Surfen", "idman.rules.AllwaysTrue", "REJECT", "N/A" },

     { "Webserver", "idman.rules.AllwaysTrue", "idman.rules.PseudonymProvider.getRolePseudonym", "N/A" },
     { "Webserver", "idman.rules.ValidPseudonym", "ACCEPT", "N/A" },
     { "Webserver", "idman.rules.AllwaysTrue", "REJECT", "N/A" }
    };
    DBI db = Database.getDBI(settings);
    Chain c = null;
    Rule r = null;
    Rule [] orules = db.selectRule();

    // delete old rules defined by the wizard
    for (int i=rules.length-1; i>=0; i--) {
     for (int j=orules.length-1; j>=0; j--) {
      if ((orules[j] != null)&&
          (orules[j].getChain().getName().equals(rules[i][0]))) {
       db.delete(orules[j]);
       orules[j] = null;
      }
     }
    }

    // build up new ones
    for (int i=0; i<rules.length; i++) {
     // check chain
     c = null;
     // A lookup that throws counts as a missing chain, which is then created. A failed insert is
     // reported and the loop goes on with the same row's rule.
     try {
      c = db.selectChain(rules[i][0]);
     } catch (java.lang.Exception e) {
      c = null;
     }
     try {
      if (c == null) {
       c = new Chain(rules[i][0]);
       db.insert(c);
      }
     } catch (java.lang.Exception e) {
      String [] arr = { "Es ist ein Fehler in der Datenbank aufgetreten.",
       "Die Erzeugung einer Regelkette ist fehlgeschlagen.", e.getMessage() };
      javax.swing.JOptionPane.showMessageDialog(this, arr);
     }
     try {
      // check rule
      int rank = 1;
      r = null;
      do {
       try {
        r = db.selectRule(c.getID(), rank);
        if (r != null) {
         rank++;
        }
       } catch (java.lang.Exception e) {
        r = null;
       }
      } while (r != null);
      r = new Rule(c, rank, rules[i][1], rules[i][2], rules[i][3]);
      db.insert(r);
     } catch (java.lang.Exception e) {
      String [] arr = { "Es ist ein Fehler in der Datenbank aufgetreten.",
       "Die Erzeugung einer Regel ist fehlgeschlagen.", e.getMessage() };
      javax.swing.JOptionPane.showMessageDialog(this, arr);
     }
    }
   } catch (java.lang.Exception e) {
    String [] arr = { "Es ist ein schwerwiegender Fehler in der Datenbank aufgetreten.",
     "Fehler: " + e.toString(),
     "Meldung: " + e.getMessage() };
    e.printStackTrace();
    javax.swing.JOptionPane.showMessageDialog(this, arr);
   }
   // The finish card follows even when some rules failed.
   remoteThread = null;
   panelName = "finish";
   javax.swing.SwingUtilities.invokeLater(this);
  } else {
   // Event-thread call posted through invokeLater: shows the card the worker chose.
   cardLayout.show(mainPanel, panelName);
  }
 }
}
