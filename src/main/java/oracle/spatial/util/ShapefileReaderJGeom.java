package oracle.spatial.util;

/**
 * Shapefile facts that do not depend on a single record.
 */
public class ShapefileReaderJGeom {

	/**
	 * The number of dimensions of a shape type: 2 for the XY types (null, point, polyline, polygon,
	 * multipoint), 3 for the Z types (pointZ, polylineZ, polygonZ, multipointZ, multipatch) and 2 for
	 * the M types (pointM, polylineM, polygonM, multipointM), plus one for the measure when mMax is
	 * not NaN.
	 */
	public static int getShpDims(int shpType, double mMax) {
		// A NaN Mmax adds no dimension. PolygonZ (15) gives 4 with Mmax 100.0 and 3 with NaN.
		int measure = Double.isNaN(mMax) ? 0 : 1;
		switch (shpType) {
		case 0:
		case 1:
		case 3:
		case 5:
		case 8:
			// The XY types never count a measure, whatever mMax holds.
			return 2;
		case 11:
		case 13:
		case 15:
		case 18:
		case 31:
			return 3 + measure;
		case 21:
		case 23:
		case 25:
		case 28:
			return 2 + measure;
		default:
			throw new IllegalArgumentException("Shape type " + shpType + " is not supported");
		}
	}
}
