/*
 * Tests the servlet's pooling, direct connections and idle release against the test H2 database.
 */
package backend;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class DataBaseTest extends BEServletTestBase {
  @Test
  public void pooledConnectionIsReusedAndCounted() {
    Connection con = servlet.getConnection();
    assertTrue(servlet.status().contains("<pool name=\"db\"><inuse>1</inuse><free>0</free></pool>"));
    servlet.releaseConnection(con);
    // After release the same object comes back from idle, not a new connection.
    assertSame(con, servlet.getConnection());
  }

  @Test
  public void poolWithoutSettingsGivesNull() {
    // A pool with no url gives null from the servlet instead of an exception.
    assertNull(servlet.getConnection("none"));
  }

  @Test
  public void directConnectionOpensWithParametersAndCloses() throws Exception {
    // QUERY_TIMEOUT goes in as a connection property, and H2 applies it as a setting that is read
    // back below.
    Connection con = servlet.newDirectConnection("db", new String[][] {{"QUERY_TIMEOUT", "4321"}});
    ResultSet rs = con.createStatement().executeQuery("SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'QUERY_TIMEOUT'");
    assertTrue(rs.next());
    assertEquals("4321", rs.getString(1));
    servlet.freeDirectConnection("db", con);
    assertTrue(con.isClosed());
  }

  @Test
  public void releaseUnusedFreesIdleConnectionsAfterFiveMinutes() throws Exception {
    Connection con = servlet.getConnection();
    servlet.releaseConnection(con);
    servlet.releaseUnused();
    assertFalse(con.isClosed());
    // Setting the last use 301 seconds back, just over five minutes, makes releaseUnused close the
    // idle connection it left open a moment before.
    servlet.lastTimeUsed(System.currentTimeMillis() - 301000);
    servlet.releaseUnused();
    assertTrue(con.isClosed());
  }
}
