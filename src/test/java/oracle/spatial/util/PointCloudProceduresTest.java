package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import oracle.sql.STRUCT;

/** The pyramid filter and point cloud diff procedures, called from SQL through their aliases. */
class PointCloudProceduresTest {
  static HostDb db;

  @BeforeAll
  static void open() throws Exception {
    db = HostDb.open("pcprocs");
  }

  @AfterAll
  static void close() throws SQLException {
    db.close();
  }

  /** Records of x, y, z doubles, then block id and point id as ints. */
  static byte[] points(int blkId, double[]... xyz) throws Exception {
    // Records are 32 bytes, big-endian as DataOutputStream writes them; point ids start at 1 in
    // each block.
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    for (int i = 0; i < xyz.length; i++) {
      for (double d : xyz[i]) out.writeDouble(d);
      out.writeInt(blkId);
      out.writeInt(i + 1);
    }
    return b.toByteArray();
  }

  /** A block as "x/blk/pt x/blk/pt ..." (y and z are 10x and 0 in these tests), then its num_points. */
  static String block(int blkId) throws Exception {
    ResultSet rs = db.conn.createStatement().executeQuery("select points, num_points from pyr where blk_id = " + blkId);
    assertTrue(rs.next());
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getBytes(1)));
    StringBuilder s = new StringBuilder();
    while (in.available() > 0) {
      double x = in.readDouble();
      // Checking y and z shows each record was moved whole.
      assertEquals(10 * x, in.readDouble());
      assertEquals(0, in.readDouble());
      s.append((int) x).append('/').append(in.readInt()).append('/').append(in.readInt()).append(' ');
    }
    return s + "#" + rs.getInt(2);
  }

  @Test
  void filterPointsUpPyramid() throws Exception {
    db.conn.createStatement().execute("create table pyr (obj_id number, blk_id number, gen_blk_id number,"
      + " pcblk_min_res number, num_points number, num_unsorted_points number, points blob)");
    // num_unsorted_points starts at 5 on every row, so the count after the call shows which rows
    // the filter set.
    PreparedStatement ins = db.conn.prepareStatement("insert into pyr values (?, ?, ?, ?, ?, 5, ?)");
    // object 7: level 1 blocks 1 and 2 under block 10 (level 2), which is under block 100 (level 3);
    // object 8: level 1 block 52 and the empty block 53 under block 51 (level 2)
    double[] x1 = {1, 10, 0}, x2 = {2, 20, 0}, x3 = {3, 30, 0};
    Object[][] rows = {{7, 1, 10, 1, points(1, x1, x3, new double[] {5, 50, 0})},
      {7, 2, 10, 1, points(2, x2, new double[] {4, 40, 0})}, {7, 10, 100, 2, new byte[0]}, {7, 100, null, 3, new byte[0]},
      {8, 52, 51, 1, points(52, x1, x2, x3)}, {8, 53, 51, 1, new byte[0]}, {8, 51, null, 2, new byte[0]}};
    for (Object[] r : rows) {
      for (int i = 0; i < 4; i++) ins.setObject(i + 1, r[i]);
      // num_points is the blob length over 32-byte records; empty blobs give 0.
      ins.setInt(5, ((byte[]) r[4]).length / 32);
      ins.setBytes(6, (byte[]) r[4]);
      ins.executeUpdate();
    }
    // descriptor attributes read: 3 obj_id, 4 block table, 8 dimensions
    STRUCT desc = new STRUCT("SDO_PC_BLK", new Object[] {null, null, 7, "pyr", null, null, null, 3});
    PreparedStatement call = db.conn.prepareStatement("call filter_points_up_pyramid(?, 1)");
    call.setObject(1, desc);
    call.execute();
    // pass 1: level 2 merges its children's points in x order, children untouched
    assertEquals("1/1/1 3/1/2 5/1/3 #3", block(1));
    assertEquals("2/2/1 4/2/2 #2", block(2));
    // level 3: the parent takes every second point of its child, the child keeps the others
    assertEquals("1/100/1 3/100/2 5/100/3 #3", block(100));
    assertEquals("2/10/1 4/10/2 #2", block(10));
    ResultSet rs = db.conn.createStatement().executeQuery("select count(*) from pyr where num_unsorted_points = 0");
    rs.next();
    // Two of the seven rows had num_unsorted_points set to 0 by pass 1.
    assertEquals(2, rs.getInt(1));
    // pass 2: an empty child offers no point to its parent
    call = db.conn.prepareStatement("call filter_points_up_pyramid(?, 2)");
    call.setObject(1, new STRUCT("SDO_PC_BLK", new Object[] {null, null, 8, "pyr", null, null, null, 3}));
    call.execute();
    // Block 52 offers 1, 2 and 3 and block 53 nothing; the parent takes 1 and 3.
    assertEquals("1/51/1 3/51/2 #2", block(51));
    assertEquals("2/52/1 #1", block(52));
  }

  static final double[][] A = {{1, 1, 0}, {2, 2, 0}, {4, 4, 0}, {5, 5, 0}}, B = {{1, 1, 0.5}, {5, 5, 1}, {9, 9, 0}};

  static void flat(Statement st, String table, double[][] pts) throws SQLException {
    st.execute("create table " + table + " (val_d1 number, val_d2 number, val_d3 number, d number)");
    for (double[] p : pts)
      st.execute("insert into " + table + " values (" + p[0] + ", " + p[1] + ", " + p[2] + ", "
        + Las2SqlLdr.hilbert_xy2d(1L << 31, (long) p[0], (long) p[1]) + ")");
  }

  static void diff(String typeA, String typeB, String dataA, String dataB, String outA, String outB) throws SQLException {
    // a session of its own, so that a merge that does not end holds no lock that the other tests need
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:pcprocs;DEFAULT_CONNECTION=TRUE", "sa", "")) {
      PreparedStatement call = c.prepareStatement("call generate_pc_diff(?, ?, 1, 1, ?, ?, ?, ?, ?, ?, 1.0, 2)");
      // Only the first attribute of SDO_PC is set, the table name of the cloud.
      call.setObject(1, new STRUCT("SDO_PC", new Object[] {dataA}));
      call.setObject(2, new STRUCT("SDO_PC", new Object[] {dataB}));
      String[] args = {typeA, typeB, dataA, dataB, outA, outB};
      for (int i = 0; i < args.length; i++) call.setString(i + 3, args[i]);
      call.execute();
    }
  }

  static String rows(String table) throws SQLException {
    ResultSet rs = db.conn.createStatement().executeQuery("select val_d1, val_d2, val_d3, d from " + table + " order by d");
    StringBuilder s = new StringBuilder();
    while (rs.next())
      s.append(rs.getDouble(1)).append(',').append(rs.getDouble(2)).append(',').append(rs.getDouble(3)).append(',').append(rs.getLong(4)).append(' ');
    return s.toString();
  }

  /**
   * The timeout runs on a separate thread, so a diff that never ends fails the test instead of
   * hanging it.
   */
  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void generatePcDiff() throws Exception {
    Statement st = db.conn.createStatement();
    flat(st, "pca", A);
    // No table pcb is created; the hybrid Hilbert R-tree cloud named pcb is read from pcb$final.
    flat(st, "pcb$final", B);
    st.execute("create table pcblk (obj_id number, blk_id number, num_points number, points blob)");
    PreparedStatement ins = db.conn.prepareStatement("insert into pcblk values (1, ?, ?, ?)");
    // cloud A in two blocks, read in blk_id order, after an empty one
    for (int b = 0; b <= 2; b++) {
      ins.setInt(1, b);
      ins.setInt(2, b == 0 ? 0 : 2);
      // Block b holds points 2b-2 and 2b-1 of A; block 0 is empty.
      ins.setBytes(3, b == 0 ? new byte[0] : points(b, A[2 * b - 2], A[2 * b - 1]));
      ins.executeUpdate();
    }
    for (String t : new String[] {"outa1", "outb1", "outa2", "outb2"})
      st.execute("create table " + t + " (val_d1 number, val_d2 number, val_d3 number, d number)");
    diff("Flat", "Hybrid Hilbert R-tree", "pca", "pcb", "outa1", "outb1");
    diff("Hilbert R-tree", "Flat", "pcblk", "pcb$final", "outa2", "outb2");
    // fuzz 1: (1,1,0) matches (1,1,0.5) and (5,5,0) matches (5,5,1), exactly 1 apart
    for (String t : new String[] {"outa1", "outa2"})
      assertEquals("2.0,2.0,0.0,8 4.0,4.0,0.0,32 ", rows(t));
    for (String t : new String[] {"outb1", "outb2"})
      assertEquals("9.0,9.0,0.0,130 ", rows(t));
    // progress: one row a call, published at the start and at the end of the 7 points
    ResultSet rs = st.executeQuery("select rindex, slno, op_name, sofar, totalwork, target_desc from session_longops order by rindex");
    for (int r = 1; r <= 2; r++) {
      assertTrue(rs.next());
      // 7 is the 4 points of A plus the 3 of B.
      assertEquals(r + " 2 PC_DIFF 7 7 outa" + r + " & outb" + r, rs.getInt(1) + " " + rs.getInt(2) + " "
        + rs.getString(3) + " " + rs.getLong(4) + " " + rs.getLong(5) + " " + rs.getString(6));
    }
    assertFalse(rs.next());

    SQLException e = assertThrows(SQLException.class, () -> diff("Octree", "Flat", "pca", "pca", "outa1", "outb1"));
    assertTrue(e.getMessage().contains("Octree (pc A) not yet supported for PcDiff"), e.getMessage());
    e = assertThrows(SQLException.class, () -> diff("Flat", "Flat", "pca", "pca", "outa1; drop table pca", "outb1"));
    assertTrue(e.getMessage().contains("Invalid table name: outa1; drop table pca"), e.getMessage());
    // Both rejected calls named outa1 and left it as the first diff wrote it.
    assertEquals("2.0,2.0,0.0,8 4.0,4.0,0.0,32 ", rows("outa1"));
    // a point near the origin is not matched by a slot that holds no point yet
    flat(st, "pcc", new double[][] {{0, 0, 0.3}, {5, 5, 5}});
    flat(st, "pcd", new double[][] {{5, 5, 5}, {7, 7, 7}});
    for (String t : new String[] {"outc", "outd", "oute", "outf"})
      st.execute("create table " + t + " (val_d1 number, val_d2 number, val_d3 number, d number)");
    diff("Flat", "Flat", "pcc", "pcd", "outc", "outd");
    assertEquals("0.0,0.0,0.3,0 ", rows("outc"));
    assertEquals("7.0,7.0,7.0,42 ", rows("outd"));
    // an empty cloud B leaves every point of A unmatched
    flat(st, "pce", new double[0][]);
    diff("Flat", "Flat", "pcc", "pce", "oute", "outf");
    // Both points of pcc come out, in d order 0 then 34.
    assertEquals("0.0,0.0,0.3,0 5.0,5.0,5.0,34 ", rows("oute"));
  }
}
