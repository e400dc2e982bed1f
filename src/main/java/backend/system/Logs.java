/*
 * Writes one row per event into the logs table, stamped with the database's current time, through
 * a pooled connection of the servlet.
 */
package backend.system;

import backend.BEServlet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class Logs {
  private final BEServlet servlet;

  public Logs(BEServlet servlet) {
    this.servlet = servlet;
  }

  public void record(String user_id, String process, int seconds, String msg) {
    Connection con = servlet.getConnection();
    // Without a connection the event is dropped silently.
    if (con == null) {
      return;
    }
    try (PreparedStatement ps = con.prepareStatement("INSERT INTO logs (user_id, process, seconds, msg, logtime) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)")) {
      ps.setString(1, user_id);
      ps.setString(2, process);
      ps.setInt(3, seconds);
      ps.setString(4, msg);
      ps.executeUpdate();
    } catch (SQLException ex) {
      // SQL errors go to the servlet's log instead of propagating, and the finally block releases
      // the connection either way.
      servlet.log(ex.getMessage());
    } finally {
      servlet.releaseConnection(con);
    }
  }
}
