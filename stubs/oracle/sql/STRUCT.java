// Stand-in for the vendor's oracle.sql.STRUCT: an object type value, its attribute array (the SQL
// type name is taken, not kept). It is Serializable so that it reaches an H2 alias bound with setObject.
package oracle.sql;

import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

public class STRUCT extends Datum {
  private static final long serialVersionUID = 1L;

  /** Attributes that are not Datums yet are wrapped in one. */
  public STRUCT(String sqlTypeName, Object[] attributes) {
    super(toDatums(attributes));
  }

  private static Datum[] toDatums(Object[] attributes) {
    Datum[] datums = new Datum[attributes.length];
    for (int i = 0; i < attributes.length; i++)
      datums[i] = attributes[i] instanceof Datum || attributes[i] == null
        ? (Datum) attributes[i] : new Datum(attributes[i]);
    return datums;
  }

  public Datum[] getOracleAttributes() {
    return (Datum[]) value;
  }

  /** The session of the procedure that received this value: the host's default connection. */
  public OracleConnection getInternalConnection() throws SQLException {
    return (OracleConnection) DriverManager.getConnection("jdbc:default:connection");
  }
}
