/*
 * Checks Util's static helpers against fixed inputs. It covers parsing number lists, splitting on
 * delimiters, bounding rectangles, building paths from a flat ordinate array, the geodetic SRID
 * range and whole-file reads. The path helper walks a Shape's PathIterator, so each case compares
 * one string for the whole outline.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilGeometryTest {

    /**
     * Writes "x,y " for each vertex and "Z" for a close segment, so the open and closed forms of
     * the same ordinates differ only by the trailing Z; c has six slots because currentSegment may
     * fill that many.
     */
    static String path(double[] e, boolean close) {
        StringBuilder sb = new StringBuilder();
        float[] c = new float[6];
        for (PathIterator it = Util.getShape(e, close).getPathIterator(null); !it.isDone(); it.next())
            sb.append(it.currentSegment(c) == PathIterator.SEG_CLOSE ? "Z" : c[0] + "," + c[1] + " ");
        return sb.toString();
    }

    @Test
    void geometryHelpers() {
        // Commas, semicolons and blanks all separate values, and reading stops at the first
        // non-number, so the 9 after x is dropped; a leading non-number gives null.
        assertArrayEquals(new double[] { 1, 2.5, -3, 4 }, Util.convert(" 1,2.5;-3 4 x 9"));
        assertNull(Util.convert("x 1"));
        // Adjacent delimiters yield no empty piece.
        assertEquals(List.of("a", "b", "c"), Util.splitBy("a,,b;c", ",;"));
        // The odd trailing 9 belongs to no pair; the pairs (1,3), (2,8) and (5,3) give x 1 to 5
        // and y 3 to 8, a rectangle at (1,3) of width 4 and height 5.
        double[] e = { 1, 3, 2, 8, 5, 3, 9 };
        assertEquals(new Rectangle2D.Double(1, 3, 4, 5), Util.mbr(e));
        assertEquals("1.0,3.0 2.0,8.0 5.0,3.0 ", path(e, false));
        assertEquals("1.0,3.0 2.0,8.0 5.0,3.0 Z", path(e, true));
        // Both ends of 1 to 32767 count as geodetic; 0, negatives and 32768 do not.
        assertTrue(Util.isGeodetic(1) && Util.isGeodetic(32767));
        assertFalse(Util.isGeodetic(0) || Util.isGeodetic(-4326) || Util.isGeodetic(32768));
    }

    @Test
    void readFileWholeSegmentsAndTail(@TempDir Path dir) throws Exception {
        byte[] data = new byte[5000];
        // Multiplying by 7 makes neighbouring bytes differ, so a shifted or repeated chunk would
        // not compare equal.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        // The sizes lie above, at and below 4096 bytes.
        for (int n : new int[] { 5000, 4096, 10 }) {
            byte[] part = java.util.Arrays.copyOf(data, n);
            assertArrayEquals(part, Util.readFile(Files.write(dir.resolve("f" + n), part).toString()));
        }
        // An empty file gives null, not an empty array.
        assertNull(Util.readFile(Files.write(dir.resolve("empty"), new byte[0]).toString()));
        assertThrows(FileNotFoundException.class, () -> Util.readFile(dir.resolve("none").toString()));
    }
}
