/*
 * Serves status and console, and both need a valid ticket. status returns the servlet's status
 * text, and console passes the optional params array to the servlet as strings.
 */
package backend.system;

import backend.BEModule;
import backend.BEServlet;

import org.json.JSONArray;
import org.json.JSONObject;

public class BESystemDispatcher extends BEModule {
  public final Logs logs;
  private final BEServlet servlet;

  public BESystemDispatcher(BEServlet servlet) {
    super(new String[][] {{"status", "text/xml"}, {"console", "text/plain"}});
    this.servlet = servlet;
    // Logs gets the same servlet so it uses its connection pool.
    this.logs = new Logs(servlet);
  }

  public String[] processText(int index, String command, JSONObject jobject) {
    if (servlet.securitySession(jobject.optString("ticket", null)) == null) {
      return error("invalid ticket");
    }
    if (index == 0) {
      return new String[] {servlet.status()};
    }
    JSONArray params = jobject.optJSONArray("params");
    // A missing params gives an empty argument array; a non-string element makes getString throw.
    String[] args = new String[params == null ? 0 : params.length()];
    for (int i = 0; i < args.length; i++) {
      args[i] = params.getString(i);
    }
    return new String[] {servlet.console(args)};
  }
}
