package oracle.spatial.util.placekey;

import static java.lang.Math.atan2;
import static java.lang.Math.ceil;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.spatial.geometry.FastJGeometry;
import oracle.spatial.geometry.JGeometry;

/**
 * PlaceKey is a java class used to convert between h3 and various spatial data types into PlaceKey.
 * While there are many functions in this class that can be used there are a few main functions that are the 
 * base of the class:
 * <li> PlaceKeyToLonLat</li>
 * <li> PlaceKeyToPolygon</li>
 * <li> polygonToPlaceKeys</li>
 * <li> lonlatToPlaceKey</li>
 * <p>
 */	
public class PlaceKey {

	/**
	 * Converts a longitude and latitude in degrees to a PlaceKey, using H3 resolution 10.
	 * 
	 * @param longitude Longitude in degrees
	 * @param latitude Latitude in degrees
	 * @return PlaceKey
	 */
	public String lonlatToPlaceKey(double longitude, double latitude) {
		// lonlatToH3 takes radians, so degrees are converted first.
		return h3ToPlaceKey(lonlatToH3((longitude * Math.PI) / 180, (latitude * Math.PI) / 180, 10));
	}

	/**
	 * Converts a PlaceKey to a JGeometry Point.
	 * 
	 * @param placeKey The PlaceKey that will be converted to a point.
	 * @return JGeometry point
	 */	
	public JGeometry PlaceKeyToLonLat(String placeKey) {
		JGeometry pk_geom = h3ToLonLat(placekeyToH3(placeKey));
		double[] center = pk_geom.getPoint();
		// The cell centre comes back in radians and is turned into degrees before the SRID 4326
		// point is built.
		center[0] = (center[0] * 180) / Math.PI;
		center[1] = (center[1] * 180) / Math.PI;
		pk_geom = new JGeometry(center[0], center[1], 4326);
		return pk_geom;
	}
	/**
	 * Converts a PlaceKey to a JGeometry polygon geometry.
	 * 
	 * @param placeKey The PlaceKey that will be converted to a polygon.
	 * @return JGeometry polygon
	 */	
	public JGeometry PlaceKeyToPolygon(String placeKey) {

		double[] bound_coords = h3ToBoundaryLL(placekeyToH3(placeKey)).getOrdinatesArray();
		for (int h = 0; h < bound_coords.length; h++) { 
			// Both ordinates of every boundary vertex use the same radians-to-degrees factor.
			bound_coords[h] = (bound_coords[h] * 180) / Math.PI;
		}
		JGeometry pk_geom = JGeometry.createLinearPolygon(bound_coords, 2, 4326);

		return pk_geom; 
	}	
	/**
	 * Converts an H3 to PlaceKey.
	 * 
	 * @param h3 The H3 index value that will be converted to a PlaceKey.
	 * @return PlaceKey
	 */
	public String h3ToPlaceKey (long h3) {
		// Truncate the h3 index, dropping the header bits and the unused resolution bits
		h3 = truncate_h3(h3);
		// Characters come out least significant first; the reverse at the end of this method puts
		// the most significant first. Example: 29 encodes to "33", pads to "33aaaaaaa", splits to
		// "33a-aaa-aaa@" and reverses to "@aaa-aaa-a33".
		String encoded = encodeShortH3(h3);
		// Clean the shortened h3
		encoded = new StringBuilder(cleanString(new StringBuilder(encoded).reverse().toString())).reverse().toString();
		// pad the encoding int with ordered 'a's
		if (encoded.length() < CODE_LENGTH) {
			StringBuilder sb = new StringBuilder(encoded);
			// The bound reads encoded, which is not reassigned until after the loop, so exactly
			// CODE_LENGTH minus the original length of padding characters is added.
			for (int i = 0; i < (CODE_LENGTH - encoded.length()); i++) {
				sb.append(PADDING_CHAR);
			}
			encoded = sb.toString();
		}
		// Segment the string into tuples, throw a '-' between segments
		//   and reverse the whole string
		StringBuilder key = new StringBuilder();
		// substring needs the length to be a multiple of TUPLE_LENGTH. Padding guarantees that
		// only for codes shorter than CODE_LENGTH.
		for (int i = 0; i < encoded.length(); i += TUPLE_LENGTH) {
			key.append(encoded.substring(i, i + TUPLE_LENGTH));
			key.append('-');
		}
		// Removing the trailing '-' before appending '@' makes the reversed key start with '@' and
		// have no dash right after it.
		key.deleteCharAt(key.length() - 1);
		key.append("@");

		return key.reverse().toString();	
	}

	/**
	 * Drops the header bits and the 9 lowest bits of an H3 index.
	 * 
	 * @param h3 The H3 index value.
	 * @return The shortened H3 integer.
	 */
	public long truncate_h3(long h3) {
		long mod = (long) pow(2, 52);
		// Adding 2^45 adds one to the base cell field. The modulus 2^52 drops the high bit, mode,
		// reserved and resolution fields. The shift by 9 drops the three finest digits
		// (resolutions 13 to 15, 3 bits each). Only cells of resolution 12 or coarser survive this
		// unchanged.
		return ((h3 + PK_BASE_SHIFT) % mod) >>> 9;
	}

	/**
	 * Encodes a shortened H3 integer with the PlaceKey alphabet, least significant character first.
	 * 
	 * @param h3 The shortened H3 integer.
	 * @return The encoded string.
	 */
	public String encodeShortH3(long h3) {
		// Zero encodes as one character instead of an empty string.
		if (h3 == 0) {
			return String.valueOf(ALPHABET.charAt(0));
		}
		StringBuilder sb = new StringBuilder();
		while (h3 > 0) {
			sb.append(ALPHABET.charAt((int) (h3 % ALPHABET_LENGTH)));
			h3 = Math.floorDiv(h3, (long) ALPHABET_LENGTH);
		}
		return sb.toString();
	}

	/**
	 * </p>Constants used by the PlaceKey class
	 * <li> PK_BASE_SHIFT = (long) pow(2, 45);</li>
	 *  Fill in the unused H3 resolution bits. H3 indices specify their
	 *  resolution in 4 bits. Both H3 and PlaceKey shift the bits
	 *  representing the first unused resolution (PK_BASE_RES) of the H3
	 *  index over 9 bits in the integer representation. As a result,
	 *  we will always have 512 unused H3 IDs for each Placekey when
	 *  PK_BASE_RES == 12.
	 *  Note that the space between Placekeys is likely larger, because
	 *  of unused H3 IDs for high resolution Placekeys.
	 *  Fill those unused H3 IDs in from the right side. It will have
	 *  a value that is an increment of:
	 *   - H3_HEADER_INT(n) - PK_BASE_SHIFT (always a power of 2) and
	 *  - a value less than 2 ** (PK_BASE_RESOLUTION - n) (which is also a power of 2)
	 *  </p>
	 *  <li> H3_PER_DIGIT_OFFSET = 3;</li>
	 *  <li> PADDING_CHAR = 'a';</li>
	 */
	
	static final long PK_BASE_SHIFT = (long) pow(2, 45);
	static final long PK_BASE_RES = 12;
	/**
	 * 2^9 - 1 = 511 sets all nine dropped bits, so resolutions 13 to 15 get digit 7, the value H3
	 * uses for unused digits.
	 */
	static final long PK_UNUSED_RES_FILLER = (long) pow(2, (PK_BASE_RES - 3)) - 1;
	/**
	 * 28 characters with no 'a', 'e' or 'u', so the padding character and the replacement
	 * characters never collide with an encoded digit.
	 */
	static final String ALPHABET = "23456789bcdfghjkmnpqrstvwxyz";
	static final int ALPHABET_LENGTH = ALPHABET.length();
	static final int CODE_LENGTH = 9;
	static final int TUPLE_LENGTH = 3;
	static final char PADDING_CHAR = 'a';
	static final String REPLACEMENT_CHARS = "eu";
	
	//
	// Words to replace in encoded PlaceKeys, and the way back
	//
	static final Map<String, String> REPLACEMENT_MAP;
	static final Map<String, String> RESTORE_MAP;
	static {
		Map<String, String> aMap = new LinkedHashMap<String, String>();

		aMap.put("prn", "pre");
		aMap.put("f4nny", "f4nne");
		aMap.put("tw4t", "tw4e");
		aMap.put("ngr", "ngu");
		aMap.put("dck", "dce");
		aMap.put("vjn", "vju");
		aMap.put("fck", "fce");
		aMap.put("pns", "pne");
		aMap.put("sht", "she");
		aMap.put("kkk", "kke");
		aMap.put("fgt", "fgu");
		aMap.put("dyk", "dye");
		aMap.put("bch", "bce");

		REPLACEMENT_MAP = Collections.unmodifiableMap(aMap);
		
		aMap = new LinkedHashMap<String, String>();

		aMap.put("pre", "prn");
		aMap.put("f4nne", "f4nny");
		aMap.put("tw4e", "tw4t");
		aMap.put("ngu", "ngr");
		aMap.put("dce", "dck");
		aMap.put("vju", "vjn");
		aMap.put("fce", "fck");
		aMap.put("pne", "pns");
		aMap.put("she", "sht");
		aMap.put("kke", "kkk");
		aMap.put("fgu", "fgt");
		aMap.put("dye", "dyk");
		aMap.put("bce", "bch");

		RESTORE_MAP = Collections.unmodifiableMap(aMap);
		
	}
	
	/**
	 * cleanString function looks for the bad words of REPLACEMENT_MAP in an encoded PlaceKey,
	 * in the order they are listed.
	 * 
	 * @param encoded The encoded PlaceKey to check.
	 * 
	 * @return The encoded PlaceKey.
	 */
	public String cleanString(String encoded) {
		for (String key : REPLACEMENT_MAP.keySet()) {
			if (encoded.contains(key)) {
				encoded = encoded.replace(key, REPLACEMENT_MAP.get(key));
			}
		}
		return encoded;
	}
	/**
	 * Converts a PlaceKey to a H3 Index.
	 * 
	 * @param placeKey The PlaceKey that will be converted to a H3 index value.
	 * 
	 * @return H3 index value.
	 */
	public long placekeyToH3(String placeKey) {
		// Remove the header char and the separators
		placeKey = placeKey.replace("@", "");
		placeKey = placeKey.replace("-", "");
		// replace padding char with a blank string
		placeKey = placeKey.replace(String.valueOf(PADDING_CHAR), "");
		// Restore replaced words
		placeKey = uncleanString(placeKey);
		long h3 = decodePlaceKey(placeKey);
		
		return unshortenH3Integer(h3);
	}
	/**
	 * uncleanString function looks for the replaced words of RESTORE_MAP in an encoded PlaceKey,
	 * in the reverse of the listed order, so that overlapping words are undone as cleanString did them.
	 * 
	 * @param encoded The encoded PlaceKey to check.
	 * 
	 * @return The encoded PlaceKey.
	 */
	public String uncleanString(String encoded) {
		List<String> keys = new ArrayList<String>(RESTORE_MAP.keySet());
		Collections.reverse(keys);
		for (String key : keys) {
			if (encoded.contains(key)) {
				encoded = encoded.replace(key, RESTORE_MAP.get(key));
			}
		}
		return encoded;
	}
	/**
	 * Decodes an encoded PlaceKey string, most significant character first, to its integer value.
	 * 
	 * @param encoded The encoded PlaceKey without header, separators and padding.
	 * 
	 * @return The shortened H3 integer.
	 */
	public long decodePlaceKey(String encoded) {
		long h3dec = 0;
		for (int i = 0; i < encoded.length(); i++) {
			// The rightmost character is the least significant, matching the reversed key. With at
			// most 9 characters the largest power is 28^8, which a double holds exactly. Any
			// character outside ALPHABET adds a negative term.
			h3dec += (long) pow(ALPHABET_LENGTH, i) * ALPHABET.indexOf(encoded.charAt(encoded.length() - 1 - i));
		}
		return h3dec;
	}
	/**
	 * Convert our shortened H3 integer representation to the full one
	 * 
	 * @param h3Dec The shortened form of the representation of the H3 index long value.
	 * 
	 * @return the full representation of the H3 index long value
	 */
	public long unshortenH3Integer(long h3Dec) {
		// Inverse of truncate_h3: shifts the 9 dropped bits back in, fills them with
		// PK_UNUSED_RES_FILLER, removes the base cell shift and adds the mode and resolution
		// header. Example: a shortened value of 29 becomes 29 << 9 = 14848, then 14848 + 511 =
		// 15359 in the low bits.
		return getHeaderInt() + PK_UNUSED_RES_FILLER - PK_BASE_SHIFT
				+ (h3Dec << 9);
	}
	/**
	 * A function to return the integer representation of the H3 that specifies the base cell, the mode, and the resolution
	 * 
	 * @return the integer representation of the H3 that specifies the base cell, the mode, and the resolution
	 */
	public long getHeaderInt() {
		// Long.toBinaryString drops leading zeros, so the string is left-padded to 64 characters
		// before the top 12 bits (high bit, mode, reserved and resolution fields) are cut off.
		String binar = Long.toBinaryString(lonlatToH3(0.0, 0.0, 10));
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < 64 - binar.length(); i++) {
			sb.append('0');
		}
		sb.append(binar);
		String bin = sb.toString().substring(0,12);
		sb = new StringBuilder(bin);
		bin = sb.reverse().toString();
		long header = 0;
		for(int i=0; i<bin.length(); i++) {
			// Math.pow(0, 0) is 1, so position 0 always adds 1 whatever its bit, and the final -1
			// removes it. This rebuilds the 12 header bits exactly only while the lowest
			// resolution bit is 0, as it is for resolution 10. Example: mode 1 and resolution 10
			// give bits 10001010 (138), the sum is 1+2+8+128 = 139, and the result is 138 * 2^52.
			header += (long) pow(2*Double.parseDouble(String.valueOf(bin.charAt(i))), i);
		}
		return (header-1) * (long) pow(2,52);
	}
	/**
	 * Converts a lonlat to a h3 index based on the resolution.
	 * <p>
	 * @param longitude
	 *            The longitude in radians
	 * @param latitude
	 *            The latitude in radians
	 * @param res
	 *            The H3 Index Resolution
	 * @return H3 index
	 */	
	public long lonlatToH3(double longitude, double latitude, int res) {
		// check for res range error
		if (res < 0 || res > MAX_RES)
			return H3_NULL;

		// Check for invalid coordinates
		if (!Double.isFinite(latitude) || !Double.isFinite(longitude))
			return H3_NULL;
		
		Face lonFace = new Face();
		
		lonFace.lonlatToFaceCoord(longitude, latitude, res);
		return faceCoordToH3(lonFace, res);
	}
	/**
	 * Converts face coordinates to a h3 index based on the resolution.
	 * <p>
	 *
	 * @param inputFace
	 *            Face coordinates
	 * @param res
	 *            The H3 Index Resolution
	 * @return H3 index
	 */	
	public long faceCoordToH3(Face inputFace, int res) {
		// Starts from all digits 7, then sets mode 1 and the resolution; only the digits up to res
		// are overwritten later.
		long h3 = h3Init();
		h3 = h3SetMode(h3, 1);
		h3 = h3SetResolution(h3, res);

		double[] fijk = inputFace.coords.getPoint();		
		BaseCell base = new BaseCell();
		
		// At resolution 0, a coordinate component above 2 lies outside the base cell range and
		// gives H3_NULL.
		if (res == 0) {
			if (fijk[0] > 2.0 || fijk[1] > 2.0 || fijk[2] > 2.0)
				return 0;

			h3 = h3SetBaseCell(h3, base.faceCoordToBaseCell(inputFace));
			
			return h3;
		}

		/* build the H3Index from finest res up,
		 * moving the coordinates to the parent at each level
		 * and storing the digit of the child in its parent.
		 */
		Face fijkLook = inputFace;
		double fijkLookNew[] = new double[3];
		for (int r = res - 1; r >= 0; r--) {
			JGeometry lastIJK = fijkLook.coords;
			JGeometry lastCenter;
			// The parent and child steps must match the direction h3FaceTraversal uses for the
			// same resolution, or decoding will not return these coordinates.
			if (fijkLook.isResClass3(r + 1)) {
				// Move to the parent CCW
				fijkLook.coords = fijkLook.ccwParentAp7(fijkLook.coords);
				lastCenter = fijkLook.ccwChildrenAp7(fijkLook.coords);
				
			} else {
				// Move to the parent CW
				fijkLook.coords = fijkLook.cwParentAp7(fijkLook.coords);
				lastCenter = fijkLook.cwChildrenAp7(fijkLook.coords);
			}
			
			int newIdx = fijkLook.coordToDigit(
					fijkLook.norm(fijkLook.subtractCoordinates(lastIJK.getPoint(), lastCenter.getPoint())));
			
			// The coordinates were at resolution r+1 before moving to the parent, so the digit
			// belongs to r+1.
			h3 = h3SetIndexDigit(h3, r + 1, newIdx);
			fijkLookNew = fijkLook.coords.getPoint();
		}
		fijkLook.coords = new JGeometry(fijkLookNew[0], fijkLookNew[1], fijkLookNew[2], 4326);
		if (fijkLookNew[0] > 2.0 || fijkLookNew[1] > 2.0 || fijkLookNew[2] > 2.0) {
			// out of range input
			return 0;
		}

		int baseCell = base.faceCoordToBaseCell(fijkLook);
		h3 = h3SetBaseCell(h3, baseCell);

		// rotate if required
		int rotations = base.faceCoordToBaseCellCCW60NumRot(fijkLook);

		// Pentagon base cells need their own rotations
		if (base.isPentagon(baseCell)) {
			// force rotation out of missing k-axes sub-sequence
			if (h3MostSignificantDigit(h3) == 1) {
				// Leading digit 1 on a pentagon is the deleted k-axes sub-sequence; the face
				// offset decides whether to rotate out clockwise or counter-clockwise.
				if (base.baseCellhasCwOffset(baseCell, fijkLook.face))
					h3 = h3Rotate60degcw(h3);
				else
					h3 = h3Rotate60degccw(h3);
			}

			// The pentagon rotation also skips digit 1, which a plain rotation could produce.
			for (int i = 0; i < rotations; i++) {
				h3 = h3PentagonRot60ccw(h3);
			}
		} else {
			for (int i = 0; i < rotations; i++) {
				h3 = h3Rotate60degccw(h3);
			}
		}

		return h3;
	}
	
	// The invalid h3 index
	static final long H3_NULL = 0;

	// Max H3 resolution
	static final long MAX_RES = 15;
	/**
	 * Indexed as [old digit][direction]; every value is a digit 0 to 6.
	 */
	static final int NEW_DIGIT_II[][] =
			{{ 0, 1, 2, 3, 4, 5, 6 },
			{ 1, 4, 3, 6, 5, 2, 0 },
			{ 2, 3, 1, 4, 6, 0, 5 },
			{ 3, 6, 4, 5, 0, 1, 2 },
			{ 4, 5, 6, 0, 2, 3, 1 },
			{ 5, 2, 0, 1, 3, 6, 4 },
			{ 6, 0, 5, 2, 1, 4, 3 }};

					/* new traversal direction for new digit based on old digit and
			* rotation
			* Class III
			*/
	static final int NEW_DIGIT_III[][] =
			{{ 0, 1, 2, 3, 4, 5, 6 },
			{ 1, 2, 3, 4, 5, 6, 0 },
			{ 2, 3, 4, 5, 6, 0, 1 },
			{ 3, 4, 5, 6, 0, 1, 2 },
			{ 4, 5, 6, 0, 1, 2, 3 },
			{ 5, 6, 0, 1, 2, 3, 4 },
			{ 6, 0, 1, 2, 3, 4, 5 }};

					/* new traversal rotation for new digit based on old digit and
			* rotation
			* Class II
			*/
	static final int NEW_ADJUSTMENT_II[][] =
			{{ 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 1, 0, 1, 0, 5, 0 },
			{ 0, 0, 2, 3, 0, 0, 2 },
			{ 0, 1, 3, 3, 0, 0, 0 },
			{ 0, 0, 0, 0, 4, 4, 6 },
			{ 0, 5, 0, 0, 4, 5, 0 },
			{ 0, 0, 2, 0, 6, 0, 6 }};

						/* new traversal rotation for new digit based on old digit and
			* rotation
			* Class III
			*/
	static final int NEW_ADJUSTMENT_III[][] =
			{{ 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 1, 0, 3, 0, 1, 0 },
			{ 0, 0, 2, 2, 0, 0, 6 },
			{ 0, 3, 2, 3, 0, 0, 0 },
			{ 0, 0, 0, 0, 4, 5, 4 },
			{ 0, 1, 0, 0, 5, 5, 0 },
			{ 0, 0, 6, 0, 4, 0, 6 }};
	long H3 = 0;
	// Rotations accumulated while walking to neighbours
	int rotations = 0;
	
	/**
	 * Returns a long array of H3 indexes covered by the input polygon.
	 * <p>
	 * 
	 * @param polygon
	 *            The polygon to cover, in radians.
	 * @param res
	 *            The H3 Index Resolution
	 * @return H3 index array
	 */	
	public long[] coverPolygonwithHex(JGeometry polygon, int res) throws Exception {
		HexSearch hexesToSearch = new HexSearch();
		double[] line;
		Object[] elements = polygon.getOrdinatesOfElements();

		hexesToSearch.numSearchedHexes = 0;
		for (int p = 0; p < elements.length; p++) {
			line = (double[]) elements[p];
			hexesToSearch = getEdgeHexes(line, res, hexesToSearch);
		}
		// found doubled as the duplicate check for edge seeds and is emptied so it can collect
		// each round's newly found cells.
		hexesToSearch.found.clear();
		FastJGeometry f_input_geom = new FastJGeometry(polygon, 0.0, EnumSet.allOf(FastJGeometry.FastOp.class), true);
		// Breadth-first flood from the edge hexes. A cell is added to out at most once and only
		// when its centre is inside the polygon, so the loop ends when a round finds nothing new.
		while (hexesToSearch.numSearchedHexes > 0) {
			int k = 0;
			Iterator it = hexesToSearch.search.iterator();
			while (k < hexesToSearch.numSearchedHexes) {
				// Zero entries are empty hash slots or cells with no neighbour in a direction.
				long[] curr_neighbours = getKRingNeighbours((Long) it.next(), 1);
				for (int i = 0; i < curr_neighbours.length; i++) {
					if (curr_neighbours[i] != 0) {
						long hex = curr_neighbours[i];
						// Containment is tested on the cell centre, not on its boundary.
						JGeometry input_geom = h3ToLonLat(hex);
						if (input_geom.isInside(f_input_geom, 0.0)) {
							if (!hexesToSearch.out.contains(hex)) {
								hexesToSearch.out.add(hex);
								hexesToSearch.found.add(hex);
							}
						}
					}
				}
				k++;
			}
			// the hexes found in this round are searched in the next one
			hexesToSearch.search = new HashSet<Long>(hexesToSearch.found);
			hexesToSearch.numSearchedHexes = hexesToSearch.search.size();
			hexesToSearch.found.clear();
		}
		long[] h3 = new long[hexesToSearch.out.size()];
		int c = 0;
		Iterator it = hexesToSearch.out.iterator();
		while (c < hexesToSearch.out.size()) {
			h3[c] = (Long) it.next();
			c++;
		}

		return h3;
	}
	
	/*
	 * Used for finding the h3 indexes inside a polygon.
	 */
	static final int[] DIRECTIONS = { 2, 3, 1, 5, 4, 6 };
	/**
	 * Returns a long array of H3 index neighbours.
	 * <p>
	 * 
	 * @param h3ID
	 *            H3 index
	 * @param k
	 *            Number of rings to calculate surrounding h3 index.
	 * @return H3 Index array
	 */	
	public long[] getKRingNeighbours(long h3ID, int k) {

		// Cells within k rings, including the centre: k = 1 gives 7, k = 2 gives 19.
		int numHexes = 3 * k * (k + 1) + 1;

		long[] out = new long[numHexes];
		int[] distances = new int[numHexes];

		return (kRingHelper(h3ID, k, out, distances, numHexes, 0));
	}
	
	public long[] kRingHelper(long currentH3, int k, long[] out, int[] distances, int numHexes, int distSoFar) {

		if (currentH3 == 0) {
			return out;
		}

		// Open-addressing table of numHexes slots keyed by the index value, with linear probing.
		// The index has its high bit clear, so the modulus is never negative. Probing ends only
		// while fewer than numHexes distinct cells have been stored.
		int pos = (int) (currentH3 % numHexes);
		while (out[pos] != 0 && out[pos] != currentH3) {
			pos = (pos + 1) % numHexes;
		}

		// A cell already stored at an equal or smaller distance is not expanded again. One reached
		// by a shorter path is re-recorded and expanded from the new distance.
		if (out[pos] == currentH3 && distances[pos] <= distSoFar) {
			return out;
		} else {
			out[pos] = currentH3;
			distances[pos] = distSoFar;
		}

		// Cells at distance k are recorded but their neighbours are not visited.
		if (distSoFar >= k) {
			return out;
		}

		for (int i = 0; i < 6; i++) {
			// The field is reset so each of the six directions starts without rotations left over
			// from the previous recursive walk; h3Neighbor reads and updates it.
			rotations = 0;
			out = kRingHelper(h3Neighbor(currentH3, DIRECTIONS[i]), k, out, distances, numHexes, distSoFar + 1);
		}

		return out;
	}
	
	/**
	 * To be used to find h3 neighbours. The direction is adjusted by the
	 * accumulated rotations, which are updated for the next call.
	 * 
	 * @param h3 The H3 index
	 * @param direction The direction to move in
	 * @return The neighbouring H3 index, or 0 if there is none in that direction
	 */
	public long h3Neighbor(long h3, int direction) {
		// Adjust the direction based on the # of accumulated rotations
		for (int r = 0; r < rotations; r++) {
			// Directions are turned into the frame of the current cell by the rotations
			// accumulated so far.
			direction = rotate60ccw(direction);
		}

		int baseRotations = 0;

		int oldBaseCell = h3GetBaseCell(h3);
		int oldLeadingDigit = h3MostSignificantDigit(h3);
		boolean couldBeOnAdjacentFace = true;
		BaseCell base = new BaseCell();
		Face face = new Face();

		// Offset this index at every resolution level to find the new
		// index along with its accumulated rotations.
		for (int r = h3GetResolution(h3) - 1; r != -1; r--) {
			int oldDigit = h3GetIndexDigit(h3, r + 1);
			int newRotations;

			if (face.isResClass3(r + 1)) {
				h3 = h3SetIndexDigit(h3, r + 1, NEW_DIGIT_II[oldDigit][direction]);
				newRotations = NEW_ADJUSTMENT_II[oldDigit][direction];
			} else {
				h3 = h3SetIndexDigit(h3, r + 1, NEW_DIGIT_III[oldDigit][direction]);
				newRotations = NEW_ADJUSTMENT_III[oldDigit][direction];
			}

			if (newRotations == 0) {
				couldBeOnAdjacentFace = false;
				break;
			}

			direction = newRotations;

		}

		// Still true after the loop means the move carried past resolution 0, so the neighbour
		// lies in another base cell.
		if (couldBeOnAdjacentFace) {
			// Moved past the base cell: step to the neighbouring base cell
			h3 = h3SetBaseCell(h3, base.getBaseCellNeighbour(oldBaseCell, direction));
			baseRotations = base.getBaseCellNeighbour60CCWRots(oldBaseCell, direction);
			// 127 is outside the base cell range 0 to 121 and marks "no neighbour in this
			// direction". The step then goes through direction 5 with one extra counter-clockwise
			// rotation.
			if (h3GetBaseCell(h3) == 127) {
				// No base cell in this direction: go through direction 5 instead
				h3 = h3SetBaseCell(h3, base.getBaseCellNeighbour(oldBaseCell, 5));
				baseRotations = base.getBaseCellNeighbour60CCWRots(oldBaseCell, 5);
				h3 = h3Rotate60degccw(h3);
				rotations++;
			}
		}

		int newBaseCell = h3GetBaseCell(h3);
		if (base.isPentagon(newBaseCell)) {
			boolean alreadyAdjustedKSubsequence = false;

			// force rotation out of missing k-axes sub-sequence
			if (h3MostSignificantDigit(h3) == 1) {
				if (oldBaseCell != newBaseCell) {
					// in this case, we traversed into the deleted
					// k subsequence of a pentagon base cell.
					// We need to rotate out of that case depending
					// on how we got here.
					// check for a cw/ccw offset face; default is ccw
					if (base.baseCellhasCwOffset(newBaseCell, BaseCell.baseCells[oldBaseCell].face))
						h3 = h3Rotate60degcw(h3);
					else
						h3 = h3Rotate60degccw(h3);
					alreadyAdjustedKSubsequence = true;
				} else {
					// In this case, we traversed into the deleted
					// k subsequence from within the same pentagon
					// base cell.
					if (oldLeadingDigit == 0) {
						// Undefined: the k direction is deleted from here
						return 0;
					} else if (oldLeadingDigit == 3) {
						// Rotate out of the deleted k subsequence
						// We also need an additional change to the direction we're
						// moving in
						h3 = h3Rotate60degccw(h3);
						rotations++;
					} else if (oldLeadingDigit == 5) {
						// Rotate out of the deleted k subsequence
						// We also need an additional change to the direction we're
						// moving in
						h3 = h3Rotate60degcw(h3);
						rotations += 5;
					} else {

						return 0;
					}
				}
			}

			for (int i = 0; i < baseRotations; i++) {
				h3 = h3PentagonRot60ccw(h3);
			}

			// Account for differing orientation of the base cells (this edge
			// might not follow properly for some directions.)
			if (oldBaseCell != newBaseCell) {
				if (newBaseCell != 4 && newBaseCell != 117) {
					if (h3MostSignificantDigit(h3) == 5 && !alreadyAdjustedKSubsequence) {
						rotations++;
					}
				} else if (oldBaseCell != 118 && oldBaseCell != 8 && h3MostSignificantDigit(h3) != 3) {
					rotations++;
				}
			}
		} else {
			for (int i = 0; i < baseRotations; i++) {
				h3 = h3Rotate60degccw(h3);
			}
		}

		// Account for rotations while on face
		rotations = (rotations + baseRotations) % 6;

		return h3;
	}

	//
	// Collects the hexes along the edges of a polygon; run from coverPolygonwithHex
	//
	public HexSearch getEdgeHexes(double[] cd, int res, HexSearch hexesToSearch) {
		double x0 = 0;
		double y0 = 0;
		double x1 = 0;
		double y1 = 0;
		long result;
		// Ordinates are x,y pairs, and each step joins pair c to pair c+2, so the array needs an
		// even length.
		for (int c = 0; c < cd.length - 2; c = c + 2) {
			x0 = cd[c];
			y0 = cd[c + 1];
			x1 = cd[c + 2];
			y1 = cd[c + 3];
			double line_start_x = x0;
			double line_start_y = y0;
			double line_end_x = x1;
			double line_end_y = y1;

			JGeometry line_start_coord = new JGeometry(line_start_x, line_start_y, 4326);
			JGeometry line_end_coord = new JGeometry(line_end_x, line_end_y, 4326);
			// Samples the edge at fractions i/n for i = 0 to n-1, so the end vertex is left to the
			// next edge. Example: n = 4 samples at 0, 0.25, 0.5 and 0.75 of the edge.
			int num_hexes_in_edge = lineEstimateHex(line_start_coord, line_end_coord, res);
			for (int i = 0; i < num_hexes_in_edge; i++) {
				double sample_y;
				sample_y = (line_start_y * (num_hexes_in_edge - i)) / (num_hexes_in_edge)
						+ (line_end_y * (i)) / (num_hexes_in_edge);
				double sample_x = (line_start_x * (num_hexes_in_edge - i)) / (num_hexes_in_edge)
						+ (line_end_x * (i)) / (num_hexes_in_edge);
				// The ordinates are already in radians, as lonlatToH3 expects. Points it cannot
				// index come back as H3_NULL (0) and are seeded like any other value.
				result = lonlatToH3(sample_x, sample_y, res);
				if (!hexesToSearch.found.contains(result)) {
					hexesToSearch.found.add(result);
					hexesToSearch.search.add(result);
					hexesToSearch.numSearchedHexes++;
				}
			}
		}
		return hexesToSearch;
	}
	//
	// To be run from lineEstimateHex (h3ToLonLat, h3ToBoundaryLL, distKm)
	//
	public double getRadiusKm(long h3) {
		// Radius is the distance from the cell centre to its first boundary vertex; both points
		// are in radians.
		JGeometry startPoint = h3ToLonLat(h3);
		JGeometry endPoint = h3ToBoundaryLL(h3);
		endPoint = new JGeometry(endPoint.getOrdinatesArray()[0], endPoint.getOrdinatesArray()[1], 4326);
		return distKm(startPoint.getPoint(), endPoint.getPoint());
	}

	/**
	 * Inputs are radians with x as longitude and y as latitude. Example: two equator points 0.001
	 * rad apart are about 6.371 km apart.
	 */
	public double distKm(double[] startPt, double[] endPt) {
		// Haversine formula to calculate great circular distance
		double lat1 = startPt[1];
		double lat2 = endPt[1];
		double lon1 = startPt[0];
		double lon2 = endPt[0];
		double dlat = lat2 - lat1;
		double dlon = lon2 - lon1;
		double sin_dlat = sin(dlat / 2);
		double sin_dlon = sin(dlon / 2);
		double a = sin_dlat * sin_dlat + cos(lat1) * cos(lat2) * sin_dlon * sin_dlon;
		double dist_rad = 2 * atan2(sqrt(a), sqrt(1 - a));
		// Earth radius in km
		return dist_rad * 6371.007180918475;
	}
	//
	// calculates h3 hex distance to run lines across in a given polygon
	// (getRadiusKm)
	public int lineEstimateHex(JGeometry startPoint, JGeometry endPoint, int res) {
		// The first pentagon of the resolution is the size reference for every edge.
		List<Long> pentagons = getAllPentagons(res);
		double radiusKm = getRadiusKm(pentagons.get(0));
		double distance_km = distKm(startPoint.getPoint(), endPoint.getPoint());
		// Samples once per cell diameter (twice the centre-to-vertex radius). Example: a 1.4 km
		// edge with a 0.07 km radius needs ceil(1.4 / 0.14) = 10 samples.
		int num_hexes_in_line = (int) ceil((distance_km / (2 * radiusKm)));
		// A zero-length edge still gets one sample, so its start vertex is indexed.
		if (num_hexes_in_line == 0) {
			num_hexes_in_line = 1;
		}
		return num_hexes_in_line;
	}
	
	//
	// a function to get pentagons
	// (getAllPentagons => genH3Index)
	public List<Long> getAllPentagons(int resolution) {
		List<Long> pentagons = new ArrayList<Long>();
		BaseCell base = new BaseCell();
		// 122 base cells
		for (int base_cell = 0; base_cell < 122; base_cell++) {
			if (base.isPentagon(base_cell)) {
				// Digit 0 at every resolution keeps the centre child, so the cell stays a pentagon
				// at this resolution.
				pentagons.add(genH3Index(resolution, base_cell, 0));
			}
		}
		return pentagons;
	}
	// builds an H3 index of the base cell with every digit set to the given digit
	public long genH3Index(int resolution, int base_cell, int digit) {
		long h3 = h3Init();
		h3 = h3SetResolution(h3, resolution);
		h3 = h3SetMode(h3, 1);
		h3 = h3SetBaseCell(h3, base_cell);

		for (int curRes = 1; curRes <= resolution; curRes++) {
			h3 = h3SetIndexDigit(h3, curRes, digit);
		}
		return h3;
	}
	
	/**
	 * Covers a polygon with PlaceKeys.
	 * The result holds pairs of values: a PlaceKey followed by "FALSE" when its hex
	 * is inside the polygon, or by "TRUE" when its hex crosses the polygon boundary.
	 * 
	 * <p>
	 * @param polygon
	 *            The polygon, in degrees
	 * @return PlaceKeys with their boundary flags.
	 */
	public String[] polygonToPlaceKeys(JGeometry polygon) throws Exception {
		// Arcs are densified into straight segments first, because each ring is then converted
		// from degrees to radians in place and rebuilt as a linear polygon.
		Object[] elements = polygon.densifyArcs(0.005).getOrdinatesOfElements();
		for (int p = 0; p < elements.length; p++) {
			double[] line = (double[]) elements[p];
			for (int h = 0; h < line.length; h++) {
				line[h] = (line[h] * Math.PI) / 180;
			}
			elements[p] = line;

		}
		// The ordinates are now radians while the input SRID is kept; only the cell search and the
		// containment tests below use this geometry.
		JGeometry newContainer = JGeometry.createLinearPolygon(elements, 2, polygon.getSRID());
		
		FastJGeometry f_input_geom = new FastJGeometry(newContainer, 0.0, EnumSet.allOf(FastJGeometry.FastOp.class), true);

		// Resolution 10, matching lonlatToPlaceKey.
		long[] hex_cellsArray = coverPolygonwithHex(newContainer, 10);
		List<String> outList = new ArrayList<String>();
		for(int h = 0; h < hex_cellsArray.length; h++) {
			JGeometry hex = h3ToBoundaryLL(hex_cellsArray[h]);
			
			// A cell wholly inside is flagged "FALSE", one that only touches or crosses the
			// polygon "TRUE", and a disjoint cell is dropped.
			if(hex.isInside(f_input_geom, 0.0))
			{
				outList.add(h3ToPlaceKey(hex_cellsArray[h]));
				outList.add("FALSE");
			} else {
				if (hex.anyInteract(f_input_geom, 0.0)) {
					outList.add(h3ToPlaceKey(hex_cellsArray[h]));
					outList.add("TRUE");
				}
			}
		}		
		String[] outputArray = new String[outList.size()];
		outputArray = outList.toArray(outputArray);

		return outputArray;		
	}	
	/**
	 * Convenience function for converting H3 index to JGeometry polygon.
	 * 
	 * <p>
	 * @param h3
	 *            H3 long value        
	 * @return JGeometry of the H3 index value.
	 */
	public JGeometry h3ToBoundaryLL(long h3) {
		Face base = h3ToFaceCoord(h3);
		
		// Pentagon cells have 5 boundary vertices, hexagons 6.
		if (h3IsPentagon(h3)) {
			return (base.faceCoordsToBoundaryPent(h3GetResolution(h3), 0, 5));
		} else {
			return (base.faceCoordsToBoundary(h3GetResolution(h3), 0, 6));
		}
	}	
	/**
	 * Convenience function for converting H3 index to coordinates.
	 * 
	 * <p>
	 * @param h3
	 *            H3 long value        
	 * @return LonLat lon lat of the h3 index
	 */
	public JGeometry h3ToLonLat(long h3) {
		return (h3ToFaceCoord(h3).faceCoordToLonLat(h3GetResolution(h3)));
	}	
	/**
	 * Converts an H3 index to face coordinates.
	 * 
	 * <p>
	 * @param h3
	 *            H3 long value        
	 * @return Face coordinates of the h3 index
	 */
	public Face h3ToFaceCoord(long h3) {
		
		int baseCell = h3GetBaseCell(h3);

		BaseCell base = new BaseCell();

		Face ijk = new Face(base.getBaseCell(baseCell));

		if (base.isPentagon(baseCell) && h3MostSignificantDigit(h3) == 5) {
			h3 = h3Rotate60degcw(h3);
		}

		double[] ijkCoordinates = ijk.coords.getPoint();
		int lastResolution = h3GetResolution(h3);

		boolean isInitial = true;
		if (base.isPentagon(h3GetBaseCell(h3)) || ((lastResolution > 0) && (ijkCoordinates[0] != 0.0 || ijkCoordinates[1] != 0.0 || ijkCoordinates[2] != 0.0))) {
			isInitial = false;
		}

		ijk = h3FaceTraversal(h3, base, ijk);

		if (isInitial)
			return ijk;
					
		JGeometry saveIJK = ijk.coords;

		// Class III coordinates are moved one resolution finer for the overage check and moved
		// back to the parent afterwards.
		if (ijk.isResClass3(lastResolution)) {
			ijk.coords = ijk.cwChildrenAp7(ijk.coords);
			lastResolution++;
		}

		if (ijk.adjustClass2Overage(lastResolution, base.isPentagon(baseCell) && h3MostSignificantDigit(h3) == 4, 0) != 0) {
			if (base.isPentagon(baseCell)) {
				// Pentagon coordinates may still be off the face after one adjustment, so the
				// adjustment repeats until it reports none.
				while (ijk.adjustClass2Overage(lastResolution, false, 0) != 0) {
				}
			}
			if (lastResolution != h3GetResolution(h3)) {
				ijk.coords = ijk.cwParentAp7(ijk.coords);
			}
		} else if (lastResolution != h3GetResolution(h3)) {
			ijk.coords = saveIJK;
		}
		return ijk;
	}	
	/**
	 * Walks the digits of an H3 index from the base cell down to its resolution.
	 * 
	 * <p>
	 * @param h3
	 *            The H3 index.
	 * @param base
	 *            The base cell.
	 * @param ijk
	 *            Face coordinates of the base cell
	 * @return Face coordinates of the h3 index
	 */
	 
	public Face h3FaceTraversal(long h3, BaseCell base, Face ijk) {
		// first walk the tree to the last resolution to get the ijk
		int lastResolution = h3GetResolution(h3);
		
		for (int r = 1; r <= lastResolution; r++) {
			if (ijk.isResClass3(r)) {
				ijk.coords = ijk.ccwChildrenAp7(ijk.coords);
			} else {
				ijk.coords = ijk.cwChildrenAp7(ijk.coords);
			}

			// A null neighbour leaves the coordinates unchanged.
			JGeometry inpJGeom = ijk.neighbor(ijk.coords, h3GetIndexDigit(h3, r));
			if (inpJGeom != null) {
				ijk.coords = inpJGeom;
			}
		}
		return ijk;
	}
	public boolean h3IsPentagon(long h3) {
		BaseCell base = new BaseCell();
		return base.isPentagon(h3GetBaseCell(h3)) && h3MostSignificantDigit(h3) == 0;
	}

		// The bit offset of the max resolution digit in an H3 index
		static final long H3_MAX_OFFSET = 63;
		// The bit offset of the mode in an H3 index
		static final long H3_MODE_OFFSET = 59;
		// The bit offset of the base cell in an H3 index
		static final long H3_BASE_OFFSET = 45;
		// The bit offset of the resolution in an H3 index
		static final long H3_RES_OFFSET = 52;
		// The bit offset of the reserved bits in an H3 index
		static final long H3_RESERVED_OFFSET = 56;
		// The number of bits in a single H3 resolution digit
		static final long H3_PER_DIGIT_OFFSET = 3;

		// 1 in the highest bit, 0's everywhere else.
		static final long H3_HIGH_BIT_MASK = (1L << H3_MAX_OFFSET);

		// 0 in the highest bit, 1's everywhere else.
		static final long H3_HIGH_BIT_MASK_NEGATIVE = ~H3_HIGH_BIT_MASK;

		// 1's in the 4 mode bits, 0's everywhere else.
		static final long H3_MODE_MASK = (0b1111L << H3_MODE_OFFSET);

		// 0 in the 4 mode bits, 1's everywhere else.
		static final long H3_MODE_MASK_NEGATIVE = ~H3_MODE_MASK;

		// 1's in the 7 base cell bit, 0's everywhere else.
		static final long H3_BASE_MASK = (0b1111111L << H3_BASE_OFFSET);

		// 0's in the 7 base cell bits, 1's everywhere else.
		static final long H3_BASE_MASK_NEGATIVE = ~H3_BASE_MASK;

		// 1's in the 4 resolution bits, 0's everywhere else.
		static final long H3_RES_MASK = (0b1111L << H3_RES_OFFSET);

		// 0's in the 4 resolution bits, 1's everywhere else.
		static final long H3_RES_MASK_NEGATIVE = ~H3_RES_MASK;

		// 1's in the 3 reserved bits, 0's everywhere else.
		static final long H3_RESERVED_MASK = (0b111L << H3_RESERVED_OFFSET);

		// 0's in the 3 reserved bits, 1's everywhere else.
		static final long H3_RESERVED_NEGATIVE = ~H3_RESERVED_MASK;

		// 1's in the 3 bits of a digit, 0's everywhere else.
		static final long H3_DIGIT_MASK = 0b111L;

		/**
		 * Initial H3 index: header bits cleared and every digit set to 7.
		 */
		public long h3Init() {
			// 2^45 - 1: all 45 digit bits set, so all 15 digits are 7 and the header is clear.
			return 35184372088831L;
		}
		
		/**
		 * 
		 * @param h3 The Hindex to set mode for
		 * @param mode The mode to set
		 */
		public long h3SetMode(long h3, int mode) {
			h3 &= H3_MODE_MASK_NEGATIVE;
			h3 |= (long)mode << H3_MODE_OFFSET;
			return h3;
		}
		
		/**
		 * Sets the integer resolution of _h3 to res. Requires that res is in the valid
		 * range.
		 * 
		 * @param h3 The Hindex to set resolution for
		 * @param _res   The resolution value. Valid values are in [0,15]
		 */
		public long h3SetResolution(long h3, int _res) {
			h3 &= H3_RES_MASK_NEGATIVE;
			h3 |= (long) _res << H3_RES_OFFSET;
			return h3;
		}
		
		/**
		 * Sets the integer base cell of _h3 to bc.
		 * 
		 * @param h3 The Hindex to set base cell for
		 * @param bc The base cell value
		 */
		public long h3SetBaseCell(long h3, int bc) {
			h3 &= H3_BASE_MASK_NEGATIVE;
			h3 |= (long) bc << H3_BASE_OFFSET;
			return h3;
		}

		/**
		 * Sets the resolution res digit of h (1-15)
		 */
		public long h3SetIndexDigit(long h3, int res, int digit) {
			// The digit for resolution r sits at bit (15 - r) * 3. Example: resolution 1 uses bits
			// 42 to 44, resolution 10 uses bits 15 to 17.
			return (h3 & ~(H3_DIGIT_MASK << (int) ((MAX_RES - res) * H3_PER_DIGIT_OFFSET)))
					| ((long) digit << (int) ((MAX_RES - res) * H3_PER_DIGIT_OFFSET));
		}
		
		/**
		 * Returns the most significant non-zero digit in the H3 index,
		 * or zero if all digits are zero (i.e. resolution 0 or base cell)
		 */
		public int h3MostSignificantDigit(long h3) {
			// Only digits up to the index's resolution are read, so the trailing 7s are never
			// reported.
			for (int r = 1, res = h3GetResolution(h3); r <= res; r++) {
				int digit = h3GetIndexDigit(h3, r);

				if (digit != 0)
					return digit;
			}

			return 0;
		}
		
		/**
		 * Returns the resolution of the H3 index.
		 * 
		 * @param  h3 The H3 index to get the resolution for.
		 * @return     The resolution of the H3 index.
		 */
		public int h3GetResolution(long h3) {
			return (int) ((h3 & H3_RES_MASK) >> H3_RES_OFFSET);
		}
		
		/**
		 * Gets the integer base cell for the H3 index.
		 * 
		 * @param  h3 The H3 index to get the base cell for.
		 * @return     The integer base cell of the H3 index.
		 */
		public int h3GetBaseCell(long h3) {
			return (int) ((h3 & H3_BASE_MASK) >> H3_BASE_OFFSET);
		}
		
		/**
		 * Gets the H3 digit representing the index as contained in its parent cell.
		 * 
		 * @param  h3 An H3 index.
		 * @param  res The resolution of the index to get. Valid ranges are from 1 to the index's resolution, inclusive. 
		 * @return The H3 digit (0-6) of the cell in its parent cell.
		 */
		public int h3GetIndexDigit(long h3, int res) {
			return (int) ((h3 >> (int) ((MAX_RES - res) * H3_PER_DIGIT_OFFSET)) & H3_DIGIT_MASK);
		}

		/**
		 * Rotates every digit of the H3 index 60 degrees clockwise.
		 */
		public long h3Rotate60degcw(long h3) {
			int res = h3GetResolution(h3);
			for (int r = 1; r <= res; r++) {
				h3 = h3SetIndexDigit(h3, r, rotate60cw(h3GetIndexDigit(h3, r)));
			}
			return h3;
		}

		/**
		 * Rotates every digit of the H3 index 60 degrees counter-clockwise.
		 */
		public long h3Rotate60degccw(long h3) {
			int res = h3GetResolution(h3);
			for (int r = 1; r <= res; r++) {
				h3 = h3SetIndexDigit(h3, r, rotate60ccw(h3GetIndexDigit(h3, r)));
			}
			return h3;
		}

		/**
		 * Rotates a pentagon H3 index 60 degrees counter-clockwise, rotating once more
		 * when the leading digit lands on the deleted k-axes sub-sequence.
		 */
		public long h3PentagonRot60ccw(long h3) {
			boolean foundFirstNonZeroDigit = false;
			int res = h3GetResolution(h3);
			for (int r = 1; r <= res; r++) {
				h3 = h3SetIndexDigit(h3, r, rotate60ccw(h3GetIndexDigit(h3, r)));
				// After the first non-zero digit is rotated, a leading 1 would fall in the deleted
				// sub-sequence, so the whole index turns once more.
				if (!foundFirstNonZeroDigit && h3GetIndexDigit(h3, r) != 0) {
					foundFirstNonZeroDigit = true;
					if (h3MostSignificantDigit(h3) == 1) {
						h3 = h3Rotate60degccw(h3);
					}
				}
			}
			return h3;
		}

		/**
		 * Rotates a digit 60 degrees clockwise.
		 */
		public int rotate60cw(int digit) {
			// Digits 0 and 7 map to themselves. The clockwise cycle is 1 to 3 to 2 to 6 to 4 to 5
			// to 1, and rotate60ccw walks it backwards.
			switch (digit) {
				case 1:
					return 3;
				case 2:
					return 6;
				case 3:
					return 2;
				case 4:
					return 5;
				case 5:
					return 1;
				case 6:
					return 4;
				default:
					return digit;
			}
		}

		/**
		 * Rotates a digit 60 degrees counter-clockwise.
		 */
		public int rotate60ccw(int digit) {
			switch (digit) {
				case 1:
					return 5;
				case 2:
					return 3;
				case 3:
					return 1;
				case 4:
					return 6;
				case 5:
					return 4;
				case 6:
					return 2;
				default:
					return digit;
			}
		}
	}
