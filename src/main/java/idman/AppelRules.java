/*
 * Imports one APPEL rule set from a text file into the database, or exports one to a file. main
 * parses the options and the command, loads the properties file and passes command, id and file to
 * doit. doit checks whether the schema exists and creates it when importing into an empty
 * database. It then inserts, updates or writes out the entry, releases the DBI and exits the JVM.
 */
package idman;

import idman.dbi.Database;
import idman.dbi.Init;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import psman.data.AppelRuleSet;
import psman.dbi.DBI;

public class AppelRules {

  public static void main (String args[]) throws Exception {

    // -1 means no command was parsed; doit then reports this and exits with status 1.
    int command = -1;
    String file = null;
    String id = null;
    String configname = "cfg/dbi.properties";

    for (int i = 0; i < args.length; i++) {

      /* no params */

      if ("-help".equals(args[i])) {

        System.out.print(
        "AppelRules [option] command id file                            \n"+
        "option is one of:                                              \n"+
        "  -help           display this list and exit                   \n"+
        "  -cfg filename   use configfile instead of cfg/dbi.properties \n"+
        "command is one of:                                             \n"+  
        "  import          import into database                         \n"+  
        "  export          export from database                         \n"+
        "id                is the identifier                            \n"+
        "file              is the filename                              \n"   );

        System.exit(0);

      } else

      /* one param */

      if ("-cfg".equals(args[i])) {

        // Without a following filename the message is printed but parsing goes on and the default
        // config name stays.
        if (i + 1 < args.length) {

          configname = args[++i];

        } else
          System.out.println("Filename missing.");
      } else {

      /* command with two params */

      if (i + 3 <= args.length) {

        // The command needs its id and file after it: for the args import r1 rules.xml, at i = 0
        // the test 0 + 3 <= 3 holds, so id = r1 and file = rules.xml.
        if      ("import".equals(args[i])) command = 0;
        else if ("export".equals(args[i])) command = 1;
        else {
          System.out.println("Command: "+args[i]+" unrecognized.");
          // Writing -help into this slot and stepping i back makes the next pass reread the same
          // slot, which prints the usage and exits with status 0.
          args[i--] = "-help";
          continue;
        }

        id   = args[++i];
        file = args[++i];

        if (command == 0 && !(new File(file)).exists()) {
          System.out.println("Could not import: "+file+" File does not exist.");
          args[i--] = "-help";
          continue;
        }

      } else
      {
          System.out.println("Option: "+args[i]+" unrecognized.");
          args[i--] = "-help";
          continue;
      }}}

    if (!((new File(configname)).exists())) {
      System.out.println("Configfile: "+configname+" not found.");
      System.exit(1);
    }else {

      Properties settings = new Properties();
      settings.load(new FileInputStream(configname));
      doit(settings, command, id, file);
    }
  }

  public static void doit(Properties settings, int command, String id,
                           String file) throws Exception {

    DBI dbi = Database.getDBI(settings);
    AppelRuleSet in, out;
    boolean inited = false;

    try {
      // If selecting this pseudonym type throws, the schema is taken as not yet created.
      dbi.selectType("Identitätstreuhänder");
      inited = true;
      System.out.println("DBI was inited.");
    } catch (Exception e) {
      inited = false;
      System.out.println("DBI was not inited.");
    }

    switch (command) {

      case 0:
        if (!inited) {
          // Init.initialize releases the shared DBI when it is done, so a fresh one is fetched
          // before use.
          Init.initialize(settings);
          dbi = Database.getDBI(settings);
        }
        InputStream is = new FileInputStream(file);

        // The buffer is sized from available(), and the loop moves the offset on by each read
        // count until l bytes are in b.
        int l = is.available();
        byte b[] = new byte[l];
        for (int i = 0; i < l; i += is.read(b, i, l-i));

        is.close();

        in = new AppelRuleSet(id, new String(b));
        // An existing entry with the same id is replaced through update; otherwise a new one is
        // inserted.
        if (dbi.selectAppelRuleSet(id) != null) {
          System.out.println("Overwriting entry... ");
          dbi.update(in);
        } else {
          System.out.print("Creating entry... ");
          dbi.insert(in);
        }
        break;

      case 1:
        // Exporting from an uninitialized database writes no file and still ends with All done.
        if (!inited) break;

        out = dbi.selectAppelRuleSet(id);
        if (out == null) {
          System.out.println("AppelRuleset key: "+id+" not found.");
          // Released here because System.exit ends the method before the release below.
          Database.ungetDBI();
          System.exit(1);
        }
        OutputStream os = new FileOutputStream(file);

        os.write(out.getValue().getBytes());

        os.close();
        break;

      default:

        System.out.println("No command given. Try -help.");
        Database.ungetDBI();
        System.exit(1);
        break;
    }

    Database.ungetDBI();
    System.out.println("All done.");
    System.exit(0);
  }
}
