package oracle.spatial.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns shapefile records into SDOGeometry objects.
 */
public class AdapterShapefileJGeom {

	/**
	 * One shp record, its 8-byte big-endian header (record number, content length in words)
	 * included, as a geometry with the given SRID. The content is little-endian: the shape type,
	 * then for a point X, Y (Z) (M); for a multipoint the box, the number of points and the points;
	 * for a polyline or polygon the box, the numbers of parts and points, the part starts and the
	 * points. The Z types then hold the Z range and Z values, and the Z and M types the M range and M
	 * values, which may be left out. Null shapes give a geometry of type 0. Polygon rings
	 * that run clockwise are exterior rings, the others holes; each hole goes with the exterior ring
	 * that holds its first vertex (else the exterior ring before it). The rings are turned round, so
	 * exterior rings run counterclockwise and holes clockwise, and each exterior ring is followed by
	 * its holes. A hole that no exterior ring can take becomes an exterior ring, as it runs.
	 */
	public SDOGeometry importGeometry(byte[] recordBytes, int srid) {
		ByteBuffer bb = ByteBuffer.wrap(recordBytes).order(ByteOrder.LITTLE_ENDIAN);
		int shapeType = bb.getInt(8);
		int family = shapeType % 10;
		boolean zType = shapeType > 10 && shapeType < 20;
		boolean mType = shapeType > 20 && shapeType < 30;
		if (shapeType == 0) {
			return new SDOGeometry(0, srid, new int[0], new double[0]);
		}
		if (shapeType > 30 || (family != 1 && family != 3 && family != 5 && family != 8)) {
			throw new IllegalArgumentException("Shape type " + shapeType + " is not supported");
		}

		int numPoints = 1;
		int[] parts = {0};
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
		// Where the Z values and the M values begin: a point has no ranges before them.
		int range = family == 1 ? 0 : 16;
		int zOffset = xyOffset + 16 * numPoints + range;
		int mOffset = (zType ? zOffset + 8 * numPoints : xyOffset + 16 * numPoints) + range;
		boolean hasM = (zType || mType) && mOffset + 8 * numPoints <= recordBytes.length;
		int dims = 2 + (zType ? 1 : 0) + (hasM ? 1 : 0);

		double[] vertices = new double[dims * numPoints];
		for (int i = 0; i < numPoints; i++) {
			vertices[dims * i] = bb.getDouble(xyOffset + 16 * i);
			vertices[dims * i + 1] = bb.getDouble(xyOffset + 16 * i + 8);
			if (zType) {
				vertices[dims * i + 2] = bb.getDouble(zOffset + 8 * i);
			}
			if (hasM) {
				double m = bb.getDouble(mOffset + 8 * i);
				// Measures below -1e38 mean "no data".
				vertices[dims * i + dims - 1] = m < -1.e38 ? Double.NaN : m;
			}
		}
		int gtype = dims * 1000 + (hasM ? dims * 100 : 0);

		if (family == 1 || family == 8) {
			return new SDOGeometry(gtype + (family == 1 ? 1 : 5), srid, new int[] {1, 1, numPoints}, vertices);
		}
		if (family == 3) {
			int[] elemInfo = new int[3 * parts.length];
			for (int i = 0; i < parts.length; i++) {
				elemInfo[3 * i] = dims * parts[i] + 1;
				elemInfo[3 * i + 1] = 2;
				elemInfo[3 * i + 2] = 1;
			}
			return new SDOGeometry(gtype + (parts.length == 1 ? 2 : 6), srid, elemInfo, vertices);
		}

		// Polygon: sort the rings into exterior rings, each with its holes.
		List<Integer> exteriors = new ArrayList<Integer>();
		List<List<Integer>> holes = new ArrayList<List<Integer>>();
		List<Integer> interiors = new ArrayList<Integer>();
		for (int r = 0; r < parts.length; r++) {
			if (signedArea(vertices, dims, parts[r], ringEnd(parts, r, numPoints)) <= 0) {
				exteriors.add(r);
				holes.add(new ArrayList<Integer>());
			} else {
				interiors.add(r);
			}
		}
		int numExteriors = exteriors.size();
		for (int h : interiors) {
			int owner = -1;
			for (int e = 0; e < numExteriors && owner < 0; e++) {
				int r = exteriors.get(e);
				if (contains(vertices, dims, parts[r], ringEnd(parts, r, numPoints), vertices[dims * parts[h]], vertices[dims * parts[h] + 1])) {
					owner = e;
				}
			}
			int before = -1;
			for (int e = 0; e < numExteriors; e++) {
				before = exteriors.get(e) < h ? e : before;
			}
			owner = owner < 0 ? before : owner;
			if (owner < 0) {
				// A hole with no exterior ring is taken as an exterior ring of its own.
				exteriors.add(h);
				holes.add(new ArrayList<Integer>());
			} else {
				holes.get(owner).add(h);
			}
		}
		int[] elemInfo = new int[3 * parts.length];
		double[] ordinates = new double[vertices.length];
		int element = 0;
		int position = 0;
		for (int e = 0; e < exteriors.size(); e++) {
			List<Integer> rings = new ArrayList<Integer>(holes.get(e));
			rings.add(0, exteriors.get(e));
			for (int r : rings) {
				elemInfo[3 * element] = position + 1;
				elemInfo[3 * element + 1] = r == exteriors.get(e) ? 1003 : 2003;
				elemInfo[3 * element + 2] = 1;
				element++;
				// Copy the ring's vertices in reverse order, but for a hole taken as an exterior ring.
				int end = ringEnd(parts, r, numPoints);
				for (int v = parts[r]; v < end; v++) {
					int from = e < numExteriors ? end - 1 - (v - parts[r]) : v;
					System.arraycopy(vertices, dims * from, ordinates, position, dims);
					position += dims;
				}
			}
		}
		return new SDOGeometry(gtype + (exteriors.size() == 1 ? 3 : 7), srid, elemInfo, ordinates);
	}

	private static int ringEnd(int[] parts, int ring, int numPoints) {
		return ring + 1 < parts.length ? parts[ring + 1] : numPoints;
	}

	/** Twice the signed area of a ring (from vertex start to end, exclusive): negative if clockwise. */
	private static double signedArea(double[] v, int dims, int start, int end) {
		double area = 0;
		for (int i = start; i < end - 1; i++) {
			area += v[dims * i] * v[dims * (i + 1) + 1] - v[dims * (i + 1)] * v[dims * i + 1];
		}
		return area;
	}

	/** Whether the point x, y lies inside the ring, by counting the edges a ray to the right crosses. */
	private static boolean contains(double[] v, int dims, int start, int end, double x, double y) {
		boolean inside = false;
		for (int i = start, j = end - 1; i < end; j = i++) {
			double xi = v[dims * i], yi = v[dims * i + 1], xj = v[dims * j], yj = v[dims * j + 1];
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}
}
