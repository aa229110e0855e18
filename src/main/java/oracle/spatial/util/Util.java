/*
 * Static helpers for the spatial utilities. They parse number lists into coordinate arrays, build
 * AWT paths and bounding rectangles from flat x,y arrays, read a file into bytes, and open JDBC
 * connections with fallback URLs. They also report driver and database versions, validate or quote
 * SQL identifiers, and rewrite id fields inside a point BLOB. Quoting runs from enquoteTableName
 * or enquoteColumnName through the enquoteNameSQLName overloads down to enquoteIdentifier. The one
 * piece of shared state is m_conn, the default server-side connection opened when the class loads.
 * The String-only enquoteNameSQLName uses it when it is non-null, and changePcBlockPtIds always
 * creates its temporary BLOB on it.
 */
package oracle.spatial.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.OracleStatement;
import oracle.jdbc.pool.OracleDataSource;
import oracle.sql.BLOB;

public class Util {
  /**
   * Set once by the static initializer and null wherever "jdbc:default:connection:" cannot be
   * opened. Every exception from that attempt is swallowed, so loading the class never fails on
   * it.
   */
  protected static final Connection m_conn;

  /**
   * Selects the rule set that the three-argument checkSQLName applies.
   */
  public enum CheckType {sqlName, URL, SQLType};

  /**
   * With matches() the whole string must fit: a letter and then at least one letter, digit, '_',
   * '$' or '#'. So "AB_1" matches, while the one-character "A" does not and takes the general
   * branch in enquoteIdentifier.
   */
  private static final Pattern SIMPLE_SQL_NAME_PATTERN =
    Pattern.compile("[\\p{Alpha}][\\p{Alnum}_\\$#]+$");
  /**
   * A string that starts and ends with a double quote and has at least one character between them,
   * such as "\"x\"". A bare pair of quotes does not match.
   */
  private static final Pattern ALREADY_QUOTED_PATTERN =
    Pattern.compile("^\".+\"$");
  /**
   * One or more characters, none of which is NUL or a double quote; quote marks inside a name are
   * therefore rejected.
   */
  private static final Pattern VALID_SQL_NAME_PATTERN =
    Pattern.compile("[^\0\"]+");
  private static final String INVALID_SQL_NAME_ERROR =
    "invalid SQL name";

  static {
    Connection defaultConn = null;
    try {
      defaultConn = DriverManager.getConnection(
                                  "jdbc:default:connection:");
    } catch (Exception e) {
    }
    m_conn = defaultConn;
  }

  public static double[] convert(String str) {
    int tokenCount = 0;
    // Gives an upper bound on the number of values, since each value needs a character plus a
    // separator: "1,2,3" has length 5, giving 3 slots.
    double buffer[] = new double[str.length() / 2 + 1];
    StreamTokenizer tokenizer =
        new StreamTokenizer(new StringReader(str.trim()));

    // Commas and semicolons separate values just like blanks, so "1.5, 2;3" yields {1.5, 2.0,
    // 3.0}.
    tokenizer.whitespaceChars(',', ',');
    tokenizer.whitespaceChars(';', ';');

    try {
      // Stops at the first token that is not a number, end of input included. Trailing text is
      // ignored, and "x 1" produces no values at all.
      while (tokenizer.nextToken() == StreamTokenizer.TT_NUMBER)
        { buffer[tokenCount++] = tokenizer.nval; }
    }
    catch(IOException exif) {
      exif.printStackTrace();
      return null;
    }
    // Null, not an empty array, when nothing numeric was read or the reader failed.
    if (tokenCount == 0)
      return null;

    // Copies into an array of exactly tokenCount entries, so callers can use length as the value
    // count.
    double dims[] = new double[tokenCount];

    for (int dimCount = 0; dimCount < tokenCount; dimCount++)
      dims[dimCount] = buffer[dimCount];

    return dims;
  }

  public static ArrayList splitBy(String string, String splitBy) {
    // Each character of splitBy is a delimiter on its own, and runs of delimiters yield no empty
    // tokens: "a,,b" split by "," gives [a, b].
    StringTokenizer tokenizer = new StringTokenizer(string, splitBy);
    ArrayList arrayList = new ArrayList();
    while (tokenizer.hasMoreTokens()) {
      arrayList.add(tokenizer.nextToken());
    }
    return arrayList;
  }

  public static Shape getShape(double[] elements, boolean closePath) {
    // elements holds x,y pairs and needs at least two entries. length/2 counts whole pairs, so an
    // odd trailing value is ignored. Even-odd winding decides the inside of self-overlapping
    // rings.
    GeneralPath shape = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
    shape.moveTo((float) elements[0], (float) elements[1]);
    for (int i = 1; i < elements.length / 2; i++) {
      shape.lineTo((float) elements[i * 2], (float) elements[i * 2 + 1]);
    }
    if (closePath) {
      shape.closePath();
    }
    return shape;
  }

  /**
   * Uses the same flat x,y layout as getShape. For {1,3, 2,8, 5,0}, x spans 1..5 and y spans 0..8,
   * giving a rectangle at (1,0) with width 4 and height 8.
   */
  public static Rectangle2D.Double mbr(double[] elements) {
    double minX = elements[0], maxX = elements[0], minY = elements[1], maxY = elements[1];
    for (int i = 1; i < elements.length / 2; i++) {
      if (minX > elements[i * 2]) {
        minX = elements[i * 2];
      }
      if (maxX < elements[i * 2]) {
        maxX = elements[i * 2];
      }
      if (minY > elements[i * 2 + 1]) {
        minY = elements[i * 2 + 1];
      }
      if (maxY < elements[i * 2 + 1]) {
        maxY = elements[i * 2 + 1];
      }
    }
    return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
  }

  public static byte[] readFile(String infilename) throws IOException
  {
    Vector<byte[]> dynamicBuffer= new Vector<byte[]> (32);
    int bytesRead = 0, fillindex = 0;
    int FILESEGSIZE = 2048;
    byte[] inbuffer = new byte[FILESEGSIZE];

    FileInputStream fis = new FileInputStream(infilename);
    // The loop keeps going only while a read fills the whole 2048-byte segment; a short read ends
    // it and leaves the tail in inbuffer. For a 4096-byte file, reads return 2048, 2048 and then
    // -1.
    while ((bytesRead = fis.read(inbuffer)) == FILESEGSIZE)
    {
     dynamicBuffer.addElement(inbuffer);
     inbuffer = new byte[FILESEGSIZE];
    }

    fis.close();
    // An empty file yields null rather than an empty array.
    if (bytesRead <= 0 && dynamicBuffer.isEmpty())
      return null;
    // Clamps the end-of-stream -1 to 0, so the 4096-byte case builds a result of 2*2048 + 0 bytes.
    bytesRead = Math.max(bytesRead, 0);

    byte[] result = new byte[dynamicBuffer.size() * FILESEGSIZE + bytesRead];
    for(int i = 0; i < dynamicBuffer.size(); i++, fillindex+=FILESEGSIZE)
    {
      System.arraycopy(
                      dynamicBuffer.elementAt(i), 0, result, fillindex,
                      FILESEGSIZE);
    }
    // Appends the partial last segment after the stored full ones.
    System.arraycopy(inbuffer, 0, result, fillindex, bytesRead);

    return result;
  }

  public static Connection connect(String host, String sid, String port,
                                   String user, String passwd,
                                   String dbDriver, int rowPrefetch)
  {
    // Tries three ways in turn. First it uses the URL from getConnStr. On failure it tries a thin
    // load-balanced DESCRIPTION URL through OracleDataSource, and after that a plain thin
    // host:port:sid URL. If the last attempt throws, it returns null.
    String  connectString = getConnStr(dbDriver, host, port, sid);
    Connection conn = null;

    // A zero or negative prefetch falls back to 32 rows.
    if (rowPrefetch <= 0) rowPrefetch = 32;

    try {
      // Registers the Oracle driver only when DriverManager has no driver registered at all.
      if (DriverManager.getDrivers().hasMoreElements() == false)
        DriverManager.registerDriver(new OracleDriver());
      conn = DriverManager.getConnection(connectString,
                                         user, passwd);
      ((OracleConnection)conn).setDefaultRowPrefetch(rowPrefetch);
    }
    catch(SQLException exdb) {
      // Unlike getConnStr, which puts sid under SID, this fallback passes sid as SERVICE_NAME.
      connectString = "jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)" +
                      "(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=" +
                      host + ") (PORT=" + port + ")))" +
                      "(CONNECT_DATA=(SERVICE_NAME=" + sid + ")))";
      try {
        OracleDataSource ods = new OracleDataSource();
        ods.setDriverType("thin");
        ods.setURL(connectString);
        ods.setUser(user);
        ods.setPassword(passwd);
        conn = ods.getConnection();
        conn.setAutoCommit(false);
      } catch (Exception exdb1) {
        conn = null;
      }

      // A connection from the data source is returned at once with auto-commit already off.
      if (conn != null)
        return conn;

      // Last resort: the plain "jdbc:oracle:thin:@host:port:sid" form.
      connectString = getConnStr("thin", host, port, sid);

      try {
        if (DriverManager.getDrivers().hasMoreElements() == false)
          DriverManager.registerDriver(new OracleDriver());
        conn = DriverManager.getConnection(connectString, user, passwd);
        ((OracleConnection)conn).setDefaultRowPrefetch(rowPrefetch);
      } catch (SQLException exdb1) {
        exdb1.printStackTrace();
        return null;
      }
    }
    catch(Error e) {
      // Errors, as opposed to SQLExceptions, from the first attempt go through the same fallback
      // sequence.
      connectString = "jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)" +
                      "(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=" +
                      host + ") (PORT=" + port + ")))" +
                      "(CONNECT_DATA=(SERVICE_NAME=" + sid + ")))";
      try {
        OracleDataSource ods = new OracleDataSource();
        ods.setDriverType("thin");
        ods.setURL(connectString);
        ods.setUser(user);
        ods.setPassword(passwd);
        conn = ods.getConnection();
        conn.setAutoCommit(false);
      } catch (Exception exdb1) {
        conn = null;
      }

      if (conn != null)
        return conn;

      connectString = getConnStr("thin", host, port, sid);

      try {
        if (DriverManager.getDrivers().hasMoreElements() == false)
          DriverManager.registerDriver(new OracleDriver());
        conn = DriverManager.getConnection(connectString, user, passwd);
        ((OracleConnection)conn).setDefaultRowPrefetch(rowPrefetch);
      } catch (SQLException exdb1) {
        exdb1.printStackTrace();
        return null;
      }
    }
    // Turns auto-commit off for connections from the DriverManager paths; a failure here is
    // ignored and the connection is still returned.
    try {
      conn.setAutoCommit(false);
    } catch (SQLException sqlexc) {
    }
    return conn;
  }

  public static String getJDBCDriverVersion(Connection conn)
  {
    try {
      DatabaseMetaData dbMeta = conn.getMetaData();
      return dbMeta.getDriverVersion();
    } catch (SQLException exdb) {
      exdb.printStackTrace(System.err);
      return null;
    }
  }

  //----------------------------------------------------------------------
  // Get DBMS Version
  //----------------------------------------------------------------------
  public static String getDBVersion(Connection conn)
  {
    try {
      DatabaseMetaData dbMeta = conn.getMetaData();
      return dbMeta.getDatabaseProductVersion();
    } catch (SQLException exdb) {
      exdb.printStackTrace(System.err);
      return null;
    }
  }

  public static boolean isPre9i(Connection conn)
  {
    String version =  getDBVersion(conn);

    // Matched by substring, so a version that cannot be read, or any version string without these
    // markers, counts as 9i or later.
    if ( version == null )
      return false;
    if ( version.indexOf("Oracle8i") >= 0 )
      return true;
    if ( version.indexOf("Oracle9i") >= 0 )
      return false;
    if ( version.indexOf("Oracle7") >= 0 )
      return true;

    return false;
  }

  public static boolean isGeodetic(int srid)
  {
    // True only for 1 through 32767; 0, negatives and 32768 and above give false.
    return (srid > 0 && srid < 32768);
  }

  //----------------------------------------------------------------------
  // Get JDBC connect string based on dbDriver
  //----------------------------------------------------------------------
  public static String getConnStr(String dbDriver,
                                  String host, String port, String sid)
  {
    String connStr;
    // If host, port or sid is null or empty, or the driver name is null, the bare OCI URL is
    // returned whatever dbDriver says.
    if(host == null || host.length() == 0 ||
       port == null || port.length() == 0 ||
       sid  == null || sid.length() == 0) {
      return "jdbc:oracle:oci8:@";
    }

    if(dbDriver == null)    return "jdbc:oracle:oci8:@";

    // Driver names are matched ignoring case. For example, "thin" with "h", "1521", "s" gives
    // "jdbc:oracle:thin:@h:1521:s". "kprb" and unknown names give null.
    if(dbDriver.equalsIgnoreCase("default")) {
      connStr = "jdbc:oracle:oci8:@";
    }
    else if(dbDriver.equalsIgnoreCase("thin")) {
      connStr = "jdbc:oracle:thin:@" + host + ":" + port +
                ":" + sid;
    }
    else if(dbDriver.equalsIgnoreCase("oci8") ||
            dbDriver.equalsIgnoreCase("oci")     ) {
      connStr = "jdbc:oracle:oci8:@(DESCRIPTION = (ADDRESS_LIST = " +
                "(ADDRESS = (PROTOCOL = TCP)(HOST = " + host +
                ")(PORT = " + port + ")))" +
                "(CONNECT_DATA = (SID = " + sid + ")))";
    }
    else if(dbDriver.equalsIgnoreCase("kprb")) {
      connStr = null;
    }
    else {
      connStr = null;
    }
    return connStr;
  }


  //----------------------------------------------------------------------
  // Centers the component on the display screen
  //----------------------------------------------------------------------
  public static void center(Component comp) {
    Dimension scrdim, wnddim;
    int x, y;
    scrdim = Toolkit.getDefaultToolkit().getScreenSize();
    wnddim = comp.getSize();
    // Half the leftover screen space on each side; a component larger than the screen gets
    // negative coordinates.
    x = (scrdim.width - wnddim.width) / 2;
    y = (scrdim.height - wnddim.height) / 2;
    comp.setLocation(x,y);
  }

  static void which(String str) {
  }

  public static void main(String[] argv) throws IOException,
                                                Exception,
                                                SQLException {
    int window = 3;
    double tolerance = 0.00000001D;

    double geom[] = {1, 3, 2, 3, 2, 8, 5, 8, 5, 3, 6, 3, 6, 9, 1,
                     9, 1,  3,  3, 1, 8, 1, 8, 6,  7, 6, 7, 2, 4,
                     2, 4,  6,  3, 6, 3, 1};
    int elemInfo[] = {1, 1003, 1, 19, 1003, 1};
    double geomColl[] = {1, 6, 2, 6,  2, 7,  1, 7,  1,  6,  1, 3,  2, 3,  2,
     4,  1, 4,  1, 3,  1, 1,  2, 1,  2, 2,  1, 2,  1,  1,  3, 2,  4,  2,  4,
     4,  3, 4,  3, 2};
    int elemInfoColl[] = {1, 1003, 1, 11, 1003, 1, 21,
                          1003, 1, 31,	1003,	1};
  }

  public static String checkSQLName(String nameStr, int maxLen)
		  throws SQLException {
      // Null or empty input returns null without any checks.
      if((nameStr == null) || nameStr.length() == 0) return null;
      String trimmedStr = nameStr.trim();

      // Length is measured after trimming, but the untrimmed argument is what gets returned, so "
      // a.b " passes and comes back with its spaces.
      if(trimmedStr.length() > maxLen)
          throw new SQLException("String length Exception!("
                                  +trimmedStr.length()+" > "+maxLen+")");

      char ch;
      for(int i=0; i<trimmedStr.length(); i++)
      {
          ch = trimmedStr.charAt(i);
          // Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII ones.
          if(Character.isLetterOrDigit(ch))    continue;
          switch(ch)
          {
          case '.':
          case '_':
          case '#':
          case '$':
              continue;
          default:
              throw new SQLException("Illegal character ["+ch+"] in string");
          }
      }
      return nameStr;
  }

  public static String checkSQLName(String nameStr, int maxLen,
		                                CheckType checkType)
		  throws SQLException {
	  if((nameStr == null) || nameStr.length() == 0) return null;
      String trimmedStr = nameStr.trim();

      // Same null, empty and trimmed-length rules as the two-argument form, applied before the
      // type-specific check.
      if(trimmedStr.length() > maxLen)
          throw new SQLException("String length Exception!("
                                  +trimmedStr.length()+" > "+maxLen+")");

	  switch(checkType){
	  case sqlName:
		  checkSQLName(trimmedStr, maxLen);
		  break;
	  case URL:
		  try {
		      // A URL passes only if java.net.URL accepts it and can also convert it to a URI.
		      // Either failure becomes an SQLException.
		      new URL(trimmedStr).toURI();
	      } catch (URISyntaxException e) {
	          throw new SQLException("Illegal character in string: " + e.getMessage());
	      }catch(MalformedURLException ex){
	          throw new SQLException("Illegal character in string: " + ex.getMessage());
	      }
	      break;
	  case SQLType:
		  // The pair "--" is rejected as a whole, while a single '-' is allowed by the switch
		  // below.
		  if (trimmedStr.indexOf("--") > -1)
			 throw new SQLException("Illegal characters [--] in string");

		  // A type string may also contain spaces, parentheses, '-' and ':'. "VARCHAR2(30)"
		  // passes, but "NUMBER(10,2)" fails on the comma.
		  for(int i = 0; i < trimmedStr.length(); i++) {
			  char ch = trimmedStr.charAt(i);
	          if(Character.isLetterOrDigit(ch))    continue;
	          switch(ch)
	          {
	          case ' ':
	          case '.':
	          case '_':
	          case '#':
	          case '(':
	          case ')':
	          case '-':
	          case ':':
	          case '$':
	              continue;
	          default:
	              throw new SQLException("Illegal character ["+ch+"] in string");
	          }
		  }
		  break;
	  default:
		  throw new SQLException("Illegal enaum value for checkType parameter");
	  }
      return nameStr;
  }

  public static String qualifiedSQLName(Connection conn, String nameStr)
		  throws SQLException {
	  String qualSQLNameStr = null;
	  CallableStatement stmt = null;
	  try {
		  // A null name returns null without a database round trip. Otherwise the result of
		  // DBMS_ASSERT.qualified_sql_name is returned, and any error it raises propagates as an
		  // SQLException.
		  if(nameStr != null) {
			  stmt = conn.prepareCall("begin ? := SYS.DBMS_ASSERT.qualified_sql_name(?); end; ");
		      stmt.registerOutParameter(1, Types.VARCHAR);
		      stmt.setString(2, nameStr);
		      stmt.execute();
		      qualSQLNameStr = stmt.getString(1);
		  }
	  } finally {
		  try {
			  if(stmt != null)
				  stmt.close();
		  } catch (SQLException e){
			 throw e;
		  }
	  }
	  return qualSQLNameStr;
  }

  public static String enquoteNameSQLName(Connection conn, String nameStr)
		  throws SQLException {
	  return enquoteNameSQLName(nameStr);
  }

  public static String enquoteNameSQLName(String nameStr)
		  throws SQLException {
	  String enquoteNameStr = null;
	  OracleStatement stmt = null;

	  // Always uppercases, even a name that is already quoted. On the local path "\"mixed\""
	  // becomes "\"MIXED\"". With m_conn present, the driver's OracleStatement.enquoteIdentifier
	  // does the quoting instead.
	  if(nameStr != null) {
		  if (m_conn != null) {
			  try {
				  stmt = (OracleStatement)  m_conn.createStatement();
				  enquoteNameStr = stmt.enquoteIdentifier(nameStr.toUpperCase(), true);
			  } finally {
				  try {
					  if(stmt != null)
						  stmt.close();
				  } catch (SQLException e){
					  System.out.println(e.getMessage());
					  throw e;
				  }
			  }
		  } else {
			  enquoteNameStr = enquoteIdentifier(nameStr.toUpperCase(), true);
		  }
	  }
	  return enquoteNameStr;
  }

  public static String enquoteNameSQLName(Connection conn, 
    String nameStr, boolean upperCase)
      throws SQLException {
    return enquoteNameSQLName(nameStr, upperCase);
  }

  public static String enquoteNameSQLName(String nameStr, boolean upperCase)
      throws SQLException {
    if(nameStr == null) {
      return null;
    }
    // Already-quoted names keep their case. So "emp" becomes "\"EMP\"" while "\"emp\"" stays
    // "\"emp\"".
    if(upperCase && !ALREADY_QUOTED_PATTERN.matcher(nameStr).matches()){
      nameStr = nameStr.toUpperCase();
    }
    return enquoteIdentifier(nameStr, true);
  }

  private static String enquoteIdentifier(String ident, boolean always)
      throws SQLException {
    if (ident == null) {
      return null;
    }
    int len = ident.length();
    String q = null;
    String identifier = ident;
    // Simple names only get a length check before being wrapped in quotes when always is true.
    // Other names go through the stricter branch below.
    if (SIMPLE_SQL_NAME_PATTERN.matcher(identifier).matches()) {
      if (len < 1 || len > 128) {
        throw new SQLException(INVALID_SQL_NAME_ERROR);
      }
      q = (always) ? ("\"" + identifier + "\"") : identifier;
    } else {
        // Outer quotes are stripped before checking, so a name arrives quoted exactly once. The
        // 128-character limit applies to the inner text.
        if (ALREADY_QUOTED_PATTERN.matcher(identifier).matches()) {
          identifier = identifier.substring(1, len - 1);
          len = len - 2;
        }
        if (len < 1 || len > 128) {
          throw new SQLException(INVALID_SQL_NAME_ERROR);
        }
        // "my table" becomes "\"my table\"", while "a\"b" throws because of the inner quote.
        if (!VALID_SQL_NAME_PATTERN.matcher(identifier).matches()) {
          throw new SQLException(INVALID_SQL_NAME_ERROR);
        }
        q = "\"" + identifier + "\"";
    }
    return q;
  }

  public static String enquoteTableName(Connection conn, String tableName)
		  throws SQLException {
	  String quoteTableName = "";
	  try {
		  int nextSep = -1;
		  int tokenEnd = -1;

		  // When a part starts with a quote, the dot search begins after its closing quote. Dots
		  // inside quotes are therefore not separators: "\"a.b\".c" gives "\"a.b\".\"C\"".
		  if(tableName.startsWith("\"")) {
			  tokenEnd = tableName.indexOf('"', 1);
		  }
		  nextSep = tableName.indexOf(".", tokenEnd + 1);
		  String token;
		  while(nextSep > -1) {
	          int objTokenEnd = -1;

			  token = tableName.substring(0, nextSep);
			  tableName = tableName.substring(nextSep + 1);

			  quoteTableName += enquoteNameSQLName(conn, token, true) + ".";
			  if(tableName.startsWith("\"")) {
				  objTokenEnd = tableName.indexOf('"', 1);
			  }
			  nextSep =  tableName.indexOf(".", objTokenEnd + 1);
		  }

		  quoteTableName +=  enquoteNameSQLName(conn, tableName, true);
	  } catch (SQLException e){
		  throw e;
	  }
	  return quoteTableName;
  }

  public static String enquoteColumnName(Connection conn, String columnName)
		  throws SQLException {
	  String enquoteColumnName = "";
	  try {
		  // Treats the whole name as one identifier, so dots are not split here and the name is
		  // always uppercased.
		  enquoteColumnName = enquoteNameSQLName(conn, columnName);
	  } catch (SQLException e){
		  throw e;
	  }
	  return enquoteColumnName;
  }

  public static Blob changePcBlockPtIds(Blob originalBlob,
	                                       int dimensionality,
	                                       int ptId,    // point id, skipped when negative
	                                       int blkPtId)
	                                       throws IOException, SQLException
  {
	  // The BLOB is a sequence of records, each (dimensionality+1)*8 bytes long. In each record
	  // the first dimensionality*8 bytes are kept, and the last 8 receive the two ids as
	  // big-endian ints.
	  int pointOffset = dimensionality * 8;
	  int eltLength  = (dimensionality + 1) * 8;
	  int tempValue = blkPtId;
	  ((BLOB)originalBlob).open(BLOB.MODE_READONLY);
	  // Reads the whole BLOB into memory, which limits it to int-sized lengths. originalBlob must
	  // be an oracle.sql.BLOB for the open and close casts.
	  byte[] blobBytes = originalBlob.getBytes(1, (int)originalBlob.length());
	  ((BLOB)originalBlob).close();
	  int bufIndex = pointOffset;
	  // A negative ptId or blkPtId leaves its four bytes unchanged, and with both negative the
	  // bytes are copied as they are.
	  if(ptId > -1 || blkPtId > -1) {
		// With dimensionality 3 and blkPtId 10, the ids go at offsets 24..31, 56..63 and so on.
		// The block ids become 10, 11, 12, one per record.
		while (bufIndex < blobBytes.length)
		{
		   if(ptId > -1) {
			 blobBytes[bufIndex]   = (byte)(ptId >>> 24);
			 blobBytes[bufIndex+1] = (byte)(ptId >>> 16);
			 blobBytes[bufIndex+2] = (byte)(ptId >>> 8);
			 blobBytes[bufIndex+3] = (byte)(ptId);
		   }
		   if(blkPtId > -1) {
			 blobBytes[bufIndex+4] = (byte)(tempValue >>> 24);
			 blobBytes[bufIndex+5] = (byte)(tempValue >>> 16);
			 blobBytes[bufIndex+6] = (byte)(tempValue >>> 8);
			 blobBytes[bufIndex+7] = (byte)(tempValue);
			 tempValue++;
		   }
		   bufIndex += eltLength;
		}
	   }

	   // The copy is a session-duration temporary BLOB created on m_conn, not on the
	   // connection that owns originalBlob.
	   BLOB newBLOB = BLOB.createTemporary(m_conn, true, BLOB.DURATION_SESSION);
	   newBLOB.open(BLOB.MODE_READWRITE);
	   OutputStream os = newBLOB.getBinaryOutputStream();
	   os.write(blobBytes);
	   os.flush();
	   os.close();
	   newBLOB.close();
	   return newBLOB;
 }
}
