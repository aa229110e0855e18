/*
 * Runs the seismic and point cloud converters end to end on small hand-built inputs and checks
 * their exact text output. SegY2SqlLdr is driven twice: once as a separate process over a file,
 * and once in-process through readFile over a split System.in. SqlLdrStreamWrapper and
 * PcSampleDataSet run through main with System.in or System.out swapped, so each test restores
 * these process-wide streams in a finally block.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertersTest {
    @TempDir Path dir;

    @Test
    void segY2SqlLdrWritesCsvAndInfo() throws Exception {
        // The buffer holds 3600 bytes of file headers plus two traces of 246 bytes each, a
        // 240-byte trace header followed by three 2-byte samples.
        ByteBuffer b = ByteBuffer.allocate(3600 + 2 * 246);
        byte[] text = new byte[3200];
        Arrays.fill(text, (byte) ' ');
        b.put(text).putShort(3216, (short) 1000).putShort(3220, (short) 3).putShort(3224, (short) 3)
         .put(3500, (byte) 1).putShort(3502, (short) 1);
        // Each trace gets its own leading ints, 1 and 7 for the first and 2 and 8 for the second;
        // only the first trace reaches the CSV, so 7 leads every row.
        for (int t = 0; t < 2; t++) {
            int h = 3600 + 246 * t;
            // Worked for trace one: -100 at offset 70 scales 123456 at offset 72 to 1234.56, and 1
            // at offsets 34 and 88 prints as Production and Length (meters or feet). The samples
            // at 240, 242 (left 0) and 244 give -42, 0 and 300.
            b.putInt(h, 1 + t).putInt(h + 4, 7 + t).putShort(h + 34, (short) 1).putShort(h + 70, (short) -100)
             .putInt(h + 72, 123456).putShort(h + 88, (short) 1).putShort(h + 114, (short) 3)
             .putShort(h + 116, (short) 1000).putShort(h + 240, (short) -42).putShort(h + 244, (short) 300);
        }
        Files.write(dir.resolve("in.sgy"), b.array());
        // The outputs go to the working directory, so the run needs a JVM of its own.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), SegY2SqlLdr.class.getName(), "in.sgy", "1")
            .directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read before waitFor so a full pipe cannot stall the child, and it also
        // serves as the failure message.
        String log = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), log);
        assertEquals("7, 0, -42\n7, 1, 0\n7, 2, 300\n", Files.readString(dir.resolve("SegYSamples.csv")));
        assertEquals("7, 1, 0, 0, 0, 0,Production, 1234.56, 0.0, 0.0, 0.0,Length (meters or feet), 0, 0, 3, 1000,"
            + " 0.0, 0.0, 0, 0, 0\n", Files.readString(dir.resolve("SegYTraces.csv")));
        String info = Files.readString(dir.resolve("SegYInfo.txt"));
        // With the argument 1, the second trace is not converted: the info file counts one data
        // trace and reports its 246 bytes under Rest.
        assertTrue(info.matches("(?s).*# of Data Traces: +1\n.*Total # of samples: +3\nRest:\n246 more bytes read\n.*"),
            info);
    }

    /**
     * 3852 bytes are the headers plus one trace: a 240-byte header and three 4-byte IBM floats at
     * 3840, 3844 and 3848. 3604 and 3714 are trace offsets 4 and 114, the 7 and the sample count
     * 3.
     */
    @Test
    void segY2SqlLdrIbmFloatsUnsetCodesAndPipe() throws Exception {
        // Format code 1 (IBM float); data use and coordinate unit left at 0.
        ByteBuffer b = ByteBuffer.allocate(3852).putShort(3224, (short) 1).put(3500, (byte) 1).putShort(3502, (short) 1)
            .putInt(3604, 7).putShort(3714, (short) 3).putInt(3840, 0x42640000).putInt(3844, 0xC0800000).putInt(3848, 0x41340000);
        // readFile must flush these buffers, or toString below would see nothing.
        ByteArrayOutputStream samples = new ByteArrayOutputStream(), traces = new ByteArrayOutputStream();
        InputStream in = System.in;
        // As through a pipe, the trace is not yet available after the file headers.
        System.setIn(new SequenceInputStream(new ByteArrayInputStream(b.array(), 0, 3600), new ByteArrayInputStream(b.array(), 3600, 252)));
        try {
            // The first read of System.in stops at byte 3600, so readFile has to keep reading to
            // reach the trace.
            SegY2SqlLdr.readFile("stdin", new BufferedOutputStream(samples), new BufferedOutputStream(traces),
                new PrintStream(OutputStream.nullOutputStream()), 9);
        } finally {
            System.setIn(in);
        }
        // The unset data use and coordinate unit print as Unknown, and the unset scalar leaves
        // coordinates at 0.0.
        assertEquals("7, 0, 100.0\n7, 1, -0.5\n7, 2, 3.25\n", samples.toString());
        assertTrue(traces.toString().startsWith("7, 0, 0, 0, 0, 0,Unknown, 0.0, 0.0, 0.0, 0.0,Unknown, 0, 0, 3,"), traces.toString());
    }

    @Test
    void sqlLdrStreamWrapperAppendsLevels() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream("a\nb b\nc\nd\n".getBytes()));
        System.setOut(new PrintStream(buf));
        try {
            // Each line is echoed with a number appended after one space; the inner space of "b b"
            // is kept.
            SqlLdrStreamWrapper.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertEquals(Arrays.asList("a 1", "b b 2", "c 1", "d 3"), buf.toString().lines().toList());
    }

    @Test
    void pcSampleDataSetFirstLines() throws Exception {
        // A local exception type lets assertThrows match only the deliberate stop, not any other
        // failure of main.
        class Enough extends RuntimeException {}
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Stops the billion-line run at its first flush.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int c) { buf.write(c); }
            public void write(byte[] a, int o, int n) { buf.write(a, o, n); throw new Enough(); }
        }));
        try {
            assertThrows(Enough.class, () -> PcSampleDataSet.main(new String[0]));
        } finally {
            System.setOut(out);
        }
        String[] lines = buf.toString().split("\n");
        // The first chunk must hold over 300 lines for the loop below.
        assertTrue(lines.length > 300);
        assertEquals("0, 0, 0, 0", lines[0]);
        assertEquals("1, 0, 1, 3", lines[1]);
        for (int i = 0; i < 300; i++) {
            assertEquals(i + ", 0, " + i + ", " + Las2SqlLdr.hilbert_xy2d(1L << 31, i, 0), lines[i]);
        }
    }
}
