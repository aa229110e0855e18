// Stand-in for the vendor's oracle.jdbc.OracleCallableStatement: an H2 callable statement
// wrapped by Wrap.
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {
}
