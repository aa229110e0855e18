// Stand-in for the vendor's oracle.jdbc.OracleDriver. It maps the vendor's thin URLs
// (jdbc:oracle:thin:@host:port:sid and the (DESCRIPTION=...) form) to the H2 TCP server that stands
// in for the database, the database named after the sid, and answers jdbc:default:connection[:]
// with H2's default connection while H2 runs a procedure (nothing outside one). Registered
// through META-INF/services/java.sql.Driver.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {
  static final String DEFAULT_URL = "jdbc:default:connection";
  private static final String THIN = "jdbc:oracle:thin:@";
  private static final Pattern HOST_PORT_SID = Pattern.compile("([^:()/\\s]+):(\\d+)[:/]([\\w$#.]+)");
  private static final Pattern HOST = Pattern.compile("(?i)\\(\\s*HOST\\s*=\\s*([^)\\s]+)\\s*\\)");
  private static final Pattern PORT = Pattern.compile("(?i)\\(\\s*PORT\\s*=\\s*(\\d+)\\s*\\)");
  private static final Pattern SID = Pattern.compile("(?i)\\(\\s*(?:SID|SERVICE_NAME)\\s*=\\s*([\\w$#.]+)\\s*\\)");

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
      // H2's driver answers jdbc:default:connection too, unwrapped: registered again, it comes after this one.
      org.h2.Driver.unload();
      org.h2.Driver.load();
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** H2's default connection of the procedure running on this thread, or null. */
  static Connection h2DefaultConnection() throws SQLException {
    return org.h2.Driver.load().connect(DEFAULT_URL, null);
  }

  /** The H2 TCP URL for a thin URL's address part, or null if it names no host, port and sid. */
  static String h2Url(String address) {
    Matcher m = HOST_PORT_SID.matcher(address);
    String host, port, sid;
    if (m.matches()) {
      host = m.group(1); port = m.group(2); sid = m.group(3);
    } else {
      Matcher h = HOST.matcher(address), p = PORT.matcher(address), s = SID.matcher(address);
      if (!h.find() || !p.find() || !s.find())
        return null;
      host = h.group(1); port = p.group(1); sid = s.group(1);
    }
    return "jdbc:h2:tcp://" + host + ":" + port + "/" + sid + ";MODE=Oracle;DEFAULT_CONNECTION=TRUE";
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (url == null)
      throw new SQLException("The URL is null");
    if (url.equals(DEFAULT_URL) || url.equals(DEFAULT_URL + ":")) {
      Connection c = h2DefaultConnection();
      return c == null ? null : Wrap.connection(c, true);
    }
    if (!url.startsWith(THIN))
      return null;
    String h2 = h2Url(url.substring(THIN.length()));
    if (h2 == null)
      throw new SQLException("Invalid thin URL: " + url);
    return Wrap.connection(org.h2.Driver.load().connect(h2, info), false);
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && (url.startsWith(THIN) || url.equals(DEFAULT_URL) || url.equals(DEFAULT_URL + ":"));
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    // A fixed 1.0, where the vendor's driver reports its own release.
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    // Reports not compliant, unlike the vendor's driver, which reports true.
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
