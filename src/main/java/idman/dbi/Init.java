/*
 * Rebuilds the database schema from scratch and seeds it with five default pseudonym types, using
 * the shared DBI from Database and releasing it at the end.
 */
package idman.dbi;

import java.util.Properties;

import psman.data.PseudonymType;
import psman.dbi.DBI;

public abstract class Init {

  static boolean debug = false;

  public static void initialize(Properties p) throws Exception {

      DBI dbi = Database.getDBI(p);
      if (dbi == null) throw new Exception("DBI not connected.");

      try {
         dbi.drop();
      } catch (Exception e) {
      }
      dbi.create();
      /* default pseudonym types */

      String pts[] = {
        "personal", "role", "relation", "rolerelation", "transaction"
      };
      for (int i = 0; i < pts.length; i++) {

        PseudonymType pt = new PseudonymType(pts[i]);

        dbi.insert(pt);
      }

      // Callers must fetch a new DBI after this.
      Database.ungetDBI();
  }
}
