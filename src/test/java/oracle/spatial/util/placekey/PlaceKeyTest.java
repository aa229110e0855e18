package oracle.spatial.util.placekey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.uber.h3core.H3Core;
import com.uber.h3core.util.LatLng;

import oracle.spatial.geometry.JGeometry;

/** PlaceKey compared with the H3 library. */
public class PlaceKeyTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own H3Core.
	 */
	final PlaceKey pk = new PlaceKey();
	final H3Core h3;

	public PlaceKeyTest() throws Exception {
		h3 = H3Core.newInstance();
	}

	@Test
	public void lonlatToPlaceKeyGivesTheH3Cell() {
		// lat, lng on faces 7, 3, 15, 8 and 19, then next to the resolution 10 pentagon of base cell 4
		double[][] pts = { { 37.7749, -122.4194 }, { 48.8566, 2.3522 }, { -33.8688, 151.2093 }, { -23.5505, -46.6333 },
				{ -77.85, 166.67 }, { 64.7003, 10.5365 } };
		for (double[] p : pts) {
			long cell = h3.latLngToCell(p[0], p[1], 10);
			// lonlatToPlaceKey takes degrees with longitude first, while lonlatToH3 takes radians
			// with longitude first.
			assertEquals(cell, pk.placekeyToH3(pk.lonlatToPlaceKey(p[1], p[0])));
			assertEquals(cell, pk.lonlatToH3(Math.toRadians(p[1]), Math.toRadians(p[0]), 10));
			// an odd (Class III) resolution
			assertEquals(h3.latLngToCell(p[0], p[1], 11), pk.lonlatToH3(Math.toRadians(p[1]), Math.toRadians(p[0]), 11));
		}
		// "prn" and "tw4t" as read in the key are replaced, and restored when decoded; overlapping
		// words ("dck" and "kkk", ...) are replaced in the listed order and restored in reverse
		long[] cells = { 0x8acc0455a147fffL, 0x8abc29111a17fffL, 0x8a6fb5103667fffL, 0x8ade5d063b57fffL, 0x8a76621401a7fffL };
		String[] keys = { "@pre-fqc-73q", "@nb8-tw4-en5", "@dce-kkg-j5f", "@rfc-ekk-m6k", "@dye-key-8sq" };
		for (int i = 0; i < cells.length; i++) {
			// The key is built from the cell centre, so the point falls inside that very cell.
			LatLng c = h3.cellToLatLng(cells[i]);
			assertEquals(keys[i], pk.lonlatToPlaceKey(c.lng, c.lat));
			assertEquals(cells[i], pk.placekeyToH3(keys[i]));
		}
	}

	@Test
	public void centreAndBoundaryMatchH3() {
		long cell = h3.latLngToCell(48.8566, 2.3522, 10);
		String key = pk.h3ToPlaceKey(cell);
		// PlaceKeyToLonLat gives degrees, as lng then lat.
		double[] c = pk.PlaceKeyToLonLat(key).getPoint();
		assertEquals(h3.cellToLatLng(cell).lng, c[0], 1e-9);
		assertEquals(h3.cellToLatLng(cell).lat, c[1], 1e-9);
		// A factor of 1.0, since PlaceKeyToPolygon is already in degrees.
		assertBoundary(h3.cellToBoundary(cell), pk.PlaceKeyToPolygon(key).getOrdinatesArray(), 1.0);
		// Class III cells: one moved onto a neighbouring face, one with edges that cross face edges
		// (8 vertices) and a pentagon (10 vertices); h3ToLonLat and h3ToBoundaryLL give radians
		for (long h : new long[] { 0x83f070fffffffffL, 0x81263ffffffffffL, 0x81083ffffffffffL }) {
			c = pk.h3ToLonLat(h).getPoint();
			assertEquals(h3.cellToLatLng(h).lng, Math.toDegrees(c[0]), 1e-9);
			assertEquals(h3.cellToLatLng(h).lat, Math.toDegrees(c[1]), 1e-9);
			assertBoundary(h3.cellToBoundary(h), pk.h3ToBoundaryLL(h).getOrdinatesArray(), 180 / Math.PI);
		}
	}

	/**
	 * Vertices must match H3's in order and starting point; a hexagon has 6 vertices, so 14
	 * ordinates, and the loop runs to i = size to check the repeated first vertex.
	 */
	static void assertBoundary(List<LatLng> want, double[] ords, double toDegrees) {
		// the ring is closed: its first vertex repeats at the end
		assertEquals(2 * want.size() + 2, ords.length);
		for (int i = 0; i <= want.size(); i++) {
			LatLng v = want.get(i % want.size());
			assertEquals(v.lng, ords[2 * i] * toDegrees, 1e-9);
			assertEquals(v.lat, ords[2 * i + 1] * toDegrees, 1e-9);
		}
	}

	@Test
	public void kRingMatchesGridDisk() {
		// A wrong neighbour step can make the ring's hash table overflow, where it probes forever.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			// two resolution 10 cells, and a resolution 1 cell whose ring reaches the pentagon of
			// base cell 4 (its deleted k direction and its cw offset faces)
			for (long h : new long[] { h3.latLngToCell(37.7749, -122.4194, 10), h3.latLngToCell(-33.8688, 151.2093, 10),
					0x8112bffffffffffL }) {
				Set<Long> got = new HashSet<Long>();
				for (long n : pk.getKRingNeighbours(h, 2)) {
					// Slots left 0 are skipped; 0 is never an H3 cell index.
					if (n != 0) {
						got.add(n);
					}
				}
				// Compared as sets, so order and duplicates do not matter; k = 2 gives 19 cells
				// around a hexagon and fewer near a pentagon.
				assertEquals(new HashSet<Long>(h3.gridDisk(h, 2)), got);
			}
		});
	}

	@Test
	public void polygonToPlaceKeysFlagsInsideAndEdgeCells() throws Exception {
		// Roughly 430 m by 445 m: 0.006° of longitude × 111.3 km × cos 50° ≈ 0.43 km, enough for
		// several resolution 10 cells.
		double w = 10.0, s = 50.0, e = 10.006, n = 50.004;
		String[] out = pk.polygonToPlaceKeys(JGeometry.createLinearPolygon(new double[] { w, s, e, s, e, n, w, n, w, s }, 2, 4326));
		Map<Long, String> got = new HashMap<Long, String>();
		// The output alternates key and flag.
		for (int i = 0; i < out.length; i += 2) {
			got.put(pk.placekeyToH3(out[i]), out[i + 1]);
		}
		// the cells whose centres lie inside, as H3 finds them
		Set<Long> cells = new HashSet<Long>(h3.polygonToCells(
				List.of(new LatLng(s, w), new LatLng(s, e), new LatLng(n, e), new LatLng(n, w)), null, 10));
		assertEquals(cells, got.keySet());
		int inside = 0;
		for (long cell : cells) {
			boolean in = true;
			for (LatLng v : h3.cellToBoundary(cell)) {
				in &= v.lng > w && v.lng < e && v.lat > s && v.lat < n;
			}
			// "TRUE" marks a cell with a vertex on or beyond the box edge, and "FALSE" a cell
			// wholly inside; the comparisons are strict.
			assertEquals(in ? "FALSE" : "TRUE", got.get(cell));
			inside += in ? 1 : 0;
		}
		// The box is sized so that both kinds of cell occur.
		assertTrue(inside > 0 && inside < cells.size());
	}
}
