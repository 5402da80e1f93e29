/*
 * Starts the identity manager from command-line flags and builds a LocalManagement from the stored
 * configuration. It connects to the database: with -gui through a settings dialog, otherwise once,
 * with errors going to stderr. It can also start an HTTP service and publish a remote management
 * object over RMI. It then waits for the Preload object and blocks the main thread. Ctrl+C stops
 * the process, and the Database shutdown hook then closes the DBI.
 */
package idman;

import idman.dbi.Database;
import idman.gui.DatabasePreferences;
import idman.gui.Icon;
import idman.gui.LocalManagementGUI;
import idman.mngt.RemoteSocketFactory;
import idman.mngt.impl.HttpExport;
import idman.mngt.impl.LocalManagement;
import idman.rmi.RemoteManagement;
import idman.rmi.impl.RemoteManagementImpl;
import idman.rmi.impl.RemoteSocketFactoryImpl;
import idman.util.Configuration;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Date;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.ssonet.util.Preload;

import psman.data.PseudonymType;
import psman.dbi.DBI;

public class Main {

  /** main entry point.
   * java -cp $JARs idman.Main -arguments...
   */
  public static void main (String[] args) throws Exception
  {
    /* parameters */
    boolean usegui   = false;
    boolean usermi   = false;
    boolean useexp   = false;
    // Stays -1 until -http supplies a valid port; it is read only when useexp is true.
    int     expport  = -1;
    String  person   = null;      // name for personal pseudonym

    for (int i = 0; i < args.length; i++) {

      if ("-help".equals(args[i])) {

        usage();
        System.exit(0);

      } else if ("-gui".equals(args[i])) {

        usegui  = true;

      } else if ("-rmi".equals(args[i])) {

        usermi  = true;

      } else if ("-name".equals(args[i])) {

        // The flag's value is the next argument; if none is left, the usage is printed and the
        // process exits with status 0.
        ++i;
        if (i == args.length) {
          System.out.println("No name given.");
          usage();
          System.exit(0);
        } else person = args[i];

      } else if ("-http".equals(args[i])) {

        ++i;
        if (i == args.length) {
          System.out.println("No port for webinterface given.");
          usage();
          System.exit(0);
        } else {
          try {
            expport = Integer.parseInt(args[i]);
            // Only ports below 1024 are rejected, so 1024 itself is accepted; a value that is not
            // a number, such as abc, ends in the NumberFormatException branch.
            if (expport < 1024) {
              System.out.println("Use port above 1024!");
              usage();
              System.exit(0);
            } else {

              useexp = true;
            }
          } catch (NumberFormatException nfe) {
            System.out.println("Invalid port.");
            usage();
            System.exit(0);
          }
        }
      }
    }

    Properties settings = Configuration.getSettings();

    // Created at startup; the join further down blocks until it has finished, before the process
    // reports it is ready.
    Preload preload     = new Preload();


    /* certificate parts */

    if (person != null) settings.setProperty("mngt.certificate.subjectCN",
                                             person);

    // The manager is built after -name has been written into the settings, so it sees the chosen
    // certificate subject name.
    LocalManagement manager = new LocalManagement(settings);

    if (usegui) {

      manager.setStatus("Öffne grafische Nutzerschnittstelle.");

      JFrame frame = new JFrame("Identitätsmanager");
      LocalManagementGUI ui = new LocalManagementGUI(manager, frame, settings);
      frame.getContentPane().add(ui);
      // Closing the window does nothing; the process keeps running and is stopped from outside.
      frame.setDefaultCloseOperation(frame.DO_NOTHING_ON_CLOSE);
      frame.setSize(400,400);
      frame.setIconImage(Icon.getWhoImage());
      frame.show();

      manager.setStatus("Verbinde zur Datenbank.");

      DatabasePreferences dbp = new DatabasePreferences(settings);

      DBI dbi = null;

      // Retries until a DBI is obtained and the personal pseudonym type exists, which shows the
      // database was initialized; each failure shows the error and then the preferences dialog.
      while (true) {

        try {

          dbi = Database.getDBI(settings);
          if (dbi == null) throw new Exception("Datenbank nicht gefunden.");

          PseudonymType personal = dbi.selectPseudonymType("personal");
          if (personal == null) throw new Exception("Datenbank nicht vollständig initialisiert.");

          // Settings are stored only after a connection has passed the check. Remote access from
          // the window uses plain sockets unless rmi.usessl is set.
          if (settings.getProperty("rmi.usessl") == null) settings.put("rmi.usessl", "false");
          Configuration.setSettings(settings, true);

          break;

        } catch (Exception e) {

          String msg[] = { "Bei der Anmeldung an die Datenbank trat ein Fehler auf.",
                           "Fehlertyp: "+e.toString(),
                           "Fehlermeldung: "+e.getMessage(),
                           "Bitte ändern sie die Datenbankeinstellungen." };

          JOptionPane.showMessageDialog(frame, msg);

          // The open connection is released so that the next getDBI builds a new DBI from the
          // edited settings instead of returning the cached one.
          if (dbi != null) {
            try { Database.ungetDBI(); } catch (Exception ee) {} //ignore
            dbi = null;
          }

          JOptionPane.showMessageDialog(frame, dbp, "Bitte einstellen",
                                  JOptionPane.QUESTION_MESSAGE);

          // Each row is a key-value pair copied into the settings; the panel is then reloaded from
          // the merged properties for the next round.
          String arr[][] = dbp.getSettings();
          for (int i = 0; i < arr.length; i++) {
            settings.setProperty(arr[i][0], arr[i][1]);
          }
          dbp.setFromProperties(settings);

          if (dbi != null) break;
        }
      }

    } else {

      manager.setStatus("Verbinde zur Datenbank.");

      // Without -gui a failed connection is only reported on stderr, and startup goes on with the
      // HTTP and RMI services.
      try {

        DBI dbi = Database.getDBI(settings);
        if (dbi == null)
           throw new Exception("Verbindung fehlgeschlagen.");

      } catch (Exception e) {

        String msg[] = { "Verbindung zur Datenbank fehlgeschlagen.",
                         "Bitte überprüfen sie die Datei cfg/dbi.properties",
                         "oder nutzen sie den Parameter -gui um die",
                         "Verbindung zu konfigurieren.",
                         "Die Fehlermeldung war: "+e.getMessage() };

        for (int i = 0; i < msg.length; i++) System.err.println(msg[i]);
      }
    }

    if (useexp) {

      manager.setStatus("Starte HTTP-Dienst.");
      new HttpExport(expport, settings, manager).start();
    }

    if (usermi) {

      try {

        // getRegistry only builds a stub and contacts nothing, so list() serves as the probe; any
        // failure there means no registry answers.
        Registry reg = LocateRegistry.getRegistry();
        if (reg != null) {
          try {
            reg.list();
          } catch (Exception e) {
            /* no registry available */
            reg = null;
          }
        }

        if (reg == null) {
          manager.setStatus("Starte eigene Registry für RMI.");
          // Starts a registry on the default RMI port inside this JVM. Its serial filter must let
          // the TLS client socket factory's settings (a Properties) through.
          System.setProperty("sun.rmi.registry.registryFilter", "java.util.Properties;java.util.Hashtable");
          LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
        }

      } catch (Exception e) {

        // The failure is logged but does not stop startup; the rebind below is still tried.
        manager.log(null, new Date(), "Fehler", "Registry nicht verfügbar.");
      }

      manager.setStatus("Registriere RemoteManagementImpl.");
      RemoteSocketFactory factory = new RemoteSocketFactoryImpl(settings);
      RemoteManagementImpl remote = new RemoteManagementImpl(manager, factory, settings);
      String host = settings.getProperty("rmi.registry", "localhost");
      // rebind replaces any object already bound under this name, for example // plus localhost
      // plus / plus RemoteManagement.ID when rmi.registry is unset.
      Naming.rebind("//"+host+"/"+RemoteManagement.ID, remote);
    }

    manager.setStatus("Warte auf Sicherheitssubsystem.");
    preload.join();

    System.out.println("All setup. Press Ctrl+C to stop.");

    manager.setStatus("Alles bereit.");

    /* dirty eternal waiting :) */
    Object stop = new Object();
    // stop is a local object no other code can reach, so nothing notifies it and wait blocks the
    // main thread; the process is ended with Ctrl+C, as printed above.
    synchronized (stop) {
      stop.wait();
    }
    System.exit(0);
  }

  private static void usage() {

    System.out.println("ID-Management by Alex Example");
    System.out.println("Options are:");
    System.out.println("\t-help        this text");
    System.out.println("\t-gui         open a gui");
    System.out.println("\t-rmi         provide remote access");
    System.out.println("\t-http <port> provide http on port <port>");
    System.out.println("\t-name <name> Use <name> for personal pseudonym.");
  }
}
