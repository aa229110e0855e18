package oracle.spatial.util.placekey;

import java.util.HashSet;

/**
 * The sets of the polygon flood fill of PlaceKey.coverPolygonwithHex.
 */
public class HexSearch {

	/** The number of cells in search. */
	public int numSearchedHexes = 0;
	/** The cells whose neighbours are visited in the current round. */
	public HashSet<Long> search = new HashSet<Long>();
	/** The cells found: the edge cells while seeding, then each round's new cells. */
	public HashSet<Long> found = new HashSet<Long>();
	/** The cells whose centres lie inside the polygon. */
	public HashSet<Long> out = new HashSet<Long>();
}
