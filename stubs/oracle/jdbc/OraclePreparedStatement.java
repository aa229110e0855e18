// Stand-in for the vendor's oracle.jdbc.OraclePreparedStatement: an H2 prepared statement wrapped
// by Wrap; setSTRUCT binds the object (H2 takes it as a serialized Java object).
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.STRUCT;

public interface OraclePreparedStatement extends PreparedStatement, OracleStatement {
  void setSTRUCT(int parameterIndex, STRUCT x) throws SQLException;
}
