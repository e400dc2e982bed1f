/*
 * Handles login and logout. login first asks the servlet for an in-memory session that matches
 * corporate, user and password. Only when there is none does it check the users table, create a
 * session under a random UUID ticket, register it and write file and database audit entries. Both
 * paths answer with the servlet's logged-in JSON. logout removes the session named by the ticket
 * and audits it.
 */
package backend.security;

import backend.BEModule;
import backend.BEServlet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

import org.json.JSONObject;

public class BESecurityDispatcher extends BEModule {
  private final BEServlet servlet;

  public BESecurityDispatcher(BEServlet servlet) {
    super(new String[][] {{"login", "application/json"}, {"logout", "application/json"}});
    this.servlet = servlet;
  }

  public String[] processText(int index, String command, JSONObject jobject) {
    // Index 0 is login, and any other index is treated as logout.
    return index == 0 ? login(jobject) : logout(jobject.optString("ticket", null));
  }

  private String[] login(JSONObject jobject) {
    // A missing corporate gives 0; a missing user or password gives null.
    int corporate = jobject.optInt("corporate");
    String user = jobject.optString("user", null);
    String password = jobject.optString("password", null);
    SecuritySession session = servlet.getMemUser(corporate, user, password);
    if (session == null) {
      Connection con = servlet.getConnection();
      // A null connection is answered with an error JSON instead of an exception.
      if (con == null) {
        return error("no connection");
      }
      try (PreparedStatement ps = con.prepareStatement("SELECT user_id FROM users WHERE corporate = ? AND user_id = ? AND password = ?")) {
        ps.setInt(1, corporate);
        ps.setString(2, user);
        ps.setString(3, password);
        if (!ps.executeQuery().next()) {
          return error("invalid user or password");
        }
      } catch (SQLException ex) {
        return error(ex.getMessage());
      } finally {
        // Runs on every path, including the early error returns, so the connection goes back to
        // the pool.
        servlet.releaseConnection(con);
      }
      // Reached only when the credentials matched a row.
      String ticket = UUID.randomUUID().toString();
      session = new SecuritySession(ticket, user, password);
      servlet.createMemUser(ticket, session);
      servlet.fileaudit("sie", "login ticket:" + ticket + " " + user);
      servlet.dblog(user, "login", 0, "login");
    }
    // A repeat login with the same credentials reuses the cached session, so it gets the same
    // ticket.
    return new String[] {servlet.getLoggedJSon(session)};
  }

  private String[] logout(String ticket) {
    // An unknown or null ticket gives an error, and nothing is audited.
    SecuritySession session = servlet.securitySession(ticket);
    if (session == null) {
      return error("invalid ticket");
    }
    servlet.removeMemUser(ticket);
    servlet.fileaudit("sie", "logout ticket:" + ticket + " " + session.userId);
    servlet.dblog(session.userId, "logout", 0, "logout");
    return new String[] {new JSONObject().put("logout", ticket).toString()};
  }
}
