package oracle.spatial.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * simple main class to wrap an input stream and push it out to the sql loader,
 * appending a pyramid level derived from the line number to each line.
 */
public class SqlLdrStreamWrapper {
    static final long[] PATTERN = new long[63];
    
    static {
        for (int i = 0; i < PATTERN.length; i++) {
            // Mask of the low i+1 bits: 1, 3, 7, 15 and so on.
            PATTERN[i] = (2L << i) - 1;
        }
    }
    
    /**
     * The level is one more than the number of trailing zero bits. Line 12 (binary 1100) first
     * meets mask 7, giving 3, and every odd line gets 1.
     */
    static int getPyramidLevel(long input) {
        int i;
        
        for (i = 0; i < PATTERN.length; i++) {
            if ((input & PATTERN[i]) > 0) {
                return i + 1;
            }
        }
        
        return PATTERN.length;
    }
  
    public static void main(String args[]) throws IOException {
        String curLine;
        // Counting starts at 1, so the level is never computed for 0.
        long lineNumber = 1;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(System.out));
    
        while ((curLine = in.readLine()) != null) {
            out.write(curLine + " " + getPyramidLevel(lineNumber++));
            out.newLine();
        }
        in.close();
      out.close();
    }
}
