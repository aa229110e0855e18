/*
 * Checks that Las2SqlLdr turns LAS point records into printed text lines, and that PointData hands
 * out points by Hilbert key. The las and rec helpers build little-endian LAS byte images in
 * memory; these are written to a temp file or fed through stdin. runMain captures what main
 * prints, and each test compares it with lines built from key, which recomputes the expected
 * Hilbert key. The PointData test calls the class directly and alternates taking the lowest point
 * with refilling the pool. The last test checks the error messages for an unknown column name and
 * an unsupported LAS version.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Las2SqlLdrTest {
    /**
     * JUnit injects a fresh directory for each test, so the a.las, p.las and v15.las files do not
     * outlive it.
     */
    @TempDir Path dir;

    /** LAS file: public header of hdr bytes, 6 filler bytes, then the records. */
    static byte[] las(int minor, int fmt, int hdr, int recLen, double[] scaleOffset, byte[]... recs) {
        int off = hdr + 6;
        ByteBuffer b = ByteBuffer.allocate(off + recLen * recs.length).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets follow the LAS public header: signature at 0, major and minor version at 24 and
        // 25, header size at 94, point data offset at 96, format at 104, record length at 105 and
        // the legacy point count at 107.
        b.put("LASF".getBytes()).put(24, (byte) 1).put(25, (byte) minor).putShort(94, (short) hdr)
         .putInt(96, off).put(104, (byte) fmt).putShort(105, (short) recLen).putInt(107, recs.length);
        // Writes the x, y and z scale factors at 131, 139 and 147, then the x, y and z offsets at
        // 155, 163 and 171, in the order the array gives them.
        for (int i = 0; i < 6; i++) b.putDouble(131 + 8 * i, scaleOffset[i]);
        for (int i = hdr; i < off; i++) b.put(i, (byte) 0x7f);
        b.position(off);
        for (byte[] r : recs) b.put(r);
        return b.array();
    }

    /**
     * Returns a zeroed record with x, y and z as ints at bytes 0, 4 and 8. Callers then fill the
     * other fields with absolute puts.
     */
    static ByteBuffer rec(int len, int x, int y, int z) {
        return ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN).putInt(x).putInt(y).putInt(z);
    }

    static String key(long x, long y) {
        // Shifting both coordinates by 2^30 moves negative values into the 2^31 grid; for example,
        // x = -25 becomes 1073741799. The key is padded to 20 digits, the width main prints.
        return String.format("%020d", Las2SqlLdr.hilbert_xy2d(1L << 31, x + (1L << 30), y + (1L << 30)));
    }

    /**
     * The finally block restores System.out and System.in even when main throws, so errorPaths
     * leaves no stream redirected. Output is returned only when main returns normally.
     */
    static String runMain(InputStream in, String... args) {
        PrintStream out = System.out;
        InputStream oldIn = System.in;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        System.setIn(in);
        try {
            Las2SqlLdr.main(args);
        } finally {
            System.setOut(out);
            System.setIn(oldIn);
        }
        return buf.toString();
    }

    @Test
    void las12Format3File() throws Exception {
        // Builds a 34-byte format 3 record. Intensity 272 sits at byte 12. Byte 14 packs return
        // number 2 in bits 0-2, number of returns 3 in bits 3-5 and scan direction 1 in bit 6.
        // Then come classification 5, scan angle -10, user data 7, point source 513, GPS time 1.5
        // at byte 20 and RGB at bytes 28-33. Blue 65535 shows the colour is read unsigned.
        ByteBuffer p1 = rec(34, 1250, -500, 12345).putShort(12, (short) 272).put(14, (byte) (2 | 3 << 3 | 1 << 6))
            .put(15, (byte) 5).put(16, (byte) -10).put(17, (byte) 7).putShort(18, (short) 513).putDouble(20, 1.5)
            .putShort(28, (short) 1000).putShort(30, (short) 2000).putShort(32, (short) 65535);
        Path f = dir.resolve("a.las");
        // Scaled coordinates for the first point: 1250 * 0.01 + 100 = 112.5, -500 * 0.01 + 200 =
        // 195 and 12345 * 0.001 = 12.345. The second point gives 100, 200 and -1000 * 0.001 = -1.
        Files.write(f, las(2, 3, 227, 34, new double[] {0.01, 0.01, 0.001, 100, 200, 0},
            p1.array(), rec(34, 0, 0, -1000).array()));
        // The column names are matched regardless of case, as "return_number" shows. The 16 names
        // yield 15 values after the two leading columns, with one empty value before the record
        // positions 0 and 1.
        String out = runMain(InputStream.nullInputStream(), f.toString(), "INTENSITY", "return_number",
            "NUMBER_OF_RETURNS", "SCAN_DIRECTION_FLAG", "EDGE_OF_FLIGHT_LINE", "CLASSIFICATION", "SCAN_ANGLE_RANK",
            "USER_DATA", "POINT_SOURCE_ID", "GPS_TIME", "RED", "GREEN", "BLUE", "CLASSIFICATION_FLAGS", "!skip",
            "POS_IN_LAS_FILE");
        // The expected key uses x = 113 for the scaled 112.5, so the coordinate is rounded before
        // the Hilbert key is computed.
        assertEquals(" 0000000112.50000,  0000000195.00000,  0000000012.34500, " + key(113, 195)
            + ", 01, 272, 2, 3, 1, 0, 5, -10, 7, 513, 1.5, 1000, 2000, 65535, , 0\n"
            + " 0000000100.00000,  0000000200.00000, -0000000001.00000, " + key(100, 200)
            + ", 01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0, 0, 0, , 1\n", out);
    }

    @Test
    void las14Format6FromStdin() {
        byte[][] recs = new byte[10][];
        // Builds a 30-byte format 6 record. In byte 14 (0x43), the return number 3 is the low
        // nibble and the number of returns 4 the high nibble. In byte 15 (0xE5), bits 0-3 give
        // classification flags 5, bits 4-5 scanner channel 2, bit 6 scan direction 1 and bit 7
        // edge 1. Then come classification 9, user data 11, scan angle -1500 as a short, point
        // source 770 and GPS time 2.25 at byte 22.
        recs[0] = rec(30, -250, 40, 7).putShort(12, (short) 5).put(14, (byte) 0x43).put(15, (byte) 0xE5)
            .put(16, (byte) 9).put(17, (byte) 11).putShort(18, (short) -1500).putShort(20, (short) 770)
            .putDouble(22, 2.25).array();
        for (int i = 1; i < 10; i++) recs[i] = new byte[30];
        // With scale 0.1, the first point becomes -25, 4 and 0.7.
        byte[] file = las(4, 6, 375, 30, new double[] {0.1, 0.1, 0.1, 0, 0, 0}, recs);
        // As the LAS 1.4 spec writes formats 6-10: legacy count 0, the count in the 64-bit field.
        ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).putInt(107, 0).putLong(247, 10);
        // The name "stdin" makes main read the LAS bytes from System.in rather than from a file.
        String[] lines = runMain(new ByteArrayInputStream(file), "stdin", "INTENSITY", "RETURN_NUMBER",
            "NUMBER_OF_RETURNS", "CLASSIFICATION", "CLASSIFICATION_FLAGS", "SCANNER_CHANNEL", "SCAN_DIRECTION_FLAG",
            "EDGE_OF_FLIGHT_LINE", "USER_DATA", "POINT_SOURCE_ID", "GPS_TIME", "RED", "SCAN_ANGLE_RANK").split("\n");
        // Ten lines prove the point count comes from the 64-bit field, because the legacy count is
        // 0. RED is empty, since format 6 has no colour.
        assertEquals(10, lines.length);
        assertEquals("-0000000025.00000,  0000000004.00000,  0000000000.70000, " + key(-25, 4)
            + ", 01, 5, 3, 4, 9, 5, 2, 1, 1, 11, 770, 2.25, , -1500", lines[0]);
        assertEquals(" 0000000000.00000,  0000000000.00000,  0000000000.00000, " + key(0, 0)
            + ", 02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0, , 0", lines[9]);
    }

    @Test
    void pointDataGivesHilbertOrder() throws Exception {
        // With scale 1 and offset 0, each record's z is its index, so the output order shows which
        // record was taken.
        int[][] xy = {{1, 1}, {0, -1}, {-1, -1}, {0, 0}, {1, 0}};
        byte[][] recs = new byte[5][];
        for (int i = 0; i < 5; i++) recs[i] = rec(30, xy[i][0], xy[i][1], i).array();
        Path f = dir.resolve("p.las");
        byte[] file = las(4, 6, 375, 30, new double[] {1, 1, 1, 0, 0, 0}, recs);
        ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).putInt(107, 0).putLong(247, 5);
        Files.write(f, file);
        // A pool of 3 refills one point after each take.
        Las2SqlLdr.PointData pd = new Las2SqlLdr.PointData(3, f.toString());
        // A single SinglePoint is reused as the output of every take.
        Las2SqlLdr.PointData.SinglePoint p = new Las2SqlLdr.PointData.SinglePoint();
        List<String> got = new ArrayList<>();
        while (pd.getNumPointsRemaining() > 0) {
            pd.subtractPointWithLowestHilbert(p);
            // The key stored on each point must equal the key computed from its own coordinates.
            assertEquals(key((long) p.m_x, (long) p.m_y), String.format("%020d", p.m_hilbert));
            got.add((int) p.m_x + " " + (int) p.m_y + " " + (int) p.m_z);
            pd.loadMoreFromLas();
        }
        // (0,0) is loaded only after the first take, yet it comes out before (1,1) and (0,-1),
        // which were in the pool from the start.
        assertEquals(List.of("-1 -1 2", "0 0 3", "1 0 4", "1 1 0", "0 -1 1"), got);
    }

    @Test
    void errorPaths() throws Exception {
        // x.las is never created, so the unknown column is rejected before the file is opened.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Las2SqlLdr.main(new String[] {"x.las", "FOO"}));
        assertEquals("Parameter FOO unknown", e.getMessage());
        Path f = dir.resolve("v15.las");
        // A minor version of 5 with no records. Both main and the PointData constructor reject it
        // with the same message.
        Files.write(f, las(5, 1, 227, 28, new double[] {1, 1, 1, 0, 0, 0}));
        e = assertThrows(RuntimeException.class, () -> runMain(InputStream.nullInputStream(), f.toString()));
        assertEquals("LAS Version 1.5 not supported.", e.getMessage());
        e = assertThrows(RuntimeException.class, () -> new Las2SqlLdr.PointData(2, f.toString()));
        assertEquals("LAS Version 1.5 not supported.", e.getMessage());
    }
}
