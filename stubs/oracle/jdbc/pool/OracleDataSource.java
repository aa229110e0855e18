// Stand-in for the vendor's oracle.jdbc.pool.OracleDataSource: connects through the stand-in
// OracleDriver with the URL, user and password set on it.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

public class OracleDataSource {
  private String driverType, url, user, password;

  public void setDriverType(String driverType) {
    this.driverType = driverType;
  }

  public void setURL(String url) {
    this.url = url;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Here driverType only enters the error text; the real class can build a missing URL from it.
   */
  public Connection getConnection() throws SQLException {
    Properties info = new Properties();
    if (user != null) info.setProperty("user", user);
    if (password != null) info.setProperty("password", password);
    Connection conn = new OracleDriver().connect(url, info);
    if (conn == null)
      throw new SQLException("No " + driverType + " connection for URL " + url);
    return conn;
  }
}
