package oracle.spatial.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.STRUCT;

/**
 * Compares two point clouds (3D, xyz) ordered along a hilbert curve.
 * Points of either cloud that have no counterpart in the other one within
 * a given distance are written into an output table per cloud.
 */
public class PcDiff {

    /**
     * Progress is published whenever the combined count of points read reaches a multiple of this,
     * and also once before and once after the merge.
     */
    private final static long LONG_RUNNING_OP_PUBLISH_INTERVAL = 1000000;

    /**
     * One name part is either a double-quoted identifier with no quote or NUL inside, or an
     * unquoted one that starts with a letter and continues with letters, digits, _, $ or #.
     */
    private final static String SQL_NAME_PART = "(?:\"[^\"\\x00]+\"|[A-Za-z][A-Za-z0-9_$#]*)";

    private final static String SQL_QUALIFIED_NAME =
        SQL_NAME_PART + "(?:\\." + SQL_NAME_PART + ")*(?:@" + SQL_NAME_PART + "(?:\\." + SQL_NAME_PART + ")*)?";

    // table names are put into statement text, so they must be (qualified) SQL names
    private static String checkTableName (String tableName) throws SQLException {
        if (tableName == null || !tableName.trim().matches(SQL_QUALIFIED_NAME)) {
            throw new SQLException ("Invalid table name: " + tableName);
        }
        // The trimmed name is what was matched, so callers put the return value into statement
        // text rather than their own argument.
        return tableName.trim();
    }

    /**
     * Values are bound by position in insertIntoOutputTable: 1 to 3 are x, y and z, and 4 is the
     * key d.
     */
    private static OraclePreparedStatement prepareOutputTable (OracleConnection conn, String outTable) throws SQLException {
        outTable = checkTableName (outTable);
        return (OraclePreparedStatement)conn.prepareStatement(
                "insert into "+outTable+" (\n" +
                "  val_d1,\n" +
                "  val_d2,\n" +
                "  val_d3,\n" +
                "  d)\n" +
                "values (\n" +
                "  :val_d1,\n" +
                "  :val_d2,\n" +
                "  :val_d3,\n" +
                "  :d)");
    }

    /**
     * Any failure, checked or not, becomes an unchecked exception whose message carries the point,
     * so one failing insert ends the whole diff.
     */
    private static void insertIntoOutputTable (
        OraclePreparedStatement ps,
        double x,
        double y,
        double z,
        long h
    ) throws SQLException {
        try {
            ps.setDouble (1, x );
            ps.setDouble (2, y );
            ps.setDouble (3, z );
            ps.setLong   (4, h );

            ps.executeUpdate ();
        }
        catch (Exception e) {
            throw new RuntimeException ("("+x+", "+y+", "+z+", "+h+")", e);
        }
    }

    // this interface is defined so that different methods of access to the underlying PC
    // can be abstracted. In this particular case: flat vs blocked.
    private interface MyPCResultSet {
        public boolean next () throws SQLException;
        public void close () throws SQLException;
        public long getResultSize ();
        /**
         * Implementations may consume input here, so this must be called once after every next()
         * that returned true, and not otherwise.
         */
        public void readPtIntoBuffers (double[] xBuff, double[] yBuff, double[] zBuff, long[] hBuff, int idx) throws SQLException;
    }

    /**
     * One row per point. Rows come in ascending d, which the merge in generatePcDiff depends on.
     */
    private static class MyFlatPCResultSet implements MyPCResultSet {
        private final ResultSet m_rs;
        private final long m_resultSize;

        @Override public boolean next() throws SQLException {
            return m_rs.next();
        }

        @Override public void close() throws SQLException {
            m_rs.close();
        }

        @Override public long getResultSize() {
            return m_resultSize;
        }
        
        private MyFlatPCResultSet (Statement stmt, String tableName, long objId) throws SQLException {
            tableName = checkTableName (tableName);
            // The count query is read and closed first, because a Statement has only one open
            // ResultSet and the point query below must stay open on it.
            ResultSet resultSize = stmt.executeQuery("select count(*) from "+tableName);
            resultSize.next();
            m_resultSize = resultSize.getLong(1);
            resultSize.close();

            // results sorted by d
            m_rs = stmt.executeQuery("select val_d1, val_d2, val_d3, d from "+tableName+" order by d");
            m_rs.setFetchSize(10000);
        }

        @Override public void readPtIntoBuffers (
            double[] xBuff,
            double[] yBuff,
            double[] zBuff,
            long  [] hBuff,
            int      idx
        ) throws SQLException {
            xBuff[idx] = m_rs.getDouble (1);
            yBuff[idx] = m_rs.getDouble (2);
            zBuff[idx] = m_rs.getDouble (3);
            hBuff[idx] = m_rs.getLong   (4);
        }
    }

    /**
     * Points are stored in blocks, each a BLOB holding num_points points, and blocks are read in
     * blk_id order.
     */
    private static class MyBlockedPCResultSet implements MyPCResultSet {
        private final long m_resultSize;
        /**
         * Points of the current block not yet handed out; 0 means the next call to next() opens
         * the following block.
         */
        private long m_ptsRemainingInBlock = 0L;
        private byte[] m_ptByteArray = null;
        private DataInputStream m_ptIS = null;

        @Override public long getResultSize() {
            return m_resultSize;
        }

        private final ResultSet m_rs;

        private MyBlockedPCResultSet (Statement stmt, String tableName, long objId) throws SQLException {
            tableName = checkTableName (tableName);
            ResultSet resultSize = stmt.executeQuery("select sum(num_points) from "+tableName+" where obj_id = "+objId);
            resultSize.next();
            m_resultSize = resultSize.getLong(1);
            resultSize.close(); 

            m_rs = stmt.executeQuery("select blk_id, points, num_points from "+tableName+" where obj_id = "+objId+" order by blk_id");
        }

        @Override public boolean next() throws SQLException {
            // A block that holds no points is passed over.
            while (m_ptsRemainingInBlock == 0) {
                if (!readNextBlock()) {
                    return false;
                }
            }

            return readNextPt();
        }

        /**
         * Only counts down; the bytes of the point are read later by readPtIntoBuffers.
         */
        private boolean readNextPt () throws SQLException {
            m_ptsRemainingInBlock--;

            return true;
        }

        private boolean readNextBlock () throws SQLException {
            boolean res = m_rs.next();

            if (res) {
                m_ptsRemainingInBlock = m_rs.getLong(3);

                try {
                    // The previous block's stream is closed before switching to the next BLOB.
                    if (m_ptIS != null) {
                        m_ptIS.close();
                    }
                }
                catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }

                BufferedInputStream is = new BufferedInputStream(m_rs.getBlob(2).getBinaryStream());
                m_ptIS = new DataInputStream(is);

                long blkId = m_rs.getLong(1);
                System.out.println("qwerty read next block "+blkId+" with "+m_ptsRemainingInBlock+" points");
            }

            return res;
        }

        @Override public void readPtIntoBuffers (
            double[] xBuff,
            double[] yBuff,
            double[] zBuff,
            long  [] hBuff,
            int      idx
        ) throws SQLException {
            try {
                // Each point takes 32 bytes: x, y and z as big-endian doubles, then 8 skipped
                // bytes. The key is rebuilt from x and y rounded to whole numbers on a grid of
                // side 2^31, the same side PcSampleDataSet passes to Las2SqlLdr.hilbert_xy2d.
                xBuff [idx] = m_ptIS.readDouble ();
                yBuff [idx] = m_ptIS.readDouble ();
                zBuff [idx] = m_ptIS.readDouble ();

                // attributes are not used in pcDiff so we skip them
                m_ptIS.skipBytes (8);

                // the hilbert value is recomputed from x and y
                hBuff [idx] = Las2SqlLdr.hilbert_xy2d (Math.round(Math.pow(2,31)),Math.round(xBuff [idx]),Math.round(yBuff [idx]));
            }
            catch (IOException ioe) {
                throw new RuntimeException (ioe);
            }
        }

        /**
         * Nothing to release here; the block ResultSet is closed along with its Statement at the
         * end of generatePcDiff.
         */
        @Override public void close() throws SQLException {
        }
    }

    // specifying the datasets and tables involved as well as the distance fuzz factor
    public static void generatePcDiff (
        STRUCT pcASTRUCT,
        STRUCT pcBSTRUCT,
        long pcA,
        long pcB,
        String pcType_A,
        String pcType_B,
        String pcData_A,
        String pcData_B,
        String outTbl_A,
        String outTbl_B,
        double fuzzDist,
        int bufSize
    ) throws SQLException {
        // Starting at -1 makes the first read of each cloud land on slot 0 of its ring buffer.
        int idx_read_A = -1, idx_read_B = -1;

        OracleConnection conn = pcASTRUCT.getInternalConnection();

        OraclePreparedStatement ps_outA = prepareOutputTable (conn, outTbl_A);
        OraclePreparedStatement ps_outB = prepareOutputTable (conn, outTbl_B);

        Statement stmtA = null, stmtB = null;

        Vector errList = new Vector ();

        MyPCResultSet rs_A = null, rs_B = null;

        // Each cloud gets its own Statement, because its ResultSet stays open for the whole merge
        // and another query on the same Statement would close it.
        stmtA = conn.createStatement ();
        stmtA.setFetchSize (10000);
        stmtB = conn.createStatement ();
        stmtB.setFetchSize (10000);
        
        // The Hybrid Hilbert R-tree type is read as a flat table named with a $final suffix; that
        // derived name goes through the same name check.
        switch (pcType_A) {
            case "Flat" :
                rs_A = new MyFlatPCResultSet (stmtA, pcData_A, pcA);
            break;

            case "Hybrid Hilbert R-tree" :
                String strFinal_TableA = pcData_A + "$final";
                rs_A = new MyFlatPCResultSet (stmtA, strFinal_TableA, pcA);
            break;

            case "Hilbert R-tree" :
                rs_A = new MyBlockedPCResultSet (stmtA, pcData_A, pcA); 
            break;

            default:
                errList.add(pcType_A+" (pc A) not yet supported for PcDiff");
        }

        switch (pcType_B) {
            case "Flat" :
                rs_B = new MyFlatPCResultSet (stmtB, pcData_B, pcB);
            break;

            case "Hybrid Hilbert R-tree" :
                String strFinal_TableB = pcData_B + "$final";
                rs_B = new MyFlatPCResultSet (stmtB, strFinal_TableB, pcB);
            break;

            case "Hilbert R-tree" :
                rs_B = new MyBlockedPCResultSet (stmtB, pcData_B, pcB);
            break;

            default:
                errList.add(pcType_B+" (pc B) not yet supported for PcDiff");
        }

        // Unsupported types of both clouds are reported together, before any buffer is allocated
        // or any row is written.
        if (errList.size() > 0) throw new RuntimeException ("Errors: "+errList.toString());

        long resultSizeA = rs_A.getResultSize ();
        long resultSizeB = rs_B.getResultSize ();

        boolean hasMoreA = true, hasMoreB = true;

        // create and initialize buffer
        boolean[] isMatchedA = new boolean [bufSize];
        // bufSize must be positive, since ring positions are taken modulo it. Each cloud keeps
        // only its last bufSize points for comparison.
        boolean[] isMatchedB = new boolean [bufSize];

        long[] hBufA = new long [bufSize];
        long[] hBufB = new long [bufSize];

        double[] xBufA = new double [bufSize];
        double[] yBufA = new double [bufSize];
        double[] zBufA = new double [bufSize];
        double[] xBufB = new double [bufSize];
        double[] yBufB = new double [bufSize];
        double[] zBufB = new double [bufSize];

        // Slots start as matched, so they are never written out when they are first overwritten,
        // and as NaN, so that no point is within fuzzDist of a slot that holds no point yet.
        for (int i = 0; i < bufSize; i++) {
            zBufB [i] = yBufB [i] = xBufB [i] =
              zBufA [i] = yBufA [i] = xBufA [i] = Double.NaN;

            hBufB [i] = hBufA [i] = 0L;
            isMatchedB [i] = isMatchedA [i] = true;
        }

        long diffHilbert = 0L;
        long workDone = 0;
        // Each successful next() on either side adds one, so the total is the point count of both
        // clouds.
        long totalWork = resultSizeA + resultSizeB;
        long[] lrops_status = prepareStatus(conn);
        OracleCallableStatement lrops = prepareLongOpPublishingCall(conn, outTbl_A+" & "+outTbl_B);

        publishLongRunningOp(lrops, workDone, totalWork, lrops_status);

        // A non-negative key difference (B's latest minus A's) means A is not ahead, so A reads; a
        // non-positive one means B reads; equal keys advance both. On the first pass the
        // difference is 0, so one point is read from each cloud.
        while (hasMoreA || hasMoreB) {
            if (diffHilbert >= 0) {
                if (hasMoreA) {
                    hasMoreA = rs_A.next ();
                    if (hasMoreA) {
                        workDone++;
                    }
                    if (workDone % LONG_RUNNING_OP_PUBLISH_INTERVAL == 0) {
                        publishLongRunningOp(lrops, workDone, totalWork, lrops_status);
                    }
                }

                // A may run out of points while B still has some;
                // this is not detected by diffHilbert alone
                if (hasMoreA) {
                    idx_read_A = (idx_read_A + 1) % bufSize;

                    // the slot about to be overwritten is written out if it was never matched
                    if (!isMatchedA[idx_read_A]) {
                        insertIntoOutputTable (
                            ps_outA,
                            xBufA[idx_read_A],
                            yBufA[idx_read_A],
                            zBufA[idx_read_A],
                            hBufA[idx_read_A]);
                    }

                    rs_A.readPtIntoBuffers (xBufA, yBufA, zBufA, hBufA, idx_read_A);

                    // A new point starts unmatched and is written to the output table only if it
                    // is still unmatched when its slot is reused or the diff ends.
                    isMatchedA[idx_read_A] = false;
                }
            }

            if (diffHilbert <= 0) {
                if (hasMoreB) {
                    hasMoreB = rs_B.next ();
                    if (hasMoreB) {
                        workDone++;
                    }
                    if (workDone % LONG_RUNNING_OP_PUBLISH_INTERVAL == 0) {
                        publishLongRunningOp(lrops, workDone, totalWork, lrops_status);
                    }
                }

                // B may run out of points while A still has some;
                // this is not detected by diffHilbert alone
                if (hasMoreB) {
                    idx_read_B = (idx_read_B + 1) % bufSize;

                    // the slot about to be overwritten is written out if it was never matched
                    if (!isMatchedB[idx_read_B]) {
                        insertIntoOutputTable (
                            ps_outB,
                            xBufB[idx_read_B],
                            yBufB[idx_read_B],
                            zBufB[idx_read_B],
                            hBufB[idx_read_B]);
                    }

                    rs_B.readPtIntoBuffers (xBufB, yBufB, zBufB, hBufB, idx_read_B);

                    isMatchedB[idx_read_B] = false;
                }
            }

            // Once both clouds are exhausted nothing was read on this pass, and an empty cloud has
            // no latest point to compare.
            if (!hasMoreA && !hasMoreB) break;

            // For example, A at key 120 and B at 100 gives -20, so only the B comparison below
            // runs and only B reads on the next pass.
            // Once a cloud is exhausted only the other one reads on, compared with its buffer.
            diffHilbert = !hasMoreA ? -1 : !hasMoreB ? 1 : hBufB[idx_read_B] - hBufA[idx_read_A];

            // The latest A point is compared with all bufSize slots of B, so its match may lie up
            // to bufSize points back in B's order. Distance is Euclidean in 3D and a pair exactly
            // fuzzDist apart counts: (0,0,0) and (1,2,2) are 3 apart and match for fuzzDist 3.
            // A slot that holds no point yet is NaN and matches nothing.
            if (diffHilbert >= 0) {
                // compare the point just read from A to what's in the buffer (B)
                for (int i = 0; i < bufSize; i++) {
                    // Both points of a pair are marked, so neither is written out later.
                    if (Math.sqrt((xBufA[idx_read_A] - xBufB[i]) * (xBufA[idx_read_A] - xBufB[i]) + (yBufA[idx_read_A] - yBufB[i]) * (yBufA[idx_read_A] - yBufB[i]) + (zBufA[idx_read_A] - zBufB[i]) * (zBufA[idx_read_A] - zBufB[i])) <= fuzzDist) {
                        isMatchedB[i] = true;
                        isMatchedA[idx_read_A] = true;
                    }
                }
            }
            
            if (diffHilbert <= 0) {
                // compare what's in the buffer (A) to the point just read from B
                for (int i = 0; i < bufSize; i++) {
                    if (Math.sqrt((xBufA[i] - xBufB[idx_read_B]) * (xBufA[i] - xBufB[idx_read_B]) + (yBufA[i] - yBufB[idx_read_B]) * (yBufA[i] - yBufB[idx_read_B]) + (zBufA[i] - zBufB[idx_read_B]) * (zBufA[i] - zBufB[idx_read_B])) <= fuzzDist) {
                        isMatchedA[i] = true;
                        isMatchedB[idx_read_B] = true;
                    }
                }
            }
        }
        // Points still unmatched in the buffers at the end are written out as well.
        for (int i = 0; i < bufSize; i++) {
            if (!isMatchedA[i]) insertIntoOutputTable (ps_outA, xBufA[i], yBufA[i], zBufA[i], hBufA[i]);
            if (!isMatchedB[i]) insertIntoOutputTable (ps_outB, xBufB[i], yBufB[i], zBufB[i], hBufB[i]);
        }
        // This last publish reports the final count even when it is not a multiple of the
        // interval.
        publishLongRunningOp(lrops, workDone, totalWork, lrops_status);

        rs_A.close ();
        stmtA.close ();

        rs_B.close ();
        stmtB.close ();

        ps_outA.close ();
        ps_outB.close ();
        lrops.close ();
    } // end generatePcDiff

    private static long[] prepareStatus(OracleConnection conn) {
        long status[] = new long[2];

        // An rindex of -1 asks set_session_longops for a new progress row; later calls pass back
        // the rindex and slno it returns, so the same row is updated.
        status[0] = -1;
        status[1] = 0;

        return status;
    }

    /**
     * Binds are positional in order of appearance: 1 rindex, 2 slno, 3 sofar, 4 totalwork, 5
     * target_desc. The first two are in-out, so they are also registered as outputs.
     */
    private static OracleCallableStatement prepareLongOpPublishingCall(OracleConnection conn, String targetDescription) {
        try {
            OracleCallableStatement out = (OracleCallableStatement)conn.prepareCall(
                "call DBMS_APPLICATION_INFO.set_session_longops(\n" +
                "  rindex      => :l_rindex,\n" +
                "  slno        => :l_slno,\n" +
                "  op_name     => 'PC_DIFF',\n" +
                "  target      => 0,\n" +
                "  context     => 0,\n" +
                "  sofar       => :l_sofar,\n" +
                "  totalwork   => :l_totalwork,\n" +
                "  target_desc => :target_desc,\n" +
                "  units       => 'rows')");

            out.registerOutParameter(1, java.sql.Types.INTEGER);
            out.registerOutParameter(2, java.sql.Types.INTEGER);

            out.setString(5, targetDescription);

            return out;
        }
        catch (SQLException sqle) {
            throw new RuntimeException (sqle);
        }
    }

    /**
     * status is updated in place from the call's outputs, so each call carries on the same
     * progress row.
     */
    private static void publishLongRunningOp(OracleCallableStatement lrops, long workDone, long totalWork, long[] status) {
        try {
            lrops.setLong(1, status[0]);
            lrops.setLong(2, status[1]);

            lrops.setLong(3, workDone);
            lrops.setLong(4, totalWork);

            System.out.print("qwerty publish ["+status[0]+", "+status[1]+"] work done "+workDone+" total "+totalWork+"... ");
            lrops.execute();

            status[0] = lrops.getLong(1);
            status[1] = lrops.getLong(2);
            System.out.println("["+status[0]+", "+status[1]+"]");
        }
        catch (SQLException sqle) {
            throw new RuntimeException(sqle);
        }
    }
}
