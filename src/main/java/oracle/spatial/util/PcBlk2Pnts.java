package oracle.spatial.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.sql.BLOB;

/**
 * Converts a block of points into a pnts tile with a 28-byte header, a feature table JSON and
 * binary positions, and no batch table.
 */
public class PcBlk2Pnts {

    /**
     * Takes a long so values up to 2^32-1 fit; higher bits are dropped.
     */
    private static void writeUnsignedIntLittleEndian(DataOutputStream os, long l) throws IOException {
        byte[] ab = new byte[4];
        ab[0] = (byte) (l & 255);
        ab[1] = (byte) (l >> 8 & 255);
        ab[2] = (byte) (l >> 16 & 255);
        ab[3] = (byte) (l >> 24 & 255);
        os.write(ab, 0, 4);
    }

    /**
     * DataOutputStream writes big-endian; pnts needs little-endian, so bytes are written low
     * first.
     */
    public static void writeIntLittleEndian(DataOutputStream os, int i) throws IOException {
        os.writeByte(i & 255);
        os.writeByte(i >> 8 & 255);
        os.writeByte(i >> 16 & 255);
        os.writeByte(i >> 24 & 255);
    }

    public static void writeFloatLittleEndian(DataOutputStream os, float f) throws IOException {
        writeIntLittleEndian(os, Float.floatToRawIntBits(f));
    }

    /**
     * Geodetic longitude, latitude and height to earth-centred XYZ. At longitude 0, latitude 0,
     * height 0, N equals a, giving X 6378137, Y 0, Z 0.
     */
    private static void tfm4327To4328(double[] llh, double[] XYZ) {
        //convert llh long lat height in 4327 to XYZ in 4328

        //degrees to radians
        double Lg = llh[0] * Math.PI/180, Lt = llh[1] * Math.PI/180, h = llh[2];
        //get ellipsoid reference
        double a, f; // a = semi major axis, f = flattening
        a = 6378137; f = 0.0033528106647474805;

        //check eccentricity
        double e1 = Math.sqrt(f * (2.0 - f)); // eccentricity
        //set longitude of meridian
        double l0 = 0;
        //compute N, radius of curvature in the prime vertical
        double N = a / Math.sqrt(1.0 - e1 * e1 * Math.sin(Lt)* Math.sin(Lt));
        //adjust longitude to be within adjacent quadrant
        double L = Lg + l0;
        // A single 2*PI shift, so only inputs within one turn outside [-PI, PI] land inside that
        // range.
        if (L < -Math.PI) L += (2.0*Math.PI);
        if (L > Math.PI) L -= (2.0*Math.PI);
        //compute ellipsoidal XYZ
        double X, Y, Z;
        X = (N + h) * Math.cos(Lt) * Math.cos(L);
        Y = (N + h) * Math.cos(Lt) * Math.sin(L);
        Z = ((1 - e1 * e1) * N + h) * Math.sin(Lt);
        XYZ[0] = X; XYZ[1] = Y; XYZ[2] = Z;
    }

    public static Blob pcBlk2Pnts(Blob b, long num_points, int num_dims, int compression) throws IOException, SQLException {

        //input
        Connection conn = DriverManager.getConnection("jdbc:default:connection:");
        // Left-justified to 100 characters; a longer string is not cut, and its real length goes
        // into the header.
        String FeatureTableJSON = String.format("%-100s", "{\"POINTS_LENGTH\": " + num_points + ",\"POSITION\": {\"byteOffset\": 0 } }");
        String BatchTableJSON = null;
        byte[] BatchTableBinary = null;
        // Three 4-byte floats per point; 1000 points give 12000 bytes.
        long FeatureTableBinary_length = num_points * 12; // 3 coordinates in single precision;
        long FeatureTableJSON_length = (FeatureTableJSON == null)? 0: FeatureTableJSON.length();
        long BatchTableJSON_len = (BatchTableJSON == null)? 0: BatchTableJSON.length();
        long BatchTableBinary_length = (BatchTableBinary == null)? 0: BatchTableBinary.length;
        // 28 is the header: 4 magic bytes plus six 4-byte values. For 1000 points: 28+100+12000 =
        // 12128.
        long length =  28 + FeatureTableJSON_length + FeatureTableBinary_length + BatchTableBinary_length + BatchTableJSON_len;
        // Blob positions start at 1; the whole block is loaded into memory, and the int cast
        // limits it to under 2 GB.
        byte[] pcblk = b.getBytes(1, (int) b.length());
        ByteArrayInputStream is = new ByteArrayInputStream(pcblk);
        DataInputStream dis = new DataInputStream(is);
        //output
        BLOB out = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
        out.open(BLOB.MODE_READWRITE);
        OutputStream blobOs = out.getBinaryOutputStream();
        BufferedOutputStream bufferedOs = new BufferedOutputStream(blobOs, 128 * 1024);
        DataOutputStream os = new DataOutputStream(bufferedOs);

            /*struct
            {
                // by convention these should all be lower-case
                char    magic[ 4 ];
                unsigned int version;
                unsigned int length;
                unsigned int featureTableJSONByteLength;
                unsigned int featureTableBinaryByteLength;
                unsigned int batchTableJSONByteLength;
                unsigned int batchTableBinaryByteLength;
            } Header;*/
        os.writeBytes("pnts");
        // Format version 1.
        writeUnsignedIntLittleEndian(os, 1);
        writeUnsignedIntLittleEndian(os, length);
        writeUnsignedIntLittleEndian(os, FeatureTableJSON_length);
        writeUnsignedIntLittleEndian(os, FeatureTableBinary_length);
        writeUnsignedIntLittleEndian(os, BatchTableJSON_len );
        writeUnsignedIntLittleEndian(os, BatchTableBinary_length);
        os.writeBytes(FeatureTableJSON);
        //ll_tf holds coordinates in 4327; gl_tf in 4328
        double[] ll_tf = new double[3];
        double[] gl_tf= new double[3];
        // Each input record is num_dims doubles and two ints (block id, point id), of which only
        // the first three doubles are used.
        // Asking for more points than the block holds ends in EOFException. Earth-centred values
        // near 6.4e6 lie between 2^22 and 2^23, so as floats they are spaced 0.5 apart.
        for (int i = 0; i < num_points; i++) {
            //parse tfm 4327 coords
            ll_tf[0] = dis.readDouble();
            ll_tf[1] = dis.readDouble();
            ll_tf[2] = dis.readDouble();
            //convert to tfm 4328
            tfm4327To4328(ll_tf, gl_tf);
            //write out x,y,z in 4328 in float(single precision) as required by pnts
            writeFloatLittleEndian(os, (float) gl_tf[0]);
            writeFloatLittleEndian(os, (float) gl_tf[1]);
            writeFloatLittleEndian(os, (float) gl_tf[2]);
            //skip the other dimensions and the two ids of the record
            dis.skipBytes(8 * (num_dims - 3) + 8);
        }
        if (BatchTableJSON != null) {
            os.writeBytes(BatchTableJSON);
        }
        if (BatchTableBinary != null) {
            os.write(BatchTableBinary, 0, BatchTableBinary.length);
        }

        // Closing the data stream flushes the 128 KB buffer into the LOB; this must happen before
        // the LOB is closed.
        os.close();
        blobOs.close();
        out.close();

        return out;

    }

}
