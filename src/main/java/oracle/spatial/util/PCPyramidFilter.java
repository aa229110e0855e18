/*
 * Rebuilds the point LOBs of a point-cloud pyramid stored in the table named by a block
 * descriptor. For each level from 2 up to the highest pcblk_min_res, every block at that level
 * becomes a parent and draws points from its child rows, which are the rows whose gen_blk_id is
 * the parent's id. The children's records are merged in order of their first coordinate, with each
 * child's records going alternately to the parent and back to the child. Both LOBs are then
 * written back with renumbered point ids, except on pass 1 at level 2, where every child record
 * goes to the parent and the children are left untouched. The four prepared statements are created
 * once, passed down the call chain and closed at the end, while ChildBlocks, Block and PointRecord
 * hold the read and write state for each parent.
 */
package oracle.spatial.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.OracleBlob;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

public class PCPyramidFilter {

    /**
     * Reads the object id, base table name and dimension count from attributes 2, 3 and 7 of the
     * descriptor. The table name is quoted through Util.enquoteTableName before going into each
     * statement. The finally block closes all four statements whether or not filtering throws.
     */
    public static void filterPointsUpPyramid(STRUCT gen_blk_desc, int pass) throws IOException, SQLException {
        OracleConnection conn = gen_blk_desc.getInternalConnection();
        Datum[] attributes = gen_blk_desc.getOracleAttributes();

        int obj_id = attributes[2].intValue();
        String base_tbl_name = attributes[3].stringValue();
        int dims = attributes[7].intValue();

        OraclePreparedStatement select_points_stmt = (OraclePreparedStatement) conn.prepareStatement("select blk_id, points from "+Util.enquoteTableName(conn, base_tbl_name)+" where obj_id = ? and gen_blk_id = ?");
        OraclePreparedStatement update_points_stmt = (OraclePreparedStatement) conn.prepareStatement("update "+Util.enquoteTableName(conn, base_tbl_name)+" set points = ?, num_points = ?, num_unsorted_points=0 where obj_id = ? and blk_id = ?");
        OraclePreparedStatement select_blocks_for_level_stmt = (OraclePreparedStatement) conn.prepareStatement("select blk_id from "+Util.enquoteTableName(conn, base_tbl_name)+" where obj_id = ? and pcblk_min_res = ?");
        OraclePreparedStatement findH_stmt = (OraclePreparedStatement) conn.prepareStatement("select max(pcblk_min_res) from " + Util.enquoteTableName(conn, base_tbl_name) + " where obj_id = ?");

        try {
            filterPointsUpPyramidForAllParentLevels(select_points_stmt, update_points_stmt, select_blocks_for_level_stmt,findH_stmt, dims, pass,obj_id);
        } finally {
            select_points_stmt.close();
            update_points_stmt.close();
            select_blocks_for_level_stmt.close();
            findH_stmt.close();
        }
    }

    private static void filterPointsUpPyramidForAllParentLevels(OraclePreparedStatement select_points_stmt, OraclePreparedStatement update_points_stmt, OraclePreparedStatement select_blocks_for_level_stmt, OraclePreparedStatement findH_stmt, int dims, int pass, int obj_id) throws IOException, SQLException {
        findH_stmt.setInt(1, obj_id);
        OracleResultSet resultSet = (OracleResultSet) findH_stmt.executeQuery();
        int h;
        // A max over no matching rows still yields one row holding NULL, which getInt reads as 0,
        // so then no level is filtered.
        if (resultSet.next ()) {
            h = resultSet.getInt (1);
            resultSet.close();

            for (int child_level = 2; child_level <= h; ++child_level) {
                // For example, pass 1 with h = 4 filters level 2 with onlyFilterChildPoints true
                // and levels 3 and 4 with it false; any other pass uses false at every level.
                filterPointsUpPyramidForParentLevel(select_points_stmt, update_points_stmt, select_blocks_for_level_stmt, dims, child_level, pass == 1 && child_level == 2,obj_id);
            }
        } else {
            throw new RuntimeException();
        }
    }

    private static void filterPointsUpPyramidForParentLevel(OraclePreparedStatement select_points_stmt, OraclePreparedStatement update_points_stmt, OraclePreparedStatement select_blocks_for_level_stmt, int dims, int parent_level, boolean onlyFilterChildPoints, int obj_id) throws IOException, SQLException {
        select_blocks_for_level_stmt.setInt(1, obj_id);
        select_blocks_for_level_stmt.setInt(2, parent_level);
        OracleResultSet resultSet = (OracleResultSet) select_blocks_for_level_stmt.executeQuery();
        // The ids are collected and the cursor closed before any parent is processed, so the
        // per-parent queries and updates on the same connection run after this result set is done.
        Vector parent_ids = new Vector();
        while (resultSet.next ()) {
            parent_ids.add(resultSet.getInt (1));
        }
        resultSet.close();
        for (int i = 0; i < parent_ids.size(); ++i) {
            filterPointsUpPyramidForParentId(select_points_stmt, update_points_stmt, dims, (Integer) parent_ids.get(i), onlyFilterChildPoints,obj_id);
        }
    }

    /**
     * Rebuilds one parent: opens its children, creates a temporary LOB for the parent and one for
     * each child, merges the children's records into them, then writes the parent row and, unless
     * onlyFilterChildPoints is set, each child row.
     */
    private static void filterPointsUpPyramidForParentId(OraclePreparedStatement select_points_stmt, OraclePreparedStatement update_points_stmt, int dims, int parent_id, boolean onlyFilterChildPoints, int obj_id) throws IOException, SQLException {
        System.out.println("Filter parent " + parent_id);
        ChildBlocks children = new ChildBlocks(select_points_stmt, parent_id, dims,obj_id);
        Block parent = new Block((OracleConnection) update_points_stmt.getConnection(), parent_id, dims,obj_id);
        DataOutputStream parent_os = parent.getOutputStream();
        // Slots for absent children keep a null stream and block id 0.
        DataOutputStream[] targetChildOutputS = new DataOutputStream[3];
        int[] targetBlkId = new int[3];
        for (int i = 0; i < 3; ++i) {
            if (children.m_targetChildBlocks[i] != null) {
                targetChildOutputS[i] = children.m_targetChildBlocks[i].getOutputStream();
                targetBlkId[i] = children.m_targetChildBlocks[i].m_blkId;
            }
        }
        // Fresh counters are pre-incremented before each write, so point ids restart at 1 in the
        // parent and in each child.
        children.filterAllPointsToParent(parent_os, parent_id, targetChildOutputS, targetBlkId, onlyFilterChildPoints, new int[]{0}, new int[]{0, 0, 0});
        parent.executeUpdate(update_points_stmt);
        // When only child points are filtered, the target child LOBs receive nothing, and the
        // child rows keep their stored points.
        if(!onlyFilterChildPoints)
        {
            for (int i = 0; i < 3; ++i) {
                if (children.m_targetChildBlocks[i] != null) {
                    children.m_targetChildBlocks[i].executeUpdate(update_points_stmt);
                }
            }
        }
        // The temporary LOBs are freed once their rows are written.
        parent.m_block.free();
        for (int i = 0; i < 3; ++i) {
            if (children.m_targetChildBlocks[i] != null) {
                children.m_targetChildBlocks[i].m_block.free();
            }
        }
    }

    /**
     * A reusable buffer for one stored point: dims doubles followed by a block id and a point id,
     * all big-endian through the Data streams, so one record takes (dims + 1) * 8 bytes.
     */
    private static class PointRecord {

        private int m_blkId;
        private int m_ptId;
        private final double[] m_record;

        private PointRecord(int dims) {
            this.m_record = new double[dims];
        }

        private void readPt(DataInputStream is) throws IOException {
            for (int i = 0; i < this.m_record.length; ++i) {
                this.m_record[i] = is.readDouble();
            }
            this.m_blkId = is.readInt();
            this.m_ptId = is.readInt();
        }

        /**
         * The stored coordinates are written with the given block and point ids in place of the
         * ones read, which relabels the point to its new block.
         */
        protected void writePt(DataOutputStream os, int blkId, int ptId) throws IOException {
            for (int i = 0; i < this.m_record.length; ++i) {
                os.writeDouble(this.m_record[i]);
            }
            os.writeInt(blkId);
            os.writeInt(ptId);
        }

    }

    /**
     * Wraps one points LOB, either a stored block read from a result set or a new temporary LOB
     * written for the same blk_id; only the stream that matches the constructor is non-null.
     */
    private static class Block {

        private final OracleBlob m_block;
        protected final int m_objId, m_blkId;
        private final DataInputStream m_is;
        private final DataOutputStream m_os;
        private final int m_dims;
        private long m_pointRecordsLeft;
        private final int m_sort_dim = 1;//sort by dimension (dimension starts at 1)

        /**
         * Column 1 is read as blk_id and column 2 as the points LOB. The record count is the LOB
         * length divided by the record size: for dims = 3 a record is (3 + 1) * 8 = 32 bytes, so a
         * 320-byte LOB holds 10 records.
         */
        private Block(OracleResultSet rs, int dims,int objId) throws SQLException {
            this.m_objId = objId;
            this.m_blkId = rs.getInt(1);
            this.m_block = rs.getBLOB(2);
            this.m_is = new DataInputStream(this.m_block.getBinaryStream());
            this.m_os = null;
            this.m_dims = dims;
            this.m_pointRecordsLeft = this.m_block.length() / ((this.m_dims + 1)*8);
        }

        private Block(OracleConnection conn, int blkId, int dims, int obj_id) throws SQLException {
            this.m_objId = obj_id;
            this.m_blkId = blkId;
            // The temporary LOB has session duration, so it lasts until freed or until the session
            // ends; writing starts at position 1, the first byte.
            this.m_block = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
            this.m_is = null;
            this.m_os = new DataOutputStream(this.m_block.setBinaryStream(1L));
            this.m_dims = dims;
            this.m_pointRecordsLeft = -1;
        }

        private DataOutputStream getOutputStream() throws SQLException {
            return this.m_os;
        }

        /**
         * Flushing first pushes pending bytes into the LOB, so both the bound LOB and num_points
         * (length over record size) cover every record written.
         */
        private void executeUpdate(OraclePreparedStatement update_point_stmt) throws IOException, SQLException {
            m_os.flush();
            update_point_stmt.setBlob(1, m_block);
            update_point_stmt.setLong(2, m_block.length() / ((this.m_dims + 1)*8));
            update_point_stmt.setInt(3, m_objId);
            update_point_stmt.setInt(4, m_blkId);
            update_point_stmt.executeUpdate();
        }

        /**
         * Overwrites p in place, so the caller must write out the previous contents first; returns
         * false without reading once the computed count is used up.
         */
        private boolean readNextPointRecord(PointRecord p) throws IOException {
            if (m_pointRecordsLeft == 0) {
                return false;
            }
            p.readPt(this.m_is);
            --m_pointRecordsLeft;
            return true;
        }

    }

    /**
     * Holds up to three children of one parent. Each slot has the source block being read, a
     * target LOB for the records the child keeps, and the record read next, which is null once the
     * source is exhausted or if the slot is unused.
     */
    private static class ChildBlocks {

        private final Block[] m_sourceChildBlocks = new Block[3];
        private final Block[] m_targetChildBlocks = new Block[3];
        private final PointRecord[] m_nextRecordInSourceChildBlocks = new PointRecord[3];

        /**
         * Rows fill slots 0, 1, 2 in query order, and a child with no records starts with a null
         * next record.
         */
        private ChildBlocks(OraclePreparedStatement selectRS, int parent_id, int dims, int obj_id) throws IOException, SQLException {
            selectRS.setInt(1, obj_id);
            selectRS.setInt(2, parent_id);
            OracleResultSet rs = (OracleResultSet) selectRS.executeQuery();
            int i = 0;
            while (rs.next()) {
                m_sourceChildBlocks[i] = new Block(rs, dims, obj_id);
                m_targetChildBlocks[i] = new Block((OracleConnection) selectRS.getConnection(), m_sourceChildBlocks[i].m_blkId, dims,obj_id);
                m_nextRecordInSourceChildBlocks[i] = new PointRecord(dims);
                if (!m_sourceChildBlocks[i].readNextPointRecord(m_nextRecordInSourceChildBlocks[i])) m_nextRecordInSourceChildBlocks[i] = null;
                ++i;
            }
            if (i==2) {
                m_sourceChildBlocks[i]=null;
                m_targetChildBlocks[i]=null;
                m_nextRecordInSourceChildBlocks[i]=null;
            }
            rs.close();

        }

        /**
         * A null record counts as Double.MAX_VALUE, so exhausted or absent children lose every
         * comparison; the key is the first coordinate because m_sort_dim is 1.
         */
        private double getSortedDimVal(int n) {
            return (m_nextRecordInSourceChildBlocks[n] == null) ? Double.MAX_VALUE :
                    m_nextRecordInSourceChildBlocks[n].m_record[m_sourceChildBlocks[0].m_sort_dim - 1];
        }

        /**
         * Ties go to the higher slot: for 5, 5, 9 the test 5 < 5 fails, then 5 < 9 returns slot 1.
         */
        private int getChildNumWithSmallestSortedDimVal() {
            double sortedDimVal0 = getSortedDimVal(0);
            double sortedDimVal1 = getSortedDimVal(1);
            double sortedDimVal2 = getSortedDimVal(2);
            if (sortedDimVal0 < sortedDimVal1) {
                if (sortedDimVal0 < sortedDimVal2) {
                    return 0;
                } else {
                    return 2;
                }
            } else {
                if (sortedDimVal1 < sortedDimVal2) {
                    return 1;
                } else {
                    return 2;
                }
            }
        }

        /**
         * The smallest candidate goes to the parent; then the child's following record, if any,
         * goes back to that child's target and another record is read. For a child with sorted
         * values 1, 3, 5, 7, the parent gets 1 and 5 and the child keeps 3 and 7. With
         * onlyFilterChildPoints, the following record becomes the next candidate instead, so every
         * record reaches the parent. If each child is sorted, the parent comes out sorted too.
         */
        private void filterNextPointToParent(DataOutputStream parent_os, int parent_id, DataOutputStream[] targetChildOutputS, int[] targetBlkId, boolean onlyFilterChildPoints, int[] parent_nrec, int[] target_nrec) throws IOException {
            int i = getChildNumWithSmallestSortedDimVal();
            m_nextRecordInSourceChildBlocks[i].writePt(parent_os, parent_id, ++parent_nrec[0]);
            if (!m_sourceChildBlocks[i].readNextPointRecord(m_nextRecordInSourceChildBlocks[i])) {
                m_nextRecordInSourceChildBlocks[i] = null;
            } else {
                if (!onlyFilterChildPoints) {
                    m_nextRecordInSourceChildBlocks[i].writePt(targetChildOutputS[i], targetBlkId[i], ++target_nrec[i]);
                    if (!m_sourceChildBlocks[i].readNextPointRecord(m_nextRecordInSourceChildBlocks[i])) {
                        m_nextRecordInSourceChildBlocks[i] = null;
                    }
                }
            }
        }

        /**
         * Each call sends one record to the parent and possibly one back to its child, until all
         * three slots are exhausted.
         */
        private void filterAllPointsToParent(DataOutputStream parent_os, int parent_id, DataOutputStream[] targetChildOutputS, int[] targetBlkId, boolean onlyFilterChildPoints, int[] parent_nrec, int[] target_nrec) throws IOException {
            while (m_nextRecordInSourceChildBlocks[0] != null || m_nextRecordInSourceChildBlocks[1] != null || m_nextRecordInSourceChildBlocks[2] != null) {
                filterNextPointToParent(parent_os, parent_id, targetChildOutputS, targetBlkId, onlyFilterChildPoints, parent_nrec, target_nrec);
            }
        }

    }

}
