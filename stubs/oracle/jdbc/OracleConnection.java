// Stand-in for the vendor's oracle.jdbc.OracleConnection: a java.sql.Connection with the
// vendor members the project calls.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {
  void setDefaultRowPrefetch(int rows) throws SQLException;
}
