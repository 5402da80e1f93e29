/*
 * Drives the identity manager's Swing window through its menu items, buttons and tables, reading
 * private fields by reflection through f and the Ui helpers. Each test checks what the window
 * shows and what it writes to the store and to cfg/dbi.properties. install runs once: it saves the
 * system properties and the bytes of dbi.properties, drops any cached DBI, deletes the old store
 * and runs the installation, so the store holds the personal pseudonym Alice; restore puts both
 * back. open builds a fresh LocalManagement and window from a copy of settings before each test,
 * and close disposes it. All tests share one store, so rows one test inserts remain for later
 * tests.
 */
package idman.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import idman.Main;
import idman.Programs;
import idman.Ui;
import idman.dbi.Database;
import idman.mngt.Context;
import idman.mngt.Management;
import idman.mngt.impl.LocalManagement;
import idman.rules.ChainEvaluator;
import idman.util.Configuration;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Properties;

import javax.swing.DebugGraphics;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ssonet.net.Mechanism;
import org.ssonet.net.impl.SSONETClientSocket;

import psman.data.Certificate;
import psman.data.Chain;
import psman.data.Pseudonym;
import psman.data.PseudonymType;
import psman.data.PublicKey;
import psman.data.SecretKey;
import psman.data.TPartner;
import psman.data.Type;
import psman.dbi.DBI;
import alvevan.TestLocalClient;
import alvevan.TestLocalServer;
import authority.IdentityAuthority;

/**
 * The manager's window (idman.Main -gui), worked as a user does, on a store the Installer set up
 * with the personal pseudonym Alice.
 */
public class TestManagerWindow {

  /**
   * Working directory of the installation; store.xml inside it is the XML store every test uses.
   */
  static final File dir = new File("window").getAbsoluteFile();
  static final String store = new File(dir, "store.xml").getPath();
  /**
   * The database settings file; the connection dialog and Main write it, which is why its bytes
   * are saved in cfgBefore and written back after the class.
   */
  static final Path cfg = Paths.get("cfg", "dbi.properties");
  /**
   * settings holds the installed store's settings that every test starts from; system holds the
   * JVM system properties as they were before the class.
   */
  static Properties settings = new Properties(), system = new Properties();
  static byte[] cfgBefore;

  /**
   * A per-test copy of settings handed to the manager and the window, so tests that change it
   * (pki.port, rmi.allow, dbi.driverClass) leave settings untouched.
   */
  Properties props;
  LocalManagement manager;
  JFrame frame;
  LocalManagementGUI gui;

  @BeforeClass
  public static void install() throws Exception {
    system.putAll(System.getProperties());
    cfgBefore = Files.readAllBytes(cfg);
    // Forgets a DBI cached by an earlier test class, so the next Database.getDBI opens this store.
    Database.ungetDBI();
    // Deleted first so the installation starts from an empty store; deleting a missing file just
    // returns false.
    new File(store).delete();
    dir.mkdirs();
    settings.putAll(Programs.xml(new File(store)));
    // Installs with personal pseudonym Alice and an IdentityAuthority kept under window/authority,
    // on port 7777. What run returns is disposed at once; only the store and the files written to
    // dir remain, such as Alice-certified.cer, which a later test reads.
    Installation.run(settings, "Alice", dir, new IdentityAuthority(new File(dir, "authority")), 7777).dispose();
  }

  @AfterClass
  public static void restore() throws Exception {
    Database.ungetDBI();
    Files.write(cfg, cfgBefore);
    // retainAll first removes every key added during the class, then putAll restores changed
    // values; putAll alone would leave properties set by Main or the tests behind.
    System.getProperties().keySet().retainAll(system.keySet());
    System.getProperties().putAll(system);
  }

  /** The window as Main opens it. */
  @Before
  public void open() throws Exception {
    // Several tests set the preset dialog answer and the hook run on each dialog; clearing both
    // keeps one test's answers from reaching the next.
    Ui.option = null;
    Ui.before = null;
    props = new Properties();
    props.putAll(settings);
    manager = new LocalManagement(props);
    frame = new JFrame("Identit\u00e4tsmanager");
    gui = new LocalManagementGUI(manager, frame, props);
    frame.getContentPane().add(gui);
    frame.setSize(400, 400);
    frame.setVisible(true);
    // Clicks made before the frame is realized could miss, so this waits until the window is on
    // screen.
    Ui.until(() -> gui.isShowing());
  }

  @After
  public void close() {
    frame.dispose();
  }

  /** The field of that name of o. */
  static <T> T f(Object o, String name) {
    // Unchecked cast to whatever type the caller assigns to. Reflection failures are rethrown
    // unchecked so f can be used inside the lambdas passed to Ui.until and invokeAndWait.
    try {
      return (T) Ui.get(o, name);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static DBI db() throws Exception {
    // Returns the DBI for the shared store settings, which Database caches until ungetDBI.
    return Database.getDBI(settings);
  }

  /**
   * A wrong database setting brings the error and the settings dialog until it is mended; a
   * configured TLS for remote access stays, and Fernzugriff shows its key store fields.
   */
  @Test
  public void startAsksForTheDatabaseUntilItConnects() throws Exception {
    Configuration.getSettings().putAll(settings);
    // Points the global configuration at leer.xml in dir, so Main's first login fails and reports
    // the error the test expects as its first message.
    Configuration.getSettings().setProperty("dbi.filename", new File(dir, "leer.xml").getPath());
    // TLS for remote access is switched on here and must still be set after the settings dialog
    // has been answered.
    Configuration.getSettings().setProperty("rmi.usessl", "true");
    // Drops the cached DBI so Main really tries the wrong filename instead of reusing the
    // connection from install.
    Database.ungetDBI();
    // When the settings dialog appears, the hook types the real store path into its filename
    // field, so the second connection attempt succeeds.
    Ui.before = p -> {
      if (p.getMessage() instanceof DatabasePreferences) ((JTextField) f(p.getMessage(), "filenameField")).setText(store);
    };
    Ui.messages.clear();
    // Main.main blocks on its dialogs and keeps running, so it gets its own thread; making it a
    // daemon keeps it from holding the JVM open.
    Thread main = new Thread(() -> {
      try {
        Main.main(new String[] { "-gui" });
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    main.setDaemon(true);
    main.start();
    // A one-element array lets the polling lambda hand back the window it finds.
    LocalManagementGUI[] started = { null };
    // Polls every frame except this test's own window until a showing one contains a
    // LocalManagementGUI whose status label reads "Alles bereit.".
    Ui.until(() -> {
      for (Frame w : Frame.getFrames()) {
        if (w != frame && w.isShowing()) started[0] = (LocalManagementGUI) Ui.find(w, LocalManagementGUI.class);
      }
      return started[0] != null && ((JLabel) f(started[0], "statusLabel")).getText().contains("Alles bereit.");
    });
    Ui.click(started[0], "connectionItem");
    // The settings dialog opened again from the running window shows the path that finally
    // connected.
    assertEquals(store, ((JTextField) f(f(started[0], "databasePreferences"), "filenameField")).getText());
    assertEquals("true", Configuration.getSettings().getProperty("rmi.usessl"));
    Ui.click(started[0], "remoteItem");
    assertTrue(((JComponent) f(f(started[0], "remotePreferences"), "sslPanel")).isVisible());
    // Main's frame is disposed here because close only disposes the test's own frame.
    JFrame window = f(started[0], "parent");
    window.dispose();
    assertTrue(Ui.messages.get(0).toString(), Ui.messages.get(0).toString()
      .startsWith("Bei der Anmeldung an die Datenbank trat ein Fehler auf."));
    // Exactly two messages are expected: the login error and the settings dialog answered by the
    // hook. A second failed attempt would add more.
    assertEquals(2, Ui.messages.size());
    // The mended filename must also have been written to cfg/dbi.properties.
    Properties stored = new Properties();
    stored.load(new FileInputStream(cfg.toFile()));
    assertEquals(store, stored.getProperty("dbi.filename"));
  }

  /** A demo client's connection made through the window's manager, shown and cut. */
  @Test
  public void connectionIsListedShownAndCut() throws Exception {
    // The pseudonym type is asked for by both client and server, and both are answered with a
    // transaction pseudonym.
    Ui.option = "Transaktionspseudonym"; // asked on both sides
    // The demo server listens on port 6789, which the client socket below connects to. The finally
    // block closes its server socket so the port is free again.
    TestLocalServer server = new TestLocalServer(props);
    server.start();
    try {
      // The instance initializer assigns the client's inherited manager field, replacing it with
      // the window's manager so the connection's context appears in the window.
      TestLocalClient client = new TestLocalClient(props) {
        {
          manager = TestManagerWindow.this.manager;
        }
      };
      Context ctx = (Context) client.createContext();
      Socket socket = new SSONETClientSocket("localhost", 6789, ctx);
      client.waitRunning(ctx);
      // The target address and port are taken from the connected socket; the table's port column
      // shows the latter.
      ctx.setTargetAddress(socket.getInetAddress());
      ctx.setTargetPort(socket.getPort());
      manager.registerContext(ctx);

      JTable table = f(gui, "connectionTable"), log = f(gui, "logTable");
      // The table is updated asynchronously after registerContext, so the test polls for the row.
      Ui.until(() -> table.getRowCount() == 1);
      // Column 0 holds the application, column 1 the partner's name and column 3 the port.
      assertEquals("TestLocalClient", table.getValueAt(0, 0));
      assertEquals(ctx.getTPartner().getName(), table.getValueAt(0, 1));
      assertEquals(6789, table.getValueAt(0, 3));
      // Row 0 of the log holds the newest entry; after the cut the same row shows
      // "Verbindungsabbruch".
      assertEquals("Verbindungsaufbau", log.getValueAt(0, 1));

      // With no row selected, Anzeigen opens no dialog and Trennen only warns that nothing is
      // selected.
      Ui.click(gui, "showButton");
      assertFalse(((JDialog) f(gui, "contextDialog")).isVisible());
      Ui.click(gui, "disconnectButton");
      assertEquals("Sie haben keine Verbindung ausgew\u00e4hlt.", Ui.last());

      table.setRowSelectionInterval(0, 0);
      Ui.click(gui, "showButton");
      assertTrue(((JDialog) f(gui, "contextDialog")).isVisible());
      ContextPanel panel = f(gui, "contextPanel");
      JTabbedPane tabs = f(panel, "jTabbedPane1");
      // The three tab titles are joined with spaces so that one comparison checks all of them.
      assertEquals("Partner/Pseudonym Transaktion Sicherheit",
        tabs.getTitleAt(0) + " " + tabs.getTitleAt(1) + " " + tabs.getTitleAt(2));
      assertEquals(ctx.getTPartner().getName(), ((JTextField) f(panel, "partnerNameField")).getText());
      assertEquals("transaction", ((JTextField) f(panel, "pseudonymTypeField")).getText());
      assertEquals(ctx.getTransaction().getStartTime().toString(),
        ((JTextField) f(panel, "transactionStartField")).getText());
      assertEquals("nicht durchgesetzt", ((JTable) f(panel, "securityTable")).getValueAt(0, 3));
      // A raw list collects the TableModelEvents fired on the shown security table; contextChanged
      // must fire at least one so the table shows the new state.
      java.util.List changed = new java.util.ArrayList(); // what the shown security table is told of a change
      ((JTable) f(panel, "securityTable")).getModel().addTableModelListener(changed::add);
      // contextChanged runs on the event thread, as Swing requires for changes to a shown table.
      SwingUtilities.invokeAndWait(() -> panel.contextChanged(ctx));
      assertFalse(changed.isEmpty());
      Ui.click(gui, "contextCloseButton");

      Ui.click(gui, "disconnectButton");
      // The cut is asynchronous, so the test waits for the connection state it expects after a
      // disconnect.
      Ui.until(() -> ctx.getConnectionState() == 3);
      assertEquals("Verbindungsabbruch", log.getValueAt(0, 1));
      // The row stays after the cut and goes only when the context is unregistered.
      manager.unregisterContext(ctx); // as the client application does at the end
      assertEquals(0, table.getRowCount());
      // With the table empty, Trennen reports that no connections are open, not that none is
      // selected.
      Ui.click(gui, "disconnectButton");
      assertEquals("Es sind keine Verbindungen offen.", Ui.last());
    } finally {
      ((ServerSocket) f(server, "server")).close();
    }
  }

  /**
   * Each quarter paints the lock its tooltip tells of (own accountability signs here); the
   * tooltip tells of the row pointed at, not of the row painted last.
   */
  @Test
  public void quartersShowTheLockOfTheMechanismInUse() throws Exception {
    // Only this context has an accountability sign mechanism, named "DSA"; the second context
    // passed below has none.
    Context signing = new Context() {
      public Mechanism getAccountabilitySignMechanism() {
        return () -> "DSA";
      }
    };
    // A proxy Management answers every method call with the two contexts, so contextListChanged
    // gets them whichever method it calls.
    gui.contextListChanged((Management) Proxy.newProxyInstance(Management.class.getClassLoader(),
      new Class[] { Management.class }, (o, m, a) -> new Context[] { signing, new Context() }));
    JTable table = f(gui, "connectionTable");
    Ui.until(() -> table.getRowCount() == 2);
    // The closed-lock icon; the painting check compares drawn images against it by identity.
    Image closed = ((ImageIcon) f(gui, "useMechYesIcon")).getImage();
    boolean[] locked = new boolean[4];
    String[] tips = new String[4];
    // Everything runs on the event thread, where the table paints and resizes its shared renderer.
    SwingUtilities.invokeAndWait(() -> { // where the table paints, which resizes the shared renderer
      Rectangle cell = table.getCellRect(0, 5, false);
      JComponent renderer = (JComponent) table.prepareRenderer(table.getCellRenderer(0, 5), 0, 5);
      // The renderer is sized to the cell of row 0, column 5, as JTable's own painting does, so
      // quarter positions match the cell.
      renderer.setSize(cell.width, cell.height);
      // Each drawImage records whether the closed lock was drawn, in quarter x*4/width; for a
      // width of 80, x = 40 gives quarter 2.
      Graphics g = new DebugGraphics(new BufferedImage(cell.width, cell.height, BufferedImage.TYPE_INT_RGB).getGraphics()) {
        public boolean drawImage(Image i, int x, int y, ImageObserver o) {
          locked[x * 4 / cell.width] = i == closed;
          return super.drawImage(i, x, y, o);
        }
      };
      try {
        // getMethod finds only public methods, so this call needs the renderer class to declare
        // paintComponent public; setAccessible lets it be invoked even if the class itself is not
        // public.
        Method paint = renderer.getClass().getMethod("paintComponent", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(renderer, g);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      // Preparing row 1 leaves the shared renderer set up for the second context, so the tooltips
      // below show that they are computed for the row pointed at.
      table.prepareRenderer(table.getCellRenderer(1, 5), 1, 5); // the next row painted
      // Each mouse point is at the middle of a quarter, cell.x + q*w/4 + w/8, one pixel into row
      // 0; for w = 80 the x offsets are 10, 30, 50 and 70.
      for (int q = 0; q < 4; q++) {
        tips[q] = table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0,
          cell.x + q * cell.width / 4 + cell.width / 8, cell.y + 1, 0, false));
      }
    });
    // Only the third quarter (q == 2), for own accountability, may both paint the closed lock and
    // say ": ja," in its tooltip.
    for (int q = 0; q < 4; q++) {
      assertEquals(tips[q], q == 2, tips[q].contains(": ja,"));
      assertEquals(tips[q], q == 2, locked[q]);
    }
  }

  /** The pseudonym type asked for a role without partner, kept for later on request. */
  @Test
  public void pseudonymTypeIsAskedAndKept() throws Exception {
    // Holds the options the pseudonym-type dialog offered, captured by the hook.
    Object[][] options = { null };
    Ui.option = "Rollenpseudonym";
    // The hook records the dialog's options and ticks its check box, which asks for the chosen
    // type to be kept.
    Ui.before = p -> {
      options[0] = p.getOptions();
      ((JCheckBox) Ui.find((Component) p.getMessage(), JCheckBox.class)).setSelected(true);
    };
    Ui.messages.clear();
    Context ctx = manager.createContext("Demo");
    // Evaluating the pseudonym chain for a context of role Demo, which has no partner, triggers
    // the pseudonym-type question.
    assertTrue(ChainEvaluator.evaluate("Pseudonymverwaltung", null, null, null, ctx));
    assertEquals("[Personenpseudonym, Rollenpseudonym, Transaktionspseudonym]",
      java.util.Arrays.asList(options[0]).toString());
    // The chosen type is stored both for the new pseudonym and for the role (with no partner).
    assertEquals("role", db().selectPseudonymType(ctx.getPseudonym())[0].getName());
    assertEquals("role", db().selectPseudonymType(ctx.getRole(), null).getName());

    // A second context of the same role must get the kept type without a new dialog, so the
    // message count stays at one.
    Context next = manager.createContext("Demo");
    assertTrue(ChainEvaluator.evaluate("Pseudonymverwaltung", null, null, null, next));
    assertEquals(1, Ui.messages.size()); // not asked again
    assertEquals("role", db().selectPseudonymType(next.getPseudonym())[0].getName());
  }

  /** The protection defaults are stored and read on the next start. */
  @Test
  public void baseConfigurationIsStoredAndReadOnNextStart() throws Exception {
    Ui.click(gui, "baseItem");
    SSONETPreferences preferences = f(gui, "ssonetPreferences");
    ((JSpinner) Ui.find(preferences.getComponentAt(0), JSpinner.class)).setValue(4);
    // OK stores the base configuration; the value is an attribute string with confidentiality set
    // to 4.
    Ui.click(gui, "ssonetOkButton");
    assertTrue(db().selectConfiguration("ssonet.baseConf").getValue().contains("confidentiality=\"4\""));
    // A fresh LocalManagement reads the stored configuration, showing it takes effect on the next
    // start.
    assertEquals(4, new LocalManagement(props).getBaseConfiguration().getConfidentialityConfig().intValue());
  }

  /** Testen and Übernehmen of the database settings; an unreachable database is refused. */
  @Test
  public void databaseConnectionIsTestedAndTaken() throws Exception {
    Ui.click(gui, "connectionItem");
    DatabasePreferences preferences = f(gui, "databasePreferences");
    JComboBox driver = f(preferences, "driverClassBox");
    driver.setSelectedItem("psman.dbi.PostgreSQL");
    Ui.type(preferences, "hostnameField", "127.0.0.1");
    Ui.type(preferences, "portField", "1");
    Ui.click(gui, "connectionTestButton");
    assertTrue(Ui.last(), Ui.last().startsWith("Verbindung konnte nicht hergestellt werden."));
    // OK with settings that don't connect is refused, so the dialog stays open.
    Ui.click(gui, "connectionOkButton");
    assertTrue(((JDialog) f(gui, "connectionDialog")).isVisible());

    driver.setSelectedItem("psman.dbi.XML");
    Ui.type(preferences, "filenameField", store);
    Ui.click(gui, "connectionTestButton");
    assertEquals("Verbindung konnte hergestellt werden. Datenbank bereit.", Ui.last());
    // Only a working connection closes the dialog and writes the driver and filename to
    // cfg/dbi.properties.
    Ui.click(gui, "connectionOkButton");
    assertFalse(((JDialog) f(gui, "connectionDialog")).isVisible());
    Properties stored = new Properties();
    stored.load(new FileInputStream(cfg.toFile()));
    assertEquals(store, stored.getProperty("dbi.filename"));
    assertEquals("psman.dbi.XML", stored.getProperty("dbi.driverClass"));
  }

  /** The eight tabs of the database window show the store's rows. */
  @Test
  public void administrationShowsTheStore() throws Exception {
    Ui.click(gui, "adminItem");
    DatabaseAdministration tabs = f(gui, "databaseAdministration");
    assertEquals(8, tabs.getTabCount());
    String shown = "";
    // Builds a "title:rows " entry for each tab; the first tab's first row holds Alice in column
    // 1.
    for (int i = 0; i < tabs.getTabCount(); i++) {
      JTable t = (JTable) Ui.find(tabs.getComponentAt(i), JTable.class);
      shown += tabs.getTitleAt(i).trim() + ":" + t.getRowCount() + " ";
      if (i == 0) assertEquals("Alice", t.getValueAt(0, 1));
    }
    // The trailing space keeps a count from matching a longer number: "Rules:1 " does not match
    // "Rules:12 ".
    assertTrue(shown, shown.contains("Rules:" + db().selectRule().length + " "));
    assertTrue(shown, shown.contains("Configurations:" + db().configurationTable().length + " "));
    Ui.click(gui, "administrationCloseButton");
    assertFalse(((JDialog) f(gui, "administrationDialog")).isVisible());
  }

  /** The pseudonym chain with the chains it CALLs, edited and stored in the order shown. */
  @Test
  public void pseudonymRulesAreEditedInRankOrder() throws Exception {
    Ui.click(gui, "rulesItem");
    RulePreferences rules = f(gui, "rulePreferences");
    JTable t = f(rules, "table");
    // Column 2 holds a rule's action and column 0 its chain. The search finds the CALL row in
    // Pseudonymverwaltung, whose called chain Surfen is listed directly below it.
    int call = 0;
    while (!"CALL Surfen".equals(t.getValueAt(call, 2))) call++;
    assertEquals("Pseudonymverwaltung", t.getValueAt(call, 0));
    assertEquals("Surfen", t.getValueAt(call + 1, 0));
    // call + 2 is Surfen's second rule.
    assertEquals("ACCEPT", t.getValueAt(call + 2, 2));
    t.setRowSelectionInterval(call + 2, call + 2);
    // Moves that rule one place down, below the next rule of the same chain.
    Ui.click(rules, "downButton");
    Ui.click(gui, "rulesOkButton");
    Chain surfen = db().selectChain("Surfen");
    // Ranks count from 1, so the ACCEPT rule moves from rank 2 to rank 3 and the REJECT below it
    // to rank 2. The CALL keeps its rank 5 in Pseudonymverwaltung.
    assertEquals("REJECT", db().selectRule(surfen.getID(), 2).getAction());
    assertEquals("ACCEPT", db().selectRule(surfen.getID(), 3).getAction());
    assertEquals("CALL Surfen", db().selectRule(db().selectChain("Pseudonymverwaltung").getID(), 5).getAction());
  }

  /** A missing certificate chain shows one rejecting rule; new rules make the chain. */
  @Test
  public void certificateRulesMakeTheMissingChain() throws Exception {
    // Before the dialog runs, the store has no certificate-sending chain.
    assertNull(db().selectChain("Zertifikat\u00fcbermittlung"));
    Ui.click(gui, "sendItem");
    RulePreferences rules = f(gui, "sendPreferences");
    JTable t = f(rules, "table");
    // For the missing chain the dialog shows a single REJECT rule.
    assertEquals(1, t.getRowCount());
    assertEquals("REJECT", t.getValueAt(0, 2));
    t.setRowSelectionInterval(0, 0);
    // Neu inserts the new rule above the selected row, so it becomes rank 1 and the REJECT rule
    // rank 2.
    Ui.click(rules, "newButton");
    t.setValueAt("ACCEPT", 0, 2);
    Ui.click(gui, "sendOkButton");
    Chain chain = db().selectChain("Zertifikat\u00fcbermittlung");
    assertEquals("ACCEPT", db().selectRule(chain.getID(), 1).getAction());
    assertEquals("REJECT", db().selectRule(chain.getID(), 2).getAction());
  }

  /** Personal pseudonym, authority address and remote access, taken into the settings. */
  @Test
  public void personalPseudonymAndRemoteAccessAreTaken() throws Exception {
    Ui.click(gui, "certificateItem");
    CertificatePreferences certificate = f(gui, "certificatePreferences");
    assertEquals("Alice", ((JComboBox) f(certificate, "subjectCNBox")).getSelectedItem());
    assertEquals("Identitaetstreuhaender", ((JComboBox) f(certificate, "issuerCNBox")).getSelectedItem());
    Ui.type(certificate, "issuerPortField", "7778");
    Ui.click(gui, "certificateOkButton");
    // Both values land in the per-test props, not in the shared settings.
    assertEquals("7778", props.getProperty("pki.port"));
    assertEquals("Alice", props.getProperty("mngt.certificate.subjectCN"));

    Ui.click(gui, "remoteItem");
    RemotePreferences remote = f(gui, "remotePreferences");
    Ui.click(remote, "remoteAllow");
    Ui.type(remote, "registryField", "localhost");
    Ui.click(gui, "remoteOkButton");
    assertEquals("true", props.getProperty("rmi.allow"));
    assertEquals("localhost", props.getProperty("rmi.registry"));
    // After Abbrechen, the earlier choice to allow remote access stays in props.
    Ui.click(gui, "remoteItem");
    Ui.click(remote, "remoteDeny");
    Ui.click(gui, "remoteAbortButton");
    assertEquals("true", props.getProperty("rmi.allow"));
  }

  /**
   * A store that can't be read is reported; a pseudonym certified by an authority whose own
   * certificate is not stored shows its issuer's fields empty, not those of the issuer shown before.
   */
  @Test
  public void personalPseudonymPanelShowsWhatItRead() throws Exception {
    // With the DBI dropped and props pointing at an unreachable PostgreSQL, opening the
    // certificate dialog must report a database error.
    Database.ungetDBI();
    props.setProperty("dbi.driverClass", "psman.dbi.PostgreSQL");
    props.setProperty("dbi.port", "1");
    try {
      Ui.click(gui, "certificateItem");
      assertTrue(Ui.last(), Ui.last().startsWith("Fehler in der Datenbank aufgetreten."));
    } finally {
      // The store settings' values overwrite the driver and port again before the dialog is
      // closed.
      props.putAll(settings);
      Ui.click(gui, "certificateAbortButton");
    }

    DBI dbi = db();
    // The issuer key and Carol's key are built from the names' bytes, and their IDs are computed
    // from those bytes.
    byte[] key = "Zweiter".getBytes(), own = "Carol".getBytes();
    PublicKey issuer = new PublicKey(PublicKey.computeID(key), key);
    PublicKey subject = new PublicKey(PublicKey.computeID(own), own);
    TPartner partner = new TPartner("Zweiter", issuer, null);
    // Carol's certificate reuses the certificate file's bytes under an ID computed from both keys.
    // The authority's own certificate is never stored.
    Certificate c = new Certificate(Certificate.computeID(own, key),
      Files.readAllBytes(new File(dir, "Alice-certified.cer").toPath()));
    SecretKey secret = new SecretKey(subject.getID(), own);
    Pseudonym carol = new Pseudonym("Carol", secret);
    dbi.insert(issuer);
    dbi.insert(partner);
    // Typing the partner as Identitätstreuhänder lets the dialog offer Zweiter as an issuer.
    dbi.insert(partner, new Type[] { dbi.selectType("Identit\u00e4tstreuh\u00e4nder") });
    dbi.insert(subject);
    dbi.insert(secret);
    dbi.insert(c);
    dbi.insert(subject, new Certificate[] { c });
    // Links the certificate to Zweiter's key, which is how the dialog finds the issuer for Carol.
    dbi.insert(c, issuer);
    dbi.insert(carol);
    // Only the personal type makes Carol a choice in the subject box.
    dbi.insert(carol, new PseudonymType[] { dbi.selectPseudonymType("personal") });
    Ui.click(gui, "certificateItem");
    CertificatePreferences certificate = f(gui, "certificatePreferences");
    // Alice's issuer has a stored certificate, so its ID field is filled before Carol is chosen.
    assertTrue(((JTextField) f(certificate, "issuerIDField")).getText().length() > 0);
    // The selection is made on the event thread so the dialog's listener updates the issuer fields
    // before the checks.
    SwingUtilities.invokeAndWait(() -> ((JComboBox) f(certificate, "subjectCNBox")).setSelectedItem("Carol"));
    assertEquals("Zweiter", ((JComboBox) f(certificate, "issuerCNBox")).getSelectedItem());
    // Empty fields, not Alice's issuer's values, show the panel cleared what it could not read.
    assertEquals("", ((JTextField) f(certificate, "issuerIDField")).getText());
    assertEquals("", ((JTextField) f(certificate, "issuerDateField")).getText());
    Ui.click(gui, "certificateAbortButton");
  }

  /** The help pages and the credits. */
  @Test
  public void helpAndAbout() throws Exception {
    Ui.click(gui, "helpItem");
    JDialog help = f(gui, "helpDialog");
    assertTrue(help.isVisible());
    JEditorPane page = (JEditorPane) Ui.find(help, JEditorPane.class);
    Ui.click(gui, "sendHelpButton");
    // The help page loads asynchronously, so the test polls its document title.
    Ui.until(() -> "Zertifikat\u00fcbermittlung".equals(page.getDocument().getProperty("title")));
    Ui.click(gui, "aboutItem");
    assertTrue(Ui.last(), Ui.last().contains("The Legions of the Bouncy Castle"));
  }

  /** The window without a manager, as its own main opens it: no base configuration or connections. */
  @Test
  public void windowWithoutManagerOffersNoConnections() throws Exception {
    JFrame bare = new JFrame();
    try {
      // A null manager, as the window's own main uses; none of these clicks may throw.
      LocalManagementGUI none = new LocalManagementGUI(null, bare, props);
      Ui.click(none, "baseItem");
      Ui.click(none, "showButton");
      Ui.click(none, "disconnectButton");
      // Without a manager, the base configuration dialog is not opened.
      assertFalse(((JDialog) f(none, "ssonetDialog")).isVisible());
    } finally {
      bare.dispose();
    }
  }

  /** Programm > Beenden releases the store and ends the program. */
  @Test
  public void exitEndsTheProgram() throws Exception {
    // Opens the DBI so there is a cached one for Beenden to release.
    db();
    // Permits everything except System.exit, which becomes a SecurityException carrying the
    // status.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission p) {
      }

      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      Ui.click(gui, "exitItem");
      fail("not ended");
    } catch (InvocationTargetException e) {
      assertEquals("exit 0", e.getCause().getMessage());
    } finally {
      // The security manager is removed even if the click fails, so later tests can run normally.
      System.setSecurityManager(null);
    }
    // Database's private static cache must be empty after Beenden.
    java.lang.reflect.Field cached = Database.class.getDeclaredField("dbi");
    cached.setAccessible(true);
    assertNull(cached.get(null));
  }
}
