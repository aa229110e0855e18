// Stand-in for the database's server package DBMS_APPLICATION_INFO, procedure SET_SESSION_LONGOPS,
// reached through its alias in stubs/host.sql. The progress rows go into table SESSION_LONGOPS
// (created there); rindex and slno come back as a one-row result set, from whose columns 1 and 2
// H2 reads the registered OUT parameters 1 and 2.
package hostdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public class DbmsApplicationInfo {
  /**
   * An rindex below 0 asks for a new progress row; otherwise the row rindex is updated. slno
   * counts the calls on the row.
   */
  public static ResultSet setSessionLongops(Connection conn, long rindex, long slno, String opName,
                                            long target, long context, long sofar, long totalwork,
                                            String targetDesc, String units) throws SQLException {
    SimpleResultSet out = new SimpleResultSet();
    out.addColumn("RINDEX", Types.BIGINT, 19, 0);
    out.addColumn("SLNO", Types.BIGINT, 19, 0);
    // H2 first asks a result set function for its columns only.
    if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection"))
      return out;
    if (rindex < 0) {
      try (ResultSet rs = conn.createStatement().executeQuery(
             "select coalesce(max(rindex), 0) + 1 from session_longops")) {
        rs.next();
        rindex = rs.getLong(1);
      }
      slno = 0;
    }
    slno++;
    try (PreparedStatement ps = conn.prepareStatement(
           "merge into session_longops key (rindex) values (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
      Object[] values = {rindex, slno, opName, target, context, sofar, totalwork, targetDesc, units};
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ps.executeUpdate();
    }
    out.addRow(rindex, slno);
    return out;
  }
}
