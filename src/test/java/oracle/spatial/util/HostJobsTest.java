/*
 * Checks Util's name checks and connections, LAS import through Java and through the import_las
 * procedure, the pc_blk2pnts tile function and Util.changePcBlockPtIds. All of them run against
 * one in-memory database, opened once and served over TCP. open creates the blk and laspts tables
 * and stores a two-point block, and every test shares this data. The tests that write to laspts
 * therefore use distinct source ids, and the error test relies on failed imports leaving no rows.
 * Statements run either on the embedded connection or on fresh connections from db.connect, which
 * have auto-commit off.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SQL names, connection, LAS import, block to pnts and block point ids on the host stand-in,
 * through the vendor JDBC stand-in.
 */
class HostJobsTest {
  static HostDb db;
  @TempDir Path tmp;

  @BeforeAll
  static void open() throws Exception {
    db = HostDb.open("hostjobs");
    db.startServer();
    // Both statements run in one execute call, separated by a semicolon.
    db.conn.createStatement().execute("create table blk (obj_id number, blk_id number, num_points number, points blob);"
      + "create table laspts (source_id varchar2(20), pt_id number)");
    // Block 1 of object 1 holds two points: (0, 0, 0) and longitude 0, latitude 90, height 100.
    PreparedStatement ps = db.conn.prepareStatement("insert into blk values (1, 1, 2, ?)");
    // records: lon, lat, height, then block id and point id as ints
    ps.setBytes(1, block(new double[][] {{0, 0, 0}, {0, 90, 100}}));
    ps.executeUpdate();
  }

  @AfterAll
  static void close() throws SQLException {
    db.close();
  }

  /**
   * Writes big-endian records: each coordinate as a double, then block id 1 and point id i + 1 as
   * ints. Three coordinates make 32-byte records, so record 0's ids sit at offsets 24 and 28 and
   * record 1's at 56 and 60.
   */
  static byte[] block(double[][] points) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    for (int i = 0; i < points.length; i++) {
      for (double d : points[i]) out.writeDouble(d);
      out.writeInt(1);
      out.writeInt(i + 1);
    }
    return b.toByteArray();
  }

  @Test
  void connect() throws Exception {
    Connection conn = db.connect();
    assertFalse(conn.getAutoCommit());
    assertTrue(Util.getDBVersion(conn).startsWith("2.3.232"));
    assertTrue(Util.getJDBCDriverVersion(conn).startsWith("2.3.232"));
    assertFalse(Util.isPre9i(conn));
    // the stand-in has no OCI: these reach the database through the thin fallbacks
    String port = String.valueOf(db.port());
    // Both non-thin driver names must still yield connections with auto-commit off that see the
    // single block row.
    for (String driver : new String[] {"oci8", "default"}) {
      Connection c = Util.connect("127.0.0.1", db.sid, port, "sa", "", driver, 10);
      assertFalse(c.getAutoCommit());
      ResultSet rs = c.createStatement().executeQuery("select count(*) from blk");
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
    }
    int free;
    // Binding port 0 picks a free loopback port, and closing the socket leaves it with no
    // listener.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      free = s.getLocalPort();
    }
    // A failed connection makes Util.connect return null rather than throw.
    assertNull(Util.connect("127.0.0.1", db.sid, String.valueOf(free), "sa", "", "thin", 0));
  }

  @Test
  void sqlNames() throws Exception {
    Connection conn = db.connect();
    // Valid names come back unchanged, surrounding spaces included. The second argument is a
    // length limit, so "abcdef" fails at 5, "a b" fails for its inner space and the empty string
    // gives null.
    assertEquals(" a.b_1# ", Util.checkSQLName(" a.b_1# ", 7));
    assertNull(Util.checkSQLName("", 5));
    assertEquals("timestamp(6) with time zone", Util.checkSQLName("timestamp(6) with time zone", 30, Util.CheckType.SQLType));
    for (String bad : new String[] {"a-b", "abcdef", "a b"})
      assertThrows(SQLException.class, () -> Util.checkSQLName(bad, 5));
    assertThrows(SQLException.class, () -> Util.checkSQLName("a--b", 9, Util.CheckType.SQLType));
    assertThrows(SQLException.class, () -> Util.checkSQLName("ht tp://x", 20, Util.CheckType.URL));
    // Unquoted parts are uppercased and each part quoted; a quoted part keeps its case, and a dot
    // inside its quotes does not split it.
    assertEquals("\"SCOTT\".\"EMP\"", Util.enquoteTableName(conn, "scott.emp"));
    assertEquals("\"a.b\".\"C\"", Util.enquoteTableName(conn, "\"a.b\".c"));
    assertEquals("\"MY COL\"", Util.enquoteColumnName(conn, "my col"));
    assertEquals("\"ab\"", Util.enquoteNameSQLName(conn, "\"ab\"", true));
    assertThrows(SQLException.class, () -> Util.enquoteNameSQLName("a\"b", true));
    // A plain qualified name is returned as written and null maps to null, while text with a
    // semicolon and spaces is rejected.
    assertEquals("scott.emp", Util.qualifiedSQLName(conn, "scott.emp"));
    assertNull(Util.qualifiedSQLName(conn, null));
    SQLException e = assertThrows(SQLException.class, () -> Util.qualifiedSQLName(conn, "emp; drop table blk"));
    assertTrue(e.getMessage().contains("invalid qualified SQL name"), e.getMessage());
  }

  /** A LAS 1.minor file, point format 0, scale 0.01 and offset (1000, 2000, 0), bounds x 1000..maxX, y 1990..2000, z 0..10. */
  static byte[] las(int minor, double maxX) {
    // 227 header bytes and two 20-byte records, following the LAS 1.x public header. The version
    // sits at 24; from 94 come header size, offset to point data, zero VLRs, point format 0,
    // record length 20 and point count 2; from 131 come the scales, offsets and max/min pairs.
    ByteBuffer b = ByteBuffer.allocate(227 + 2 * 20).order(ByteOrder.LITTLE_ENDIAN);
    b.put("LASF".getBytes(StandardCharsets.US_ASCII)).position(24);
    b.put((byte) 1).put((byte) minor).position(94);
    b.putShort((short) 227).putInt(227).putInt(0).put((byte) 0).putShort((short) 20).putInt(2).position(131);
    // Point 0 works out as 12345 * 0.01 + 1000 = 1123.45, -500 * 0.01 + 2000 = 1995.0 and 250 *
    // 0.01 = 2.5. That lies inside x bounds up to 1200 but outside up to 1100. Its flag byte 82
    // (binary 01010010) gives return 2 of 2, scan direction 1 and edge 0.
    for (double d : new double[] {0.01, 0.01, 0.01, 1000, 2000, 0, maxX, 1000, 2000, 1990, 10, 0})
      b.putDouble(d);
    // raw x, y, z, intensity, flags (return 2 of 2, scan direction 1 / return 1 of 1, edge 1), class, angle, user data, source
    b.putInt(12345).putInt(-500).putInt(250).putShort((short) 300).put((byte) 82).put((byte) 2).put((byte) -5).put((byte) 7).putShort((short) 513);
    // Raw 0, 0, 0 lands exactly on the offset (1000, 2000, 0). Flag byte 137 (binary 10001001)
    // gives return 1 of 1, scan direction 0 and edge 1.
    b.putInt(0).putInt(0).putInt(0).putShort((short) 0).put((byte) 137).put((byte) 3).put((byte) 90).put((byte) 0).putShort((short) 1);
    return b.array();
  }

  @Test
  void importLas() throws Exception {
    Files.write(tmp.resolve("a.las"), las(2, 1200));
    // The same two points are imported three times under source ids java, sql and wide, with the
    // table named LASPTS, public.laspts and laspts.
    LASImportExport.importLAS(tmp.resolve("a.las").toString(), "java", "LASPTS", db.connect());
    PreparedStatement call = db.conn.prepareStatement("call import_las(?, ?, ?, ?, ?)");
    call.setString(1, tmp.toString());
    call.setString(2, "a.las");
    call.setString(3, "sql");
    call.setString(4, "public.laspts");
    call.setInt(5, 0);
    call.execute();
    // the same points after a header 4 bytes longer, each record with 3 extra bytes
    byte[] a = las(2, 1200);
    // Copies the 227-byte header, fills the 4 extra bytes with int -1, then writes each 20-byte
    // record followed by three filler bytes. The patches at 94, 96 and 105 set header size and
    // data offset to 231 and record length to 23, so equal rows require the reader to follow those
    // fields.
    ByteBuffer w = ByteBuffer.allocate(231 + 2 * 23).order(ByteOrder.LITTLE_ENDIAN).put(a, 0, 227).putInt(-1)
      .put(a, 227, 20).put(new byte[] {9, 9, 9}).put(a, 247, 20).put(new byte[] {9, 9, 9});
    Files.write(tmp.resolve("w.las"), w.putShort(94, (short) 231).putInt(96, 231).putShort(105, (short) 23).array());
    LASImportExport.importLAS(tmp.resolve("w.las").toString(), "wide", "laspts", db.connect());
    ResultSet rs = db.conn.createStatement().executeQuery("select source_id, pt_id, x, y, z, intensity, return_number,"
      + " number_of_returns, scan_direction_flag, edge_of_flight_line, classification, scan_angle_rank, user_data,"
      + " point_source_id from laspts order by source_id, pt_id");
    List<String> rows = new ArrayList<>();
    while (rs.next()) {
      StringBuilder row = new StringBuilder(rs.getString(1));
      for (int i = 2; i <= 14; i++)
        row.append(' ').append(i >= 3 && i <= 5 ? String.valueOf(rs.getDouble(i)) : String.valueOf(rs.getLong(i)));
      rows.add(row.toString());
    }
    String p0 = " 0 1123.45 1995.0 2.5 300 2 2 1 0 2 -5 7 513", p1 = " 1 1000.0 2000.0 0.0 0 1 1 0 1 3 90 0 1";
    // Within each source, point ids run from 0, ordered by source_id then pt_id.
    assertEquals(List.of("java" + p0, "java" + p1, "sql" + p0, "sql" + p1, "wide" + p0, "wide" + p1), rows);
  }

  @Test
  void importLasErrors() throws Exception {
    Path f = tmp.resolve("b.las");
    Files.write(f, las(1, 1200));
    // Version 1.1 is rejected, here even on the embedded connection.
    RuntimeException e = assertThrows(RuntimeException.class, () -> LASImportExport.importLAS(f.toString(), "s", "LASPTS", db.conn));
    assertEquals("LAS version 1.1 not supported.", e.getMessage());
    // With maxX 1100, point 0 at x 1123.45 falls outside the header bounds.
    Files.write(f, las(2, 1100));
    e = assertThrows(RuntimeException.class, () -> LASImportExport.importLAS(f.toString(), "s", "LASPTS", db.connect()));
    assertTrue(e.getMessage().startsWith("Point #0 (format 0) coords (1123.45, 1995.0, 2.5)"), e.getMessage());
    Files.write(f, las(2, 1200));
    // The name check fails inside the import, and its exception arrives as the cause.
    e = assertThrows(RuntimeException.class, () -> LASImportExport.importLAS(f.toString(), "s", "las pts", db.connect()));
    assertTrue(e.getCause().getMessage().contains("invalid qualified SQL name: las pts"), e.getCause().getMessage());
    // None of the three failed imports may leave rows under source id 's'.
    ResultSet rs = db.conn.createStatement().executeQuery("select count(*) from laspts where source_id = 's'");
    rs.next();
    assertEquals(0, rs.getInt(1));
  }

  @Test
  void blk2Pnts() throws Exception {
    // The 3 is the dimension count, matching the 32-byte records of block.
    ResultSet rs = db.conn.createStatement().executeQuery("select pc_blk2pnts(points, num_points, 3, 0) from blk where blk_id = 1");
    assertTrue(rs.next());
    assertTile(rs.getBytes(1));
    // the same points with a fourth dimension (intensity)
    PreparedStatement ps = db.conn.prepareStatement("select pc_blk2pnts(?, 2, 4, 0)");
    ps.setBytes(1, block(new double[][] {{0, 0, 0, 7}, {0, 90, 100, 9}}));
    rs = ps.executeQuery();
    assertTrue(rs.next());
    assertTile(rs.getBytes(1));
  }

  static void assertTile(byte[] bytes) {
    ByteBuffer tile = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    // 28 header bytes, a 100-byte feature table JSON and 24 bytes of positions, which are two
    // points of three 4-byte floats.
    assertEquals(28 + 100 + 24, tile.capacity());
    assertEquals("pnts", new String(tile.array(), 0, 4, StandardCharsets.US_ASCII));
    tile.position(4);
    // After the pnts magic come version 1, total length 152, JSON length 100, binary length 24,
    // and two zero batch table lengths.
    for (int v : new int[] {1, 152, 100, 24, 0, 0})
      assertEquals(v, tile.getInt());
    // The JSON is padded out to its 100 bytes, hence the trim.
    assertEquals("{\"POINTS_LENGTH\": 2,\"POSITION\": {\"byteOffset\": 0 } }",
      new String(tile.array(), 28, 100, StandardCharsets.US_ASCII).trim());
    tile.position(128);
    // (0, 0, 0) is on the equator at the prime meridian; (0, 90, 100) is 100 m above the pole (semi-minor axis 6356752.314)
    float[] expected = {6378137f, 0f, 0f, 0f, 0f, 6356852.314f};
    // Positions are earth-centred coordinates in metres, compared within half a metre.
    for (float v : expected)
      assertEquals(v, tile.getFloat(), 0.5f);
  }

  @Test
  void changePcBlockPtIds() throws Exception {
    ResultSet rs = db.connect().createStatement().executeQuery("select points from blk where blk_id = 1");
    rs.next();
    Blob original = rs.getBlob(1);
    // With 3 dimensions, block id 7 and first point id 100 are written into a returned Blob. The
    // first 64 bytes cover both 32-byte records.
    ByteBuffer copy = ByteBuffer.wrap(Util.changePcBlockPtIds(original, 3, 7, 100).getBytes(1, 64));
    ByteBuffer old = ByteBuffer.wrap(original.getBytes(1, 64));
    assertArrayEquals(new int[] {7, 100, 7, 101}, new int[] {copy.getInt(24), copy.getInt(28), copy.getInt(56), copy.getInt(60)});
    // The Blob read from the table still has its old ids 1 with 1 and 2.
    assertArrayEquals(new int[] {1, 1, 1, 2}, new int[] {old.getInt(24), old.getInt(28), old.getInt(56), old.getInt(60)});
    // Offset 40 is record 1's second double, the latitude 90, which the id change leaves intact.
    assertEquals(90.0, copy.getDouble(40));
  }
}
