/*
 * Tests login, ticket reuse, logout and idle expiry against the test database; they rely on
 * schema.sql providing user admin with password admin in corporate 1.
 */
package backend;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class BESecurityDispatcherTest extends BEServletTestBase {
  @Test
  public void loginChecksThePassword() {
    assertEquals("admin", servlet.securitySession(login("admin")).userId);
    assertNull(login("bad"));
    // A failed login must not leave a cached session for the wrong password.
    assertNull(servlet.getMemUser(1, "admin", "bad"));
  }

  @Test
  public void secondLoginKeepsTheTicket() {
    assertEquals(login("admin"), login("admin"));
  }

  @Test
  public void logoutEndsTheSession() {
    String ticket = login("admin");
    assertTrue(run("logout", "{ticket:'" + ticket + "'}").contains(ticket));
    assertNull(servlet.securitySession(ticket));
    // A second logout with the same ticket must fail.
    assertTrue(run("logout", "{ticket:'" + ticket + "'}").contains("error"));
  }

  @Test
  public void idleSessionTimesOutAndIsLogged() throws Exception {
    String ticket = login("admin");
    // The session is aged ten minutes, then processAlive refreshes it, so the following
    // releaseUnused keeps it.
    servlet.securitySession(ticket).time -= 600000;
    servlet.processAlive(ticket);
    servlet.releaseUnused();
    assertNotNull(servlet.securitySession(ticket));
    // Aged again without a refresh, it is dropped, and a "logout by timeout" row follows the login
    // row in logs.
    servlet.securitySession(ticket).time -= 600000;
    servlet.releaseUnused();
    assertNull(servlet.securitySession(ticket));
    Connection con = servlet.getConnection();
    ResultSet rs = con.createStatement().executeQuery("SELECT process, msg FROM logs WHERE user_id = 'admin' ORDER BY logtime");
    assertTrue(rs.next());
    assertEquals("login", rs.getString(1));
    assertTrue(rs.next());
    assertEquals("logout by timeout", rs.getString(2));
    servlet.releaseConnection(con);
  }
}
