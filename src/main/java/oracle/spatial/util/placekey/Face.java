package oracle.spatial.util.placekey;

import static java.lang.Math.abs;
import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

import oracle.spatial.geometry.JGeometry;

/**
 * A position on the icosahedron grid: the face number (0 to 19) and the i, j, k coordinates on
 * that face, kept as a point (x = i, y = j, z = k) in coords. Coordinates are normalized: no
 * component is negative and at least one is zero. Longitudes and latitudes are in radians.
 */
public class Face {

	/** The icosahedron face. */
	public int face;
	/** The i, j, k coordinates on the face, as the x, y, z of a point. */
	public JGeometry coords;

	public Face() {
		face = 0;
		// The default is the centre cell of face 0.
		coords = toPoint(new int[] { 0, 0, 0 });
	}

	/**
	 * A copy of other (its coords point is never changed in place, so it is shared).
	 */
	public Face(Face other) {
		face = other.face;
		coords = other.coords;
	}

	// Rotation angle between Class II and Class III resolution axes (asin(sqrt(3/28)))
	static final double M_AP7_ROT_RADS = 0.333473172251832115336090755351601070065900389;
	/**
	 * sqrt(7) is the length scale between successive resolutions.
	 */
	static final double M_SQRT7 = 2.6457513110645905905016157536392604257102;
	// sin(60 degrees), also sqrt(3)/2
	static final double M_SIN60 = 0.8660254037844386467637231707529361834714;
	/**
	 * 1 / sin(60 degrees) turns a hex2d y value into units along the j axis.
	 */
	static final double M_RSIN60 = 1 / M_SIN60;
	// Scaling factor from the hex2d resolution 0 unit length to the gnomonic unit length
	static final double RES0_U_GNOMONIC = 0.38196601125010500003;
	/**
	 * Distances below this count as zero: the point is a face centre.
	 */
	static final double EPSILON = 0.0000000000000001;
	static final double M_2PI = 2 * Math.PI;
	// float epsilon, as the vertex comparison of the boundary works in float precision
	static final float FLT_EPSILON = Math.ulp(1.0f);

	// Overage results of adjustClass2Overage
	static final int NO_OVERAGE = 0;
	static final int FACE_EDGE = 1;
	static final int NEW_FACE = 2;

	// Quadrants of faceNeighbors and directions of adjacentFaceDir
	static final int IJ = 1;
	static final int KI = 2;
	static final int JK = 3;

	/**
	 * Unit vectors of the digits 0 (centre) to 6.
	 */
	static final int[][] UNIT_VECS = { { 0, 0, 0 }, { 0, 0, 1 }, { 0, 1, 0 }, { 0, 1, 1 }, { 1, 0, 0 },
		{ 1, 0, 1 }, { 1, 1, 0 } };

	/**
	 * Vertices of a cell centred on the origin, on the aperture 3-3r substrate grid (Class II) and
	 * the 3-3r-7r one (Class III), counter-clockwise from the i axis. Pentagons use the first five.
	 */
	static final int[][] VERTS_CII = { { 2, 1, 0 }, { 1, 2, 0 }, { 0, 2, 1 }, { 0, 1, 2 }, { 1, 0, 2 },
		{ 2, 0, 1 } };
	/**
	 * The Class III offsets are 7r steps finer than the Class II ones, so they are larger.
	 */
	static final int[][] VERTS_CIII = { { 5, 4, 0 }, { 1, 5, 0 }, { 0, 5, 4 }, { 0, 1, 5 }, { 4, 0, 5 },
		{ 5, 0, 1 } };

	/**
	 * Face centres: latitude, longitude.
	 */
	static final double[][] FACE_CENTER_GEO = {
		{ 0.803582649718989942, 1.248397419617396099 },
		{ 1.307747883455638156, 2.536945009877921159 },
		{ 1.054751253523952054, -1.347517358900396623 },
		{ 0.600191595538186799, -0.450603909469755746 },
		{ 0.491715428198773866, 0.401988202911306943 },
		{ 0.172745327415618701, 1.678146885280433686 },
		{ 0.605929321571350690, 2.953923329812411617 },
		{ 0.427370518328979641, -1.888876200336285401 },
		{ -0.079066118549212831, -0.733429513380867741 },
		{ -0.230961644455383637, 0.506495587332349035 },
		{ 0.079066118549212831, 2.408163140208925497 },
		{ 0.230961644455383637, -2.635097066257444203 },
		{ -0.172745327415618701, -1.463445768309359553 },
		{ -0.605929321571350690, -0.187669323777381622 },
		{ -0.427370518328979641, 1.252716453253507838 },
		{ -0.600191595538186799, 2.690988744120037492 },
		{ -0.491715428198773866, -2.739604450678486295 },
		{ -0.803582649718989942, -1.893195233972397139 },
		{ -1.307747883455638156, -0.604647643711872080 },
		{ -1.054751253523952054, 1.794075294689396615 }
	};

	/**
	 * Face centres on the unit sphere: x, y, z.
	 */
	static final double[][] FACE_CENTER_POINT = {
		{ 0.2199307791404606, 0.6583691780274996, 0.7198475378926182 },
		{ -0.2139234834501421, 0.1478171829550703, 0.9656017935214205 },
		{ 0.1092625278784797, -0.4811951572873210, 0.8697775121287253 },
		{ 0.7428567301586791, -0.3593941678278028, 0.5648005936517033 },
		{ 0.8112534709140969, 0.3448953237639384, 0.4721387736413930 },
		{ -0.1055498149613921, 0.9794457296411413, 0.1718874610009365 },
		{ -0.8075407579970092, 0.1533552485898818, 0.5695261994882688 },
		{ -0.2846148069787907, -0.8644080972654206, 0.4144792552473539 },
		{ 0.7405621473854482, -0.6673299564565524, -0.0789837646326737 },
		{ 0.8512303986474293, 0.4722343788582681, -0.2289137388687808 },
		{ -0.7405621473854481, 0.6673299564565524, 0.0789837646326737 },
		{ -0.8512303986474292, -0.4722343788582682, 0.2289137388687808 },
		{ 0.1055498149613919, -0.9794457296411413, -0.1718874610009365 },
		{ 0.8075407579970092, -0.1533552485898819, -0.5695261994882688 },
		{ 0.2846148069787908, 0.8644080972654204, -0.4144792552473539 },
		{ -0.7428567301586791, 0.3593941678278027, -0.5648005936517033 },
		{ -0.8112534709140971, -0.3448953237639382, -0.4721387736413930 },
		{ -0.2199307791404607, -0.6583691780274996, -0.7198475378926182 },
		{ 0.2139234834501420, -0.1478171829550704, -0.9656017935214205 },
		{ -0.1092625278784796, 0.4811951572873210, -0.8697775121287253 }
	};

	/**
	 * Azimuths of the Class II i, j and k axes of each face.
	 */
	static final double[][] FACE_AXES_AZ_RADS_CII = {
		{ 5.619958268523939882, 3.525563166130744542, 1.431168063737548730 },
		{ 5.760339081714187279, 3.665943979320991689, 1.571548876927796127 },
		{ 0.780213654393430055, 4.969003859179821079, 2.874608756786625655 },
		{ 0.430469363979999913, 4.619259568766391033, 2.524864466373195467 },
		{ 6.130269123335111400, 4.035874020941915804, 1.941478918548720291 },
		{ 2.692877706530642877, 0.598482604137447119, 4.787272808923838195 },
		{ 2.982963003477243874, 0.888567901084048369, 5.077358105870439581 },
		{ 3.532912002790141181, 1.438516900396945656, 5.627307105183336758 },
		{ 3.494305004259568154, 1.399909901866372864, 5.588700106652763840 },
		{ 3.003214169499538391, 0.908819067106342928, 5.097609271892733906 },
		{ 5.930472956509811562, 3.836077854116615875, 1.741682751723420374 },
		{ 0.138378484090254847, 4.327168688876645809, 2.232773586483450311 },
		{ 0.448714947059150361, 4.637505151845541521, 2.543110049452346120 },
		{ 0.158629650112549365, 4.347419854898940135, 2.253024752505744869 },
		{ 5.891865957979238535, 3.797470855586042958, 1.703075753192847583 },
		{ 2.711123289609793325, 0.616728187216597771, 4.805518392002988683 },
		{ 3.294508837434268316, 1.200113735041072948, 5.388903939827463911 },
		{ 3.804819692245439833, 1.710424589852244509, 5.899214794638635174 },
		{ 3.664438879055192436, 1.570043776661997111, 5.758833981448388027 },
		{ 2.361378999196363184, 0.266983896803167583, 4.455774101589558636 }
	};

	/**
	 * Neighbouring face of each face by quadrant (centre, ij, ki, jk): face, the translation i, j,
	 * k of the origin into that face's system (in unit scales), and the ccw 60 degree rotations.
	 */
	static final int[][][] FACE_NEIGHBORS = {
		{ { 0, 0, 0, 0, 0 }, { 4, 2, 0, 2, 1 }, { 1, 2, 2, 0, 5 }, { 5, 0, 2, 2, 3 } },
		{ { 1, 0, 0, 0, 0 }, { 0, 2, 0, 2, 1 }, { 2, 2, 2, 0, 5 }, { 6, 0, 2, 2, 3 } },
		{ { 2, 0, 0, 0, 0 }, { 1, 2, 0, 2, 1 }, { 3, 2, 2, 0, 5 }, { 7, 0, 2, 2, 3 } },
		{ { 3, 0, 0, 0, 0 }, { 2, 2, 0, 2, 1 }, { 4, 2, 2, 0, 5 }, { 8, 0, 2, 2, 3 } },
		{ { 4, 0, 0, 0, 0 }, { 3, 2, 0, 2, 1 }, { 0, 2, 2, 0, 5 }, { 9, 0, 2, 2, 3 } },
		{ { 5, 0, 0, 0, 0 }, { 10, 2, 2, 0, 3 }, { 14, 2, 0, 2, 3 }, { 0, 0, 2, 2, 3 } },
		{ { 6, 0, 0, 0, 0 }, { 11, 2, 2, 0, 3 }, { 10, 2, 0, 2, 3 }, { 1, 0, 2, 2, 3 } },
		{ { 7, 0, 0, 0, 0 }, { 12, 2, 2, 0, 3 }, { 11, 2, 0, 2, 3 }, { 2, 0, 2, 2, 3 } },
		{ { 8, 0, 0, 0, 0 }, { 13, 2, 2, 0, 3 }, { 12, 2, 0, 2, 3 }, { 3, 0, 2, 2, 3 } },
		{ { 9, 0, 0, 0, 0 }, { 14, 2, 2, 0, 3 }, { 13, 2, 0, 2, 3 }, { 4, 0, 2, 2, 3 } },
		{ { 10, 0, 0, 0, 0 }, { 5, 2, 2, 0, 3 }, { 6, 2, 0, 2, 3 }, { 15, 0, 2, 2, 3 } },
		{ { 11, 0, 0, 0, 0 }, { 6, 2, 2, 0, 3 }, { 7, 2, 0, 2, 3 }, { 16, 0, 2, 2, 3 } },
		{ { 12, 0, 0, 0, 0 }, { 7, 2, 2, 0, 3 }, { 8, 2, 0, 2, 3 }, { 17, 0, 2, 2, 3 } },
		{ { 13, 0, 0, 0, 0 }, { 8, 2, 2, 0, 3 }, { 9, 2, 0, 2, 3 }, { 18, 0, 2, 2, 3 } },
		{ { 14, 0, 0, 0, 0 }, { 9, 2, 2, 0, 3 }, { 5, 2, 0, 2, 3 }, { 19, 0, 2, 2, 3 } },
		{ { 15, 0, 0, 0, 0 }, { 16, 2, 0, 2, 1 }, { 19, 2, 2, 0, 5 }, { 10, 0, 2, 2, 3 } },
		{ { 16, 0, 0, 0, 0 }, { 17, 2, 0, 2, 1 }, { 15, 2, 2, 0, 5 }, { 11, 0, 2, 2, 3 } },
		{ { 17, 0, 0, 0, 0 }, { 18, 2, 0, 2, 1 }, { 16, 2, 2, 0, 5 }, { 12, 0, 2, 2, 3 } },
		{ { 18, 0, 0, 0, 0 }, { 19, 2, 0, 2, 1 }, { 17, 2, 2, 0, 5 }, { 13, 0, 2, 2, 3 } },
		{ { 19, 0, 0, 0, 0 }, { 15, 2, 0, 2, 1 }, { 18, 2, 2, 0, 5 }, { 14, 0, 2, 2, 3 } }
	};

	/**
	 * Direction from a face (row) to another (column): 0 same face, 1 IJ, 2 KI, 3 JK, -1 not
	 * adjacent.
	 */
	static final int[][] ADJACENT_FACE_DIR = {
		{ 0, 2, -1, -1, 1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ 1, 0, 2, -1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, 1, 0, 2, -1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, -1, 1, 0, 2, -1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ 2, -1, -1, 1, 0, -1, -1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ 3, -1, -1, -1, -1, 0, -1, -1, -1, -1, 1, -1, -1, -1, 2, -1, -1, -1, -1, -1 },
		{ -1, 3, -1, -1, -1, -1, 0, -1, -1, -1, 2, 1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, -1, 3, -1, -1, -1, -1, 0, -1, -1, -1, 2, 1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, -1, -1, 3, -1, -1, -1, -1, 0, -1, -1, -1, 2, 1, -1, -1, -1, -1, -1, -1 },
		{ -1, -1, -1, -1, 3, -1, -1, -1, -1, 0, -1, -1, -1, 2, 1, -1, -1, -1, -1, -1 },
		{ -1, -1, -1, -1, -1, 1, 2, -1, -1, -1, 0, -1, -1, -1, -1, 3, -1, -1, -1, -1 },
		{ -1, -1, -1, -1, -1, -1, 1, 2, -1, -1, -1, 0, -1, -1, -1, -1, 3, -1, -1, -1 },
		{ -1, -1, -1, -1, -1, -1, -1, 1, 2, -1, -1, -1, 0, -1, -1, -1, -1, 3, -1, -1 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, 1, 2, -1, -1, -1, 0, -1, -1, -1, -1, 3, -1 },
		{ -1, -1, -1, -1, -1, 2, -1, -1, -1, 1, -1, -1, -1, -1, 0, -1, -1, -1, -1, 3 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, -1, -1, -1, -1, 0, 1, -1, -1, 2 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, -1, -1, -1, 2, 0, 1, -1, -1 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, -1, -1, -1, 2, 0, 1, -1 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, -1, -1, -1, 2, 0, 1 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, 1, -1, -1, 2, 0 }
	};

	/**
	 * Largest face coordinate sum (i + j + k) by Class II resolution, -1 at Class III ones.
	 */
	static final int[] MAX_DIM_BY_CII_RES = { 2, -1, 14, -1, 98, -1, 686, -1, 4802, -1, 33614, -1, 235298, -1, 1647086, -1, 11529602 };

	/**
	 * Unit scale distance by Class II resolution, -1 at Class III ones.
	 */
	static final int[] UNIT_SCALE_BY_CII_RES = { 1, -1, 7, -1, 49, -1, 343, -1, 2401, -1, 16807, -1, 117649, -1, 823543, -1, 5764801 };

	/**
	 * Whether a resolution is Class III (odd), whose axes are turned by M_AP7_ROT_RADS.
	 */
	public boolean isResClass3(int res) {
		// Res 5 is Class III and res 4 Class II. A negative odd res gives -1 here and counts as
		// Class II.
		return res % 2 == 1;
	}

	/**
	 * Sets this face and coords to the cell of the given resolution that holds the point
	 * (H3 geoToFaceIjk): the nearest face centre gives the face, the gnomonic projection onto it
	 * the hex2d position, which is then quantized to i, j, k.
	 * 
	 * @param longitude The longitude in radians
	 * @param latitude The latitude in radians
	 * @param res The H3 resolution
	 */
	public void lonlatToFaceCoord(double longitude, double latitude, int res) {
		// the nearest face centre, by square distance on the unit sphere
		double r = cos(latitude);
		double[] v3d = { cos(longitude) * r, sin(longitude) * r, sin(latitude) };
		// 5.0 exceeds any square distance between two unit vectors (at most 4), so the first face
		// always replaces it.
		double sqd = 5.0;
		face = 0;
		for (int f = 0; f < FACE_CENTER_POINT.length; f++) {
			double sqdT = square(FACE_CENTER_POINT[f][0] - v3d[0]) + square(FACE_CENTER_POINT[f][1] - v3d[1])
					+ square(FACE_CENTER_POINT[f][2] - v3d[2]);
			// The test is strict, so on a tie the lower face number wins.
			if (sqdT < sqd) {
				face = f;
				sqd = sqdT;
			}
		}

		// cos(r) = 1 - 2 * sin^2(r/2) = 1 - sqd/2
		r = acos(1 - sqd / 2);
		double x = 0.0;
		double y = 0.0;
		// At the face centre the angle is undefined, and the position stays at the hex2d origin.
		if (r >= EPSILON) {
			// counter-clockwise angle from the Class II i axis
			double theta = posAngleRads(FACE_AXES_AZ_RADS_CII[face][0]
					- posAngleRads(geoAzimuthRads(FACE_CENTER_GEO[face][0], FACE_CENTER_GEO[face][1], latitude, longitude)));
			// Class III axes are turned by M_AP7_ROT_RADS, so the angle from them is that much
			// smaller; hex2dToGeo adds it back.
			if (isResClass3(res)) {
				theta = posAngleRads(theta - M_AP7_ROT_RADS);
			}
			// gnomonic scaling, then scaling to the resolution's unit length
			r = tan(r);
			// The face's gnomonic distance, in resolution 0 unit lengths.
			r /= RES0_U_GNOMONIC;
			// Each resolution scales lengths by sqrt(7): at res 2, r is multiplied by 7.
			for (int i = 0; i < res; i++) {
				r *= M_SQRT7;
			}
			x = r * cos(theta);
			y = r * sin(theta);
		}
		coords = toPoint(hex2dToCoordIJK(x, y));
	}

	/**
	 * The centre of the cell at this face and coords (H3 faceIjkToGeo).
	 * 
	 * @param res The H3 resolution
	 * @return A point: longitude, latitude in radians
	 */
	public JGeometry faceCoordToLonLat(int res) {
		double[] v = ijkToHex2d(toIJK(coords));
		// The coordinates are a cell centre on the resolution's own grid, not on the substrate
		// grid.
		double[] g = hex2dToGeo(v[0], v[1], face, res, false);
		// hex2dToGeo gives latitude first; the point takes longitude as its X.
		return new JGeometry(g[1], g[0], 4326);
	}

	/**
	 * Moves the coordinates to the counter-clockwise aperture 7 parent (H3 upAp7).
	 */
	public JGeometry ccwParentAp7(JGeometry ijk) {
		int[] c = toIJK(ijk);
		// The k component is folded into i and j first, since the parent formulas take k = 0.
		// (1,2,1) gives i = 0, j = 1.
		int i = c[0] - c[2];
		int j = c[1] - c[2];
		// Rounding picks the nearest parent: (7,0,0) gives round(21/7) = 3 and round(7/7) = 1, so
		// (3,1,0).
		return toPoint(normalize(new int[] { (int) Math.round((3 * i - j) / 7.0), (int) Math.round((i + 2 * j) / 7.0), 0 }));
	}

	/**
	 * Moves the coordinates to the clockwise aperture 7 parent (H3 upAp7r).
	 */
	public JGeometry cwParentAp7(JGeometry ijk) {
		int[] c = toIJK(ijk);
		int i = c[0] - c[2];
		int j = c[1] - c[2];
		// (7,0,0) gives (2, -1), which normalizes to (3,0,1).
		return toPoint(normalize(new int[] { (int) Math.round((2 * i + j) / 7.0), (int) Math.round((3 * j - i) / 7.0), 0 }));
	}

	/**
	 * Moves the coordinates to the centre child, counter-clockwise aperture 7 (H3 downAp7).
	 */
	public JGeometry ccwChildrenAp7(JGeometry ijk) {
		// The unit i, j and k become the given vectors: (1,0,0) gives (3,0,1), and (3,1,0) gives
		// (10,3,3), normalized to (7,0,0).
		return toPoint(down(toIJK(ijk), new int[] { 3, 0, 1 }, new int[] { 1, 3, 0 }, new int[] { 0, 1, 3 }));
	}

	/**
	 * Moves the coordinates to the centre child, clockwise aperture 7 (H3 downAp7r).
	 */
	public JGeometry cwChildrenAp7(JGeometry ijk) {
		return toPoint(down(toIJK(ijk), new int[] { 3, 1, 0 }, new int[] { 0, 3, 1 }, new int[] { 1, 0, 3 }));
	}

	/**
	 * The coordinates moved one step in the direction of a digit (H3 neighbor), or null for the
	 * centre digit and digits out of range, which move nothing.
	 */
	public JGeometry neighbor(JGeometry ijk, int digit) {
		if (digit > 0 && digit < UNIT_VECS.length) {
			// The result is normalized: (0,1,1) moved by digit 4 gives (1,1,1), which is (0,0,0).
			return toPoint(normalize(add(toIJK(ijk), UNIT_VECS[digit])));
		}
		// Callers get null, not the unmoved coordinates, for digit 0 and out-of-range digits.
		return null;
	}

	/**
	 * a - b, component by component.
	 */
	public double[] subtractCoordinates(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	/**
	 * The normalized i, j, k: no negative component and at least one zero (H3 ijkNormalize).
	 */
	public double[] norm(double[] ijk) {
		// The components are cut toward zero, so 1.9 counts as 1.
		int[] c = normalize(new int[] { (int) ijk[0], (int) ijk[1], (int) ijk[2] });
		return new double[] { c[0], c[1], c[2] };
	}

	/**
	 * The digit of a unit vector (H3 unitIjkToDigit), 7 when it is none.
	 */
	public int coordToDigit(double[] ijk) {
		// Normalizing first lets (1,1,1) give digit 0 and (2,1,1) give digit 4.
		int[] c = normalize(new int[] { (int) ijk[0], (int) ijk[1], (int) ijk[2] });
		for (int d = 0; d < UNIT_VECS.length; d++) {
			if (c[0] == UNIT_VECS[d][0] && c[1] == UNIT_VECS[d][1] && c[2] == UNIT_VECS[d][2]) {
				return d;
			}
		}
		return 7;
	}

	/**
	 * Moves these Class II coordinates onto the neighbouring face when they lie past the edge of
	 * this one (H3 adjustOverageClassII).
	 * 
	 * @param res The Class II resolution
	 * @param pentLeading4 Whether the cell is of a pentagon base cell with leading digit 4
	 * @param substrate Non-zero for coordinates on the aperture 3-3r substrate grid
	 * @return 0 no overage, 1 on a face edge (substrate only), 2 moved to a new face
	 */
	public int adjustClass2Overage(int res, boolean pentLeading4, int substrate) {
		int overage = NO_OVERAGE;
		int[] ijk = toIJK(coords);
		// The substrate grid is 3 times finer: at res 2 the largest sum is 14, or 42 on the
		// substrate.
		int maxDim = MAX_DIM_BY_CII_RES[res];
		if (substrate != 0) {
			maxDim *= 3;
		}
		int sum = ijk[0] + ijk[1] + ijk[2];
		// A substrate vertex whose sum equals the largest one lies on the face edge and stays on
		// this face.
		if (substrate != 0 && sum == maxDim) {
			overage = FACE_EDGE;
		} else if (sum > maxDim) {
			overage = NEW_FACE;
			int[] orient;
			// Normalized coordinates have a zero component: k > 0 with j > 0 lies past JK, k > 0
			// with j = 0 past KI, and k = 0 past IJ.
			if (ijk[2] > 0) {
				if (ijk[1] > 0) {
					orient = FACE_NEIGHBORS[face][JK];
				} else {
					orient = FACE_NEIGHBORS[face][KI];
					// adjust for the missing k sub-sequence of the pentagon
					if (pentLeading4) {
						// The pentagon case turns the point one step clockwise about the face's i
						// vertex (maxDim, 0, 0) before the move.
						int[] origin = { maxDim, 0, 0 };
						int[] tmp = rotate60cw(subtract(ijk, origin));
						ijk = add(tmp, origin);
					}
				}
			} else {
				orient = FACE_NEIGHBORS[face][IJ];
			}
			face = orient[0];
			// The neighbour offsets are in unit scales: a 2 at res 2 on the substrate becomes 2 *
			// 7 * 3 = 42.
			ijk = moveToFace(ijk, orient, UNIT_SCALE_BY_CII_RES[res] * (substrate != 0 ? 3 : 1));
			// overage points on pentagon boundaries can end up on edges
			if (substrate != 0 && ijk[0] + ijk[1] + ijk[2] == maxDim) {
				overage = FACE_EDGE;
			}
		}
		// Coords are replaced in every case; the face changes only on NEW_FACE.
		coords = toPoint(ijk);
		return overage;
	}

	/**
	 * The boundary of the hexagon at this face and coords (H3 faceIjkToCellBoundary); at Class III
	 * resolutions a vertex is added where an edge crosses an icosahedron edge.
	 * 
	 * @param res The H3 resolution
	 * @param start The first vertex
	 * @param length The number of vertices
	 * @return A polygon: longitude, latitude pairs in radians, the ring closed
	 */
	public JGeometry faceCoordsToBoundary(int res, int start, int length) {
		// Class III vertices are taken at the next finer Class II resolution: res 5 uses 6.
		int adjRes = isResClass3(res) ? res + 1 : res;
		int[][] verts = toVerts(6, res);
		// Room for length vertices, a crossing vertex after each, two doubles apiece, and two
		// more.
		double[] out = new double[4 * length + 2];
		int n = 0;
		int lastFace = -1;
		int lastOverage = NO_OVERAGE;
		// one more vertex closes the loop, to test the last edge for a crossing
		int additional = length == 6 ? 1 : 0;
		for (int vert = start; vert < start + length + additional; vert++) {
			// vert may pass 5 and wraps: start 4 with length 6 visits 4, 5, 0, 1, 2, 3 and then 4
			// again.
			int v = vert % 6;
			Face fijk = new Face();
			fijk.face = face;
			fijk.coords = toPoint(verts[v]);
			// Substrate mode, so a vertex exactly on the face edge reports FACE_EDGE and keeps
			// this face.
			int overage = fijk.adjustClass2Overage(adjRes, false, 1);

			// The first vertex has no edge before it. An edge leaving a vertex that lay on the
			// face edge needs no extra vertex.
			if (isResClass3(res) && vert > start && fijk.face != lastFace && lastOverage != FACE_EDGE) {
				// the edge crosses into another face: add the point where it meets the face edge
				double[] orig2d0 = ijkToHex2d(verts[(v + 5) % 6]);
				// verts[(v + 5) % 6] is the previous vertex. Both ends are taken in this cell's
				// face system, before any overage move.
				double[] orig2d1 = ijkToHex2d(verts[v]);
				// Picks the face that is not this cell's own, whichever of the two vertices moved.
				int face2 = lastFace == face ? fijk.face : lastFace;
				double[] inter = faceEdgeIntersect(orig2d0, orig2d1, ADJACENT_FACE_DIR[face][face2], adjRes);
				// A crossing within float precision of an end vertex would repeat that vertex, so
				// it is left out.
				if (!almostEquals(orig2d0, inter) && !almostEquals(orig2d1, inter)) {
					n = addVertex(out, n, hex2dToGeo(inter[0], inter[1], face, adjRes, true));
				}
			}
			// The closing pass only tests the last edge; it adds no vertex of its own.
			if (vert < start + 6) {
				double[] vec = ijkToHex2d(toIJK(fijk.coords));
				n = addVertex(out, n, hex2dToGeo(vec[0], vec[1], fijk.face, adjRes, true));
			}
			lastFace = fijk.face;
			lastOverage = overage;
		}
		return toPolygon(out, n);
	}

	/**
	 * The boundary of the pentagon at this face and coords (H3 faceIjkPentToCellBoundary); at
	 * Class III resolutions every edge crosses an icosahedron edge and gets a vertex there.
	 * 
	 * @param res The H3 resolution
	 * @param start The first vertex
	 * @param length The number of vertices
	 * @return A polygon: longitude, latitude pairs in radians, the ring closed
	 */
	public JGeometry faceCoordsToBoundaryPent(int res, int start, int length) {
		int adjRes = isResClass3(res) ? res + 1 : res;
		int[][] verts = toVerts(5, res);
		double[] out = new double[4 * length + 2];
		int n = 0;
		Face last = null;
		int additional = length == 5 ? 1 : 0;
		for (int vert = start; vert < start + length + additional; vert++) {
			int v = vert % 5;
			Face fijk = new Face();
			fijk.face = face;
			fijk.coords = toPoint(verts[v]);
			// The vertex is adjusted again for as long as it keeps landing on a new face.
			while (fijk.adjustClass2Overage(adjRes, false, 1) == NEW_FACE) {
			}

			if (isResClass3(res) && vert > start) {
				// this vertex in the system of the last vertex's face
				double[] orig2d0 = ijkToHex2d(toIJK(last.coords));
				// last is null on the first pass; the vert > start test keeps it from being read
				// then.
				int[] orient = FACE_NEIGHBORS[fijk.face][ADJACENT_FACE_DIR[fijk.face][last.face]];
				// This vertex is moved into the face system of the last vertex, so both ends of
				// the edge share one system.
				int[] ijk = moveToFace(toIJK(fijk.coords), orient, UNIT_SCALE_BY_CII_RES[adjRes] * 3);
				double[] orig2d1 = ijkToHex2d(ijk);
				double[] inter = faceEdgeIntersect(orig2d0, orig2d1, ADJACENT_FACE_DIR[orient[0]][fijk.face], adjRes);
				// Unlike hexagons, every Class III edge gets its crossing vertex, with no
				// end-point test.
				n = addVertex(out, n, hex2dToGeo(inter[0], inter[1], orient[0], adjRes, true));
			}
			if (vert < start + 5) {
				double[] vec = ijkToHex2d(toIJK(fijk.coords));
				n = addVertex(out, n, hex2dToGeo(vec[0], vec[1], fijk.face, adjRes, true));
			}
			last = fijk;
		}
		return toPolygon(out, n);
	}

	/**
	 * The vertices of this cell on the substrate grid, on this face (H3 faceIjkToVerts and
	 * faceIjkPentToVerts).
	 */
	int[][] toVerts(int numVerts, int res) {
		// The Class III offsets sit on the 7r-finer substrate, matching the extra step below.
		int[][] unit = isResClass3(res) ? VERTS_CIII : VERTS_CII;
		// centre on the aperture 3-3r substrate grid, then 7r more for Class III
		int[] c = toIJK(coords);
		c = down(c, new int[] { 2, 0, 1 }, new int[] { 1, 2, 0 }, new int[] { 0, 1, 2 });
		c = down(c, new int[] { 2, 1, 0 }, new int[] { 0, 2, 1 }, new int[] { 1, 0, 2 });
		if (isResClass3(res)) {
			// One more aperture 7r step puts Class III centres on the 3-3r-7r grid.
			c = down(c, new int[] { 3, 1, 0 }, new int[] { 0, 3, 1 }, new int[] { 1, 0, 3 });
		}
		int[][] verts = new int[numVerts][];
		for (int v = 0; v < numVerts; v++) {
			// Each vertex is the centre plus its offset, normalized.
			verts[v] = normalize(add(c, unit[v]));
		}
		return verts;
	}

	/**
	 * Where the segment p0 p1 meets the face edge in the given direction (1 IJ, 2 KI, 3 JK), in
	 * hex2d on the substrate grid of Class II resolution adjRes.
	 */
	static double[] faceEdgeIntersect(double[] p0, double[] p1, int dir, int adjRes) {
		int maxDim = MAX_DIM_BY_CII_RES[adjRes];
		// The face triangle's corners in substrate hex2d. IJ runs from v0 to v1, JK from v1 to v2,
		// and KI from v2 to v0.
		double[] v0 = { 3.0 * maxDim, 0.0 };
		double[] v1 = { -1.5 * maxDim, 3.0 * M_SIN60 * maxDim };
		double[] v2 = { -1.5 * maxDim, -3.0 * M_SIN60 * maxDim };
		double[] p2 = dir == IJ ? v0 : dir == JK ? v1 : v2;
		double[] p3 = dir == IJ ? v1 : dir == JK ? v2 : v0;
		double s1x = p1[0] - p0[0];
		double s1y = p1[1] - p0[1];
		double s2x = p3[0] - p2[0];
		double s2y = p3[1] - p2[1];
		// t is the fraction along p0 to p1 where it meets the line through p2 and p3. Parallel
		// lines make the divisor 0, giving an infinite or NaN t, not an exception.
		double t = (s2x * (p0[1] - p2[1]) - s2y * (p0[0] - p2[0])) / (-s2x * s1y + s1x * s2y);
		return new double[] { p0[0] + (t * s1x), p0[1] + (t * s1y) };
	}

	static boolean almostEquals(double[] a, double[] b) {
		// The differences are cast to float and compared with the float epsilon, about 1.19e-7.
		return Math.abs((float) (a[0] - b[0])) < FLT_EPSILON && Math.abs((float) (a[1] - b[1])) < FLT_EPSILON;
	}

	/**
	 * Rotates and translates i, j, k into the system of a neighbouring face.
	 */
	static int[] moveToFace(int[] ijk, int[] orient, int unitScale) {
		// The rotation comes before the translation, because the translation is given in the
		// neighbour's axes.
		for (int i = 0; i < orient[4]; i++) {
			ijk = rotate60ccw(ijk);
		}
		int[] trans = { orient[1] * unitScale, orient[2] * unitScale, orient[3] * unitScale };
		return normalize(add(ijk, trans));
	}

	/**
	 * Adds a latitude, longitude vertex to out as longitude, latitude.
	 */
	static int addVertex(double[] out, int n, double[] latLng) {
		// The input is latitude first; out takes longitude first, as X.
		out[n++] = latLng[1];
		out[n++] = latLng[0];
		return n;
	}

	static JGeometry toPolygon(double[] out, int n) {
		// The ring is closed by repeating the first vertex, so n must be at least 2.
		double[] ring = new double[n + 2];
		System.arraycopy(out, 0, ring, 0, n);
		ring[n] = out[0];
		ring[n + 1] = out[1];
		return JGeometry.createLinearPolygon(ring, 2, 4326);
	}

	/**
	 * The hex2d position of i, j, k (H3 ijkToHex2d).
	 */
	static double[] ijkToHex2d(int[] h) {
		int i = h[0] - h[2];
		int j = h[1] - h[2];
		// (1,1,0) gives (0.5, 0.866).
		return new double[] { i - 0.5 * j, j * M_SIN60 };
	}

	/**
	 * The latitude and longitude of a hex2d position on a face (H3 hex2dToGeo).
	 */
	static double[] hex2dToGeo(double x, double y, int face, int res, boolean substrate) {
		double r = sqrt(x * x + y * y);
		if (r < EPSILON) {
			// The table row is cloned, so callers cannot change the face centres.
			return FACE_CENTER_GEO[face].clone();
		}
		double theta = atan2(y, x);
		for (int i = 0; i < res; i++) {
			r /= M_SQRT7;
		}
		if (substrate) {
			// The substrate is 3 times finer, and a Class III substrate another sqrt(7) finer.
			r /= 3.0;
			if (res % 2 == 1) {
				r /= M_SQRT7;
			}
		}
		r *= RES0_U_GNOMONIC;
		// inverse gnomonic scaling
		r = atan(r);
		// Cell centres of a Class III resolution lie on turned axes; adding the angle undoes the
		// turn made in lonlatToFaceCoord.
		if (!substrate && res % 2 == 1) {
			theta = posAngleRads(theta + M_AP7_ROT_RADS);
		}
		// theta as an azimuth
		theta = posAngleRads(FACE_AXES_AZ_RADS_CII[face][0] - theta);
		return geoAzDistanceRads(FACE_CENTER_GEO[face][0], FACE_CENTER_GEO[face][1], theta, r);
	}

	/**
	 * The point at the azimuth and distance (radians) from lat1, lng1: latitude, longitude.
	 */
	static double[] geoAzDistanceRads(double lat1, double lng1, double az, double distance) {
		if (distance < EPSILON) {
			return new double[] { lat1, lng1 };
		}
		double lat2;
		double lng2;
		az = posAngleRads(az);
		// Due north or south keeps the longitude and moves only the latitude.
		if (az < EPSILON || abs(az - Math.PI) < EPSILON) {
			// due north or south
			lat2 = az < EPSILON ? lat1 + distance : lat1 - distance;
			lng2 = constrainLng(lng1);
		} else {
			double sinlat = sin(lat1) * cos(distance) + cos(lat1) * sin(distance) * cos(az);
			// This clamp keeps rounding just past 1 or -1 from making asin return NaN.
			sinlat = Math.max(-1.0, Math.min(1.0, sinlat));
			lat2 = asin(sinlat);
			double sinlng = sin(az) * sin(distance) / cos(lat2);
			double coslng = (cos(distance) - sin(lat1) * sin(lat2)) / cos(lat1) / cos(lat2);
			sinlng = Math.max(-1.0, Math.min(1.0, sinlng));
			coslng = Math.max(-1.0, Math.min(1.0, coslng));
			lng2 = constrainLng(lng1 + atan2(sinlng, coslng));
		}
		// At a pole the longitude is set to 0.
		if (abs(lat2 - Math.PI / 2) < EPSILON) {
			return new double[] { Math.PI / 2, 0.0 };
		} else if (abs(lat2 + Math.PI / 2) < EPSILON) {
			return new double[] { -Math.PI / 2, 0.0 };
		}
		return new double[] { lat2, lng2 };
	}

	/**
	 * The azimuth from point 1 to point 2 (H3 geoAzimuthRads).
	 */
	static double geoAzimuthRads(double lat1, double lng1, double lat2, double lng2) {
		// atan2 gives -pi to pi; callers bring it into 0 to 2 pi with posAngleRads.
		return atan2(cos(lat2) * sin(lng2 - lng1), cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(lng2 - lng1));
	}

	static double posAngleRads(double rads) {
		// At most one 2 pi is added or taken off, so only inputs from -2 pi up to 4 pi land in [0,
		// 2 pi): -0.5 gives about 5.78.
		double tmp = rads < 0.0 ? rads + M_2PI : rads;
		if (rads >= M_2PI) {
			tmp -= M_2PI;
		}
		return tmp;
	}

	static double constrainLng(double lng) {
		// The result lies in [-pi, pi]; pi itself is kept.
		while (lng > Math.PI) {
			lng = lng - (2 * Math.PI);
		}
		while (lng < -Math.PI) {
			lng = lng + (2 * Math.PI);
		}
		return lng;
	}

	static double square(double x) {
		return x * x;
	}

	/**
	 * Quantizes a hex2d position to the i, j, k of the hexagon that holds it (H3 hex2dToCoordIJK).
	 */
	static int[] hex2dToCoordIJK(double x, double y) {
		int i;
		int j;
		double a1 = abs(x);
		double a2 = abs(y);
		// reverse conversion
		double x2 = a2 * M_RSIN60;
		// The work is done in the first quadrant: x2 is the position along the j axis, x1 along
		// the i axis. Signs are restored below.
		double x1 = a1 + x2 / 2.0;
		int m1 = (int) x1;
		int m2 = (int) x2;
		double r1 = x1 - m1;
		double r2 = x2 - m2;

		// The fractional parts r1 and r2 are tested against the hexagon edges to pick the nearest
		// centre.
		if (r1 < 0.5) {
			if (r1 < 1.0 / 3.0) {
				i = m1;
				j = r2 < (1.0 + r1) / 2.0 ? m2 : m2 + 1;
			} else {
				j = r2 < (1.0 - r1) ? m2 : m2 + 1;
				i = ((1.0 - r1) <= r2 && r2 < (2.0 * r1)) ? m1 + 1 : m1;
			}
		} else {
			if (r1 < 2.0 / 3.0) {
				j = r2 < (1.0 - r1) ? m2 : m2 + 1;
				i = ((2.0 * r1 - 1.0) < r2 && r2 < (1.0 - r1)) ? m1 : m1 + 1;
			} else {
				i = m1 + 1;
				j = r2 < (r1 / 2.0) ? m2 : m2 + 1;
			}
		}

		// fold across the axes if necessary
		if (x < 0.0) {
			// Negative x mirrors i across the j axis; the rule depends on whether j is odd.
			if ((j % 2) == 0) {
				int diff = i - j / 2;
				i = i - 2 * diff;
			} else {
				int diff = i - (j + 1) / 2;
				i = i - (2 * diff + 1);
			}
		}
		if (y < 0.0) {
			// Negative y mirrors across the i axis: i shifts by half of j and j changes sign.
			i = i - (2 * j + 1) / 2;
			j = -1 * j;
		}
		return normalize(new int[] { i, j, 0 });
	}

	static int[] toIJK(JGeometry g) {
		double[] p = g.getPoint();
		// The components are cut to whole numbers, which is what toPoint stores.
		return new int[] { (int) p[0], (int) p[1], (int) p[2] };
	}

	static JGeometry toPoint(int[] ijk) {
		return new JGeometry(ijk[0], ijk[1], ijk[2], 4326);
	}

	static int[] add(int[] a, int[] b) {
		return new int[] { a[0] + b[0], a[1] + b[1], a[2] + b[2] };
	}

	static int[] subtract(int[] a, int[] b) {
		return new int[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	/**
	 * i, j, k with no negative component and the smallest one zero.
	 */
	static int[] normalize(int[] c) {
		int i = c[0];
		int j = c[1];
		int k = c[2];
		// Adding the same amount to i, j and k keeps the cell: (-1,2,0) becomes (0,3,1).
		if (i < 0) {
			j -= i;
			k -= i;
			i = 0;
		}
		if (j < 0) {
			i -= j;
			k -= j;
			j = 0;
		}
		if (k < 0) {
			i -= k;
			j -= k;
			k = 0;
		}
		// Taking off the smallest component keeps the cell: (2,3,1) becomes (1,2,0).
		int min = Math.min(i, Math.min(j, k));
		return new int[] { i - min, j - min, k - min };
	}

	/**
	 * The sum of the unit vectors iVec, jVec, kVec scaled by i, j, k, normalized.
	 */
	static int[] down(int[] c, int[] iVec, int[] jVec, int[] kVec) {
		int[] r = new int[3];
		for (int a = 0; a < 3; a++) {
			// Component a of i * iVec + j * jVec + k * kVec.
			r[a] = iVec[a] * c[0] + jVec[a] * c[1] + kVec[a] * c[2];
		}
		return normalize(r);
	}

	static int[] rotate60ccw(int[] c) {
		// (1,0,0) turns to (1,1,0).
		return down(c, new int[] { 1, 1, 0 }, new int[] { 0, 1, 1 }, new int[] { 1, 0, 1 });
	}

	static int[] rotate60cw(int[] c) {
		// This undoes rotate60ccw: (1,0,0) turns to (1,0,1).
		return down(c, new int[] { 1, 0, 1 }, new int[] { 1, 1, 0 }, new int[] { 0, 1, 1 });
	}
}
