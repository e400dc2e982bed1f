/*
 * Runs BEHttpServlet end to end with mocked request and response. The test settings are saved as
 * backend.properties in a temporary home that backend.home points to, so init builds the real
 * backend.
 */
package backend;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class BEHttpServletTest extends BEServletTestBase {
  @Test
  public void loginThroughService() throws Exception {
    try (FileOutputStream out = new FileOutputStream(home.newFile("backend.properties"))) {
      settings().store(out, null);
    }
    System.setProperty("backend.home", home.getRoot().getPath());
    BEHttpServlet http = new BEHttpServlet();
    http.init();
    HttpServletRequest request = mock(HttpServletRequest.class);
    HttpServletResponse response = mock(HttpServletResponse.class);
    StringWriter body = new StringWriter();
    when(request.getRemoteAddr()).thenReturn("127.0.0.1");
    when(request.getPathInfo()).thenReturn("/login");
    // Lenient JSON with unquoted keys and values, which org.json accepts.
    when(request.getReader()).thenReturn(new BufferedReader(new StringReader("{corporate:1,user:admin,password:admin}")));
    when(response.getWriter()).thenReturn(new PrintWriter(body));
    http.service(request, response);
    verify(response).setContentType("application/json");
    // A successful login answers JSON that carries a ticket.
    assertTrue(body.toString().contains("\"ticket\""));
    // The same request from an address outside the allowed range must be refused with 403 before
    // the body is read.
    when(request.getRemoteAddr()).thenReturn("10.1.1.1");
    http.service(request, response);
    verify(response).sendError(403);
    http.destroy();
  }
}
