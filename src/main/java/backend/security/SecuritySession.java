/*
 * Holds one user's ticket and credentials plus a last-activity time that setAlive refreshes;
 * getJSon lists the ticket, the user id and every command name of the given modules, in module
 * order.
 */
package backend.security;

import backend.BEModule;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecuritySession {
  public final String ticket;
  public final String userId;
  public final String password;
  public boolean timeout = true;
  /**
   * Milliseconds since the epoch; the tests simulate idleness by lowering it.
   */
  public long time = System.currentTimeMillis();

  public SecuritySession(String ticket, String userId, String password) {
    this.ticket = ticket;
    this.userId = userId;
    this.password = password;
  }

  public void setAlive() {
    this.time = System.currentTimeMillis();
  }

  public String getJSon(BEModule[] modules) {
    JSONArray commands = new JSONArray();
    for (int i = 0; i < modules.length; i++) {
      for (int j = 0; j < modules[i].commands.length; j++) {
        commands.put(modules[i].commands[j][0]);
      }
    }
    return new JSONObject().put("ticket", ticket).put("userId", userId).put("commands", commands).toString();
  }
}
