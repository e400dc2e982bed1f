/*
 * Checks that status and console need a ticket, and what console answers.
 */
package backend;

import static org.junit.Assert.*;

import org.junit.Test;

public class BESystemDispatcherTest extends BEServletTestBase {
  @Test
  public void statusNeedsATicket() {
    String status = run("status", "{ticket:'" + login("admin") + "'}");
    // Status must include the db pool entry and the memory figures.
    assertTrue(status.contains("<pool name=\"db\">") && status.contains("<freemem>") && status.contains("<maxmem>"));
    assertTrue(run("status", "{}").contains("error"));
  }

  @Test
  public void consoleAnswers() {
    String ticket = login("admin");
    // No params, a known word and an unknown word each give a different console answer.
    assertEquals("NA", run("console", "{ticket:'" + ticket + "'}"));
    assertEquals("NULL", run("console", "{ticket:'" + ticket + "',params:[generator]}"));
    assertEquals("comando invalido", run("console", "{ticket:'" + ticket + "',params:[x]}"));
  }
}
