package oracle.spatial.util;

/**
 * A geometry in the parts of an SDO_GEOMETRY: the type (DLTT: D dimensions, L the position of the
 * measure or 0, TT 1 point, 2 line, 3 polygon, 5 multipoint, 6 multiline, 7 multipolygon; 0 for no
 * geometry), the SRID, the element info triplets (starting offset from 1, element type,
 * interpretation) and the ordinates, one vertex after another.
 */
public class SDOGeometry {

	private final int gtype;
	private final int srid;
	private final int[] elemInfo;
	private final double[] ordinates;

	public SDOGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
		this.gtype = gtype;
		this.srid = srid;
		this.elemInfo = elemInfo;
		this.ordinates = ordinates;
	}

	/**
	 * The geometry as a GeoJSON geometry object, or null when there is none. Positions hold X, Y and
	 * Z when there is one. Each exterior ring (etype 1003) starts a polygon and the interior rings
	 * (2003) after it are its holes. Example: {"type":"Point","coordinates":[1.0,2.0]}.
	 */
	public String toGeoJson() {
		// The last two digits hold TT: 3007 % 100 = 7.
		int type = gtype % 100;
		// Gives the JSON text null for an empty geometry or a TT of 00.
		if (gtype == 0 || type == 0) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		switch (type) {
		case 1:
			sb.append("{\"type\":\"Point\",\"coordinates\":");
			appendPosition(sb, 0);
			break;
		case 2:
			sb.append("{\"type\":\"LineString\",\"coordinates\":");
			// Lines and multipoints take all ordinates as one position list.
			appendPositions(sb, 0, ordinates.length);
			break;
		case 5:
			sb.append("{\"type\":\"MultiPoint\",\"coordinates\":");
			appendPositions(sb, 0, ordinates.length);
			break;
		case 6:
			sb.append("{\"type\":\"MultiLineString\",\"coordinates\":[");
			for (int e = 0; e < elemInfo.length / 3; e++) {
				sb.append(e > 0 ? "," : "");
				// Element offsets are 1-based, so 1 is taken off to get the array index.
				appendPositions(sb, elemInfo[3 * e] - 1, elementEnd(e));
			}
			sb.append("]");
			break;
		case 3:
		case 7:
			// A Polygon's rings are opened by the first 1003 element; a MultiPolygon adds an outer
			// bracket.
			sb.append(type == 3 ? "{\"type\":\"Polygon\",\"coordinates\":" : "{\"type\":\"MultiPolygon\",\"coordinates\":[");
			for (int e = 0; e < elemInfo.length / 3; e++) {
				if (elemInfo[3 * e + 1] == 1003) {
					// Close the polygon before this one, then open the new one.
					sb.append(e > 0 ? "]," : "").append("[");
				} else {
					// Any element not typed 1003 joins the open polygon as another ring.
					sb.append(",");
				}
				appendPositions(sb, elemInfo[3 * e] - 1, elementEnd(e));
			}
			// The last polygon is closed only when there was an element. A multipolygon then
			// closes its outer array.
			sb.append(elemInfo.length > 0 ? "]" : "").append(type == 7 ? "]" : "");
			break;
		default:
			throw new IllegalArgumentException("Geometry type " + gtype + " is not supported");
		}
		return sb.append("}").toString();
	}

	private int elementEnd(int element) {
		// An element ends where the next begins, the last at the array end. With elemInfo
		// {1,1003,1, 11,2003,1}, element 0 covers indices 0 to 9.
		return 3 * (element + 1) < elemInfo.length ? elemInfo[3 * (element + 1)] - 1 : ordinates.length;
	}

	private void appendPositions(StringBuilder sb, int from, int to) {
		sb.append("[");
		// The step is the D digit: 3002 steps by 3 ordinates per position.
		for (int i = from; i < to; i += gtype / 1000) {
			sb.append(i > from ? "," : "");
			appendPosition(sb, i);
		}
		sb.append("]");
	}

	private void appendPosition(StringBuilder sb, int i) {
		sb.append("[").append(ordinates[i]).append(",").append(ordinates[i + 1]);
		// At most X, Y and Z are written; in 4D the fourth ordinate is stepped over.
		if (gtype / 1000 > 2) {
			sb.append(",").append(ordinates[i + 2]);
		}
		sb.append("]");
	}
}
