/*
 * Base for command modules: a subclass lists its commands, is searched by name for a position, and
 * answers through processText or, for binary types, processBytes.
 */
package backend;

import org.json.JSONObject;

public abstract class BEModule {
  // Each command is {name, MIME type}; its index is its position here.
  public final String[][] commands;

  protected BEModule(String[][] commands) {
    this.commands = commands;
  }

  /**
   * Exact-name linear search; -1 when absent.
   */
  public int getIndex(String command) {
    for (int i = 0; i < commands.length; i++) {
      if (commands[i][0].equals(command)) {
        return i;
      }
    }
    return -1;
  }

  public String getMIME(int index) {
    return commands[index][1];
  }

  /**
   * Builds {"error": msg} in the one-element shape that processText returns.
   */
  protected static String[] error(String msg) {
    return new String[] {new JSONObject().put("error", msg).toString()};
  }

  public abstract String[] processText(int index, String command, JSONObject jobject);

  /**
   * Default for text-only modules.
   */
  public byte[] processBytes(int index, String command, JSONObject jobject) {
    return null;
  }
}
