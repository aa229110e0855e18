// Stand-in for the vendor's oracle.spatial.geometry.JGeometry: a linear geometry held as the
// SDO_GEOMETRY parts (gtype, srid, point, element info, ordinates). The spatial predicates are
// handed on to JTS (org.locationtech.jts); store makes the STRUCT an SDO_GEOMETRY column holds.
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

public class JGeometry {
  static final GeometryFactory FACTORY = new GeometryFactory();

  private final int gtype;
  private final int srid;
  private final double[] point;     // SDO_POINT: x, y (, z); null when the ordinates hold the shape
  private final int[] elemInfo;
  private final double[] ordinates;

  /** A two-dimensional point. */
  public JGeometry(double x, double y, int srid) {
    this(2001, srid, new double[] { x, y }, null, null);
  }

  /** A three-dimensional point. */
  public JGeometry(double x, double y, double z, int srid) {
    this(3001, srid, new double[] { x, y, z }, null, null);
  }

  /** A geometry given by its element info triplets (offset, etype, interpretation) and ordinates. */
  public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
    this(gtype, srid, null, elemInfo, ordinates);
  }

  private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
    this.gtype = gtype;
    this.srid = srid;
    this.point = point;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  /** A polygon of one ring. */
  public static JGeometry createLinearPolygon(double[] coords, int dim, int srid) {
    return createLinearPolygon(new Object[] { coords }, dim, srid);
  }

  /** A polygon of several rings (double[] each), the first the exterior one. */
  public static JGeometry createLinearPolygon(Object[] coords, int dim, int srid) {
    int[] info = new int[3 * coords.length];
    int length = 0;
    for (int i = 0; i < coords.length; i++) {
      info[3 * i] = length + 1;
      info[3 * i + 1] = i == 0 ? 1003 : 2003;
      info[3 * i + 2] = 1;
      length += ((double[]) coords[i]).length;
    }
    double[] ords = new double[length];
    for (int i = 0; i < coords.length; i++) {
      double[] ring = (double[]) coords[i];
      System.arraycopy(ring, 0, ords, info[3 * i] - 1, ring.length);
    }
    return new JGeometry(dim * 1000 + 3, srid, info, ords);
  }

  public int getSRID() {
    return srid;
  }

  /** The coordinates of a point geometry, or null. */
  public double[] getPoint() {
    return point == null ? null : point.clone();
  }

  public double[] getOrdinatesArray() {
    return ordinates;
  }

  /** The ordinates of each element, a new array each. */
  public Object[] getOrdinatesOfElements() {
    if (elemInfo == null)
      return point == null ? new Object[0] : new Object[] { point.clone() };
    Object[] parts = new Object[elemInfo.length / 3];
    for (int i = 0; i < parts.length; i++) {
      int end = 3 * i + 3 < elemInfo.length ? elemInfo[3 * i + 3] - 1 : ordinates.length;
      parts[i] = Arrays.copyOfRange(ordinates, elemInfo[3 * i] - 1, end);
    }
    return parts;
  }

  /** This stand-in's geometries have no arcs: an equal linear geometry. */
  public JGeometry densifyArcs(double arcTolerance) {
    return new JGeometry(gtype, srid, point == null ? null : point.clone(),
                         elemInfo == null ? null : elemInfo.clone(),
                         ordinates == null ? null : ordinates.clone());
  }

  /** Whether this geometry lies inside the given one (JTS contains). */
  public boolean isInside(FastJGeometry container, double tolerance) {
    // The tolerance is ignored in this stub, so JTS compares exact coordinates, while Oracle's
    // JGeometry tests within the tolerance.
    return container.prepared.contains(toJts());
  }

  /** Whether this geometry and the given one intersect (JTS intersects). */
  public boolean anyInteract(FastJGeometry other, double tolerance) {
    return other.prepared.intersects(toJts());
  }

  /**
   * The SDO_GEOMETRY value: attributes SDO_GTYPE, SDO_SRID (null for 0), SDO_POINT (an
   * SDO_POINT_TYPE STRUCT of x, y, z, or null), SDO_ELEM_INFO (int[]) and SDO_ORDINATES (double[]).
   */
  public static STRUCT store(JGeometry geom, Connection conn) throws SQLException {
    STRUCT pt = null;
    if (geom.point != null)
      pt = new STRUCT("MDSYS.SDO_POINT_TYPE", new Object[] { new NUMBER(geom.point[0]),
        new NUMBER(geom.point[1]), geom.point.length > 2 ? new NUMBER(geom.point[2]) : null });
    return new STRUCT("MDSYS.SDO_GEOMETRY", new Object[] { new NUMBER(geom.gtype),
      geom.srid == 0 ? null : new NUMBER(geom.srid), pt, geom.elemInfo, geom.ordinates });
  }

  int dimension() {
    return gtype / 1000 > 0 ? gtype / 1000 : 2;
  }

  private Coordinate[] coordinates(double[] ords, boolean ring) {
    int dim = dimension();
    List<Coordinate> list = new ArrayList<Coordinate>();
    for (int i = 0; i + dim <= ords.length; i += dim)
      list.add(dim > 2 ? new Coordinate(ords[i], ords[i + 1], ords[i + 2]) : new Coordinate(ords[i], ords[i + 1]));
    if (ring && !list.get(0).equals2D(list.get(list.size() - 1)))
      list.add(list.get(0).copy());
    return list.toArray(new Coordinate[0]);
  }

  /** This geometry as a JTS one: a point, a line string, or polygons from 1003/2003 rings. */
  Geometry toJts() {
    if (point != null)
      return FACTORY.createPoint(new Coordinate(point[0], point[1]));
    Object[] parts = getOrdinatesOfElements();
    switch (gtype % 10) {
    case 1:
      return FACTORY.createPoint(coordinates((double[]) parts[0], false)[0]);
    case 2:
      return FACTORY.createLineString(coordinates((double[]) parts[0], false));
    default:
      List<Polygon> polygons = new ArrayList<Polygon>();
      LinearRing shell = null;
      List<LinearRing> holes = new ArrayList<LinearRing>();
      for (int i = 0; i <= parts.length; i++) {
        boolean exterior = i == parts.length || elemInfo[3 * i + 1] != 2003;
        if (exterior && shell != null) {
          polygons.add(FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0])));
          holes.clear();
        }
        if (i == parts.length)
          break;
        LinearRing ring = FACTORY.createLinearRing(coordinates((double[]) parts[i], true));
        if (exterior)
          shell = ring;
        else
          holes.add(ring);
      }
      return polygons.size() == 1 ? polygons.get(0)
        : FACTORY.createMultiPolygon(polygons.toArray(new Polygon[0]));
    }
  }
}
