package oracle.spatial.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Turns shapefile records into SDOGeometry objects.
 */
public class AdapterShapefileJGeom {

	/**
	 * One shp record, its 8-byte big-endian header (record number, content length in words)
	 * included, as a geometry with the given SRID. The content is little-endian: the shape type,
	 * then for a point X, Y (Z) (M); for a multipoint the box, the number of points and the points;
	 * for a polyline or polygon the box, the numbers of parts and points, the part starts and the
	 * points. The Z types then hold the Z range and Z values; measures are not read. Null shapes give
	 * a geometry of type 0. Polygon rings are taken in file order: a clockwise ring starts a polygon,
	 * any other ring is a hole of the polygon before it. The rings are turned round, so exterior
	 * rings run counterclockwise and holes clockwise.
	 */
	public SDOGeometry importGeometry(byte[] recordBytes, int srid) {
		// The whole record is read little-endian; the big-endian 8-byte header is skipped, so the
		// shape type sits at byte 8.
		ByteBuffer bb = ByteBuffer.wrap(recordBytes).order(ByteOrder.LITTLE_ENDIAN);
		int shapeType = bb.getInt(8);
		// The last digit gives the XY family: polygonZ 15 and polygonM 25 both give 5, and
		// multipoint 8, 18 and 28 give 8.
		int family = shapeType % 10;
		// Only the Z types 11 to 18 carry Z values; the M types 21 to 28 are read as plain 2D
		// shapes.
		boolean zType = shapeType > 10 && shapeType < 20;
		if (shapeType == 0) {
			return new SDOGeometry(0, srid, new int[0], new double[0]);
		}
		// Multipatch (31) and any family other than point, polyline, polygon or multipoint are
		// refused.
		if (shapeType > 30 || (family != 1 && family != 3 && family != 5 && family != 8)) {
			throw new IllegalArgumentException("Shape type " + shapeType + " is not supported");
		}

		int numPoints = 1;
		int[] parts = {0};
		// Offsets count from the record start: 8 header bytes plus 4 type bytes put a point's X at
		// 12. A 32-byte box then puts counts at 44 and 48.
		int xyOffset = 12;
		if (family == 8) {
			numPoints = bb.getInt(44);
			xyOffset = 48;
		} else if (family != 1) {
			int numParts = bb.getInt(44);
			numPoints = bb.getInt(48);
			parts = new int[numParts];
			for (int i = 0; i < numParts; i++) {
				parts[i] = bb.getInt(52 + 4 * i);
			}
			xyOffset = 52 + 4 * numParts;
		}
		// Where the Z values begin: a point has no Z range before them.
		int zOffset = xyOffset + 16 * numPoints + (family == 1 ? 0 : 16);
		int dims = zType ? 3 : 2;

		double[] vertices = new double[dims * numPoints];
		for (int i = 0; i < numPoints; i++) {
			vertices[dims * i] = bb.getDouble(xyOffset + 16 * i);
			vertices[dims * i + 1] = bb.getDouble(xyOffset + 16 * i + 8);
			if (zType) {
				// Z values are 8 bytes each, after the Z range: a polyline of 4 points from offset
				// 56 has them from 56 + 64 + 16 = 136.
				vertices[dims * i + 2] = bb.getDouble(zOffset + 8 * i);
			}
		}
		// DLTT with L = 0: 2000 or 3000, plus the TT added below.
		int gtype = dims * 1000;

		if (family == 1 || family == 8) {
			return new SDOGeometry(gtype + (family == 1 ? 1 : 5), srid, new int[] {1, 1, numPoints}, vertices);
		}
		if (family == 3) {
			int[] elemInfo = new int[3 * parts.length];
			for (int i = 0; i < parts.length; i++) {
				// Element offsets are 1-based ordinate positions: in 3D a part starting at vertex
				// 3 starts at ordinate 10.
				elemInfo[3 * i] = dims * parts[i] + 1;
				elemInfo[3 * i + 1] = 2;
				elemInfo[3 * i + 2] = 1;
			}
			// One part gives a line (TT 2), more a multiline (TT 6).
			return new SDOGeometry(gtype + (parts.length == 1 ? 2 : 6), srid, elemInfo, vertices);
		}

		// Polygon: the rings in file order. A clockwise ring starts a polygon, any other ring is a
		// hole of the polygon before it; each ring is turned round.
		int[] elemInfo = new int[3 * parts.length];
		// A separate array is needed: reversing in place would overwrite vertices still to be
		// read.
		double[] ordinates = new double[vertices.length];
		int numExteriors = 0;
		for (int r = 0; r < parts.length; r++) {
			int end = ringEnd(parts, r, numPoints);
			// A zero-area ring counts as exterior, as clockwise rings do.
			boolean exterior = signedArea(vertices, dims, parts[r], end) <= 0;
			numExteriors += exterior ? 1 : 0;
			elemInfo[3 * r] = dims * parts[r] + 1;
			elemInfo[3 * r + 1] = exterior ? 1003 : 2003;
			elemInfo[3 * r + 2] = 1;
			for (int v = parts[r]; v < end; v++) {
				// Ring vertex v takes vertex end - 1 - (v - start): for a ring over vertices 0 to
				// 4, slot 0 gets vertex 4 and slot 4 gets vertex 0.
				System.arraycopy(vertices, dims * (end - 1 - (v - parts[r])), ordinates, dims * v, dims);
			}
		}
		// Exactly one exterior ring gives a polygon (TT 3); any other count, zero included, gives
		// a multipolygon (TT 7).
		return new SDOGeometry(gtype + (numExteriors == 1 ? 3 : 7), srid, elemInfo, ordinates);
	}

	private static int ringEnd(int[] parts, int ring, int numPoints) {
		// The last ring runs to the last point of the record.
		return ring + 1 < parts.length ? parts[ring + 1] : numPoints;
	}

	/** Twice the signed area of a ring (from vertex start to end, exclusive): negative if clockwise. */
	private static double signedArea(double[] v, int dims, int start, int end) {
		double area = 0;
		for (int i = start; i < end - 1; i++) {
			// Shoelace sum over consecutive pairs. The pair from the last vertex back to the first
			// is not added, so the closing edge counts only when the ring repeats its first
			// vertex.
			area += v[dims * i] * v[dims * (i + 1) + 1] - v[dims * (i + 1)] * v[dims * i + 1];
		}
		return area;
	}
}
