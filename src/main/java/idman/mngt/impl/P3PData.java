package idman.mngt.impl;

import idman.dbi.Database;
import idman.neg.PersonalData;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import psman.data.DataField;
import psman.dbi.DBI;

/**
 * The user's own personal data for P3P negotiations: the data fields without owner in the
 * database, named by their P3P data reference (e.g. "#user.name.given").
 */
public class P3PData implements PersonalData {

  protected Properties settings = null;

  /**
   * @param settings the database settings (a Context will do).
   */
  public P3PData(Properties settings) {
    this.settings = settings;
  }

  /**
   * @return the value of the own data field valid now, null if there is none.
   */
  public byte[] get(String urlAttribute) {
    try {
      DataField[] fields = Database.getDBI(settings).selectDataField(urlAttribute, null);
      Date now = new Date();
      byte[] result = null;
      // the latest valid field wins
      for (int i = 0; i < fields.length; i++) {
        if (!fields[i].getValidFrom().after(now)
            && (fields[i].getValidUntil().getTime() == 0 || fields[i].getValidUntil().after(now)))
          result = fields[i].getValue();
      }
      return result;
    } catch (Exception e) {
      throw new RuntimeException("P3PData#get: " + e.getMessage());
    }
  }

  /**
   * Stores a value as own data field, valid from now on.
   */
  public void set(String urlAttribute, byte[] data) {
    try {
      Database.getDBI(settings).insert(new DataField(null, urlAttribute, data, new Date(), new Date(0)));
    } catch (Exception e) {
      throw new RuntimeException("P3PData#set: " + e.getMessage());
    }
  }

  /**
   * @return the names of all own data fields.
   */
  public String[] keys() {
    try {
      DBI dbi = Database.getDBI(settings);
      // rows: ID, Name, Wert, Eigentümer, Eintragung; own fields have no owner
      Object[][] rows = dbi.dataFieldTable();
      Set keys = new LinkedHashSet();
      for (int i = 0; i < rows.length; i++) {
        if (rows[i][3] == null) keys.add(String.valueOf(rows[i][1]));
      }
      return (String[]) keys.toArray(new String[keys.size()]);
    } catch (Exception e) {
      throw new RuntimeException("P3PData#keys: " + e.getMessage());
    }
  }

  public boolean containsKey(String urlAttribute) {
    return get(urlAttribute) != null;
  }
}
