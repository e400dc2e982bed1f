/*
 * Connects HTTP requests to a BEServlet built at start-up from backend.properties in the home
 * folder, which is the backend.home system property or "home". init loads the properties and
 * starts a daemon timer that calls timer(true) every minute after a one-minute delay. service
 * checks the caller's IP, turns the path into a command, parses the body as JSON and looks up the
 * command's index pair. It then writes text parts or raw bytes according to the command's MIME
 * type. destroy stops the timer and disposes the backend, and service depends on init having set
 * servlet.
 */
package backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@WebServlet(urlPatterns = "/*", loadOnStartup = 1)
public class BEHttpServlet extends HttpServlet {
  private BEServletInterfase servlet;
  private final Timer timer = new Timer(true);

  public void init() throws ServletException {
    String home = System.getProperty("backend.home", "home");
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(home + "/backend.properties")) {
      properties.load(in);
    } catch (IOException ex) {
      // A missing or unreadable properties file makes init fail instead of leaving servlet null.
      throw new ServletException(ex);
    }
    servlet = new BEServlet(properties.getProperty("id"), properties.getProperty("name"), home, properties);
    timer.schedule(new TimerTask() {
      public void run() {
        servlet.timer(true);
      }
    }, 60000, 60000);
  }

  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    if (!servlet.validIP(request.getRemoteAddr())) {
      servlet.logIP("refused ip:" + request.getRemoteAddr());
      response.sendError(403);
      return;
    }
    // Path "/login" gives "login", and a request with no path info gives the empty command.
    String command = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
    String body = request.getReader().lines().collect(Collectors.joining("\n"));
    // A blank body becomes an empty JSON object, so commands without parameters still parse.
    JSONObject jobject = new JSONObject(body.isBlank() ? "{}" : body);
    // A null index pair means no module knows the command.
    int[] index = servlet.getIndex(command);
    if (index == null) {
      response.sendError(404);
      return;
    }
    // Each recognized command first passes its ticket, or null, to processAlive.
    servlet.processAlive(jobject.optString("ticket", null));
    String mime = servlet.getMIME(index);
    response.setContentType(mime);
    response.setCharacterEncoding("UTF-8");
    if (mime.startsWith("text/") || mime.endsWith("json")) {
      for (String part : servlet.processText(index, command, jobject)) {
        response.getWriter().write(part);
      }
    } else {
      response.getOutputStream().write(servlet.processBytes(index, command, jobject));
    }
  }

  public void destroy() {
    timer.cancel();
    servlet.dispose();
  }
}
