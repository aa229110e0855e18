/*
 * Generates contour lines from a triangulated irregular network stored in the database and writes
 * them to a new table. The main generateContours reads blocks of points and triangles returned by
 * sdo_tin_pkg.clip_tin. For each triangle and each requested elevation, it computes the segment
 * where the triangle crosses that level. Each segment becomes a two-point Contour, and
 * ContoursAtElevation joins it to the contours that end or start on the same triangle edge, so
 * polylines grow as neighbouring triangles are read. After all blocks are read, each level's
 * contours are sorted by top point, turned into 3D line geometries, inserted, and committed; the
 * other two overloads only build the elevation list and delegate.
 */
package oracle.spatial.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.type.SdoNumberArray;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
   Contour generation.
*/
public class TIN2Contours
{

  /**
   * A polyline at one elevation, made of triangle-crossing segments. Each end carries the tag of
   * the triangle edge it lies on, so two contours can be joined only where one ends on the edge
   * where the other starts. The top point index drives the sort order and the start of closed
   * rings.
   */
  private static class Contour implements Comparable
  {

    private Vector<double[]> m_coords;
    private int              m_topPointIndex; // index in m_coords of the "top" point of the contour
    /**
     * Tag of the edge the first vertex lies on; ContoursAtElevation uses it as the key for
     * contours that another segment may be prepended to.
     */
    private String           m_firstVertexTag;  
    /**
     * Tag of the edge the last vertex lies on; the key for contours that another segment may be
     * appended to.
     */
    private String           m_lastVertexTag;
    
    public Contour ( int    firstEdgeFromRow,
		     int    firstEdgeFromCol, 
		     int    firstEdgeToRow, 
		     int    firstEdgeToCol,
		     double firstPtX,
		     double firstPtY,
		     double firstPtZ,
		     int    lastEdgeFromRow,
		     int    lastEdgeFromCol, 
		     int    lastEdgeToRow, 
		     int    lastEdgeToCol,
		     double lastPtX,
		     double lastPtY,
		     double lastPtZ)
    {
      m_coords = new Vector<double[]>();
      m_coords.add(new double[] { firstPtX, firstPtY, firstPtZ });
      m_coords.add(new double[] { lastPtX, lastPtY, lastPtZ });
      m_firstVertexTag = getEdgeTag(firstEdgeFromRow, firstEdgeFromCol, firstEdgeToRow, firstEdgeToCol);
      m_lastVertexTag  = getEdgeTag(lastEdgeFromRow,  lastEdgeFromCol,  lastEdgeToRow,  lastEdgeToCol);
      
      /* Compute the "top point" index (0 or 1) to put into m_topPointIndex.
	 We define "top" as "higher y value" and, in case of ties, "higher x value".
      */
      m_topPointIndex = getTopPointIndex(firstPtX, firstPtY, lastPtX, lastPtY) - 1;   
    }

    /**
     * Returns 1 when the first point is higher, else 2, with y compared before x. Example: (0,5)
     * against (3,5) ties on y, and the second x is larger, so the answer is 2. Identical points
     * also give 2, so a tie favours the second argument.
     */
    private static int getTopPointIndex(double onePtX,
					double onePtY,
					double otherPtX,
					double otherPtY)
    {
      if (onePtY > otherPtY) 
	{
	  return 1;
	}
      else if (onePtY < otherPtY)
	{
	  return 2;
	}
      else if (onePtX > otherPtX)
	{
	  return 1;
	}
      else if (onePtX < otherPtX)
	{
	  return 2;
	}
      else
	{
	  // Same point.
	  return 2;
	}
    }

    /**
     * Orders contours by their top points, ascending y and then ascending x, using the same rule
     * as getTopPointIndex. The TreeSet in getSortedContours relies on this order.
     */
    public int compareTo(Object other)
    {
      Contour otherContour = (Contour)other;
      
      if (this.m_coords.get(m_topPointIndex)[1] > otherContour.m_coords.get(otherContour.m_topPointIndex)[1])
	{
	  return 1;
	}
      else if (this.m_coords.get(m_topPointIndex)[1] < otherContour.m_coords.get(otherContour.m_topPointIndex)[1])
	{
	  return -1;
	}
      else if (this.m_coords.get(m_topPointIndex)[0] > otherContour.m_coords.get(otherContour.m_topPointIndex)[0])
	{
	  return 1;
	}
      else if (this.m_coords.get(m_topPointIndex)[0] < otherContour.m_coords.get(otherContour.m_topPointIndex)[0])
	{
	  return -1;	  
	}
      else
	{
	  return 0;
	}
    }

    /**
     * Builds "row:col", e.g. row 4, col 7 gives "4:7". The same string keys the point lookup table
     * built in generateContours.
     */
    private static String getPointTag(int row, int col)
    {
      return row + ":" + col;
    }

    /*
      edgeFromRow:edgeFromCol-edgeToRow:edgeToCol
      
      The lower point is always put first, so that an edge gets the same tag
      regardless of its direction.  In case the row/col of the "to" point is lower
      than the row/col of the "from" point, they are flipped around.
    */
    private static String getEdgeTag(int fromRow, int fromCol, int toRow, int toCol)
    {
      boolean lowerPointFirst;
      if (toRow < fromRow)
	{
	  lowerPointFirst = true;
	}
      else if ((fromRow == toRow) && (toCol < fromCol))
	{
	  lowerPointFirst = true;
	}
      else
	{
	  lowerPointFirst = false;
	}
      
      return (lowerPointFirst) 
	? 
	getPointTag(toRow, toCol) + "-" + getPointTag(fromRow, fromCol) 
	:
	getPointTag(fromRow, fromCol) + "-" + getPointTag(toRow, toCol);
    }
    
    /**
     * Joins otherContour onto the end of this one. Precondition: this contour's last edge tag
     * equals the other's first tag. The other's coordinate list is changed in place, since its
     * first point is removed.
     */
    public void appendContour(Contour otherContour)
    {
      // Check "top point".
      if (getTopPointIndex(m_coords.get(m_topPointIndex)[0],
			   m_coords.get(m_topPointIndex)[1],
			   otherContour.m_coords.get(otherContour.m_topPointIndex)[0],
			   otherContour.m_coords.get(otherContour.m_topPointIndex)[1])
	  == 2)
	{
	  // The other's points will follow this contour's points, minus its first point, so its index
	  // k moves to size + k - 1. Example: 3 points here, and the other's top at index 1, gives
	  // index 3 in the joined list of 4 points.
	  m_topPointIndex = otherContour.m_topPointIndex + this.m_coords.size() - 1;
	}
      // Else m_topPointIndex remains the same.

      // Append points.
      if ( !getLastVertexTag().equals(otherContour.getFirstVertexTag()) )
	{
	  throw new RuntimeException("Concatenated contours do not match.");
	}
      
      // The joined contour now ends where the other one ended, so it takes that end's edge tag.
      m_lastVertexTag = otherContour.getLastVertexTag();
      // The other's first point lies on the same edge as this contour's last point, so keeping
      // both would repeat the vertex.
      otherContour.m_coords.remove(0);
      m_coords.addAll(otherContour.m_coords);
    }

    /**
     * Mirror of appendContour. Precondition: this contour's first tag equals the other's last tag.
     * The other's points go in front, and this contour's own first point is dropped instead.
     */
    public void prependContour(Contour otherContour)
    {
      // Check "top point".
      if (getTopPointIndex(m_coords.get(m_topPointIndex)[0],
			   m_coords.get(m_topPointIndex)[1],
			   otherContour.m_coords.get(otherContour.m_topPointIndex)[0],
			   otherContour.m_coords.get(otherContour.m_topPointIndex)[1])
	  == 2)
	{
	  // The other's points keep their positions at the front, so its top index carries over
	  // unchanged.
	  m_topPointIndex = otherContour.m_topPointIndex;
	}
      else
	{
	  // This contour loses its first point and gains the other's points in front, so its index
	  // shifts by other.size - 1. Example: top at 2 here, and the other has 2 points: the index
	  // becomes 3 in the joined list of 4.
	  m_topPointIndex = m_topPointIndex + otherContour.m_coords.size() - 1;
	}
      
      // Prepend points.
      if ( !getFirstVertexTag().equals(otherContour.getLastVertexTag()) )
	{
	  throw new RuntimeException("Concatenated contours do not match.");
	}

      m_firstVertexTag = otherContour.getFirstVertexTag();
      m_coords.remove(0);
      m_coords.addAll(0, otherContour.m_coords);
    }

    public String getFirstVertexTag()
    {
      return m_firstVertexTag;
    }

    public String getLastVertexTag()
    {
      return m_lastVertexTag;
    }

    /**
     * True when the first and last vertices share x and y exactly. That happens when a contour has
     * been joined back onto its own start.
     */
    public boolean isClosed()
    {
      int n = m_coords.size() - 1;
      return 
	m_coords.get(0)[0] == m_coords.get(n)[0] && 
	m_coords.get(0)[1] == m_coords.get(n)[1];
    }

    /**
     * Builds a 3D line geometry with one x, y, z triple per vertex, each rounded to 5 decimal
     * places. A closed contour is rotated to start and end at its top point, and an open one keeps
     * its order.
     */
    public JGeometry getGeom()
    {
      // start index depends on whether we have a linear ring or a linestring
      int startIndex = isClosed() ? m_topPointIndex : 0;

      double[] ordsArray = new double[3*m_coords.size()];
      for (int i =0; i < m_coords.size(); i++)
	{
	  // A closed list repeats its first point at the end, so it holds size-1 distinct points and
	  // the modulo wraps over those. Example: 5 entries with the top at 2 read entries 2, 3, 0, 1,
	  // 2, so the output ends again on the top point.
	  double[] coord = isClosed() ? m_coords.get((i + startIndex) % (m_coords.size()-1)) : m_coords.get(i);

	  // Round to 5 decimal places.
	  ordsArray[3*i+0] = Math.round(coord[0]*100000.0)/100000.0;
	  ordsArray[3*i+1] = Math.round(coord[1]*100000.0)/100000.0;
	  ordsArray[3*i+2] = Math.round(coord[2]*100000.0)/100000.0;	    
	}

      return new JGeometry(
        3002, // 3-dimensional line: x, y and z per vertex
        0,    // SRID
        new int[] { // element info array
	  1, // starting offset
	  2, // etype: linestring
	  1 // interpretation: straight line segments
        },
        ordsArray);
    }
    
    /**
     * Shows the first and last vertices and the vertex count, for diagnostics.
     */
    public String toString()
    {
      return "(" + m_coords.get(0)[0] + ", " + m_coords.get(0)[1] + ", " + m_coords.get(0)[2] + ") - " +
	"(" + m_coords.get(m_coords.size()-1)[0] + ", " + m_coords.get(m_coords.size()-1)[1] + ", " + m_coords.get(m_coords.size()-1)[2] + "), " +
	m_coords.size() + " vertices";
    }

  }

  /**
   * Collects the contours at one elevation. Every contour has one entry keyed by its first tag and
   * one keyed by its last tag, so each new segment can find in constant time a contour it
   * continues or leads into.
   */
  private static class ContoursAtElevation
  {
    private final double m_elevation;
    private HashMap<String, Contour> m_contoursByFirstTag;
    private HashMap<String, Contour> m_contoursByLastTag;
    
    public ContoursAtElevation(double elevation)
    {
      m_elevation = elevation;
      m_contoursByFirstTag = new HashMap<String, Contour>();
      m_contoursByLastTag = new HashMap<String, Contour>();
    }
        
    public double getElevation()
    {
      return m_elevation;
    }
    
    /**
     * Four cases. If a contour ends where the segment starts and a different one starts where it
     * ends, all three merge into the first. If only the first match exists, the segment is
     * appended. If only the second exists, it is prepended. If neither exists, it becomes a new
     * contour. When both lookups return the same contour, the segment closes a ring and takes the
     * append branch.
     */
    public void addContour(Contour contour)
    {
      Contour c1 = m_contoursByLastTag.get(contour.getFirstVertexTag());
      Contour c2 = m_contoursByFirstTag.get(contour.getLastVertexTag());

      if (c1 != null)
	{
	  if (c2 != null && c1 != c2)
	    {
	      // The second contour is absorbed into c1, so both of its map entries go away. c1 keeps
	      // its first-tag entry, and its last tag is re-keyed below.
	      m_contoursByFirstTag.remove(c2.getFirstVertexTag());
	      m_contoursByLastTag.remove(c2.getLastVertexTag());
	      
	      m_contoursByLastTag.remove(c1.getLastVertexTag());

	      c1.appendContour(contour);
	      c1.appendContour(c2);

	      m_contoursByLastTag.put(c1.getLastVertexTag(), c1);
	    }
	  else
	    {
	      // Re-keying is needed because appending changes c1's last tag; the old key would point
	      // at an end that no longer exists.
	      m_contoursByLastTag.remove(c1.getLastVertexTag());

	      c1.appendContour(contour);
	      m_contoursByLastTag.put(c1.getLastVertexTag(), c1);
	    }
	}
      else if (c2 != null)
	{
	  m_contoursByFirstTag.remove(c2.getFirstVertexTag());

	  c2.prependContour(contour);

	  m_contoursByFirstTag.put(c2.getFirstVertexTag(), c2);
	}
      else
	{
	  m_contoursByFirstTag.put(contour.getFirstVertexTag(), contour);
	  m_contoursByLastTag.put(contour.getLastVertexTag(), contour);
	}

      // After each case, both maps should hold one entry per contour. A size mismatch means a join
      // went wrong, so processing stops.
      if (m_contoursByFirstTag.size() != m_contoursByLastTag.size())
	{
	  throw new RuntimeException("Different hashmap sizes (1)");
	}
    }

    public Iterator<Contour> getContours()
    {
      return m_contoursByFirstTag.values().iterator(); 
    }    

    /**
     * A new TreeSet is built on each call, in compareTo order: ascending top point y, then x.
     */
    public Iterator<Contour> getSortedContours()
    {
      // Need to copy to a Treeset.
      TreeSet<Contour> sortedContours = new TreeSet<Contour>( m_contoursByFirstTag.values() );
      return sortedContours.iterator();
    }    

  }

  /**
   * The list of elevation levels, kept in the order they were added, which is the order of the
   * requested elevations.
   */
  private static class Contours 
  {
    private Vector<ContoursAtElevation> m_contours;
    
    public Contours() 
    { 
      m_contours = new Vector<ContoursAtElevation>(); 
    }

    public void addContoursAtElevation(ContoursAtElevation ae)
    {
      m_contours.add(ae);
    }

    /**
       Iterator over ContoursAtElevation!
    */
    public Iterator<ContoursAtElevation> getContours()
    {
      return m_contours.iterator();
    }

  }

  /**
   * P1 is above the level, and P2 and P3 are below. The segment runs from the crossing on edge
   * P1-P2 to the crossing on edge P1-P3, the reverse of addContourOneBelowTwoAbove.
   */
  private static void addContourOneAboveTwoBelow(ContoursAtElevation contours,
						 int p1Row, 
						 int p1Col, 
						 double[] p1, 
						 int p2Row, 
						 int p2Col,
						 double[] p2,
						 int p3Row,
						 int p3Col,
						 double[] p3,
						 double contourHeight)
  {
    // Fraction of the way from P1 to the other vertex at which the level is reached. Example: z1 =
    // 120, z2 = 100 and a level of 110 give 0.5, the midpoint. The denominator is never zero here,
    // because the two vertices lie on opposite sides of the level.
    double p1top2 = (contourHeight-p1[2]) / (p2[2]-p1[2]);
    double p1top3 = (contourHeight-p1[2]) / (p3[2]-p1[2]);
    double linePoint12X = p1[0] + p1top2 * (p2[0]-p1[0]);
    double linePoint13X = p1[0] + p1top3 * (p3[0]-p1[0]);
    double linePoint12Y = p1[1] + p1top2 * (p2[1]-p1[1]);
    double linePoint13Y = p1[1] + p1top3 * (p3[1]-p1[1]);
    Contour contour = new Contour(p1Row, p1Col, p2Row, p2Col, linePoint12X, linePoint12Y, contourHeight,
				  p1Row, p1Col, p3Row, p3Col, linePoint13X, linePoint13Y, contourHeight);
    contours.addContour(contour);
  }

  /*
    Given a triangle, point P1 of which is below the contour plane, while the other
    2 points are above it, construct the line segment where the triangle intersects
    the plane.  The segment runs from the point on edge P1-P3 to the point on edge P1-P2.
  */
  private static void addContourOneBelowTwoAbove(ContoursAtElevation contours, 
						 int p1Row, 
						 int p1Col, 
						 double[] p1, 
						 int p2Row, 
						 int p2Col,
						 double[] p2,
						 int p3Row,
						 int p3Col,
						 double[] p3,
						 double contourHeight)
  {
    double p1top2 = (contourHeight - p1[2]) / (p2[2]-p1[2]);
    double p1top3 = (contourHeight - p1[2]) / (p3[2]-p1[2]);
    double linePoint12X = p1[0] + p1top2 * (p2[0]-p1[0]);
    double linePoint13X = p1[0] + p1top3 * (p3[0]-p1[0]);
    double linePoint12Y = p1[1] + p1top2 * (p2[1]-p1[1]);
    double linePoint13Y = p1[1] + p1top3 * (p3[1]-p1[1]);
    
    Contour contour = new Contour(p1Row, p1Col, p3Row, p3Col, linePoint13X, linePoint13Y, contourHeight,
				  p1Row, p1Col, p2Row, p2Col, linePoint12X, linePoint12Y, contourHeight);
    contours.addContour(contour);
  }

  /**
   * Creates outputTableName, reads the TIN clipped by queryGeometry, builds the contours for every
   * elevation in contourElevations, and inserts them with consecutive ids from 0. It must run in
   * this order: table creation, then all reading, then all inserts, because contours can keep
   * growing until the last block is read.
   */
  public static void generateContours(STRUCT inputTIN,
				      String inputTableName, 
				      long   objId,
				      double[] contourElevations,
				      STRUCT queryGeometry,
				      String outputTableName)
    throws SQLException
  {
    Contours finalContours = new Contours();

    // Vertices exactly on a contour level are raised by this amount while being read. The crossing
    // tests then see each vertex as strictly above or below.
    double EPSILON = 0.000001;

    HashSet elevationsHash = new HashSet();
    for (int i=0; i<contourElevations.length; i++)
      {
    	elevationsHash.add(new Double(contourElevations[i]));
    	finalContours.addContoursAtElevation(new ContoursAtElevation(contourElevations[i]));
      }

    // All statements run on the connection that the input TIN object came from.
    OracleConnection conn = inputTIN.getInternalConnection();

    OraclePreparedStatement findStmt = null;
    OraclePreparedStatement insertStmt = null;

    {
      String tinContoursTableDDL =
	"create table " + Util.enquoteTableName(conn, outputTableName) + " (\n" + 
	"  contour_id number,\n" + 
	"  elevation  number,\n" +
	"  contour    sdo_geometry,\n" +
	"  constraint " + Util.enquoteNameSQLName(conn, outputTableName+"_pk") + " primary key (contour_id)" +
	")";

      // The statement is closed even if the create fails, for example when the table already
      // exists.
      OraclePreparedStatement createStmt = (OraclePreparedStatement)conn.prepareStatement(tinContoursTableDDL);
      try {
        createStmt.executeUpdate();
      } finally {
        createStmt.close();
      }
    }

    {
      String findStmtText = 
	"select\n" +
	"  blk_id,\n" +
	"  num_points,\n" +
	"  points,\n" +
	"  num_triangles,\n" +
	"  triangles\n" +
	"from table(\n" +
	"  sdo_tin_pkg.clip_tin(\n" +
	"    inp => :inp,\n" +
	"    qry => :qry,\n" +
	"    qry_min_res => 0,\n" +
	"    qry_max_res => 1))\n" +
	"order by\n" +
	"  obj_id,\n" +
	"  blk_id";

      // Each row of the clipped result carries one block of points and triangles; the rows are
      // ordered by obj_id and then blk_id.
      findStmt = (OraclePreparedStatement)conn.prepareStatement(findStmtText);
      findStmt.setSTRUCT(1, inputTIN);
      findStmt.setSTRUCT(2, queryGeometry);
    }

    ResultSet results = findStmt.executeQuery();
    while (results.next())
      {
	long blkId = results.getLong(1);
	long nbrPoints = results.getLong(2);
	long nbrTriangles = results.getLong(4);

	BLOB pointsBlob    = (BLOB)results.getBlob(3);
	BLOB trianglesBlob = (BLOB)results.getBlob(5);

	byte[] pointsBlobBytes    = pointsBlob.getBytes(1, (int)pointsBlob.length());
	byte[] trianglesBlobBytes = trianglesBlob.getBytes(1, (int)trianglesBlob.length());
	
	pointsBlob.close();
	trianglesBlob.close();

	ByteArrayInputStream pointsBlobByteStream    = new ByteArrayInputStream(pointsBlobBytes);
	ByteArrayInputStream trianglesBlobByteStream = new ByteArrayInputStream(trianglesBlobBytes);
	
	DataInputStream pointsDataIn    = new DataInputStream(pointsBlobByteStream);
	DataInputStream trianglesDataIn = new DataInputStream(trianglesBlobByteStream);

	// Each point takes 32 bytes: three 8-byte doubles (x, y, z) and two 4-byte ints (row, col).
	// Example: 10 points must give 320 bytes. Each triangle takes 24 bytes: six ints, a row and
	// col per vertex.
	if (pointsBlobBytes.length != nbrPoints * 32)
	  {
	    throw new RuntimeException("POINTS BLOB for obj_id = " + objId + ", blk_id = " + blkId + " has length " + pointsBlobBytes.length + " bytes, expected #pts * 32 = " + nbrPoints + " * 32 = " + nbrPoints*32 + ".");
	  }

	if (trianglesBlobBytes.length != nbrTriangles * 24)
	  {
	    throw new RuntimeException("TRIANGLES BLOB for obj_id = " + objId + ", blk_id = " + blkId + " has length " + trianglesBlobBytes.length + " bytes, expected #trs * 24 = " + nbrTriangles + " * 24 = " + nbrTriangles*24 + ".");
	  }


	try {
	  // 
	  // Read points.
	  //
	  {
	    long ptsRead = 0;
	    // Read point coordinates and indices.
	    HashMap pointsHash = new HashMap();
	    while (ptsRead < nbrPoints)
	      {
		{
		  // DataInputStream reads the values big-endian, in the order x, y, z, row, col.
		  double lon = pointsDataIn.readDouble();
		  double lat = pointsDataIn.readDouble();
		  double elev = pointsDataIn.readDouble();
		  
		  // Nudge elevation if it matches one of the query elevations.
		  if (elevationsHash.contains(new Double(elev))) {
		    elev += EPSILON;
		  }
		  
		  int    row = pointsDataIn.readInt();
		  int    col = pointsDataIn.readInt();
		  
		  pointsHash.put(Contour.getPointTag(row, col), new double[] { lon, lat, elev });
		  ptsRead++; 
		  
		} // for one point
	      } // end points
	    
	    //
	    // Read triangles.
	    //

	    long trsRead = 0;
	    while (trsRead < nbrTriangles)
	      {
		{
		  { // for one triangle
		    int row1 = trianglesDataIn.readInt();
		    int col1 = trianglesDataIn.readInt();
		    int row2 = trianglesDataIn.readInt();
		    int col2 = trianglesDataIn.readInt();
		    int row3 = trianglesDataIn.readInt();
		    int col3 = trianglesDataIn.readInt();
		
		    // The triangle names its vertices by row and col, which are resolved through the point
		    // table of this block.
		    double[] p1 = (double [])pointsHash.get(Contour.getPointTag(row1, col1));
		    double[] p2 = (double [])pointsHash.get(Contour.getPointTag(row2, col2));
		    double[] p3 = (double [])pointsHash.get(Contour.getPointTag(row3, col3));
		    
		    Iterator<ContoursAtElevation> elevationIterator = finalContours.getContours();
		    while (elevationIterator.hasNext())
		      {
		        ContoursAtElevation elevationContours = elevationIterator.next();

		        double contourHeight = elevationContours.getElevation();
		    
		        if (  (p1[2] == contourHeight)
			  ||  (p2[2] == contourHeight)
			  ||  (p3[2] == contourHeight) )
			  {
			    // After the nudge no vertex should sit exactly on a level. An exact match would
			    // leave a vertex neither above nor below, which the cases below do not handle.
			    throw new RuntimeException("Point elevation exception");
			  }

		        // A segment exists only when the vertices are split one against two. The vertices
		        // are always passed as a rotation of 1, 2, 3, so the triangle's winding is kept.
		        // Together with the opposite segment directions of the two helpers, this is how
		        // neighbouring segments meet end to start.
		        if (p1[2] < contourHeight)
			  {
			    if (p2[2] < contourHeight) // Both p1 and p2 are below the contour.
			      {
			        if (p3[2] > contourHeight) // p3 is above the contour.
			  	  {
				    addContourOneAboveTwoBelow(elevationContours,
							       row3, col3, p3, row1, col1, p1, row2, col2, p2, contourHeight);
				  }
			      }
			    else if (p2[2] > contourHeight) // p1 is below the contour, p2 is above.
			      {
			        if (p3[2] < contourHeight) // p3 is also below.
			  	  {
				    addContourOneAboveTwoBelow(elevationContours,
							       row2, col2, p2, row3, col3, p3, row1, col1, p1, contourHeight);
				  }
			        else if (p3[2] > contourHeight) // p3 is above the contour.
			  	  {
				    addContourOneBelowTwoAbove(elevationContours,
							       row1, col1, p1, row2, col2, p2, row3, col3, p3, contourHeight);
				  }
			      }
			  }
		        else if (p1[2] > contourHeight) // p1 is above the contour.
			  {
			    if (p2[2] < contourHeight) // p1 is above, p2 is below the contour.
			      {
			        if (p3[2] < contourHeight) // p3 is also below.
			  	  {
				    addContourOneAboveTwoBelow(elevationContours,
							       row1, col1, p1, row2, col2, p2, row3, col3, p3, contourHeight);
				  }
			        else if (p3[2] > contourHeight) // p1 is above, p2 is below, p3 is above.
			  	  {
				    addContourOneBelowTwoAbove(elevationContours,
							       row2, col2, p2, row3, col3, p3, row1, col1, p1, contourHeight);
				  }
			      }
			    else if (p2[2] > contourHeight) // Both p1 and p2 are above the contour.
			      {
			        if (p3[2] < contourHeight) // p3 is below the contour, p1 and p2 are above it.
			  	  {
				    addContourOneBelowTwoAbove(elevationContours,
							       row3, col3, p3, row1, col1, p1, row2, col2, p2, contourHeight);
				  }
			        else if (p3[2] > contourHeight) // p3 is also above the contour.
			  	  {
				    // no intersections
				  }
			      }
			  }
		      } // for each contour elevation
		  } // for one triangle
		}
		// Counting triangles, not bytes, ends the loop once the length check above has matched the
		// expected count.
		trsRead++;
	      } // end triangles
	  }
	} catch (IOException ioErr) 
	  {
	    // Wraps read errors unchecked; with the length checks done first, the streams hold exactly
	    // the bytes needed.
	    throw new RuntimeException(ioErr);
	  }
      } // for one block (not necessarily a block, just a bunch of points and triangles)

    results.close();
    findStmt.close();

    {
      String tinContoursTableInsertSql = 
	"insert into " + Util.enquoteTableName(conn, outputTableName) + " (\n" +
	"  contour_id,\n" +
	"  elevation,\n" +
	"  contour)\n" +
	"values (\n" +
	"  :contour_id,\n" +
	"  :elevation,\n" +
	"  :contour)";
	
      insertStmt = (OraclePreparedStatement)conn.prepareStatement(tinContoursTableInsertSql);
    }

    {
      Iterator<ContoursAtElevation> elevationIterator = finalContours.getContours(); /* iterator over ContoursAtElevation*/
      // The ids serve as the table's primary key. They run on across all elevations, so every row
      // gets a different id.
      long contourId = 0L;
      while (elevationIterator.hasNext())
	{
	  ContoursAtElevation elevationContours = elevationIterator.next();
	  
	  double contourHeight = elevationContours.getElevation();
	  Iterator<Contour> contourIterator = elevationContours.getSortedContours(); //iterator over Contours at a given elevation
	  while (contourIterator.hasNext())
	    {
	      Contour contour = contourIterator.next();
	      JGeometry jgeom = contour.getGeom();
	      
	      insertStmt.setLong(1, contourId++);
	      insertStmt.setDouble(2, contourHeight);
	      // JGeometry.store converts the geometry into a database object on the same connection.
	      insertStmt.setObject(3, JGeometry.store(jgeom, conn));
	      insertStmt.executeUpdate();
	    } // for all contours at one elevation
	} // while ( still more contour levels )
      insertStmt.close();
    }

    // Commits the inserted rows on the connection that the TIN was read from.
    conn.commit();

  } // generateContours

  /**
   * Converts the database elevation array to doubles one element at a time, keeping its order, and
   * delegates.
   */
  public static void generateContours(STRUCT inputTIN,
				      String inputTableName, 
				      NUMBER objIdNumber,
				      SdoNumberArray contourElevationsArray,
				      STRUCT queryGeometry,
				      String outputTableName)
    throws SQLException
  {
    // Within this class, objId appears only in the error messages about blob lengths.
    long objId = objIdNumber.longValue();
    
    NUMBER[] contourElevationsNumbers = contourElevationsArray.getArray();
    double[] contourElevations = new double[contourElevationsNumbers.length];
    for (int i = 0; i < contourElevations.length; i++)
      {
    	contourElevations[i] = contourElevationsNumbers[i].doubleValue();
      }
    
    generateContours(inputTIN, 
    	inputTableName, 
    	objId,
    	contourElevations,
    	queryGeometry,
    	outputTableName);
  }

  /**
   * Builds evenly spaced elevations from start to end inclusive and delegates.
   */
  public static void generateContours(STRUCT inputTIN,
				      String inputTableName, 
				      NUMBER objIdNumber,
				      NUMBER contourStartNumber,
				      NUMBER contourStepNumber,
				      NUMBER contourEndNumber,
				      STRUCT queryGeometry,
				      String outputTableName)
    throws SQLException
  {
    long objId = objIdNumber.longValue();
    
    double contourStart = contourStartNumber.doubleValue();
    double contourEnd   = contourEndNumber.doubleValue();
    double contourStep  = contourStepNumber.doubleValue();
    
    double[] contourElevations = null;
  
    {
      // Example: start 100, step 10 and end 150 give floor(50 / 10) + 1 = 6 elevations, 100
      // through 150. The 1e-9 absorbs the rounding of a decimal step: 0.3 / 0.1 is 2.9999999999999996.
      int nConstElevs = ((int)Math.floor(
		  	((contourEnd - contourStart) / contourStep) + 1e-9)) + 1;
      contourElevations = new double[nConstElevs];
      
      for (int constElevNo = 0; constElevNo < nConstElevs; constElevNo++)
        {
          // Each value is computed from start rather than by adding step repeatedly, so rounding
          // errors do not build up along the list.
          contourElevations[constElevNo] = contourStart + constElevNo * contourStep;
        }
    }

    generateContours(inputTIN, 
	 inputTableName, 
	 objId,
	 contourElevations,
	 queryGeometry,
	 outputTableName);
      
  }

}
