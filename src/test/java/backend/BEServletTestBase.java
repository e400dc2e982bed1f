package backend;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

public abstract class BEServletTestBase {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();
  protected BEServlet servlet;

  protected Properties settings() {
    Properties properties = new Properties();
    properties.setProperty("ip.0", "127.0.0.1");
    properties.setProperty("cachepath", "cache/");
    properties.setProperty("logpath", "log/");
    // Naming the database after the temporary folder gives each test its own. DB_CLOSE_DELAY=-1
    // keeps it alive between connections, and INIT runs schema.sql on connect.
    properties.setProperty("db.url", "jdbc:h2:mem:" + home.getRoot().getName() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
    return properties;
  }

  @Before
  public void setUp() {
    servlet = new BEServlet("1", "test", home.getRoot().getPath(), settings());
  }

  @After
  public void tearDown() {
    servlet.dispose();
  }

  protected String run(String command, String body) {
    // Goes straight to processText, skipping HTTP and the IP check, and returns the first part.
    return servlet.processText(servlet.getIndex(command), command, new JSONObject(body))[0];
  }

  protected String login(String password) {
    // Gives the ticket, or null when login answered with an error.
    return new JSONObject(run("login", "{corporate:1,user:admin,password:'" + password + "'}")).optString("ticket", null);
  }
}
