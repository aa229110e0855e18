package oracle.spatial.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 100-byte header that starts a shapefile's main (shp) and index (shx) files. The file code
 * (bytes 0-3) and the file length (bytes 24-27, in 16-bit words) are big-endian; the version
 * (28-31), the shape type (32-35) and the bounds Xmin, Ymin, Xmax, Ymax, Zmin, Zmax, Mmin, Mmax
 * (eight doubles from byte 36) are little-endian.
 */
public class ShapefileHdr {

	private int fileCode;
	private int fileLength;
	private int version;
	private int shapeType;
	private double xmin;
	private double ymin;
	private double xmax;
	private double ymax;
	private double zmin;
	private double zmax;
	private double mmin;
	private double mmax;

	/**
	 * The buffer must hold at least 100 bytes; the last double is read from bytes 92 to 99.
	 */
	public void fromBuffer(byte[] buffer) {
		ByteBuffer bb = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN);
		fileCode = bb.getInt(0);
		// The length is in 16-bit words: 1000 words is 2000 bytes.
		fileLength = bb.getInt(24);
		// The order must switch here, after the last big-endian field and before the version.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		version = bb.getInt(28);
		shapeType = bb.getInt(32);
		// The bounds come as Xmin, Ymin, Xmax, Ymax, not as min-max pairs.
		xmin = bb.getDouble(36);
		ymin = bb.getDouble(44);
		xmax = bb.getDouble(52);
		ymax = bb.getDouble(60);
		zmin = bb.getDouble(68);
		zmax = bb.getDouble(76);
		mmin = bb.getDouble(84);
		// A NaN Mmax is what getShpDims and getDimArray take as no measure.
		mmax = bb.getDouble(92);
	}

	public int getFileCode() {
		return fileCode;
	}

	/** The whole file's length in 16-bit words, header included. */
	public int getFileLength() {
		return fileLength;
	}

	public int getVersion() {
		return version;
	}

	public int getShapeType() {
		return shapeType;
	}

	public double getXmin() {
		return xmin;
	}

	public double getXmax() {
		return xmax;
	}

	public double getYmin() {
		return ymin;
	}

	public double getYmax() {
		return ymax;
	}

	public double getZmin() {
		return zmin;
	}

	public double getZmax() {
		return zmax;
	}

	public double getMmin() {
		return mmin;
	}

	public double getMmax() {
		return mmax;
	}
}
