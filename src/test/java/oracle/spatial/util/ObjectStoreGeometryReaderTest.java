/*
 * Runs ObjectStoreGeometryReader against a local JDK HttpServer that answers each path from the
 * objects map and returns 404 for an unknown key. The table, shapes and le helpers build the dBase
 * and shapefile bytes that the server returns under NAME_dbf, NAME_shp and NAME_shx. out captures
 * stdout and leaves stderr in err. The tests then compare the printed records, the SDO dimension
 * arrays, the schema JSON and the dimension counts. The objects map and the auth and err fields
 * are static and shared, so tests such as shapeTypeFamilies rewrite the objects "f" and "z" before
 * each call that reads them.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Shapefiles read from an HTTP object store (the JDK's HttpServer on 127.0.0.1). */
class ObjectStoreGeometryReaderTest {
	/**
	 * The server thread reads this map and the tests write it. Keys carry no leading slash or
	 * bucket name.
	 */
	static final Map<String, byte[]> objects = new HashMap<>();
	static HttpServer server;
	/**
	 * auth holds the Authorization header of the latest request. err holds the stderr captured by
	 * the latest out call.
	 */
	static String url, auth, err;
	/**
	 * Shapefile measure bounds below -1e38 mean no data, so a box using N for its M range marks
	 * measures as absent.
	 */
	static final double N = -1e39; // "no data" measure bound
	static final String TOWNS = "Alpha;1200;{\"type\":\"Point\",\"coordinates\":[1.5,2.0]}\n"
			+ "Beta;37;{\"type\":\"Point\",\"coordinates\":[3.0,4.0]}\n";

	@BeforeAll
	static void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			auth = ex.getRequestHeaders().getFirst("Authorization");
			// A request for "/bucket/towns_shp" looks up the key "towns_shp".
			byte[] body = objects.get(ex.getRequestURI().getPath().replace("/bucket/", ""));
			// A length of -1 tells HttpServer to send no body with the 404.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bucket";
		// The towns data is two point records with bounding box x 1.5-3 and y 2-4. The data rows
		// match TOWNS in order.
		table("towns", new String[] {"NAME,C,10", "POP,N,8"}, new String[] {"Alpha", "1200"}, new String[] {"Beta", "37"});
		shapes("towns", 1, new double[] {1.5, 2, 3, 4, 0, 0, 0, 0}, le(1, 1.5, 2.0), le(1, 3.0, 4.0));
		table("lakes", new String[] {"NAME,C,8", "AREA,N,6"}, new String[] {"Lake", "96"});
		// A clockwise outer square with a counterclockwise hole, as shapefiles write them.
		shapes("lakes", 5, new double[] {0, 0, 10, 10, 0, 0, 0, 0}, le(5, 0.0, 0.0, 10.0, 10.0, 2, 10, 0, 5,
				0.0, 0.0, 0.0, 10.0, 10.0, 10.0, 10.0, 0.0, 0.0, 0.0, 2.0, 2.0, 4.0, 2.0, 4.0, 4.0, 2.0, 4.0, 2.0, 2.0));
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * Each Integer takes 4 bytes and each Double takes 8. The buffer is sized for all doubles and
	 * then cut to its position. Shape counts must therefore be int literals and coordinates must
	 * be written as doubles (2.0, not 2).
	 */
	static byte[] le(Object... values) {
		ByteBuffer b = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (Object v : values) {
			if (v instanceof Integer) {
				b.putInt((Integer) v);
			} else {
				b.putDouble((Double) v);
			}
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	static byte[] header(int type, double[] box, int bytes) {
		// The file code 9994 and the file length in 16-bit words are big-endian. The buffer
		// switches to little-endian only after them, for version 1000, the shape type and the
		// eight box doubles starting at byte 36.
		ByteBuffer b = ByteBuffer.allocate(100).putInt(9994).putInt(24, bytes / 2).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(28, 1000).putInt(32, type);
		for (int i = 0; i < 8; i++) {
			b.putDouble(36 + 8 * i, box[i]);
		}
		return b.array();
	}

	/** NAME_shp and NAME_shx; box is xmin, ymin, xmax, ymax, zmin, zmax, mmin, mmax. */
	static void shapes(String name, int type, double[] box, byte[]... contents) {
		ByteArrayOutputStream shp = new ByteArrayOutputStream(), shx = new ByteArrayOutputStream();
		// First pass: the .shp length is the 100-byte header plus an 8-byte record header and the
		// content for each shape. For towns that is 100 + 2 * (8 + 20) = 156 bytes, stored as 78
		// words.
		int offset = 100;
		for (byte[] c : contents) {
			offset += 8 + c.length;
		}
		shp.writeBytes(header(type, box, offset));
		// The .shx file holds the header plus one 8-byte entry per record.
		shx.writeBytes(header(type, box, 100 + 8 * contents.length));
		offset = 100;
		for (int i = 0; i < contents.length; i++) {
			// Each index entry gives the record's offset in the .shp file and its content length,
			// both in big-endian 16-bit words.
			shx.writeBytes(ByteBuffer.allocate(8).putInt(offset / 2).putInt(contents[i].length / 2).array());
			// Record numbers start at 1.
			shp.writeBytes(ByteBuffer.allocate(8).putInt(i + 1).putInt(contents[i].length / 2).array());
			shp.writeBytes(contents[i]);
			offset += 8 + contents[i].length;
		}
		objects.put(name + "_shp", shp.toByteArray());
		objects.put(name + "_shx", shx.toByteArray());
	}

	/** NAME_dbf (dBase III); fields as "NAME,TYPE,LENGTH". */
	static void table(String name, String[] fields, String[]... rows) {
		int recordSize = 1;
		for (String f : fields) {
			recordSize += Integer.parseInt(f.split(",")[2]);
		}
		// The size is 32 header bytes, 32 per field, the 0x0D terminator, the rows and the final
		// 0x1A byte.
		ByteBuffer b = ByteBuffer.allocate(34 + 32 * fields.length + rows.length * recordSize).order(ByteOrder.LITTLE_ENDIAN);
		// Writes version 3, three zero date bytes, the row count, the header length (which
		// includes the terminator) and the record size, followed by 20 reserved bytes.
		b.put((byte) 3).put(new byte[3]).putInt(rows.length).putShort((short) (33 + 32 * fields.length)).putShort((short) recordSize).put(new byte[20]);
		for (String f : fields) {
			String[] p = f.split(",");
			// Each field descriptor is 11 zero-padded name bytes, the type letter, 4 address
			// bytes, the length and 15 zero bytes.
			b.put(Arrays.copyOf(p[0].getBytes(), 11)).put((byte) p[1].charAt(0)).putInt(0).put((byte) Integer.parseInt(p[2])).put(new byte[15]);
		}
		b.put((byte) 0x0D);
		for (String[] row : rows) {
			b.put((byte) ' ');
			for (int i = 0; i < row.length; i++) {
				// Left-justifies each value and pads it with spaces to its field length.
				b.put(String.format("%-" + fields[i].split(",")[2] + "s", row[i]).getBytes());
			}
		}
		objects.put(name + "_dbf", b.put((byte) 0x1A).array());
	}

	/** What the call prints on stdout; stderr goes to err. */
	static String out(Runnable call) {
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			call.run();
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		err = e.toString();
		return o.toString();
	}

	/**
	 * Always uses user u, password p and SRID 4326 against the local bucket.
	 */
	static String main(String object) {
		return out(() -> ObjectStoreGeometryReader.main(new String[] {"-username", "u", "-password", "p", "-url", url, "-object", object, "-srid", "4326"}));
	}

	/**
	 * Takes triples of axis index, lower bound and upper bound, with a fixed tolerance of 0.05.
	 * For example, dims(0, 1.5, 3, 1, 2, 4) gives X 1.5 to 3.0 and Y 2.0 to 4.0.
	 */
	static String dims(double... d) {
		String[] names = {"X", "Y", "Z", "M"};
		String s = "MDSYS.SDO_DIM_ARRAY(";
		for (int i = 0; i < d.length; i += 3) {
			s += (i > 0 ? ", " : "") + "MDSYS.SDO_DIM_ELEMENT('" + names[(int) d[i]] + "', " + d[i + 1] + ", " + d[i + 2] + ", 0.05)";
		}
		return s + ")";
	}

	@Test
	void mainPrintsFieldsAndGeoJson() {
		assertEquals(TOWNS, main("towns"));
		// Checks the exact Basic Authorization header that reached the server for these
		// credentials.
		assertEquals("Basic dTpw", auth);
		// The file stores the outer ring clockwise and the hole counterclockwise. The GeoJSON
		// reverses both, so the outer ring runs (0,0), (10,0), (10,10) and the hole runs (2,2),
		// (2,4), (4,4).
		assertEquals("Lake;96;{\"type\":\"Polygon\",\"coordinates\":[[[0.0,0.0],[10.0,0.0],[10.0,10.0],[0.0,10.0],[0.0,0.0]],"
				+ "[[2.0,2.0],[2.0,4.0],[4.0,4.0],[4.0,2.0],[2.0,2.0]]]}\n", main("lakes"));
	}

	@Test
	void dimensionArray() {
		// With false, the bounds come from the .shp header box. With true, they are the fixed
		// -180..180 and -90..90 ranges.
		assertEquals(dims(0, 1.5, 3, 1, 2, 4), ObjectStoreGeometryReader.getDimensionArray("u", "p", url, "towns", false));
		assertEquals(dims(0, -180, 180, 1, -90, 90), ObjectStoreGeometryReader.getDimensionArray("u", "p", url, "towns", true));
	}

	@Test
	void tableSchemaProcedure() throws Exception {
		try (HostDb db = HostDb.open("osgr"); PreparedStatement ps = db.conn.prepareStatement("CALL GET_TABLE_SCHEMA(?, ?, ?, ?)")) {
			ps.setString(1, "u");
			ps.setString(2, "p");
			ps.setString(3, url);
			ps.setString(4, "lakes");
			ResultSet rs = ps.executeQuery();
			rs.next();
			// C fields map to VARCHAR2 of their length and N fields to NUMBER, followed by a
			// geometry column. The spacing of the expected string must match exactly.
			assertEquals(" {\"NAME\":\"VARCHAR2(8 CHAR)\", \"AREA\":\"NUMBER\",  \"geometry\":\"MDSYS.SDO_GEOMETRY\"}", rs.getString(1));
		}
	}

	@Test
	void readFromObjectStorePrintsTheObject() {
		// The object is printed unchanged, one line per line.
		objects.put("notes.json", "{\"a\":1}\n{\"b\":2}\n".getBytes());
		assertEquals("{\"a\":1}\n{\"b\":2}\n", out(() -> new ObjectStoreGeometryReader().readFromObjectStore("u", "p", url, "notes.json")));
	}

	@Test
	void shapeTypeFamilies() {
		String[] id = {"ID,N,2"};
		table("f", id, new String[] {"1"}, new String[] {"2"});
		// The first record, le(0), is a null shape and prints as null. The second is two points
		// with a box, a count of 2 and the coordinates.
		shapes("f", 8, new double[8], le(0), le(8, 1.0, 1.0, 3.0, 3.0, 2, 1.0, 1.0, 3.0, 3.0));
		assertEquals("1;null\n2;{\"type\":\"MultiPoint\",\"coordinates\":[[1.0,1.0],[3.0,3.0]]}\n", main("f"));
		// Type 3: one part with three points gives a LineString, and two parts starting at points
		// 0 and 2 give a MultiLineString.
		shapes("f", 3, new double[8], le(3, 0.0, 0.0, 2.0, 1.0, 1, 3, 0, 0.0, 0.0, 1.0, 1.0, 2.0, 0.0),
				le(3, 0.0, 0.0, 6.0, 6.0, 2, 4, 0, 2, 0.0, 0.0, 1.0, 1.0, 5.0, 5.0, 6.0, 6.0));
		assertEquals("1;{\"type\":\"LineString\",\"coordinates\":[[0.0,0.0],[1.0,1.0],[2.0,0.0]]}\n"
				+ "2;{\"type\":\"MultiLineString\",\"coordinates\":[[[0.0,0.0],[1.0,1.0]],[[5.0,5.0],[6.0,6.0]]]}\n", main("f"));
		// Rings in file order: the square, its hole, a triangle.
		table("f", id, new String[] {"1"});
		// Three parts start at points 0, 5 and 9. The counterclockwise triangle after the square
		// is taken as the square's hole. The clockwise triangle at the origin becomes a second
		// polygon, so the result is a MultiPolygon.
		shapes("f", 5, new double[8], le(5, 0.0, 0.0, 20.0, 20.0, 3, 13, 0, 5, 9, 10.0, 10.0, 10.0, 20.0, 20.0, 20.0, 20.0,
				10.0, 10.0, 10.0, 12.0, 12.0, 14.0, 12.0, 12.0, 14.0, 12.0, 12.0, 0.0, 0.0, 0.0, 1.0, 1.0, 0.0, 0.0, 0.0));
		assertEquals("1;{\"type\":\"MultiPolygon\",\"coordinates\":[[[[10.0,10.0],[20.0,10.0],[20.0,20.0],[10.0,20.0],[10.0,10.0]],"
				+ "[[12.0,12.0],[12.0,14.0],[14.0,12.0],[12.0,12.0]]],[[[0.0,0.0],[1.0,0.0],[0.0,1.0],[0.0,0.0]]]]}\n", main("f"));
	}

	@Test
	void zAndMDimensions() {
		String[] id = {"ID,N,2"};
		table("z", id, new String[] {"1"});
		// MultiPointZ with measures: Z range and values, then M range and values.
		shapes("z", 18, new double[] {1, 1, 2, 2, 5, 6, 0, 9}, le(18, 1.0, 1.0, 2.0, 2.0, 2, 1.0, 1.0, 2.0, 2.0, 5.0, 6.0, 5.0, 6.0, 0.0, 9.0, 0.0, 9.0));
		// Type 18 carries Z and M, but only x, y and z are printed.
		assertEquals("1;{\"type\":\"MultiPoint\",\"coordinates\":[[1.0,1.0,5.0],[2.0,2.0,6.0]]}\n", main("z"));
		assertEquals(4, ObjectStoreGeometryReader.getNumberOfDimensions("u", "p", url, "z"));
		// The box gives X 1..2, Y 1..2, Z 5..6 and M 0..9, so the array has four elements.
		assertEquals(dims(0, 1, 2, 1, 1, 2, 2, 5, 6, 3, 0, 9), ObjectStoreGeometryReader.getDimensionArray("u", "p", url, "z", false));
		// PointZ, no measures.
		shapes("z", 11, new double[] {1, 2, 1, 2, 3, 3, N, N}, le(11, 1.0, 2.0, 3.0));
		assertEquals("1;{\"type\":\"Point\",\"coordinates\":[1.0,2.0,3.0]}\n", main("z"));
		// The M bounds are N (no data), so only three dimensions are counted.
		assertEquals(3, ObjectStoreGeometryReader.getNumberOfDimensions("u", "p", url, "z"));
		assertEquals(dims(0, 1, 1, 1, 2, 2, 2, 3, 3), ObjectStoreGeometryReader.getDimensionArray("u", "p", url, "z", false));
		// PointM with a measure.
		shapes("z", 21, new double[] {1, 2, 1, 2, 0, 0, 7, 7}, le(21, 1.0, 2.0, 7.0));
		// For PointM, the measure becomes the third dimension, with axis index 3 and bounds 7..7
		// from the box.
		assertEquals(3, ObjectStoreGeometryReader.getNumberOfDimensions("u", "p", url, "z"));
		assertEquals(dims(0, 1, 1, 1, 2, 2, 3, 7, 7), ObjectStoreGeometryReader.getDimensionArray("u", "p", url, "z", false));
		// PolyLineM without its optional measures.
		shapes("z", 23, new double[] {0, 0, 3, 4, 0, 0, N, N}, le(23, 0.0, 0.0, 3.0, 4.0, 1, 2, 0, 0.0, 0.0, 3.0, 4.0));
		// The M range is N and there is no Z, so the count is 2.
		assertEquals(2, ObjectStoreGeometryReader.getNumberOfDimensions("u", "p", url, "z"));
	}

	@Test
	void dbfFieldTypes() {
		// A table with no rows. Type L maps to VARCHAR2(1 CHAR), and D and F map to NUMBER.
		table("memo", new String[] {"NAME,C,10", "OK,L,1", "DAY,D,8", "SIZE,F,6"});
		assertEquals(" {\"NAME\":\"VARCHAR2(10 CHAR)\", \"OK\":\"VARCHAR2(1 CHAR)\", \"DAY\":\"NUMBER\", \"SIZE\":\"NUMBER\",  \"geometry\":\"MDSYS.SDO_GEOMETRY\"}",
				ObjectStoreGeometryReader.getTableSchema(null, "u", "p", url, "memo"));
		// An unsupported type (M, memo) gives no schema, as a failed request does.
		table("memo", new String[] {"NAME,C,10", "NOTE,M,10"});
		assertEquals("", ObjectStoreGeometryReader.getTableSchema(null, "u", "p", url, "memo"));
	}

	@Test
	void missingObjects() {
		// A missing object makes the count fall back to 2, while the other calls return empty
		// strings.
		assertEquals(2, ObjectStoreGeometryReader.getNumberOfDimensions("u", "p", url, "missing"));
		assertEquals("", ObjectStoreGeometryReader.getDimensionArray("u", "p", url, "missing", false));
		assertEquals("", ObjectStoreGeometryReader.getTableSchema(null, "u", "p", url, "missing"));
		assertEquals("", out(() -> new ObjectStoreGeometryReader().readFromObjectStore("u", "p", url, "missing")));
		assertTrue(err.contains("Failed : HTTP error code : 404"), err);
		// The shx object is missing: nothing is printed though dbf and shp are there.
		objects.put("half_dbf", objects.get("towns_dbf"));
		objects.put("half_shp", objects.get("towns_shp"));
		assertEquals("", main("half"));
		assertTrue(err.contains("Failed : HTTP error code : 404"), err);
	}
}
