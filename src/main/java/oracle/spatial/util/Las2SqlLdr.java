/*
 * Converts a LAS point-cloud file, read from a path or from standard input, into comma-separated
 * text with one line per point: scaled x, y and z, a Hilbert key, a pyramid level and a chosen
 * list of per-point attributes. main maps argument names to attribute codes and calls readFile.
 * readFile parses the public header, works out where each field sits for the point format, skips
 * to the records with skipToPointData and writes each record through writePtToCsvStream. PointData
 * and LasFileStream form a bounded buffer that works apart from that path. The stream parses the
 * same header and refills the buffer's free slots with decoded points, then the buffer re-sorts
 * its unread points by Hilbert key so callers can take them out lowest key first.
 */
package oracle.spatial.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Utility to import LAS files into SQL*Loader.
 */
public class Las2SqlLdr {

    /**
     * Maps a cell (x, y) on an n-by-n grid, with n a power of two, to its distance along a Hilbert
     * curve. Each pass takes one bit level s from the top and adds s*s times the quadrant number
     * (0 to 3, built from rx and ry). It then reflects and swaps the coordinates so the next level
     * sees its sub-square in standard orientation. Example with n = 4 and (3, 0): s = 2 gives rx
     * 1, ry 0, d = 12, then x = -2, y = 1, swapped to x = 1, y = -2; s = 1 gives rx 1, ry 0 and d
     * = 15.
     */
    public static long hilbert_xy2d (long n, long x, long y) {
        long rx, ry, s, d=0;
        for (s=n>>1; s>=1; s=s>>1) {
            rx = ((x & s) > 0 ? 1 : 0);
            ry = ((y & s) > 0 ? 1 : 0);
            d += s * s * ((3 * rx) ^ ry);
            // rotate
            if (ry == 0) {
                // Reflection happens only in the quadrant with rx set and ry clear; together with
                // the swap it rotates the sub-square. The reflected values can go negative, but
                // afterwards only their lower bits are tested, and those still match the reflected
                // cell.
                if (rx == 1) {
                    x = s-1 - x;
                    y = s-1 - y;
                }
        
                //Swap x and y
                long t  = x;
                x = y;
                y = t;
            }
        }
        
        return d;  
        
    }
    
    /**
     * Spreads the low 31 bits of v so that bit k lands on bit 2k, with zeros between them. Each
     * step shifts a copy left and masks, halving the group width from 16 bits down to 1. The first
     * mask clears the sign bit of a negative v. Example: v = 3 (binary 11) becomes binary 0101 =
     * 5, and v = 6 (binary 110) becomes binary 010100 = 20.
     */
    public static long mortonExpand(int v) {
      long result = v & 0x7FFFffff;
      result = (result ^ (result << 16)) & 0x0000ffff0000ffffL;
      result = (result ^ (result <<  8)) & 0x00ff00ff00ff00ffL;
      result = (result ^ (result <<  4)) & 0x0f0f0f0f0f0f0f0fL;
      result = (result ^ (result <<  2)) & 0x3333333333333333L;
      result = (result ^ (result <<  1)) & 0x5555555555555555L;

      return result;
    }
    
    /**
     * Interleaves two expanded coordinates into a Z-order key, with x on the odd bits and y on the
     * even bits. The two terms share no set bits, so the addition acts as a bitwise or. Example:
     * (1, 0) gives 2, (0, 1) gives 1 and (1, 1) gives 3.
     */
    public static long mortonEncode2D(int x,int y) {
        return (mortonExpand(x)<<1) + mortonExpand(y);
    }

    /**
     * Discards l bytes by reading them into a fresh array, whose length is l cast to int.
     * readFully throws EOFException if the stream ends before all of them arrive.
     */
    private static void skipBytes(DataInputStream dis, long l) throws IOException {
    	dis.readFully(new byte[(int)l]);
    }

    /**
     * Skips from header byte 227 to the first point record and returns the point count: the
     * legacy count, or where LAS 1.4 leaves that 0 (formats 6-10) its 64-bit count at byte 247.
     */
    private static long skipToPointData(DataInputStream dis, long legacyCount, int headerSize, long offsetToPointData) throws IOException {
        long count = legacyCount;
        int headerBytesRead = 227;
        // The 64-bit count is read only when the legacy count is zero and the header is at least
        // 375 bytes long. The 20 skipped bytes, 227 to 246, lie between the end of the fields
        // already read and that count.
        if (legacyCount == 0 && headerSize >= 375) {
            skipBytes(dis, 20);
            byte[] tmp = new byte[8];
            dis.readFully(tmp);
            count = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getLong();
            headerBytesRead = 255;
        }
        // offsetToPointData counts from the start of the file, so subtracting the bytes already
        // consumed skips the variable-length records and any padding before the first point.
        // Example: offset 375 after reading to byte 255 skips 120 bytes.
        skipBytes(dis, offsetToPointData - headerBytesRead);
        return count;
    }


    /**
     * Turns the major and minor version bytes into an internal code, accepting 1.0 through 1.4 and
     * throwing for anything else. Both callers discard the code, so the call acts only as a
     * version check. It consumes bytes 24 and 25, so it must come right after the 24-byte skip.
     */
    private static int getLasVersion(int i, int j) {
        switch (i) {
        case 1:
            switch(j) {
            case 0:
                return LAS10;
            case 1:
                return LAS11;
            case 2:
                return LAS12;
            case 3:
                return LAS13;
            case 4:
                return LAS14;
            default:
                throw new RuntimeException("LAS Version " + i + "." + j + " not supported.");
            }
        default:
            throw new RuntimeException("LAS Version " + i + "." + j + " not supported.");
        }
    }

    
    /**
     * Buffer for points that have to be read from the LAS file
     * It can newly load points from disk and sort them.
     * 
     */
    public static class PointData {
        /**
         * Coordinates and keys sit in parallel arrays indexed by slot number, and every access
         * looks the slot up through m_posInDataArray.
         */
        private final double[] m_x;
        private final double[] m_y;
        private final double[] m_z;
        private final long[] m_hilbert;

        /**
         * Permutation of slot numbers. Positions from m_posMin to the end hold slots with unread
         * points, in Hilbert order after a sort. Positions below m_posMin hold slots that were
         * consumed or never filled and are free for reuse. Sorting moves only these Integer
         * references, so the coordinate arrays stay in place.
         */
        private final Integer[] m_posInDataArray;

        // points already read from the LAS file but not used yet are in this interval:
        private int m_posMin;
        private int m_posMax;

        /**
         * False after each refill until sortByHilbertValue runs; addPoint on its own leaves it
         * unchanged.
         */
        private boolean m_isSortedByHilbert;

        /**
         * Result of the last refill: true while the file still has records that have not been
         * copied into the buffer.
         */
        public boolean m_morePointsToReadFromLasFile;

        public final LasFileStream m_lasFileStream;

        // reused
        public static class SinglePoint {
            /**
             * NaN coordinates and a key of -1 mark a holder that has not been filled yet.
             * subtractPointWithLowestHilbert overwrites all four fields, so one instance can be
             * reused for every point.
             */
            public double m_x=Double.NaN;
            public double m_y=Double.NaN;
            public double m_z=Double.NaN;
            public long m_hilbert=-1;
        }
        
        /**
         * Axis-aligned x/y bounding box built from SinglePoint values; z is not tracked. Call
         * initMBR first, because the fields start at 0.0 and updateMBR only ever widens them.
         */
        public static class MBR {
        		public double m_minX, m_maxX, m_minY, m_maxY;
        		public void  initMBR (final SinglePoint pt) {
        			m_minX= m_maxX= pt.m_x;
        			m_minY= m_maxY= pt.m_y;
        		}
    			public void updateMBR (final SinglePoint pt) {
    				if (pt.m_x < m_minX ) m_minX = pt.m_x; 
    				if (pt.m_x > m_maxX ) m_maxX = pt.m_x; 
    				if (pt.m_y < m_minY ) m_minY = pt.m_y; 
    				if (pt.m_y > m_maxY ) m_maxY = pt.m_y; 
    			}
        } 
        
        
        /**
         * Milliseconds summed over every call to sortByHilbertValue, including calls that found
         * the buffer already sorted.
         */
        public long m_totalSortingTime=0;
        
        
        /**
         * Create pool
         * 
         * @param size           Number of points that can be stored in the buffer
         * @param lasFileName    Filename
         * @throws IOException
         */
        public PointData(final int size, String lasFileName) throws IOException {
            // All five arrays get the same length, which fixes the capacity of the buffer for its
            // lifetime.
            m_x = new double[size];
            m_y = new double[size];
            m_z = new double[size];
            m_hilbert = new long[size];
            m_posInDataArray = new Integer[size];
            // Slots start as the identity mapping, with position i holding slot i.
            for (int i = 0; i < size; i++) {
                m_posInDataArray[i] = i;
            }

            // m_posMin equal to size means there are no unread points and the whole index range is
            // free.
            m_posMin = size;

            // Opening the stream parses the header, so the first refill starts at the first point
            // record, reads up to size points and sorts them.
            m_lasFileStream = new LasFileStream(lasFileName);
            loadMoreFromLas();
        }
        

        /**
         * Called if points are added
         * Results is that the array m_posInDataArray is sorted
         * AND
         * m_isSortedByHilbert contains "true"
         */
        private void sortByHilbertValue() {
            // The label prints even when no sort is needed.
            System.out.printf("Sorting:");
            long startTime = System.currentTimeMillis();
            if (!m_isSortedByHilbert) {
                // Only the unread range is sorted, and the free positions below m_posMin are left
                // alone. Arrays.sort on objects is stable, so points with equal keys keep their
                // relative order.
                Arrays.sort(m_posInDataArray, m_posMin, m_posInDataArray.length, new Comparator<Integer>() {
                    public int compare(final Integer posInDataArray1, final Integer posInDataArray2) {
                        if (m_hilbert[posInDataArray1] < m_hilbert[posInDataArray2]) {
                            return -1;
                        } else if (m_hilbert[posInDataArray1] > m_hilbert[posInDataArray2] ) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            }
            
            // Set even when the sort was skipped, so repeated calls do no sorting until
            // loadMoreFromLas clears the flag again.
            m_isSortedByHilbert = true;
            
            long endTime = System.currentTimeMillis();
            m_totalSortingTime += (endTime-startTime);
            // The elapsed milliseconds are divided by 1000 and printed as seconds.
            System.out.printf(" %,8.3f s.", ((double)(endTime-startTime))/1000L);
        }


        /**
         * Counts the entries in the array that are already in use.
         * Works only if the buffer is filled from the left, i.e. if the array is ordered
         */
        public int getNumPointsRemaining() {
            // Example: capacity 1000 with m_posMin at 400 leaves 600 unread points.
            return m_x.length - m_posMin;
        }

        
        /**
         * 
         * @return Number of entries in pool that are not in use yet
         */
        public int getNumPointsFree() {
            // The free positions are exactly those below m_posMin, so the index itself is the
            // count. addPoint must not be called more often than this value, because it decrements
            // the index before using it.
            return m_posMin;
        }

        
        /**
         * Loads new Points <b>from the LAS file</b> and overwrites all
         * points <b>already used</b> in this buffer.
         * Afterwards all points are sorted again.
         * 
         * @throws IOException
         */
        public void loadMoreFromLas() throws IOException {
        	// The stream reads at most getNumPointsFree points and re-sorts the buffer itself
        	// whenever it reads any. Clearing the flag afterwards means the next
        	// sortByHilbertValue call sorts again.
        	m_morePointsToReadFromLasFile = m_lasFileStream.addPoints(this);
            m_isSortedByHilbert = false;
        }


        /**
         * Add a single point to the buffer.
         * <b>Note:</b> "m_isSortedByHilbert" is not set to "false",
         * because this function can be used for mass-adding.
         * 
         * @param x        X coordinate
         * @param y        Y coordinate
         * @param z        Z coordinate
         * @param hilbert  Hilbert of x/y
         */
        public void addPoint(final double x, final double y, final double z, final long hilbert) {
            // Fills the free range from its top downward: the slot stored at position m_posMin - 1
            // is taken, and the unread range grows one position to the left. Example: with
            // m_posMin at 3 the point goes into the slot stored at position 2, and m_posMin
            // becomes 2.
            final int posInPool = m_posInDataArray[--m_posMin];
            m_x[posInPool] = x;
            m_y[posInPool] = y;
            m_z[posInPool] = z;
            m_hilbert[posInPool] = hilbert;
        }
        
        
        /**
         * Copies out the point at the bottom of the unread range, which has the lowest key once
         * sorted, and moves m_posMin up so that position is free for the next refill. Check
         * getNumPointsRemaining first, because an empty range has m_posMin equal to the capacity.
         */
        public void subtractPointWithLowestHilbert(final SinglePoint singlePoint) {
            final int posInPool = m_posInDataArray[m_posMin++];
            singlePoint.m_x = m_x[posInPool];
            singlePoint.m_y = m_y[posInPool];
            singlePoint.m_z = m_z[posInPool];
            singlePoint.m_hilbert = m_hilbert[posInPool];
        }

    } // class PointData

    
    /**
     * Streams one LAS file from dis to bos. It parses the public header, sets the byte offset of
     * each attribute for the point format, skips to the records, then decodes each record and
     * writes one text line for it. With bos null the records are still read and decoded, and only
     * the elapsed time is printed.
     */
    public static void readFile(final DataInputStream dis, final int[] attrSelection, final BufferedOutputStream bos) throws IOException {
        byte[] tmp = new byte[8];
        // The Hilbert grid side is 2^31. Rounding each coordinate and adding 2^30 places values
        // from -2^30 up to just under 2^30 in the grid's non-negative range.
        long coordinateMaxValue = Math.round( Math.pow(2, 31) );
        long coordinateOffset = coordinateMaxValue / 2;
        
        ////////////////////
        // Public Header Block
        
            // File Signature (“LASF”) 
            skipBytes(dis, 24);
    
            // Version Major
            // Version Minor (1.0 - 1.4)
            getLasVersion(dis.readUnsignedByte(), dis.readUnsignedByte());
            
            // Skips header bytes 26 to 93, leaving the stream at the two-byte header size at byte
            // 94.
            skipBytes(dis, 68);

            // Header size
            int LasHeaderSize = dis.readUnsignedByte() + dis.readUnsignedByte() * 256;
    
            // Offset to point data
            dis.readFully(tmp, 0, 4);
            // Assembles the little-endian 4-byte value at bytes 96 to 99; the three lower bytes
            // are masked with 0xff so each adds only its own 8 bits.
            final long LAS_OffsetToPointData = ( tmp[3] << 24 ) | ( (tmp[2] & 0xff) << 16 ) | ( (tmp[1] & 0xff) << 8 ) | ( tmp[0] & 0xff );

            // Skips the 4-byte count of variable-length records at bytes 100 to 103.
            skipBytes(dis, 4);

            // Point Data Format ID (0-99 are assigned to the spec, 100-255 can be used for user applications)
            int pointFormat = LAS_PT_FORMAT0 + dis.readUnsignedByte();
            // The defaults give the layout of format 3: intensity at 12, bit field 14,
            // classification 15, scan angle 16, user data 17, point source id 18, GPS time 20 and
            // RGB 28. The format byte is offset by LAS_PT_FORMAT0 so it can be matched against the
            // constants. A value of -1 marks a field the format lacks, and each attribute writer
            // tests for it.
            int posIntensity = 12;
            int posBitField = 14;
            int posEInfFlags = 14;
            int posClassification = 14 + 1;
            int posScanAngleRank = 14 + 2;
            int posUserData = 14 + 3;
            int posPointSourceId = 14 + 4;
            int posGpsTime = 14 + 6;
            int posRgb = 28;
            // Formats 8, 9 and 10, and any other id, reach default and throw before any point is
            // read.
            switch (pointFormat) {
                case LAS_PT_FORMAT0:
                    posGpsTime = -1;
                    posRgb = -1;
                    posEInfFlags = -1;
                    break;
                case LAS_PT_FORMAT1:
                    posRgb = -1;
                    posEInfFlags = -1;
                    break;
                // Format 2 has no GPS time, so its colour follows the point source id directly at
                // byte 20.
                case LAS_PT_FORMAT2:
                    posGpsTime = -1;
                    posRgb = 20;
                    posEInfFlags = -1;
                    break;
                case LAS_PT_FORMAT3:
                    posEInfFlags = -1;
                    break;
                // Formats 6 and 7 have no legacy bit field: return data come from byte 14 and byte
                // 15, classification, scan angle and point source id from 16, 18 and 20, and GPS
                // time moves to offset 22.
                case LAS_PT_FORMAT6:
                    posGpsTime = 22;
                    posRgb = -1;
                    posBitField = -1;
                    posClassification = 16;
                    posScanAngleRank = 18;
                    posPointSourceId = 20;
                    break;
                case LAS_PT_FORMAT7:
                    posGpsTime = 22;
                    // Format 7 puts its colour right after the 8-byte GPS time, at byte 30.
                    posRgb = 30;
                    posBitField = -1;
                    posClassification = 16;
                    posScanAngleRank = 18;
                    posPointSourceId = 20;
                    break;
                // Formats 4 and 5 keep the field offsets of formats 1 and 3. Bytes beyond these
                // fields are output only through the hex dump attribute.
                case LAS_PT_FORMAT4:
                    posRgb = -1;
                    posEInfFlags = -1;
                    break;
                case LAS_PT_FORMAT5:
                    posEInfFlags = -1;
                    break;
                default:
                    throw new RuntimeException("Point format id " + (pointFormat - LAS_PT_FORMAT0) + " not yet supported");
            }
                

            // Point Data Record length
            int recordLength = (dis.readUnsignedByte() + dis.readUnsignedByte() * 256);
            // The buffer is sized from the header's record length, so each readFully consumes
            // exactly one whole record, including bytes past the fields the format defines.
            byte[] pointDataRecord = new byte[recordLength];
    
            // Number of point records (4 bytes)
            dis.readFully(tmp, 0, 4);
            // Legacy point count at bytes 107 to 110; skipToPointData may replace it with the
            // 64-bit count.
            long numPoints = ( tmp[3] << 24 ) | ( (tmp[2] & 0xff) << 16 ) | ( (tmp[1] & 0xff) << 8 ) | ( tmp[0] & 0xff );
            
            // Skips the five legacy points-by-return counts at bytes 111 to 130, reaching the
            // scale factors at byte 131.
            skipBytes(dis, 20);

            dis.readFully(tmp, 0, 8);
            // Scales, offsets and bounds are little-endian doubles read in header order. Together
            // they end at byte 227, which skipToPointData takes as its starting position.
            final double xScale = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();

            dis.readFully(tmp, 0, 8);
            final double yScale = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();

            dis.readFully(tmp, 0, 8);
            final double zScale = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    
            dis.readFully(tmp, 0, 8);
            final double xOffset = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            
            dis.readFully(tmp, 0, 8);
            final double yOffset = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    
            dis.readFully(tmp, 0, 8);
            final double zOffset = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    
            dis.readFully(tmp, 0, 8);
            // The header stores the maximum before the minimum for each axis. The loop below does
            // not use these bounds; reading them advances the stream.
            double max_x = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    
            dis.readFully(tmp, 0, 8);
            double min_x = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    
            dis.readFully(tmp, 0, 8);
            double max_y = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    
            dis.readFully(tmp, 0, 8);
            double min_y = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();

            dis.readFully(tmp, 0, 8);
            double max_z = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();

            dis.readFully(tmp, 0, 8);
            double min_z = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        ////////////////////

        
        numPoints = skipToPointData(dis, numPoints, LasHeaderSize, LAS_OffsetToPointData);
        
        // Read the points record by record.
        
        long startTime = System.currentTimeMillis();
        
        // Each record starts with three little-endian 32-bit integers X, Y and Z, which are scaled
        // and offset into real coordinates. Example: X bytes 10 27 00 00 in hex give 10000; with
        // scale 0.01 and offset 500000 that becomes 500100.0.
        for (int i = 0; i < numPoints; i++) {
            dis.readFully(pointDataRecord, 0, recordLength);
            // The top byte is shifted without a mask, so a value with its high bit set comes out
            // negative, which makes the coordinate signed.
            final double x = ( pointDataRecord[3] << 24 ) | ( (pointDataRecord[2] & 0xff) << 16 ) | ( (pointDataRecord[1] & 0xff) << 8 ) | ( pointDataRecord[0] & 0xff );
            final double x2 = x * xScale + xOffset;
            final double y = ( pointDataRecord[7] << 24 ) | ( (pointDataRecord[6] & 0xff) << 16 ) | ( (pointDataRecord[5] & 0xff) << 8 ) | ( pointDataRecord[4] & 0xff );
            final double y2 = y * yScale + yOffset;
            final double z = ( pointDataRecord[11] << 24 ) | ( (pointDataRecord[10] & 0xff) << 16 ) | ( (pointDataRecord[9] & 0xff) << 8 ) | ( pointDataRecord[8] & 0xff );
            final double z2 = z * zScale + zOffset;
            // Keys come from rounded real coordinates, so points inside the same unit cell share a
            // key.
            final long hilbert = hilbert_xy2d(coordinateMaxValue, Math.round(x2) + coordinateOffset, Math.round(y2) + coordinateOffset);

            // The level uses the 1-based record number: records 10, 20 and so on get 2, and record
            // 100 gets 3.
            final int pyramidLevel = getPyramidLevel(i+1);

            if (bos != null) {
                // i is passed on as the 0-based record position for the POS_IN_LAS_FILE attribute.
                writePtToCsvStream(bos, pointDataRecord, attrSelection, x2, y2, z2, hilbert, pyramidLevel, posIntensity, posBitField, posEInfFlags, posClassification, posScanAngleRank, posUserData, posPointSourceId, posGpsTime, posRgb, i);  
            }            
        }
        
        long endTime = System.currentTimeMillis();
        
        if (bos == null) {
            System.out.printf(" %,8.3f s\n", ((double)(endTime-startTime))/1000L);
        }

    }
    

    /**
     * Internal class that reads a LAS file.
     * It contains the header data 
     */
    public static class LasFileStream {
        private final DataInputStream m_dis;
        
        /**
         * Total records to deliver, from the header; addPoints stops once
         * m_numPointRecordsReadFromFile reaches this value.
         */
        private long m_numPointRecordsTotal;
        private final int m_pointDataRecordLen;
        private int m_numPointRecordsReadFromFile;
        private final byte[] m_bufferPoint; // reused, change content for every point
        /**
         * Same 2^31 grid as readFile, so keys from both paths are comparable.
         */
        private final static long COORD_RANGE = Math.round( Math.pow(2, 31) );
        private final double scaleFactorX;
        private final double scaleFactorY;
        private final double scaleFactorZ;
        private final double offsetX; 
        private final double offsetY; 
        private final double offsetZ; 
        private final double minX;  
        private final double maxX;  
        private final double minY;  
        private final double maxY;  
        private final double minZ;  
        private final double maxZ;

        /**
         * Milliseconds spent in the read loop of addPoints, summed over the calls that read at
         * least one point.
         */
        public long m_totalReadingTime=0;
        
        /**
         * The name stdin, in any letter case, reads standard input; any other name is opened as a
         * file.
         */
        public LasFileStream(final String lasFileName) throws IOException {
            this(new DataInputStream( new BufferedInputStream((lasFileName.compareToIgnoreCase("stdin") == 0) ?
                                                                   System.in : new FileInputStream(lasFileName)) ));
        }


        /**
         * Parses the public header the same way readFile does and leaves the stream at the first
         * point record, so addPoints can read records back to back.
         */
        public LasFileStream(final DataInputStream dis) throws IOException { 
            byte[] tmp = new byte[8];
            m_dis = dis;
			
			//////////////////////////////////////////////////////////////////////////////////////////////////////////
			// Public Header Block
	
			// File Signature (“LASF”) 
			skipBytes(m_dis, 24);
	
			// Version Major
			// Version Minor (1.0 - 1.4)
			getLasVersion(m_dis.readUnsignedByte(), m_dis.readUnsignedByte());
			
			skipBytes(m_dis, 68);

			// Header size
			int LasHeaderSize = m_dis.readUnsignedByte() + m_dis.readUnsignedByte() * 256;
	
			// Offset to point data
			m_dis.readFully(tmp, 0, 4);
			final long LAS_OffsetToPointData = ( tmp[3] << 24 ) | ( (tmp[2] & 0xff) << 16 ) | ( (tmp[1] & 0xff) << 8 ) | ( tmp[0] & 0xff );
	
			skipBytes(m_dis, 4);
	
			// Point Data Format ID (0-99 are assigned to the spec, 100-255 can be used for user applications)
			m_dis.readUnsignedByte();
	        
            // Point Data Record length
	        m_pointDataRecordLen = (m_dis.readUnsignedByte() + m_dis.readUnsignedByte() * 256);
	        // The record length comes from the header rather than from the format, so each
	        // readFully in addPoints consumes exactly one record whatever the format is.
	        m_bufferPoint = new byte[m_pointDataRecordLen];
	
			// Number of point records (4 bytes)
			m_dis.readFully(tmp, 0, 4);
			m_numPointRecordsTotal = ( tmp[3] << 24 ) | ( (tmp[2] & 0xff) << 16 ) | ( (tmp[1] & 0xff) << 8 ) | ( tmp[0] & 0xff );
			
			skipBytes(m_dis, 20);

			m_dis.readFully(tmp, 0, 8);
			scaleFactorX = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();

			m_dis.readFully(tmp, 0, 8);
			scaleFactorY = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();

			m_dis.readFully(tmp, 0, 8);
			scaleFactorZ = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	
			m_dis.readFully(tmp, 0, 8);
			offsetX = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
			
			m_dis.readFully(tmp, 0, 8);
			offsetY = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	
			m_dis.readFully(tmp, 0, 8);
			offsetZ = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	
			m_dis.readFully(tmp, 0, 8);
			maxX = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	
			m_dis.readFully(tmp, 0, 8);
			minX = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	
			m_dis.readFully(tmp, 0, 8);
			maxY = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	
			m_dis.readFully(tmp, 0, 8);
			minY = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();

			m_dis.readFully(tmp, 0, 8);
			maxZ = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();

			m_dis.readFully(tmp, 0, 8);
			minZ = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getDouble();
			////////////////////
	
			m_numPointRecordsTotal = skipToPointData(m_dis, m_numPointRecordsTotal, LasHeaderSize, LAS_OffsetToPointData);
			
			// No records delivered yet; only addPoints advances this counter.
			m_numPointRecordsReadFromFile =0;
        } // constructor

        
        /**
         * add points to pool
         * 
         * @param pointData  Pool where to copy points to
         * @throws IOException
         */
        public boolean addPoints(final PointData pointData) throws IOException {
            // Reads no more than the buffer has free and no more than the file has left. Example:
            // with 1000 free and 250 left it reads 250, and then returns false.
            long numPointsToAdd = pointData.getNumPointsFree();
            if (numPointsToAdd > (m_numPointRecordsTotal-m_numPointRecordsReadFromFile)) { 
                numPointsToAdd = (m_numPointRecordsTotal-m_numPointRecordsReadFromFile);
            }
            
            // With nothing to read it returns without printing, reading or sorting, and reports
            // whether records remain, which is true when the buffer is full.
            if (numPointsToAdd == 0) {
            	return (m_numPointRecordsReadFromFile < m_numPointRecordsTotal);
            }
            
			System.out.printf("Reading %,19d points...", numPointsToAdd);
			long startTime = System.currentTimeMillis();
			for (int i = 0; i < numPointsToAdd; i++) {
				m_dis.readFully(m_bufferPoint, 0, m_pointDataRecordLen);
				final double x = ( m_bufferPoint[3] << 24 ) | ( (m_bufferPoint[2] & 0xff) << 16 ) | ( (m_bufferPoint[1] & 0xff) << 8 ) | ( m_bufferPoint[0] & 0xff );
				final double x2 = x * scaleFactorX + offsetX;
				final double y = ( m_bufferPoint[7] << 24 ) | ( (m_bufferPoint[6] & 0xff) << 16 ) | ( (m_bufferPoint[5] & 0xff) << 8 ) | ( m_bufferPoint[4] & 0xff );
				final double y2 = y * scaleFactorY +offsetY;
				final double z = ( m_bufferPoint[11] << 24 ) | ( (m_bufferPoint[10] & 0xff) << 16 ) | ( (m_bufferPoint[9] & 0xff) << 8 ) | ( m_bufferPoint[8] & 0xff );
				final double z2 = z * scaleFactorZ +offsetZ;
				// The key uses the same rounding and the same 2^30 shift as readFile.
				pointData.addPoint(x2, y2, z2, hilbert_xy2d(COORD_RANGE, Math.round(x2)+COORD_RANGE/2, Math.round(y2)+COORD_RANGE/2));
			}
			long endTime = System.currentTimeMillis();
			// The counter advances only after the whole loop finishes.
			m_numPointRecordsReadFromFile+=numPointsToAdd;
			
	        m_totalReadingTime += (endTime - startTime); 
            System.out.printf(" %,8.3f s. ", ((double)(endTime-startTime))/1000L);

            // One sort puts the new points and the older unread ones into a single Hilbert order;
            // loadMoreFromLas then resets the sorted flag.
            pointData.sortByHilbertValue();

            return (m_numPointRecordsReadFromFile < m_numPointRecordsTotal);

        } // method addPoints


        /**
         * Same test as the return value of addPoints, but without reading anything.
         */
        public boolean hasMore() {
            return (m_numPointRecordsReadFromFile < m_numPointRecordsTotal);
        }

    } // class LasFileStream

    

    //////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////
    //  output functions
    //////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////

    private final static DecimalFormat coordFormat = new DecimalFormat(" 0000000000.00000;-0000000000.00000");
    /**
     * Twenty zero-padded digits hold any non-negative long; keys on the 2^31 grid stay below 2^62.
     */
    private final static DecimalFormat hilbertFormat = new DecimalFormat("00000000000000000000");
    /**
     * Two digits, so level 5 prints as 05.
     */
    private final static DecimalFormat pyramidFormat = new DecimalFormat("00");

    // Attributes 
    private final static int LAS_ATTR_ALL_ATTRIBUTES_BIN = 101;
    /**
     * Attribute codes are the values main stores in the selection array and writePtToCsvStream
     * switches on. They are kept apart from the version codes (201 onward) and the format codes
     * (301 onward).
     */
    private final static int LAS_ATTR_INTENSITY = 102;
    private final static int LAS_ATTR_RETURN_NUMBER = 103;
    private final static int LAS_ATTR_NUMBER_OF_RETURNS = 104;
    private final static int LAS_ATTR_SCAN_DIRECTION_FLAG = 105;
    private final static int LAS_ATTR_EDGE_OF_FLIGHT_LINE = 106;
    private final static int LAS_ATTR_CLASSIFICATION = 107;
    private final static int LAS_ATTR_SCAN_ANGLE_RANK = 108;
    private final static int LAS_ATTR_USER_DATA = 109;
    private final static int LAS_ATTR_POINT_SOURCE_ID = 110;
    private final static int LAS_ATTR_GPS_TIME = 111;
    private final static int LAS_ATTR_RED = 112;
    private final static int LAS_ATTR_GREEN = 113;
    private final static int LAS_ATTR_BLUE = 114;
    private final static int LAS_ATTR_CLASSIFICATION_FLAGS = 115;  // v1.4
    private final static int LAS_ATTR_SCANNER_CHANNEL = 116; // v1.4

    /**
     * Not a field of the record: this code prints the record's 0-based position instead.
     */
    private final static int NON_LAS_ATTR_POS_IN_LAS_FILE = 150;
    
    /**
     * Internal version codes returned by getLasVersion.
     */
    private final static int LAS10 = 201;
    private final static int LAS11 = 202;
    private final static int LAS12 = 203;
    private final static int LAS13 = 204;
    private final static int LAS14 = 205;
    
    /**
     * LAS_PT_FORMAT0 plus n stands for format n, matching how readFile builds pointFormat from the
     * format byte.
     */
    private final static int LAS_PT_FORMAT0 = 301;
    private final static int LAS_PT_FORMAT1 = 302;
    private final static int LAS_PT_FORMAT2 = 303;
    private final static int LAS_PT_FORMAT3 = 304;
    private final static int LAS_PT_FORMAT4 = 305;
    private final static int LAS_PT_FORMAT5 = 306;
    private final static int LAS_PT_FORMAT6 = 307;
    private final static int LAS_PT_FORMAT7 = 308;
    private final static int LAS_PT_FORMAT8 = 309;
    private final static int LAS_PT_FORMAT9 = 310;
    private final static int LAS_PT_FORMAT10 = 311;

	/**
	 * Converts from byte[] length N to a hex binary representation of
	 * length N*2.
	 */
	public static String printHexBinary(byte[] bytes) {
		// Two lowercase hex digits per byte, high nibble first. Masking after the shift drops the
		// sign extension of negative bytes. Example: byte 0xA5 gives a5.
		StringBuilder sb = new StringBuilder(bytes.length*2);

		for (byte b : bytes) {
			sb.append(Long.toHexString((b >> 4) & 0xf));
			sb.append(Long.toHexString(b & 0xf));
		}

		return sb.toString();
	}
	

    /**
     * Writes one line: x, y, z, key and level, then one field per code in attrSelection, each
     * preceded by a comma and space. A field the format lacks prints empty, so the columns stay in
     * the same positions across formats. Multi-byte integers are read as unsigned little-endian
     * values.
     */
    private static void writePtToCsvStream (final BufferedOutputStream bos, final byte[] pointDataRecord, final int[] attrSelection, final double x, final double y, final double z, final long hilbert, final int pyramidLevel, 
            final int posIntensity, final int posBitField, final int posEInfFlags, final int posClassification, final int posScanAngleRank, final int posUserData, final int posPointSourceId, final int posGpsTime, final int posRgb,
            long posInLasFile) throws IOException {
        
        bos.write((coordFormat.format(x) + ", " + coordFormat.format(y) + ", " + coordFormat.format(z) + ", " + hilbertFormat.format(hilbert) + ", " + pyramidFormat.format(pyramidLevel)).getBytes());
        for (int a=0; a<attrSelection.length; a++) {
            bos.write(", ".getBytes());
            
            switch(attrSelection[a]) {
            case LAS_ATTR_ALL_ATTRIBUTES_BIN:
            	bos.write(printHexBinary(pointDataRecord).getBytes());
                break;

            case LAS_ATTR_INTENSITY:
                if (posIntensity > -1) {
                    // Example: bytes 34 12 in hex give 0x34 + 256 * 0x12 = 4660.
                    bos.write(("" + ((pointDataRecord[posIntensity] & 0xff) + 256 * (pointDataRecord[posIntensity+1] & 0xff))).getBytes());
                }
                break;
            
            case LAS_ATTR_RETURN_NUMBER: 
                // Legacy formats pack the return number in bits 0-2 of byte 14, the number of
                // returns in bits 3-5, scan direction in bit 6 and edge of flight line in bit 7.
                // Formats 6 and 7 use two 4-bit return fields in byte 14 and move the two flags to
                // byte 15.
                if (posBitField > -1) {
                    bos.write(("" + ((pointDataRecord[posBitField] >>> 0) & 0x07)).getBytes());
                } else if (posEInfFlags > -1) {
                    bos.write(("" + ((pointDataRecord[posEInfFlags] >>> 0) & 0x0f)).getBytes());
                } 
                break;

            case LAS_ATTR_NUMBER_OF_RETURNS: 
                if (posBitField > -1) {
                    // Example: bit field 0x52 (binary 01010010) gives return number 2, number of
                    // returns 2, scan direction 1 and edge 0.
                    bos.write(("" + ((pointDataRecord[posBitField] >>> 3) & 0x07)).getBytes());
                } else if (posEInfFlags > -1) {
                    bos.write(("" + ((pointDataRecord[posEInfFlags] >>> 4) & 0x0f)).getBytes());
                } 
                break;

            // Scan Direction Flag
            // a value of 1 is a positive scan direction, and a value of 0 is a negative scan direction
            case LAS_ATTR_SCAN_DIRECTION_FLAG: 
            if (posBitField > -1) {
                    bos.write(("" + ((pointDataRecord[posBitField] >>> 6) & 0x01)).getBytes());
                } else if (posEInfFlags > -1) {
                    bos.write(("" + ((pointDataRecord[posEInfFlags+1] >>> 6) & 0x01)).getBytes());
                } 
                break;

            // Edge of Flight Line
            // a value of 1 only when the point is at the end of a scan. It is the last point on a given scan line before it changes direction
            case LAS_ATTR_EDGE_OF_FLIGHT_LINE: 
                if (posBitField > -1) {
                    bos.write(("" + ((pointDataRecord[posBitField] >>> 7) & 0x01)).getBytes());
                } else if (posEInfFlags > -1) {
                    bos.write(("" + ((pointDataRecord[posEInfFlags+1] >>> 7) & 0x01)).getBytes());
                } 
                break;
            
            case LAS_ATTR_CLASSIFICATION: 
                if (posClassification > -1) {
                    // Masked so the value reads 0 to 255.
                    bos.write(("" + (pointDataRecord[posClassification] & 0xff)).getBytes());
                }
                break;

            case LAS_ATTR_CLASSIFICATION_FLAGS:
                // In byte 15 of formats 6 and 7, bits 0-3 hold the classification flags and bits
                // 4-5 the scanner channel.
                if (posEInfFlags > -1) {
                    bos.write(("" + ((pointDataRecord[posEInfFlags+1] >>> 0) & 0x0f)).getBytes());
                } 
                break;

            case LAS_ATTR_SCANNER_CHANNEL:  // v1.4
                if (posEInfFlags > -1) {
                    bos.write(("" + ((pointDataRecord[posEInfFlags+1] >>> 4) & 0x03)).getBytes());
                } 
                break;
                
            case LAS_ATTR_SCAN_ANGLE_RANK: 
                if (posScanAngleRank > -1) {
                    // Written without a mask, so the value is signed, -128 to 127; formats 6 and 7
                    // hold a signed little-endian 2-byte angle in units of 0.006 degree.
                    bos.write(("" + (posEInfFlags > -1 ? (short) ((pointDataRecord[posScanAngleRank] & 0xff) | (pointDataRecord[posScanAngleRank+1] << 8)) : pointDataRecord[posScanAngleRank])).getBytes());
                }
                break;

            case LAS_ATTR_USER_DATA: 
                if (posUserData > -1) {
                    bos.write(("" + (pointDataRecord[posUserData] & 0xff)).getBytes());
                }
                break;

            case LAS_ATTR_POINT_SOURCE_ID: 
                if (posPointSourceId > -1) {
                    // Unsigned 16-bit value, 0 to 65535.
                    bos.write(("" + ((pointDataRecord[posPointSourceId] & 0xff) + 256 * (pointDataRecord[posPointSourceId+1] & 0xff))).getBytes());
                }
                break;
                
            case LAS_ATTR_GPS_TIME: 
                if (posGpsTime > -1) {
                    // Eight little-endian bytes starting at posGpsTime, read as a double and
                    // printed in Java's default text form for doubles.
                    bos.write(("" + ByteBuffer.wrap(pointDataRecord, posGpsTime + 0, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble()).getBytes());
                }
                break;

            case LAS_ATTR_RED: 
                if (posRgb > -1) {
                    // Red, green and blue are consecutive unsigned 16-bit values starting at
                    // posRgb.
                    bos.write(("" + ((pointDataRecord[posRgb + 0] & 0xff) + 256 * (pointDataRecord[posRgb+1] & 0xff))).getBytes());
                }
                break;

            case LAS_ATTR_GREEN: 
                if (posRgb > -1) {
                    bos.write(("" + ((pointDataRecord[posRgb + 2] & 0xff) + 256 * (pointDataRecord[posRgb+3] & 0xff))).getBytes());
                }
                break;

            case LAS_ATTR_BLUE: 
                if (posRgb > -1) {
                    bos.write(("" + ((pointDataRecord[posRgb + 4] & 0xff) + 256 * (pointDataRecord[posRgb+5] & 0xff))).getBytes());
                }
                break;

            case NON_LAS_ATTR_POS_IN_LAS_FILE:
                // The 0-based record index passed in by readFile.
                bos.write(("" + posInLasFile).getBytes());
                break;

            default:
                // Any code outside these cases throws; every code that main stores is handled
                // above.
                throw new RuntimeException("Unsupported Attribute");

            }
        }
        // Each line ends with a single \n whatever the platform.
        bos.write("\n".getBytes());             
    } // method writePtToCsvStream
    
    
    /**
     * Calculates a value that indicates its own frequency.
     * This value can be used by a consumer to represent the point pool.
     * <p>The returned value is 1 plus the number of trailing zeros
     * of the decimal value.
     * 
     * @param i   Position of the point, starting at 1
     * @return    Calculated pyramid level
     */
    public static int getPyramidLevel(final long i) {
        // Example: i = 100 passes 100 % 10 = 0 and 100 % 100 = 0, then stops at 100 % 1000 = 100,
        // giving 3; i = 250 gives 2, and i = 7 gives 1. readFile always passes i + 1, so i starts
        // at 1.
        int divisor = 10;
        int pyramidLevel = 1;
        while (i % divisor <= 0) {
            divisor *= 10;
            pyramidLevel++;
        }
        return pyramidLevel;
    } // getPyramidLevel


    /**
     * Calls function with same signature, except for filename and reading file as a stream
     * 
     * @param lasFileName    Filename of the LAS file. Or stdin    
     * @param attrSelection  Array containing the attributes that are written to output stream
     * @param bos            Stream where data is written to
     */
    public static void readFile(final String lasFileName, final int[] attrSelection, final BufferedOutputStream bos) {
        // Any IOException from opening, reading or closing is rethrown unchecked.
        try {
            final InputStream in = (lasFileName.compareToIgnoreCase("stdin") == 0) ? System.in : new FileInputStream(lasFileName);
            try {
                readFile(new DataInputStream(new BufferedInputStream(in)), attrSelection, bos);
            } finally {
                // A file opened here is closed here; System.in is left open.
                if (in != System.in) {
                    in.close();
                }
            }
            // Flushing before the close pushes the last buffered lines out. Closing bos also
            // closes the stream it wraps, which is System.out when called from main.
            if (bos != null) {
                bos.flush();
                bos.close();
            }
            
        }
        catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }


    // Main
    public static void main(final String[] args) {
    	// args[0] names the LAS file or stdin. Each later argument names one output attribute,
    	// matched without regard to case, and the attributes are printed in the order given.
    	int[] attrSelection0 = new int[args.length-1];
    	int minusAttr=1;
    	for (int i = 1; i < args.length; i++) {
    	    if (args[i].compareToIgnoreCase("ALL_ATTRIBUTES_BIN") == 0) {
    	    	attrSelection0[i-minusAttr] = LAS_ATTR_ALL_ATTRIBUTES_BIN;
            } else if (args[i].compareToIgnoreCase("INTENSITY") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_INTENSITY;
            } else if (args[i].compareToIgnoreCase("RETURN_NUMBER") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_RETURN_NUMBER;
            } else if (args[i].compareToIgnoreCase("NUMBER_OF_RETURNS") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_NUMBER_OF_RETURNS;
            } else if (args[i].compareToIgnoreCase("SCAN_DIRECTION_FLAG") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_SCAN_DIRECTION_FLAG;
            } else if (args[i].compareToIgnoreCase("EDGE_OF_FLIGHT_LINE") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_EDGE_OF_FLIGHT_LINE;
            } else if (args[i].compareToIgnoreCase("CLASSIFICATION") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_CLASSIFICATION;
            } else if (args[i].compareToIgnoreCase("CLASSIFICATION_FLAGS") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_CLASSIFICATION_FLAGS;
            } else if (args[i].compareToIgnoreCase("SCAN_ANGLE_RANK") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_SCAN_ANGLE_RANK;
            } else if (args[i].compareToIgnoreCase("SCANNER_CHANNEL") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_SCANNER_CHANNEL;
            } else if (args[i].compareToIgnoreCase("USER_DATA") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_USER_DATA;
            } else if (args[i].compareToIgnoreCase("POINT_SOURCE_ID") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_POINT_SOURCE_ID;
            } else if (args[i].compareToIgnoreCase("GPS_TIME") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_GPS_TIME;
            } else if (args[i].compareToIgnoreCase("RED") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_RED;
            } else if (args[i].compareToIgnoreCase("GREEN") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_GREEN;
            } else if (args[i].compareToIgnoreCase("BLUE") == 0) {
            	attrSelection0[i-minusAttr] = LAS_ATTR_BLUE;
            } else if (args[i].compareToIgnoreCase("POS_IN_LAS_FILE") == 0) {
            	attrSelection0[i-minusAttr] = NON_LAS_ATTR_POS_IN_LAS_FILE;
            } else if (args[i].startsWith("!")) {
            	minusAttr++;
            } else {
                throw new RuntimeException("Parameter "+args[i]+" unknown");
            }
    	}
    	// Trims the unused tail left by skipped arguments. Example: file, INTENSITY, !RED,
    	// CLASSIFICATION give attrSelection0 of length 3 and minusAttr 2, which yields {INTENSITY,
    	// CLASSIFICATION} of length 2.
    	int[] attrSelection = new int[attrSelection0.length-minusAttr+1];	
    	for (int i=0; i<attrSelection.length; i++) {
    		attrSelection[i]=attrSelection0[i];
    	}
        
        // Output goes to standard output through a buffer, and readFile flushes and closes it.
        final BufferedOutputStream bos = new BufferedOutputStream(System.out);
		readFile (args[0], attrSelection, bos);
    } // method main

} // class Las2SqlLdr
