/*
 * Stores a TIN over a 3 x 3 grid, with a peak of 10 at its centre, in two blocks of a table. It
 * calls the three SQL aliases of generateContours: a fixed list of elevations, a number array, and
 * start, step and end. The output goes to four contour tables. Each expected contour is a single
 * line string around the peak, whose ordinates ring computes.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import oracle.spatial.type.SdoNumberArray;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/** The three forms of TIN2Contours.generateContours, called from SQL through their aliases. */
class TIN2ContoursTest {

  /** The ring at elevation h around the peak (10, 10, 10), from its top point counter-clockwise. */
  static double[] ring(double h) {
    // The faces drop 10 over 10 from the peak, so height h lies o = 10 - h away from the centre.
    // For h = 5, the ring spans 5 to 15 on both axes.
    double o = 10 - h;
    // The ring runs counterclockwise through the four corners and four edge midpoints. The ninth
    // entry repeats the first to close it.
    int[][] dir = {{1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}};
    double[] ords = new double[27];
    for (int i = 0; i < 9; i++) {
      ords[3 * i] = 10 + o * dir[i][0];
      ords[3 * i + 1] = 10 + o * dir[i][1];
      ords[3 * i + 2] = h;
    }
    return ords;
  }

  @Test
  void generateContours() throws Exception {
    try (HostDb db = HostDb.open("tincontours")) {
      db.conn.createStatement().execute("create table tinblk (obj_id number, blk_id number, num_points number,"
        + " points blob, num_triangles number, triangles blob)");
      // a 3 x 3 grid 10 apart (x = 10 col, y = 10 row), all at 0 but the centre at 10; eight
      // counter-clockwise triangles round the centre, the lower four in block 1, the upper in block 2
      int[][][] tris = {{{0, 0}, {0, 1}, {1, 1}}, {{0, 0}, {1, 1}, {1, 0}}, {{0, 1}, {0, 2}, {1, 1}},
        {{0, 2}, {1, 2}, {1, 1}}, {{1, 0}, {1, 1}, {2, 0}}, {{1, 1}, {2, 1}, {2, 0}},
        {{1, 1}, {1, 2}, {2, 2}}, {{1, 1}, {2, 2}, {2, 1}}};
      // Each block has obj_id 3, six points and four triangles.
      PreparedStatement ins = db.conn.prepareStatement("insert into tinblk values (3, ?, 6, ?, 4, ?)");
      for (int b = 0; b < 2; b++) {
        ByteArrayOutputStream pb = new ByteArrayOutputStream(), tb = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pb), t = new DataOutputStream(tb);
        // Block b holds rows b and b+1, so the middle row with the peak is in both blocks. Each
        // point is x, y and z as doubles, followed by its row and column as ints.
        for (int row = b; row <= b + 1; row++)
          for (int col = 0; col < 3; col++) {
            p.writeDouble(10 * col);
            p.writeDouble(10 * row);
            p.writeDouble(row == 1 && col == 1 ? 10 : 0);
            p.writeInt(row);
            p.writeInt(col);
          }
        // Triangles 0-3 go to block 1 and 4-7 to block 2. Each vertex is written as the row and
        // column pair stored after its point.
        for (int i = 4 * b; i < 4 * b + 4; i++)
          for (int[] v : tris[i]) {
            t.writeInt(v[0]);
            t.writeInt(v[1]);
          }
        ins.setInt(1, b + 1);
        ins.setBytes(2, pb.toByteArray());
        ins.setBytes(3, tb.toByteArray());
        ins.executeUpdate();
      }
      // descriptor attributes read by the clip: 3 obj_id, 4 block table
      STRUCT tin = new STRUCT("SDO_TIN", new Object[] {null, null, 3, "tinblk"});
      // The window has gtype 2003 and all other attributes null.
      STRUCT window = new STRUCT("SDO_GEOMETRY", new Object[] {2003, null, null, null, null});
      String[] calls = {"generate_contours(?, 'tin', 3, ?, ?, 'cont_a')",
        "generate_contours_na(?, 'tin', ?, ?, ?, 'cont_b')",
        "generate_contours_step(?, 'tin', ?, ?, ?, ?, ?, 'cont_c')", "generate_contours_step(?, 'tin', ?, ?, ?, ?, ?, 'cont_d')"};
      Object[][] args = {{new Double[] {5.0}}, {new NUMBER(3), new SdoNumberArray(new NUMBER[] {new NUMBER(2.5)})},
        {new NUMBER(3), new NUMBER(2.5), new NUMBER(2.5), new NUMBER(5)}, {new NUMBER(3), new NUMBER(1.0), new NUMBER(0.1), new NUMBER(1.3)}};
      for (int c = 0; c < calls.length; c++) {
        PreparedStatement call = db.conn.prepareStatement("call " + calls[c]);
        call.setObject(1, tin);
        // The TIN is parameter 1, the arguments follow from parameter 2, and the window comes
        // after the last argument.
        for (int i = 0; i < args[c].length; i++) call.setObject(i + 2, args[c][i]);
        call.setObject(args[c].length + 2, window);
        call.execute();
      }
      // cont_c is checked at both 2.5 and 5, the two levels produced by start 2.5, step 2.5 and
      // end 5.
      String[] tables = {"cont_a", "cont_b", "cont_c", "cont_c"};
      double[] elevations = {5, 2.5, 2.5, 5};
      for (int i = 0; i < 4; i++) {
        ResultSet rs = db.conn.createStatement().executeQuery("select contour_id, elevation, contour from "
          + tables[i] + " where elevation = " + elevations[i]);
        assertTrue(rs.next());
        // Each table numbers its contours from 0, so cont_c's second level, 5, has id 1.
        assertEquals(i == 3 ? 1 : 0, rs.getInt(1));
        Datum[] geom = ((STRUCT) rs.getObject(3)).getOracleAttributes();
        // The expected geometry is gtype 3002 with a null SRID and element info {1, 2, 1}: one
        // line string made of straight segments.
        assertEquals(3002, geom[0].intValue());
        assertNull(geom[1]);
        assertArrayEquals(new int[] {1, 2, 1}, (int[]) geom[3].getValue());
        assertArrayEquals(ring(elevations[i]), (double[]) geom[4].getValue(), Arrays.toString((double[]) geom[4].getValue()));
        assertFalse(rs.next());
      }
      // a decimal step: start + i * step, up to the end
      ResultSet rs = db.conn.createStatement().executeQuery("select elevation from cont_d order by elevation");
      // The tolerance allows for 1.0 plus multiples of 0.1 not being exact in binary.
      for (double e : new double[] {1.0, 1.1, 1.2, 1.3}) {
        assertTrue(rs.next());
        assertEquals(e, rs.getDouble(1), 1e-9);
      }
      assertFalse(rs.next());
    }
  }
}
