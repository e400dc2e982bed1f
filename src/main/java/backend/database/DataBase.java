/*
 * Wraps a ConnectionManager with "db" as the default pool and writes log files under logpath.
 * reload swaps in new properties and closes the idle connections, so later opens use the new
 * settings while checked-out connections stay open. Direct connections skip the pool: they open
 * with extra driver parameters and are closed, not returned.
 */
package backend.database;

import backend.BEServlet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class DataBase {
  public final ConnectionManager connMgr;
  private final String logpath;

  /**
   * A null connMgr gets a new manager, and a given one has its properties replaced by these.
   */
  public DataBase(BEServlet servlet, ConnectionManager connMgr, String logpath, Properties properties) {
    this.connMgr = connMgr != null ? connMgr : new ConnectionManager();
    this.connMgr.properties = properties;
    this.logpath = logpath;
  }

  public void reload(Properties properties) {
    connMgr.properties = properties;
    connMgr.free();
  }

  public Connection getConnection() throws SQLException {
    return connMgr.getConnection("db");
  }

  public Connection getConnection(String pool) throws SQLException {
    return connMgr.getConnection(pool);
  }

  public void closeConnection(Connection con) {
    connMgr.closeConnection("db", con);
  }

  public void closeConnection(String pool, Connection con) {
    connMgr.closeConnection(pool, con);
  }

  public Connection newDirectConnection(String pool, String[][] parameters) throws SQLException {
    return connMgr.open(pool, parameters);
  }

  /**
   * Closes the connection outright and ignores any close error.
   */
  public void freeDirectConnection(String pool, Connection con) {
    try {
      con.close();
    } catch (SQLException ex) {
    }
  }

  /**
   * Synchronized so log and trace writes don't interleave; it creates the folder on every write,
   * and an IO failure only prints to stderr.
   */
  private synchronized void write(String name, String text, boolean append) {
    File dir = new File(logpath);
    dir.mkdirs();
    try (FileWriter writer = new FileWriter(new File(dir, name), append)) {
      writer.write(text);
    } catch (IOException ex) {
      System.err.println("Can't write " + name);
    }
  }

  public void log(String msg) {
    write("backend.log", msg + "\n", true);
  }

  public void trace(String msg) {
    write("trace.log", msg + "\n", true);
  }

  public void traceclear() {
    // Opening without append and writing nothing truncates trace.log to zero bytes.
    write("trace.log", "", false);
  }

  public void dispose() {
    connMgr.dispose();
  }
}
