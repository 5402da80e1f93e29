package idman.dbi;

import java.util.Properties;

import psman.dbi.CryptedDBI;
import psman.dbi.DBI;
import psman.dbi.TimedDBI;

/** This class provides the DBI instance to all classes.
 *  It requires the programmer to close the DBI connection
 *  after usage by itself, but registers a shutdownhook to make
 *  sure the database is closed if the programmer forgets to close it.
 */

public abstract class Database {

  public static boolean debug = false;

  /**
   * One shared DBI; getDBI returns this same instance until ungetDBI clears it.
   */
  private static DBI dbi           = null;
  private static ShutdownHook sh   = new ShutdownHook();

  static {
     // register shutdownhook for Database
     try {
       // Closes the database at JVM exit, including on Ctrl+C.
       Runtime.getRuntime().addShutdownHook(sh);
     } catch (Exception e) {
       System.err.println("ERR: Could not register Shutdownhook.");
       System.err.println("WAR: You *MUST* close the Database yourself.");
       if (debug) System.err.println("INF: Reason: "+e.getMessage());
     }
  }

  /**
   * The properties are read only when no DBI is cached; later calls ignore them.
   */
  public static synchronized DBI getDBI(Properties props) throws Exception {

     if (dbi != null) return dbi;

     // choose Database we connect to; this local dbi is kept in the field only once it and its
     // layers are connected
     DBI dbi = (DBI) Class.forName(props.getProperty("dbi.driverClass")).newInstance();

     // get settings
     Properties dbsettings = new Properties();
     dbsettings.setProperty("username",props.getProperty("dbi.username", ""));
     dbsettings.setProperty("password",props.getProperty("dbi.password", ""));
     dbsettings.setProperty("hostname",props.getProperty("dbi.hostname", ""));
     dbsettings.setProperty("database",props.getProperty("dbi.database", ""));
     dbsettings.setProperty("port",props.getProperty("dbi.port", ""));
     dbsettings.setProperty("filename",props.getProperty("dbi.filename", ""));

     // connect
     dbi.connect(dbsettings);

     /* if Debug ? */
     if (debug) {
       // Wrapper order is base, TimedDBI if debug, CryptedDBI if concealment is on, then TimedDBI
       // if CryptedDBI.debug. Each layer is connected with the same settings.
       dbi = new TimedDBI(dbi);
       dbi.connect(dbsettings);
     }

     /* concealment layer requested ? */

     boolean crypto = false;
     // Accepts on, yes or true in any case, or exactly "1".
     crypto = "on".equalsIgnoreCase (props.getProperty("dbi.conceal")) ||
              "yes".equalsIgnoreCase(props.getProperty("dbi.conceal")) ||
              "true".equalsIgnoreCase(props.getProperty("dbi.conceal"))  ||
              "1".equals(props.getProperty("dbi.conceal"));

     if (crypto) {

       dbi = new CryptedDBI(dbi);

       // The passphrase is passed on only when configured.
       if (props.getProperty("dbi.passphrase") != null)
         dbsettings.put("passphrase", props.getProperty("dbi.passphrase"));

       dbi.connect(dbsettings);

       /* also done if Debug? */

       if (CryptedDBI.debug) {

          dbi = new TimedDBI(dbi);
          dbi.connect(dbsettings);
       }
     }

     return Database.dbi = dbi;
  }

  public static synchronized void ungetDBI() throws Exception {

    if (dbi != null) {
      // The field is cleared before disconnect, so even if disconnect throws, the next getDBI
      // builds a new connection.
      synchronized (dbi) {
        DBI dba = dbi;
        dbi = null;
        dba.disconnect();
      }
    }
  }

  static class ShutdownHook extends Thread {

    public void run() {

      try {
        if (debug) System.err.println("INF: Shutting down Database.");
        ungetDBI();
      } catch (Exception e) {
        System.err.println("ERR: Database not closed.");
        System.err.println("WAR: Database may be corrupt.");
        if (debug) System.err.println("INF: Reason: "+e.getMessage());
      }
    }
  }
}
