// Stand-in for the database's server package DBMS_ASSERT, function QUALIFIED_SQL_NAME, reached
// from SQL as DBMS_ASSERT.QUALIFIED_SQL_NAME through its alias in stubs/host.sql.
package hostdb;

import java.sql.SQLException;
import java.util.regex.Pattern;

public class DbmsAssert {
  /** A quoted identifier without quote or NUL, or a letter followed by letters, digits, _, $ or #. */
  private static final String PART = "\\s*(?:\"[^\"\\x00]{1,128}\"|[A-Za-z][A-Za-z0-9_$#]{0,127})\\s*";
  private static final Pattern QUALIFIED =
    Pattern.compile(PART + "(?:\\." + PART + ")*(?:@" + PART + "(?:\\." + PART + ")*)?");

  /** Returns name when it is a valid qualified SQL name (parts joined by dots, an optional @link); raises an error otherwise. */
  public static String qualifiedSqlName(String name) throws SQLException {
    if (name == null || !QUALIFIED.matcher(name).matches())
      throw new SQLException("invalid qualified SQL name: " + name, "42000");
    return name;
  }
}
