// Stand-in for the vendor's oracle.spatial.geometry.FastJGeometry: a JGeometry prepared for
// repeated spatial predicates, here a JTS PreparedGeometry.
package oracle.spatial.geometry;

import java.util.EnumSet;

import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;

public class FastJGeometry {
  /** The predicates a FastJGeometry is prepared for. */
  public enum FastOp { INSIDE, ANYINTERACT }

  final PreparedGeometry prepared;

  public FastJGeometry(JGeometry geom, double tolerance, EnumSet<FastOp> ops, boolean useIndex) {
    prepared = PreparedGeometryFactory.prepare(geom.toJts());
  }
}
