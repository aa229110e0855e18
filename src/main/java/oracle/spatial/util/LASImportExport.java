/*
 * Imports the point records of LAS 1.0 and 1.2 files into a database table over JDBC. The static
 * importLAS opens the file, and LasHeader.readLasHeader reads the fixed header and picks
 * Las10Header or Las12Header by version. includeColumns then adds any missing NUMBER columns, and
 * the header's importLAS reads each fixed-length point record, decodes it in readPoint and batches
 * inserts. The attribute arrays drive both the column names in the SQL and the order and width of
 * the fields decoded from each record, so the two stay in step. Multi-byte values are read least
 * significant byte first through the private read helpers.
 */
package oracle.spatial.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Holds only static members and nested types; the two importLAS overloads are the entry points
 * that do work.
 */
public class LASImportExport {
    /**
     * Pairs a column name with a decoding type. toString returns only the name, so Arrays.toString
     * on an attribute array gives a bracketed column list such as [X, Y, Z].
     */
    private static class LasAttribute {

        public final String m_name;
        public final int m_dataType;

        public LasAttribute(final String p_name, final int p_dataType) {
            this.m_name = p_name;
            this.m_dataType = p_dataType;
        }

        @Override
        public String toString() {
            return this.m_name;
        }

        /**
         * Codes switched on in readPoint: LONG reads four signed bytes, UNSIGNED_SHORT reads two,
         * UNSIGNED_CHAR and CHAR read one byte unsigned or signed, DOUBLE reads eight, and 3BITS
         * and 1BIT take bits from a shared flag byte.
         */
        public static final int LAS_TYPE_LONG = 1;
        public static final int LAS_TYPE_UNSIGNED_SHORT = 2;
        public static final int LAS_TYPE_3BITS = 3;
        public static final int LAS_TYPE_1BIT = 4;
        public static final int LAS_TYPE_UNSIGNED_CHAR = 5;
        public static final int LAS_TYPE_CHAR = 6;
        public static final int LAS_TYPE_DOUBLE = 7;
    }

    private static abstract class LasHeader {
        /**
         * Reads the leading 26 bytes: the signature, file source id, global encoding, 16 skipped
         * bytes and the two version bytes. The subclass constructor reads the rest and skips to
         * the point data. Only 1.0 and 1.2 are accepted; 1.1, for example, throws
         * RuntimeException.
         */
        public static LasHeader readLasHeader(final DataInputStream s) throws IOException {
            String file_signature = readString(s, 4);
            int file_source_id = readUnsignedShort(s);
            int global_encoding = readUnsignedShort(s);
            // These skips total 16 bytes, so the version bytes are read from offsets 24 and 25.
            skipBytes(s, 4);
            skipBytes(s, 2);
            skipBytes(s, 2);
            skipBytes(s, 8);
            int version_major = readUnsignedByte(s);
            int version_minor = readUnsignedByte(s);

            if ((version_major == 1) && (version_minor == 0)) {
                return new Las10Header(s, file_signature, version_major, version_minor);
            } else if ((version_major == 1) && (version_minor == 2)) {
                // Only the 1.2 header keeps the source id and encoding read above.
                return new Las12Header(s, file_signature, version_major, version_minor, file_source_id, global_encoding);
            } else {
                throw new RuntimeException("LAS version " + version_major + "." + version_minor + " not supported.");
            }
        }

        /**
         * Expects the stream to be positioned at the first point record, which is where the
         * constructors leave it.
         */
        public abstract void importLAS(String p_sourceId, DataInputStream p_stream, String p_newTableName,
                Connection p_jdbc) throws SQLException, IOException;

        /**
         * Called before importLAS, because the insert names every attribute column and fails if
         * one is missing.
         */
        public abstract void includeColumns(Connection p_jdbc, String p_newTableName);

        /**
         * Returns a new array holding a1's elements followed by a2's; the LasAttribute objects are
         * shared, not copied. The format tables are built with it in static initializers, so each
         * table is built once when the class initializes.
         */
        protected static LasAttribute[] concatArrays(final LasAttribute[] a1, final LasAttribute[] a2) {
            LasAttribute[] a3 = new LasAttribute[a1.length + a2.length];

            for (int i = 0; i < a1.length; i++) {
                a3[i] = a1[i];
            }

            for (int i = 0; i < a2.length; i++) {
                a3[a1.length + i] = a2[i];
            }

            return a3;
        }
    }

    /**
     * Holds the header values and, through getAttributes, the point formats. Las12Header reuses
     * all of its reading and decoding and swaps only the format tables.
     */
    protected static class Las10Header extends LasHeader {
        protected final String m_fileSignature;
        protected final String m_systemIdentifier;
        protected final String m_generatingSoftware;
        protected final int m_versionMajor, m_versionMinor;
        protected final int m_flightDateJulian;
        protected final int m_year;
        protected final int m_headerSize;
        protected final int m_pointDataFormatId;
        protected final int m_pointDataRecordLen;
        protected final long m_offsetToData;
        protected final long m_numVarLenRecords;
        protected final long m_numPointRecords;
        protected final long m_numPointsByReturn_1, m_numPointsByReturn_2, m_numPointsByReturn_3, m_numPointsByReturn_4,
                m_numPointsByReturn_5;
        protected final double m_scaleFactorX, m_scaleFactorY, m_scaleFactorZ;
        protected final double m_offsetX, m_offsetY, m_offsetZ;
        protected final double m_maxX, m_minX, m_maxY, m_minY, m_maxZ, m_minZ;

        /**
         * These are the first three entries of every format. readPoint reads them as scaled
         * coordinates on its own and starts its loop at index 3.
         */
        protected static final LasAttribute[] FORMATS_LAS_XYZ = { new LasAttribute("X", LasAttribute.LAS_TYPE_LONG),
                new LasAttribute("Y", LasAttribute.LAS_TYPE_LONG), new LasAttribute("Z", LasAttribute.LAS_TYPE_LONG), };
        /**
         * Decodes 17 bytes: 12 for the coordinates, 2 for intensity, one flag byte holding 3 + 3 +
         * 1 + 1 bits, then classification and scan angle.
         */
        protected static final LasAttribute[] FORMATS_LAS10_BASE1 = concatArrays(FORMATS_LAS_XYZ, new LasAttribute[] {
                new LasAttribute("INTENSITY", LasAttribute.LAS_TYPE_UNSIGNED_SHORT),
                new LasAttribute("RETURN_NUMBER", LasAttribute.LAS_TYPE_3BITS),
                new LasAttribute("NUMBER_OF_RETURNS", LasAttribute.LAS_TYPE_3BITS),
                new LasAttribute("SCAN_DIRECTION_FLAG", LasAttribute.LAS_TYPE_1BIT),
                new LasAttribute("EDGE_OF_FLIGHT_LINE", LasAttribute.LAS_TYPE_1BIT),
                new LasAttribute("CLASSIFICATION", LasAttribute.LAS_TYPE_UNSIGNED_CHAR),
                new LasAttribute("SCAN_ANGLE_RANK", LasAttribute.LAS_TYPE_CHAR), });
        /**
         * Adds 3 bytes, so format 0 decodes 20 bytes and format 1, with its double, decodes 28.
         */
        protected static final LasAttribute[] FORMATS_LAS10_BASE2 = concatArrays(FORMATS_LAS10_BASE1, new LasAttribute[] {
                new LasAttribute("FILE_MARKER", LasAttribute.LAS_TYPE_UNSIGNED_CHAR),
                new LasAttribute("USER_BIT_FIELD", LasAttribute.LAS_TYPE_UNSIGNED_SHORT), });
        protected static final LasAttribute[] FORMATS_LAS10_FORMAT0 = FORMATS_LAS10_BASE2;
        protected static final LasAttribute[] FORMATS_LAS10_FORMAT1 = concatArrays(FORMATS_LAS10_FORMAT0,
                new LasAttribute[] { new LasAttribute("GPS_TIME", LasAttribute.LAS_TYPE_DOUBLE), });
        /**
         * Indexed by the header's point data format id, so the position in this array is the
         * format number.
         */
        protected static final LasAttribute[][] FORMATS_LAS10 = new LasAttribute[][] { FORMATS_LAS10_FORMAT0,
                FORMATS_LAS10_FORMAT1, };

        /**
         * Overridden by Las12Header; importLAS and readPoint call it so that one decoding path
         * serves both versions.
         */
        protected LasAttribute[][] getAttributes() {
            return FORMATS_LAS10;
        }

        /**
         * Reads FORMATS_LAS10 directly rather than through getAttributes, which is why Las12Header
         * overrides this method as well.
         */
        protected void includeColumns(final Connection p_jdbc, final String p_newTableName, final int p_lasFormat) {
            LASImportExport.includeColumns(p_jdbc, p_newTableName, FORMATS_LAS10[p_lasFormat]);
        }

        /**
         * Because this runs before importLAS, a format id outside the table throws
         * ArrayIndexOutOfBoundsException here, before any row is inserted.
         */
        @Override
        public final void includeColumns(final Connection p_jdbc, final String p_newTableName) {
            includeColumns(p_jdbc, p_newTableName, m_pointDataFormatId);
        }

        /**
         * Reads the remaining fields in file order starting at offset 26; the order of these reads
         * is the byte layout and must not be rearranged.
         */
        protected Las10Header(final DataInputStream s, final String p_fileSignature, final int p_versionMajor,
                final int p_versionMinor) throws IOException {
            this.m_fileSignature = p_fileSignature;
            this.m_versionMajor = p_versionMajor;
            this.m_versionMinor = p_versionMinor;
            this.m_systemIdentifier = readString(s, 32);
            this.m_generatingSoftware = readString(s, 32);
            this.m_flightDateJulian = readUnsignedShort(s);
            this.m_year = readUnsignedShort(s);
            this.m_headerSize = readUnsignedShort(s);
            // Measured from the start of the file; it is used at the end of the constructor to
            // reach the first point record.
            this.m_offsetToData = readUnsignedInt(s);
            this.m_numVarLenRecords = readUnsignedInt(s);
            this.m_pointDataFormatId = readUnsignedByte(s);
            // Sets the buffer size that importLAS reads for each point.
            this.m_pointDataRecordLen = readUnsignedShort(s);
            this.m_numPointRecords = readUnsignedInt(s);
            this.m_numPointsByReturn_1 = readUnsignedInt(s);
            this.m_numPointsByReturn_2 = readUnsignedInt(s);
            this.m_numPointsByReturn_3 = readUnsignedInt(s);
            this.m_numPointsByReturn_4 = readUnsignedInt(s);
            this.m_numPointsByReturn_5 = readUnsignedInt(s);
            // readPoint turns each raw integer coordinate into raw times scale plus offset.
            this.m_scaleFactorX = readDouble(s);
            this.m_scaleFactorY = readDouble(s);
            this.m_scaleFactorZ = readDouble(s);
            this.m_offsetX = readDouble(s);
            this.m_offsetY = readDouble(s);
            this.m_offsetZ = readDouble(s);
            // Read as max then min for each axis in turn; readPoint checks every point against
            // these bounds.
            this.m_maxX = readDouble(s);
            this.m_minX = readDouble(s);
            this.m_maxY = readDouble(s);
            this.m_minY = readDouble(s);
            this.m_maxZ = readDouble(s);
            this.m_minZ = readDouble(s);
            // The fields read so far take 227 bytes from the start of the file. Skipping
            // offsetToData - 227 passes any extension of the header and the variable-length
            // records, and leaves the stream at the first point record.
            s.skip(m_offsetToData - 227);
        }

        /**
         * Strips the brackets that Arrays.toString adds, so [X, Y, Z] becomes X, Y, Z.
         */
        protected String trimFirstAndLastLetter(String p_string) {
            return p_string.substring(1, p_string.length() - 1);
        }

        @Override
        public void importLAS(String p_sourceId, final DataInputStream p_stream, final String p_newTableName,
                final Connection p_jdbc) throws SQLException, IOException {
            // The format id indexes the attribute table directly. An id above 1 for 1.0 or above 3
            // for 1.2 throws ArrayIndexOutOfBoundsException. Each point takes m_pointDataRecordLen
            // bytes, and the attribute list decodes its start; extra bytes after it are skipped.
            final LasAttribute[] a = getAttributes()[m_pointDataFormatId];
            // One placeholder per attribute. After source_id and pt_id, the parameter for
            // attribute i is i + 3, which is the numbering readPoint uses.
            String[] questionMarks = new String[a.length];
            Arrays.fill(questionMarks, "?");
            // The table name passes through checkTableName before it is spliced into the SQL text.
            // For 1.0 format 0 the column list runs source_id, pt_id, X, Y, Z, INTENSITY through
            // USER_BIT_FIELD, with 14 placeholders.
            PreparedStatement sInsert = p_jdbc.prepareStatement("insert /*+ APPEND_VALUES */\ninto " + checkTableName(p_jdbc, p_newTableName)
                    + "(source_id, pt_id, " + trimFirstAndLastLetter(Arrays.toString(a)) + ")\n" + "values (?, ?, "
                    + trimFirstAndLastLetter(Arrays.toString(questionMarks)) + ")");
            try {
                // Reads exactly m_numPointRecords records and queues each one as a batched row.
                importLAS(p_stream, p_sourceId, sInsert, p_jdbc);

                try {
                    // One more byte must raise EOFException. A trailing byte means the point count
                    // and the file length disagree, and the RuntimeException skips the final
                    // batch.
                    p_stream.readByte();
                    throw new RuntimeException("No LAS file EOF after presumed end of point data.");
                } catch (final EOFException e) {
                }

                // Sends the rows queued since the last flush at a multiple of 5000.
                sInsert.executeBatch();
            } finally {
                sInsert.close();
            }
            // Commits and then closes the connection that was passed in, so a caller can't use it
            // after a successful import.
            p_jdbc.commit();
            p_jdbc.close();
        }

        protected void importLAS(final DataInputStream p_stream, final String p_sourceId,
                final PreparedStatement p_statement, final Connection p_jdbc) throws SQLException, IOException {
            // One reusable buffer. Each record is read whole, so the next record starts at its
            // boundary however many bytes the decoders used.
            final byte[] record = new byte[m_pointDataRecordLen];

            try {
                for (int ptid = 0; ptid < m_numPointRecords; ptid++) {
                    // The flush happens before reading point ptid. At ptid 4999 it sends rows 0 to
                    // 4998, and at ptid 9999 it sends rows 4999 to 9998. Each flush is committed,
                    // and the caller sends the remainder.
                    if ((ptid + 1) % 5000 == 0) {
                        p_statement.executeBatch();
                        p_jdbc.commit();
                    }

                    p_stream.readFully(record);
                    readPoint(ptid, new DataInputStream(new ByteArrayInputStream(record)), p_statement, p_sourceId);
                }
            } catch (final SQLException e) {
                e.printStackTrace();
                throw e;
            }
        }

        /**
         * Decodes one record buffer into the statement parameters and queues it. Example: a raw X
         * of 123456 with scale 0.01 and offset 500000 gives 501234.56.
         */
        protected void readPoint(final int ptid, final DataInputStream p_stream, final PreparedStatement p_statement,
                final String p_sourceId) throws IOException, SQLException {
            final LasAttribute[] a = getAttributes()[m_pointDataFormatId];
            int i, u;
            long l;
            double der_x, der_y, der_z;
            der_x = (readSignedInt(p_stream) * m_scaleFactorX) + m_offsetX;
            der_y = (readSignedInt(p_stream) * m_scaleFactorY) + m_offsetY;
            der_z = (readSignedInt(p_stream) * m_scaleFactorZ) + m_offsetZ;

            // Any coordinate outside the header bounds aborts the import. Rows already flushed and
            // committed at earlier multiples of 5000 are not undone here.
            if ((der_x < m_minX) || (der_x > m_maxX) || (der_y < m_minY) || (der_y > m_maxY) || (der_z < m_minZ) || (der_z > m_maxZ)) {
                throw new RuntimeException("Point #" + ptid + " (format " + m_pointDataFormatId + ") coords (" + der_x + ", " + der_y + ", " + der_z
                        + "), scale factor (" + m_scaleFactorX + ", " + m_scaleFactorY + ", " + m_scaleFactorZ + "), offset (" + m_offsetX + ", " + m_offsetY
                        + ", " + m_offsetZ + ") outside range (" + m_minX + ", " + m_minY + ", " + m_minZ + ") - (" + m_maxX + ", " + m_maxY + ", " + m_maxZ
                        + ").");
            }

            // Parameters 1 and 2 are the source id and the point index; 3 to 5 take the scaled
            // coordinates in place of the raw X, Y and Z.
            p_statement.setString(1, p_sourceId);
            p_statement.setLong(2, ptid);
            p_statement.setDouble(3, der_x);
            p_statement.setDouble(4, der_y);
            p_statement.setDouble(5, der_z);
            // u holds the not yet consumed bits of a packed flag byte above a leading 1 marker
            u = 1;

            // Attribute i goes to parameter 3 + i, so INTENSITY at i = 3 goes to parameter 6.
            for (i = 3; i < a.length; i++) {
                switch (a[i].m_dataType) {
                case LasAttribute.LAS_TYPE_LONG:
                    l = readSignedInt(p_stream);
                    p_statement.setLong(3 + i, l);
                    break;

                case LasAttribute.LAS_TYPE_UNSIGNED_SHORT:
                    l = readUnsignedShort(p_stream);
                    p_statement.setLong(3 + i, l);
                    break;

                // Example with flag byte 145 (binary 10010001): u becomes 256 + 145 = 401.
                // RETURN_NUMBER gets 401 % 8 = 1 and u becomes 50, then NUMBER_OF_RETURNS gets 2
                // and u becomes 6. The two 1BIT fields then get 0 and 1, leaving u at 1.
                case LasAttribute.LAS_TYPE_3BITS:
                    if (u < 8) {
                        u = (u * 256) + readUnsignedByte(p_stream);
                    }

                    p_statement.setInt(3 + i, u % 8);
                    u = u / 8;
                    break;

                case LasAttribute.LAS_TYPE_1BIT:
                    // When u is below 2 only the marker is left, so a new byte is loaded before
                    // the bit is taken.
                    if (u < 2) {
                        u = (u * 256) + readUnsignedByte(p_stream);
                    }

                    p_statement.setInt(3 + i, u % 2);
                    u = u / 2;
                    break;

                case LasAttribute.LAS_TYPE_UNSIGNED_CHAR:
                    p_statement.setInt(3 + i, readUnsignedByte(p_stream));
                    break;

                case LasAttribute.LAS_TYPE_CHAR:
                    p_statement.setInt(3 + i, readSignedByte(p_stream));
                    break;

                case LasAttribute.LAS_TYPE_DOUBLE:
                    p_statement.setDouble(3 + i, readDouble(p_stream));
                    break;

                default:
                    // Reached only if an attribute table holds a code that this switch does not
                    // decode.
                    throw new RuntimeException("Attribute type " + a[i].m_dataType + " unknown.");
                }
            }

            // addBatch only queues the row; it is executed at the flushes in importLAS.
            p_statement.addBatch();
        }
    }

    /**
     * The header fields after the version are read exactly as for 1.0; only the point format
     * tables differ.
     */
    protected static class Las12Header extends Las10Header {
        protected final int m_fileSourceId, m_globalEncoding;

        /**
         * Keeps the 17-byte base and adds 3 bytes, so formats 0 to 3 decode 20, 28, 26 and 34
         * bytes.
         */
        protected static final LasAttribute[] FORMATS_LAS12_BASE = concatArrays(FORMATS_LAS10_BASE1, new LasAttribute[] {
                new LasAttribute("USER_DATA", LasAttribute.LAS_TYPE_UNSIGNED_CHAR),
                new LasAttribute("POINT_SOURCE_ID", LasAttribute.LAS_TYPE_UNSIGNED_SHORT), });
        protected static final LasAttribute[] FORMATS_LAS12_FORMAT0 = FORMATS_LAS12_BASE;
        protected static final LasAttribute[] FORMATS_LAS12_FORMAT1 = concatArrays(FORMATS_LAS12_FORMAT0,
                new LasAttribute[] { new LasAttribute("GPS_TIME", LasAttribute.LAS_TYPE_DOUBLE), });
        protected static final LasAttribute[] FORMATS_LAS12_FORMAT2 = concatArrays(FORMATS_LAS12_FORMAT0,
                new LasAttribute[] { new LasAttribute("RED", LasAttribute.LAS_TYPE_UNSIGNED_SHORT),
                        new LasAttribute("GREEN", LasAttribute.LAS_TYPE_UNSIGNED_SHORT),
                        new LasAttribute("BLUE", LasAttribute.LAS_TYPE_UNSIGNED_SHORT), });
        protected static final LasAttribute[] FORMATS_LAS12_FORMAT3 = concatArrays(FORMATS_LAS12_FORMAT1,
                new LasAttribute[] { new LasAttribute("RED", LasAttribute.LAS_TYPE_UNSIGNED_SHORT),
                        new LasAttribute("GREEN", LasAttribute.LAS_TYPE_UNSIGNED_SHORT),
                        new LasAttribute("BLUE", LasAttribute.LAS_TYPE_UNSIGNED_SHORT), });
        /**
         * Position is the format id, as in FORMATS_LAS10; ids 0 to 3 are valid here.
         */
        protected static final LasAttribute[][] FORMATS_LAS12 = new LasAttribute[][] { FORMATS_LAS12_FORMAT0,
                FORMATS_LAS12_FORMAT1, FORMATS_LAS12_FORMAT2, FORMATS_LAS12_FORMAT3, };

        @Override
        protected LasAttribute[][] getAttributes() {
            return FORMATS_LAS12;
        }

        @Override
        protected void includeColumns(final Connection p_jdbc, final String p_newTableName, final int p_lasFormat) {
            LASImportExport.includeColumns(p_jdbc, p_newTableName, FORMATS_LAS12[p_lasFormat]);
        }

        protected Las12Header(final DataInputStream p_inStream, final String p_fileSignature, final int p_versionMajor,
                final int p_versionMinor, final int p_fileSourceId, final int p_globalEncoding) throws IOException {
            // super reads the rest of the header and skips to the point data before these two
            // fields are set.
            super(p_inStream, p_fileSignature, p_versionMajor, p_versionMinor);
            m_fileSourceId = p_fileSourceId;
            m_globalEncoding = p_globalEncoding;
        }
    }

    /**
     * Adds one NUMBER column named after the attribute. Only the table name passes through
     * checkTableName; the column name is written as it stands. A SQLException is printed and
     * rethrown as RuntimeException.
     */
    protected static void includeColumn(final Connection p_jdbc, final String p_tableName, final LasAttribute p_attr) {
        Statement sAlter;

        try {
            final String tableName = checkTableName(p_jdbc, p_tableName);
            sAlter = p_jdbc.createStatement();

            try {
                sAlter.execute("alter table " + tableName + " add " + p_attr.m_name + " number default null");
            } finally {
                sAlter.close();
            }
        } catch (final SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the columns the given format needs that the table lacks, then commits before any point
     * is read.
     */
    protected static void includeColumns(final Connection p_jdbc, final String p_tableName, final LasAttribute[] p_attrs) {
        ResultSet rs;

        try {
            HashSet values = new HashSet();
            // Existing columns come from an empty query of the table, so the database resolves the
            // name as in the ALTER and INSERT, in any case and schema-qualified. A name reported
            // here is not added again; every other attribute is added as a NUMBER column
            // defaulting to null.
            final Statement sSelect = p_jdbc.createStatement();

            try {
                rs = sSelect.executeQuery("select * from " + checkTableName(p_jdbc, p_tableName) + " where 1 = 0");

                // The check below is an exact, case-sensitive match between these reported names
                // and m_name.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(rs.getMetaData().getColumnName(i));
                }
            } finally {
                sSelect.close();
            }

            for (int i = 0; i < p_attrs.length; i++) {
                if (!values.contains(p_attrs[i].m_name)) {
                    System.out.println("Add column " + p_attrs[i].m_name + " to table " + p_tableName);
                    includeColumn(p_jdbc, p_tableName, p_attrs[i]);
                }
            }

            p_jdbc.commit();
        } catch (final SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes the name to the database's DBMS_ASSERT.QUALIFIED_SQL_NAME and returns its result,
     * which callers splice into SQL text. A name the function rejects raises an error that reaches
     * the caller as SQLException.
     */
    private static String checkTableName(final Connection p_jdbc, final String p_tableName) throws SQLException {
        PreparedStatement s = p_jdbc.prepareStatement("select sys.dbms_assert.qualified_sql_name(?) from dual");

        try {
            s.setString(1, p_tableName);
            ResultSet rs = s.executeQuery();
            // A select from dual yields one row, so next() moves the cursor onto the value.
            rs.next();
            return rs.getString(1);
        } finally {
            s.close();
        }
    }

    /**
     * Reads p_len bytes and cuts the text at the first zero byte. A field with no zero byte, such
     * as a full four-character signature, keeps all its bytes. Bytes are decoded with the platform
     * default charset.
     */
    private static String readString(final DataInputStream p_stream, final int p_len) throws IOException {
        int i;
        byte[] a = new byte[p_len];
        p_stream.read(a);

        for (i = 0; i < p_len; i++) {
            if (a[i] == 0) {
                return new String(a, 0, i);
            }
        }

        return new String(a);
    }

    private static void skipBytes(final DataInputStream p_stream, final int p_num) throws IOException {
        p_stream.skipBytes(p_num);
    }

    /**
     * Least significant byte first: bytes 10 and 1 give 10 + 256 = 266.
     */
    private static int readUnsignedShort(final DataInputStream s) throws IOException {
        return s.readUnsignedByte() + (256 * s.readUnsignedByte());
    }

    private static int readUnsignedByte(final DataInputStream s) throws IOException {
        return s.readUnsignedByte();
    }

    private static int readSignedByte(final DataInputStream s) throws IOException {
        return s.readByte();
    }

    /**
     * Combines four bytes, least significant first. Bytes 1, 0, 1, 0 give 1 + 65536 = 65537.
     */
    private static long readUnsignedInt(final DataInputStream s) throws IOException {
        return s.readUnsignedByte()
                + (256 * (s.readUnsignedByte() + (256 * (s.readUnsignedByte() + (256 * s.readUnsignedByte())))));
    }

    /**
     * Decodes four bytes as a little-endian signed int, so FF FF FF FF gives -1.
     */
    private static int readSignedInt(final DataInputStream p_stream) throws IOException {
        byte[] a = new byte[4];
        p_stream.read(a);
        return ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Decodes eight bytes as a little-endian IEEE 754 double.
     */
    private static double readDouble(final DataInputStream p_stream) throws IOException {
        byte[] a = new byte[8];
        p_stream.read(a);
        return ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    /**
     * Joins the directory and file name with the platform separator and imports over the
     * connection that the default-connection URL returns.
     */
    public static void importLAS(final String p_directory, final String p_file, final String p_sourceId,
            final String p_newTableName, final int p_srid) throws SQLException, IOException {
        importLAS(p_directory + File.separator + p_file, p_sourceId, p_newTableName, DriverManager.getConnection("jdbc:default:connection:"));
    }

    public static void exportLAS(final String p_directory, final String p_file) throws SQLException, IOException {
    }

    /**
     * Opens the file and, in order, reads the header, adds the missing columns and imports the
     * points on the same stream. Both streams are closed in the finally block, and the connection
     * is closed by the header's importLAS after a successful import.
     */
    public static void importLAS(final String p_file, final String p_sourceId, final String p_newTableName,
            final Connection p_jdbc) throws SQLException, IOException {
        FileInputStream fi;
        DataInputStream s;
        LasHeader h;
        fi = new FileInputStream(p_file);
        s = new DataInputStream(fi);

        try {
            h = LasHeader.readLasHeader(s);
            h.includeColumns(p_jdbc, p_newTableName);
            h.importLAS(p_sourceId, s, p_newTableName, p_jdbc);
        } finally {
            s.close();
            fi.close();
        }
    }
}
