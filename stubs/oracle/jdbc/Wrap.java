// Part of the vendor JDBC API stand-in: java.lang.reflect.Proxy wrappers that give H2's
// connection, statements and result sets the vendor interfaces, and the five adaptations of the
// given SQL that H2 does not read (named binds, named arguments, table(expr) in FROM, the
// begin ? := expr; end; block, the sys. owner prefix before a server package).
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BLOB;

final class Wrap implements InvocationHandler {
  private static final Pattern BEGIN_BLOCK = Pattern.compile("(?is)\\s*begin\\s+\\?\\s*:=\\s*(.*?);\\s*end;\\s*");
  private static final Pattern FROM_TABLE = Pattern.compile("(?i)\\bfrom\\s+table\\s*\\(");

  private final Object target;
  /** The wrapped connection the statements answer with getConnection; null for the connection itself. */
  private final OracleConnection owner;
  /** The default connection stands for the session of the procedure running at each call. */
  private final boolean isDefault;
  private int rowPrefetch;

  private Wrap(Object target, OracleConnection owner, boolean isDefault) {
    this.target = target;
    this.owner = owner;
    this.isDefault = isDefault;
  }

  static OracleConnection connection(Connection conn, boolean isDefault) {
    return (OracleConnection) proxy(OracleConnection.class, new Wrap(conn, null, isDefault));
  }

  private static Object proxy(Class<?> iface, Wrap handler) {
    return Proxy.newProxyInstance(Wrap.class.getClassLoader(), new Class<?>[] {iface}, handler);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Object t = target;
    if (isDefault) {
      Connection current = OracleDriver.h2DefaultConnection();
      if (current != null) t = current;
    }
    switch (method.getName()) {
      case "setDefaultRowPrefetch":
        rowPrefetch = (Integer) args[0];
        return null;
      case "close":
        if (isDefault) return null; // as in a database, the default connection stays open
        break;
      case "getConnection":
        if (owner != null) return owner;
        break;
      case "setSTRUCT":
        ((PreparedStatement) t).setObject((Integer) args[0], args[1]);
        return null;
      case "setBlob":
        if (args.length == 2 && args[1] instanceof BLOB) {
          BLOB b = (BLOB) args[1];
          ((PreparedStatement) t).setBytes((Integer) args[0], b.getBytes(1, (int) b.length()));
          return null;
        }
        break;
      case "enquoteIdentifier": // the JDBC rule (java.sql.Statement's), which H2 relaxes
        return InvocationHandler.invokeDefault(proxy, method, args);
      // The whole value is read into memory, where the vendor's BLOB is a locator read on demand.
      case "getBLOB":
        return toBLOB(((ResultSet) t).getBlob((Integer) args[0]));
      case "prepareStatement": case "prepareCall": case "execute": case "executeQuery":
      case "executeUpdate": case "executeLargeUpdate": case "addBatch":
        if (args != null && args[0] instanceof String) args[0] = adapt((String) args[0]);
        break;
      default:
    }
    Object result;
    try {
      result = method.invoke(t, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    OracleConnection conn = owner != null ? owner : (OracleConnection) proxy;
    if (result instanceof Blob && t instanceof ResultSet)
      return toBLOB((Blob) result);
    if (result instanceof Statement && rowPrefetch > 0)
      ((Statement) result).setFetchSize(rowPrefetch);
    if (result instanceof CallableStatement)
      return proxy(OracleCallableStatement.class, new Wrap(result, conn, false));
    if (result instanceof PreparedStatement)
      return proxy(OraclePreparedStatement.class, new Wrap(result, conn, false));
    if (result instanceof Statement)
      return proxy(OracleStatement.class, new Wrap(result, conn, false));
    if (result instanceof ResultSet)
      return proxy(OracleResultSet.class, new Wrap(result, conn, false));
    return result;
  }

  private static BLOB toBLOB(Blob b) throws SQLException {
    return b == null ? null : new BLOB(b.getBytes(1, (int) b.length()));
  }

  /** The given SQL in a form H2 reads; string literals are left as they are. */
  static String adapt(String sql) {
    Matcher m = BEGIN_BLOCK.matcher(sql);
    if (m.matches())
      sql = "{? = call " + m.group(1) + "}";
    for (m = FROM_TABLE.matcher(sql); m.find(); m = FROM_TABLE.matcher(sql)) {
      int close = m.end(), depth = 1;
      while (depth > 0) {
        char c = sql.charAt(close++);
        depth += c == '(' ? 1 : c == ')' ? -1 : 0;
      }
      sql = sql.substring(0, m.start()) + "from " + sql.substring(m.end(), close - 1) + sql.substring(close);
    }
    String[] parts = sql.split("'", -1);
    for (int i = 0; i < parts.length; i += 2)
      parts[i] = parts[i].replaceAll("\\b\\w+\\s*=>\\s*", "")
                         .replaceAll("(?<![:\\w]):[A-Za-z_]\\w*", "?")
                         .replaceAll("(?i)\\bsys\\.(?=\\w+\\.\\w)", "");
    return String.join("'", parts);
  }
}
