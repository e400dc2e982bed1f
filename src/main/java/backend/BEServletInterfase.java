/*
 * Operations BEHttpServlet calls on the backend: IP check, command lookup, keep-alive, text or
 * byte output, periodic timer and shutdown.
 */
package backend;

import org.json.JSONObject;

public interface BEServletInterfase {
  boolean validIP(String ip);

  void logIP(String msg);

  int[] getIndex(String command);

  String getMIME(int[] index);

  void processAlive(String uId);

  String[] processText(int[] index, String command, JSONObject jobject);

  byte[] processBytes(int[] index, String command, JSONObject jobject);

  String timer(boolean started);

  void dispose();
}
