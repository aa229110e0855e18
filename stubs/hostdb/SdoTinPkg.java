// Stand-in for the database's server package SDO_TIN_PKG, function CLIP_TIN, reached from SQL as
// SDO_TIN_PKG.CLIP_TIN through its alias in stubs/host.sql. It returns the blocks of the TIN that
// the descriptor names (attribute 3: the block table, attribute 2: the TIN's obj_id), every block
// of it: the query window and the resolution range are not applied.
package hostdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.sql.Datum;
import oracle.sql.STRUCT;
import org.h2.tools.SimpleResultSet;

public class SdoTinPkg {
  /** Columns obj_id, blk_id, num_points, points, num_triangles, triangles. */
  public static ResultSet clipTin(Connection conn, STRUCT inp, STRUCT qry, long qryMinRes,
                                  long qryMaxRes) throws SQLException {
    if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection")) {
      // H2 first asks a table function for its columns only.
      SimpleResultSet columns = new SimpleResultSet();
      for (String c : new String[] {"OBJ_ID", "BLK_ID", "NUM_POINTS", "POINTS", "NUM_TRIANGLES", "TRIANGLES"})
        columns.addColumn(c, c.equals("POINTS") || c.equals("TRIANGLES") ? Types.BLOB : Types.BIGINT, 19, 0);
      return columns;
    }
    Datum[] tin = inp.getOracleAttributes();
    PreparedStatement ps = conn.prepareStatement(
      "select cast(obj_id as bigint), cast(blk_id as bigint), cast(num_points as bigint), points,"
      + " cast(num_triangles as bigint), triangles from "
      + DbmsAssert.qualifiedSqlName(tin[3].stringValue()) + " where obj_id = ?");
    ps.setLong(1, tin[2].longValue());
    return ps.executeQuery();
  }
}
