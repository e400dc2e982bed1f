/*
 * Hosts one backend instance. The constructor reads paths, a send limit and allowed IP prefixes
 * from a Properties object, opens the database wrapper, and registers the security and system
 * dispatchers as the first modules. Requests are routed in two steps: getIndex maps a command to a
 * [module, command] pair, and getMIME, processText or processBytes then act on that pair.
 * Logged-in sessions live in an in-memory ticket table that createMemUser, processAlive and
 * releaseUnused share, and timer calls releaseUnused to drop idle sessions and pooled connections.
 * Cache files are kept under the cache path in one folder per process.
 */
package backend;

import backend.database.DataBase;
import backend.security.BESecurityDispatcher;
import backend.security.SecuritySession;
import backend.system.BESystemDispatcher;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import mx.logipax.utility.Arrays2;
import mx.logipax.utility.AsyncProcessor;
import mx.logipax.utility.Files;
import mx.logipax.utility.IOFile;
import mx.logipax.utility.Strings;

import org.json.JSONObject;

public class BEServlet implements BEServletInterfase {
  private final String id;
  private final String name;
  private final DataBase db;
  private final String rootpath;
  private final String logpath;
  public final String cachepath;
  private final Properties properties;
  public BEModule[] modules;
  public final BESecurityDispatcher security;
  private final BESystemDispatcher system;
  /**
   * Maps a login ticket to its SecuritySession. It is read by securitySession and getMemUser, and
   * entries are removed on logout or timeout.
   */
  private final Hashtable uIds = new Hashtable();
  /**
   * Epoch milliseconds of the last activity. releaseUnused frees the connection pool only when
   * this is more than five minutes old.
   */
  public long lastTimeUsed = 0;
  private int maxtosend = 30;
  private boolean debug = false;
  private AsyncProcessor async;
  public String semanaId = "";
  /**
   * Network prefixes (each address cut at its last dot) that validIP accepts. The constructor
   * fills it.
   */
  public String[] ips = new String[0];

  public BEServlet(String id, String name, String home, Properties properties) {
    this.id = id;
    this.name = name;
    // Adds a trailing separator when home lacks one, so rootpath + name always forms a child path.
    this.rootpath = !home.endsWith("/") && !home.endsWith("\\") ? home + "/" : home;
    this.cachepath = this.rootpath + properties.getProperty("cachepath", "");
    this.logpath = this.rootpath + properties.getProperty("logpath", "");
    this.properties = properties;

    String maxtosend = (String) properties.get("maxtosend");
    if (maxtosend != null && maxtosend.length() > 0) {
      this.maxtosend = Strings.getInt(maxtosend);
      // A value that parses to zero or less falls back to the default of 30.
      if (this.maxtosend <= 0) {
        this.maxtosend = 30;
      }
    }

    // Reads ip.0 through ip.9. Missing or empty keys are skipped, so gaps in the numbering are
    // allowed.
    for (int i = 0; i < 10; i++) {
      //Properties
      String ip = properties.getProperty("ip." + i, "");
      if (ip == null || ip.length() <= 0) {
        continue;
      }
      this.ips = Arrays2.append(this.ips, validIPRange(ip));
    }

    //Resource
    this.db = new DataBase(this, null, this.logpath, properties);
    this.db.reload(properties);
    this.db.log("start!");
    this.system = new BESystemDispatcher(this);
    this.security = new BESecurityDispatcher(this);

    //Modules
    modules = new BEModule[2];
    modules[0] = this.security;
    modules[1] = this.system;
    this.lastTimeUsed = (new Date()).getTime();
  }

  private String validIPRange(String ip) {
    int inx = ip.indexOf(".");
    if (inx < 0)
      inx = 0;
    for (int inx0 = inx; inx0 > 0; inx0 = ip.indexOf(".", inx + 1))
      inx = inx0;
    return ip.substring(0, inx);
  }

  /**
   * Compares only the prefix up to the last dot, so any host in a configured prefix matches.
   */
  public boolean validIP(String ip) {
    String xip = this.validIPRange(ip);
    for (int i = 0; i < this.ips.length; i++) {
      if (xip.equals(this.ips[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Appended modules go after the existing ones, so they rank lower in getIndex lookups.
   */
  public void appendModules(BEModule[] modules2) {
    BEModule[] nmodules = new BEModule[modules.length + modules2.length];
    System.arraycopy(modules, 0, nmodules, 0, modules.length);
    System.arraycopy(modules2, 0, nmodules, modules.length, modules2.length);
    modules = nmodules;
  }

  public BESecurityDispatcher security() {
    return this.security;
  }

  public byte[] getRootFile(String name) {
    File file = new File(rootpath + name);
    return Files.getFile(file);
  }

  public byte[] getCache(String process, String name) {
    // Cache entries live at cachepath/sie-cache/<process>/<name>. setCache and both clearCache
    // variants use the same layout.
    File file = new File(cachepath + "sie-cache/" + process + "/" + name);
    return Files.getFile(file);
  }

  public void clearCache(String process) {
    File file = new File(cachepath + "sie-cache/" + process + "/");
    IOFile.deleteAll(file);
  }

  public void clearCache(String process, final String start) {
    final File dir = new File(cachepath + "sie-cache/" + process);

    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.startsWith(start);
      }
    };

    // listFiles returns null when the folder does not exist, which is treated as nothing to
    // delete.
    File[] files = dir.listFiles(filter);
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      files[i].delete();
    }
  }

  public boolean setCache(String process, String name, byte[] data) {
    File file = new File(cachepath + "sie-cache/" + process + "/" + name);
    // Creates the process folder on first write, so callers need no setup.
    file.getParentFile().mkdirs();
    return IOFile.create(data, file);
  }

  public DataBase db() {
    return this.db;
  }

  public SecuritySession securitySession(String ticket) {
    if (ticket == null) {
      return null;
    }
    return (SecuritySession) uIds.get(ticket);
  }

  public Connection getConnection() {
    try {
      Connection con = db.getConnection();
      if (con == null) {
        System.err.println("Can't get connection");
      }
      return con;
    } catch (SQLException ex) {
      System.err.println("Can't get connection");
    }
    return null;
  }

  public void releaseConnection(Connection con) {
    db.closeConnection(con);
  }

  public Connection getConnection(String pool) {
    try {
      Connection con = db.getConnection(pool);
      if (con == null) {
        System.err.println("Can't get connection");
      }
      return con;
    } catch (SQLException ex) {
      System.err.println("Can't get connection");
    }
    return null;
  }

  public void releaseConnection(String pool, Connection con) {
    db.closeConnection(pool, con);
  }

  /**
   * On a null connection it retries once before giving up. A SQLException ends the call with null.
   */
  public Connection newDirectConnection(String pool, String[][] parameters) {
    try {
      Connection con = db.newDirectConnection(pool, parameters);
      if (con == null) {
        System.err.println("Can't get connection");
        con = db.newDirectConnection(pool, parameters);
        if (con == null) {
          System.err.println("Can't get connection 2");
        }
      }
      return con;
    } catch (SQLException ex) {
      System.err.println("Can't get connection");
    }
    return null;
  }

  public void freeDirectConnection(String pool, Connection con) {
    db.freeDirectConnection(pool, con);
  }

  public void releaseUnused() {
    long time = (new Date()).getTime();
    // Idle window: with no activity for more than 300000 ms, lastTimeUsed is reset and the pool's
    // connections are freed.
    time = time - 300000; //five minutes
    if (lastTimeUsed < time) {
      lastTimeUsed = (new Date()).getTime();
      db.connMgr.free();
    }

    //get timeouts
    for (Enumeration e = uIds.keys(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      SecuritySession session = (SecuritySession) uIds.get(key);
      if (session.timeout) {
        // Integer division truncates to whole minutes, so 9 minutes 59 seconds counts as 9 and the
        // session stays.
        long timeout = (System.currentTimeMillis() - session.time) / (60 * 1000);
        // Only sessions flagged for timeout expire. Expiry is audited, removed from the table and
        // recorded in the system log.
        if (timeout >= 10) { //timeout 10 minutes
          this.fileaudit("sie", "logout ticket:" + key + " " + session.userId);
          uIds.remove(key);
          dblog(session.userId, "logout", 0, "logout by timeout");
        }
      }
    }
  }

  public String console(String[] params) {
    if (params.length <= 0) {
      return "NA";
    }
    if (params[0].equals("generator")) {
      return "NULL";
    }
    return "comando invalido";
  }

  public void createMemUser(String ticket, SecuritySession session) {
    this.uIds.put(ticket, session);
  }

  public void removeMemUser(String ticket) {
    this.uIds.remove(ticket);
  }

  /**
   * Returns the first session whose userId and password both match. Hashtable order is
   * unspecified, so with duplicates the choice is arbitrary.
   */
  public SecuritySession getMemUser(int corporate, String userId, String password) {
    for (Enumeration e = uIds.keys(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      SecuritySession session = (SecuritySession) uIds.get(key);
      if (session != null && session.userId != null && session.userId.equals(userId) && session.password != null && session.password.equals(password)) {
        return session;
      }
    }
    return null;
  }

  public String status() {
    String response = "<xml>";
    response = response + this.db.connMgr.status();
    response = response + "<availprocess>" + Long.toString(Runtime.getRuntime().availableProcessors()) + "</availprocess>";
    response = response + "<freemem>" + Long.toString(Runtime.getRuntime().freeMemory()) + "</freemem>";
    response = response + "<maxmem>" + Long.toString(Runtime.getRuntime().maxMemory()) + "</maxmem>";
    response = response + "<totalmem>" + Long.toString(Runtime.getRuntime().totalMemory()) + "</totalmem>";
    response = response + "<debug>debug:" + Boolean.toString(this.debug) + "</debug>";
    response = response + "</xml>";
    return response;
  }

  public void dispose() {
    if (this.db != null) {
      this.db.dispose();
    }
    if (this.async != null) {
      this.async.dispose();
    }
  }

  public String timer(boolean started) {
    Calendar c1 = Calendar.getInstance();
    c1.setTime(new Date());
    int hour = c1.get(Calendar.HOUR_OF_DAY);
    int minute = c1.get(Calendar.MINUTE);
    // During the minute 05:58 it records the end-of-day message and returns null without running
    // the idle cleanup.
    if (hour == 5 && minute == 58) {
      dblog("EndOfDay", "Stop Selling!");
      return null;
    }
    this.releaseUnused();

    return "NA";
  }

  public void processAlive(String uId) {
    //get session
    if (uId == null) {
      return;
    }
    // Marks activity even when the ticket has no session, which postpones the connection-pool
    // release.
    this.lastTimeUsed = (new Date()).getTime();
    SecuritySession session = (SecuritySession) uIds.get(uId);
    if (session != null) {
      // The session is put back under the same ticket after its alive time is refreshed.
      session.setAlive();
      uIds.put(uId, session);
    }
  }

  private String format(String text) {
    // Each call builds its own formatter and prefixes the current time, for example "2024.01.31
    // 09.05.00 text".
    DateFormat dtf = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss ");
    Date date = new Date();
    return dtf.format(date) + text;
  }

  public void logIP(String msg) {
    if (this.db != null) {
      this.db.log(msg);
    }
  }

  public void log(String msg) {
    System.out.println(msg);
    if (this.db != null) {
      this.db.log(msg);
    }
  }

  public void traceclear() {
    if (this.db != null) {
      this.db.traceclear();
    }
  }

  public void trace(String msg) {
    if (this.db != null) {
      this.db.trace(msg);
    }
  }

  public void trace(StackTraceElement[] elements) {
    if (elements == null) {
      return;
    }
    for (int i = 0; i < elements.length; i++) {
      log(elements[i].toString());
    }
  }

  public void fileaudit(String process, String msg) {
    // Processes starting with "sie" or "VTA", or a null process, go to standard output only. All
    // others are also written, timestamped, to the database log.
    if (this.db != null && process != null && !process.startsWith("sie") && !process.startsWith("VTA")) {
      this.db.log(this.format(process + " " + msg));
    }

    System.out.println("audit:" + process + " " + msg);
  }

  public void dblog(String process, String msg) {
    this.system.logs.record("system", process, 0, msg);
  }

  public void dblog(String user_id, String process, int seconds, String msg) {
    this.system.logs.record(user_id, process, seconds, msg);
  }

  /**
   * Asks each module in order and returns the first non-negative match as {module position,
   * command index}, or null if no module knows the command.
   */
  public int[] getIndex(String command) {
    for (int i = 0; i < modules.length; i++) {
      int index = modules[i].getIndex(command);
      if (index >= 0) {
        int[] response = new int[2];
        response[0] = i;
        response[1] = index;
        return response;
      }
    }
    return null;
  }

  public String getMIME(int[] index) {
    if (index == null || index.length != 2) {
      return null;
    }
    // Only the module position is range-checked here. The command index is passed on to the module
    // unchanged.
    if (index[0] < 0 || index[0] >= this.modules.length) {
      return null;
    }
    return this.modules[index[0]].getMIME(index[1]);
  }

  public String[] processText(int[] index, String command, JSONObject jobject) {
    if (index == null || index.length != 2) {
      return null;
    }
    if (index[0] < 0 || index[0] >= this.modules.length) {
      return null;
    }
    return this.modules[index[0]].processText(index[1], command, jobject);
  }

  public byte[] processBytes(int[] index, String command, JSONObject jobject) {
    if (index == null || index.length != 2) {
      return null;
    }
    if (index[0] < 0 || index[0] >= this.modules.length) {
      return null;
    }
    return this.modules[index[0]].processBytes(index[1], command, jobject);
  }

  public BEModule[] modules() {
    return this.modules;
  }

  public void lastTimeUsed(long time) {
    this.lastTimeUsed = time;
  }

  public String getLoggedJSon(SecuritySession session) {
    return session.getJSon(modules);
  }

  public Properties getProperties() {
    return this.properties;
  }

}
