/*
 * Stand-in for the psman SQL drivers' common part: the store's tables (prefixed "ps_") in a
 * database reached through JDBC. A driver gives its URL scheme and its column types.
 */
package psman.dbi;

import java.sql.*;
import java.util.*;

public abstract class SQL extends Store {

  private static final String KINDS = "AILNTKB";
  private static final int[] JDBC = { Types.INTEGER, Types.INTEGER, Types.BIGINT, Types.VARCHAR,
    Types.VARCHAR, Types.VARBINARY, Types.VARBINARY };

  private final String scheme;
  private final String[] types;
  private Connection con;

  /** types: the column types for the kinds A, I, L, N, T, K, B. */
  protected SQL(String scheme, String... types) {
    this.scheme = scheme;
    this.types = types;
  }

  public synchronized void connect(Properties p) throws Exception {
    String host = p.getProperty("hostname", ""), port = p.getProperty("port", "");
    con = DriverManager.getConnection(scheme + (host.isEmpty() ? "localhost" : host)
      + (port.isEmpty() ? "" : ":" + port) + "/" + p.getProperty("database", ""),
      p.getProperty("username"), p.getProperty("password"));
  }

  public synchronized void disconnect() throws Exception {
    if (con != null) con.close();
    con = null;
  }

  public synchronized boolean isConnected() throws Exception {
    return con != null && !con.isClosed();
  }

  public synchronized void create() throws Exception {
    for (String t : TABLES) {
      StringBuilder sb = new StringBuilder();
      for (String c : columns(name(t)))
        sb.append(sb.length() == 0 ? "" : ", ").append(c.split(":")[0]).append(' ').append(types[KINDS.indexOf(c.charAt(c.length() - 1))]);
      update("CREATE TABLE ps_" + name(t) + " (" + sb + ")");
    }
  }

  /** Drops every table there is. */
  public synchronized void drop() throws Exception {
    for (String t : TABLES)
      try {
        update("DROP TABLE ps_" + name(t));
      } catch (SQLException e) {
      }
  }

  private void update(String sql) throws SQLException {
    try (Statement s = con.createStatement()) {
      s.executeUpdate(sql);
    }
  }

  private static char kind(String t, String column) {
    for (String c : columns(t))
      if (c.startsWith(column + ":")) return c.charAt(c.length() - 1);
    throw new IllegalArgumentException(column);
  }

  /** Appends " WHERE ..." for the pairs in where and adds their values to args. */
  private static String where(String t, Object[] where, List<Object[]> args) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < where.length; i += 2) {
      sb.append(i == 0 ? " WHERE " : " AND ").append(where[i]);
      if (where[i + 1] == null) sb.append(" IS NULL");
      else {
        sb.append(" = ?");
        args.add(new Object[] { kind(t, (String) where[i]), where[i + 1] });
      }
    }
    return sb.toString();
  }

  private PreparedStatement prepare(String sql, List<Object[]> args, int keys) throws SQLException {
    PreparedStatement ps = con.prepareStatement(sql, keys);
    for (int i = 0; i < args.size(); i++) {
      Object v = args.get(i)[1];
      if (v == null) ps.setNull(i + 1, JDBC[KINDS.indexOf((Character) args.get(i)[0])]);
      else ps.setObject(i + 1, v);
    }
    return ps;
  }

  protected List<Object[]> get(String t, Object... where) throws Exception {
    List<Object[]> args = new ArrayList<>(), rows = new ArrayList<>();
    String[] cs = columns(t);
    try (PreparedStatement ps = prepare("SELECT * FROM ps_" + t + where(t, where, args) + " ORDER BY 1", args, Statement.NO_GENERATED_KEYS);
         ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        Object[] r = new Object[cs.length];
        for (int i = 0; i < cs.length; i++) {
          char k = cs[i].charAt(cs[i].length() - 1);
          r[i] = k == 'A' || k == 'I' ? (Object) rs.getInt(i + 1) : k == 'L' ? (Object) rs.getLong(i + 1)
            : k == 'N' || k == 'T' ? rs.getString(i + 1) : rs.getBytes(i + 1);
          if (rs.wasNull()) r[i] = null;
        }
        rows.add(r);
      }
    }
    return rows;
  }

  protected int put(String t, Object... values) throws Exception {
    String[] cs = columns(t);
    boolean auto = cs[0].endsWith(":A");
    StringBuilder names = new StringBuilder(), marks = new StringBuilder();
    List<Object[]> args = new ArrayList<>();
    for (int i = 0; i < values.length; i++) {
      String c = cs[auto ? i + 1 : i];
      names.append(i == 0 ? "" : ", ").append(c.split(":")[0]);
      marks.append(i == 0 ? "?" : ", ?");
      args.add(new Object[] { c.charAt(c.length() - 1), values[i] });
    }
    try (PreparedStatement ps = prepare("INSERT INTO ps_" + t + " (" + names + ") VALUES (" + marks + ")", args,
                                        auto ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS)) {
      ps.executeUpdate();
      if (!auto) return 0;
      try (ResultSet rs = ps.getGeneratedKeys()) {
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  protected void set(String t, Object[] values, Object... where) throws Exception {
    StringBuilder sb = new StringBuilder();
    List<Object[]> args = new ArrayList<>();
    for (int i = 0; i < values.length; i += 2) {
      sb.append(i == 0 ? "" : ", ").append(values[i]).append(" = ?");
      args.add(new Object[] { kind(t, (String) values[i]), values[i + 1] });
    }
    execute("UPDATE ps_" + t + " SET " + sb + where(t, where, args), args);
  }

  protected void del(String t, Object... where) throws Exception {
    List<Object[]> args = new ArrayList<>();
    execute("DELETE FROM ps_" + t + where(t, where, args), args);
  }

  private void execute(String sql, List<Object[]> args) throws SQLException {
    try (PreparedStatement ps = prepare(sql, args, Statement.NO_GENERATED_KEYS)) {
      ps.executeUpdate();
    }
  }
}
