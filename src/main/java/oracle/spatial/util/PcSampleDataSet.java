package oracle.spatial.util;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * Writes a sample point data set (x, y, z, hilbert value) to standard output.
 */
public class PcSampleDataSet {
    public static void main(String[] args) throws IOException {
        long xRange = Math.round(Math.pow(2,31));
        // 31623 squared is 1,000,014,129, so just over one billion points are written; z is i + j
        // and the last column is the key.
        long side = 31623L;

        BufferedOutputStream pw = new BufferedOutputStream(System.out);

        for (long j = 0; j < side; j++) {
            for (long i = 0; i < side; i++) {
                pw.write((i + ", " + j + ", " + (i + j) + ", " + Las2SqlLdr.hilbert_xy2d (xRange, i, j) + "\n").getBytes());
            }
            pw.flush();
        }

        pw.flush();
        pw.close();
    }
}
