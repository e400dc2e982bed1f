/*
 * Tests BEServlet helpers: the IP range check, the file cache under cachepath, reading files under
 * home, appended modules, and the log and trace files under logpath.
 */
package backend;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class BEServletTest extends BEServletTestBase {
  @Test
  public void validIPAcceptsOnlyTheConfiguredRange() {
    assertTrue(servlet.validIP("127.0.0.9"));
    assertFalse(servlet.validIP("127.0.1.1"));
  }

  @Test
  public void cacheKeepsAndClearsFiles() {
    assertTrue(servlet.setCache("p", "a1", new byte[] {1}));
    servlet.setCache("p", "b1", new byte[] {2});
    assertArrayEquals(new byte[] {1}, servlet.getCache("p", "a1"));
    // Clearing with prefix "a" removes a1 but keeps b1, and clearing the whole group then removes
    // b1.
    servlet.clearCache("p", "a");
    assertNull(servlet.getCache("p", "a1"));
    assertNotNull(servlet.getCache("p", "b1"));
    servlet.clearCache("p");
    assertNull(servlet.getCache("p", "b1"));
  }

  @Test
  public void getRootFileReadsUnderHome() throws Exception {
    Files.write(new File(home.getRoot(), "f.txt").toPath(), "hi".getBytes());
    assertEquals("hi", new String(servlet.getRootFile("f.txt")));
    // A missing file gives null rather than an exception.
    assertNull(servlet.getRootFile("missing.txt"));
  }

  @Test
  public void appendedModuleAnswersBytes() {
    servlet.appendModules(new BEModule[] {new BEModule(new String[][] {{"pdf", "application/pdf"}}) {
      public String[] processText(int index, String command, JSONObject jobject) {
        return null;
      }

      public byte[] processBytes(int index, String command, JSONObject jobject) {
        return command.getBytes();
      }
    }});
    int[] index = servlet.getIndex("pdf");
    // Index pairs are {module, command}; the appended module follows the two modules already
    // registered, so pdf is {2, 0}.
    assertArrayEquals(new int[] {2, 0}, index);
    assertEquals("application/pdf", servlet.getMIME(index));
    // application/pdf takes the byte path, and the module echoes the command name.
    assertEquals("pdf", new String(servlet.processBytes(index, "pdf", new JSONObject())));
  }

  @Test
  public void logsAndTraceAreWritten() throws Exception {
    servlet.log("hello");
    servlet.fileaudit("app", "audited");
    servlet.trace("traced");
    String log = Files.readString(new File(home.getRoot(), "log/backend.log").toPath());
    // fileaudit writes into backend.log with its category before the message.
    assertTrue(log.contains("hello") && log.contains("app audited"));
    File trace = new File(home.getRoot(), "log/trace.log");
    assertTrue(Files.readString(trace.toPath()).contains("traced"));
    servlet.traceclear();
    // traceclear must leave trace.log empty.
    assertEquals(0, trace.length());
  }
}
