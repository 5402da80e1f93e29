/*
 * Stand-in for psman.dbi.PostgreSQL: the store in a PostgreSQL database (PostgreSQL JDBC driver).
 */
package psman.dbi;

public class PostgreSQL extends SQL {

  public PostgreSQL() {
    super("jdbc:postgresql://", "SERIAL PRIMARY KEY", "INTEGER", "BIGINT", "TEXT", "TEXT", "BYTEA", "BYTEA");
  }
}
