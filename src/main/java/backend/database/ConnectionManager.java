/*
 * Keeps JDBC connections in named pools, each configured by the properties <pool>.url, <pool>.user
 * and <pool>.password. getConnection hands out an idle connection or opens a new one and marks it
 * in use. closeConnection moves it back to idle without closing it. free closes only idle
 * connections, while dispose closes both kinds. Both maps are Hashtables, and the list operations
 * run synchronized on the manager.
 */
package backend.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConnectionManager {
  /**
   * Package-visible so DataBase can replace it; read again on every open.
   */
  Properties properties = new Properties();
  private final Map<String, List<Connection>> inuse = new Hashtable<>();
  private final Map<String, List<Connection>> idle = new Hashtable<>();

  private List<Connection> list(Map<String, List<Connection>> pools, String pool) {
    return pools.computeIfAbsent(pool, key -> new ArrayList<>());
  }

  Connection open(String pool, String[][] parameters) throws SQLException {
    Properties info = new Properties();
    info.setProperty("user", properties.getProperty(pool + ".user", ""));
    info.setProperty("password", properties.getProperty(pool + ".password", ""));
    // Each entry is {name, value} and overrides user or password if it has the same name.
    for (int i = 0; i < parameters.length; i++) {
      info.setProperty(parameters[i][0], parameters[i][1]);
    }
    // A pool with no url passes null, and DriverManager then throws SQLException.
    return DriverManager.getConnection(properties.getProperty(pool + ".url"), info);
  }

  public synchronized Connection getConnection(String pool) throws SQLException {
    List<Connection> free = list(idle, pool);
    // Reuses the most recently returned connection and opens a new one only when none is idle; a
    // failed open leaves the in-use list unchanged.
    Connection con = free.isEmpty() ? open(pool, new String[0][]) : free.remove(free.size() - 1);
    list(inuse, pool).add(con);
    return con;
  }

  public synchronized void closeConnection(String pool, Connection con) {
    // Only connections that are still marked in use go back to idle, so a connection returned
    // twice is never pooled twice.
    if (list(inuse, pool).remove(con)) {
      list(idle, pool).add(con);
    }
  }

  synchronized void close(Map<String, List<Connection>> pools) {
    for (List<Connection> cons : pools.values()) {
      for (Connection con : cons) {
        try {
          // Close failures are ignored so the remaining connections still get closed.
          con.close();
        } catch (SQLException ex) {
        }
      }
      cons.clear();
    }
  }

  public void free() {
    close(idle);
  }

  void dispose() {
    close(idle);
    close(inuse);
  }

  public synchronized String status() {
    String response = "";
    // Lists pools that have an in-use list, e.g. <pool
    // name="db"><inuse>1</inuse><free>0</free></pool> after one getConnection on db.
    for (String pool : inuse.keySet()) {
      response = response + "<pool name=\"" + pool + "\"><inuse>" + list(inuse, pool).size() + "</inuse><free>" + list(idle, pool).size() + "</free></pool>";
    }
    return response;
  }
}
