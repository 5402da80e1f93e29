/*
 * Stand-in for psman.dbi.MySQL: the store in a MySQL or MariaDB database (MariaDB JDBC driver).
 * Names compare case-sensitively, as in the other stores.
 */
package psman.dbi;

public class MySQL extends SQL {

  public MySQL() {
    super("jdbc:mariadb://", "INTEGER AUTO_INCREMENT PRIMARY KEY", "INTEGER", "BIGINT",
          "VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin", "LONGTEXT CHARACTER SET utf8mb4",
          "VARBINARY(255)", "LONGBLOB");
  }
}
