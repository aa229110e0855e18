package oracle.spatial.util;

/**
 * Shapefile facts written as SQL text for a feature table.
 */
public class ShapefileFeatureJGeom {

	/**
	 * The dimension array of a layer as SQL text: an MDSYS.SDO_DIM_ELEMENT (name, lower bound, upper
	 * bound, tolerance) for X and Y, then one for Z and one for M as dims says. A measure is present
	 * when dims is above 2 and mmax is not NaN; the dimensions left over after X, Y and M are Z.
	 * Example: MDSYS.SDO_DIM_ARRAY(MDSYS.SDO_DIM_ELEMENT('X', 0.0, 10.0, 0.05),
	 * MDSYS.SDO_DIM_ELEMENT('Y', 0.0, 5.0, 0.05)).
	 */
	public static String getDimArray(int dims, String tolerance, String xmin, String xmax, String ymin, String ymax,
			double zmin, double zmax, double mmin, double mmax) {
		// With dims 3 and a real mmax the array is X, Y, M, with no Z.
		boolean hasM = dims > 2 && !Double.isNaN(mmax);
		// dims 4 with M leaves 3 after M, so Z is present. dims 3 with NaN mmax also gives Z.
		boolean hasZ = dims - (hasM ? 1 : 0) > 2;
		String dimArray = "MDSYS.SDO_DIM_ARRAY(" + dimElement("X", xmin, xmax, tolerance)
				+ ", " + dimElement("Y", ymin, ymax, tolerance);
		if (hasZ) {
			dimArray = dimArray + ", " + dimElement("Z", Double.toString(zmin), Double.toString(zmax), tolerance);
		}
		if (hasM) {
			dimArray = dimArray + ", " + dimElement("M", Double.toString(mmin), Double.toString(mmax), tolerance);
		}
		return dimArray + ")";
	}

	private static String dimElement(String name, String lowerBound, String upperBound, String tolerance) {
		// Bounds and tolerance go in unquoted, as given, so they must already be SQL numbers. Only
		// the name is quoted.
		return "MDSYS.SDO_DIM_ELEMENT('" + name + "', " + lowerBound + ", " + upperBound + ", " + tolerance + ")";
	}
}
