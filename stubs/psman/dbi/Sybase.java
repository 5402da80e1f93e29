/*
 * Stand-in for psman.dbi.Sybase: the store in a Sybase database (jTDS JDBC driver). Untried: no
 * Sybase server was at hand.
 */
package psman.dbi;

public class Sybase extends SQL {

  public Sybase() {
    super("jdbc:jtds:sybase://", "NUMERIC(10,0) IDENTITY", "INT NULL", "BIGINT NULL", "VARCHAR(255) NULL", "TEXT NULL",
          "VARBINARY(255) NULL", "IMAGE NULL");
  }
}
