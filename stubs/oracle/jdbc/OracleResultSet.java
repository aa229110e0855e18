// Stand-in for the vendor's oracle.jdbc.OracleResultSet: an H2 result set wrapped by Wrap;
// getBLOB (and getBlob) answer an oracle.sql.BLOB.
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

public interface OracleResultSet extends ResultSet {
  BLOB getBLOB(int columnIndex) throws SQLException;
}
