// Stand-in for the database's call spec of TIN2Contours.generateContours(STRUCT, String, long,
// double[], STRUCT, String): it maps the SQL number array to the double[] argument, which H2
// cannot pass to a primitive array parameter itself. Reached through alias GENERATE_CONTOURS.
package hostdb;

import java.sql.SQLException;

import oracle.spatial.util.TIN2Contours;
import oracle.sql.STRUCT;

public class CallSpecs {
  public static void generateContours(STRUCT inputTIN, String inputTableName, long objId,
                                      Double[] contourElevations, STRUCT queryGeometry,
                                      String outputTableName) throws SQLException {
    double[] elevations = new double[contourElevations.length];
    for (int i = 0; i < elevations.length; i++)
      elevations[i] = contourElevations[i];
    TIN2Contours.generateContours(inputTIN, inputTableName, objId, elevations, queryGeometry, outputTableName);
  }
}
