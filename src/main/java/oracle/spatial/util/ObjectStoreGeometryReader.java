/*
 * Reads shapefile data kept as separate objects on an HTTP object store, named by a base name plus
 * the suffixes _shp, _dbf and _shx. Each request uses a GET with Basic authentication built from
 * the user and password. The static helpers read only file headers: the shp header gives the
 * dimension count or a dimension array, and the dbf header and field descriptors give a
 * column-to-type schema. readFromShapeFileObjects opens all three objects at once and walks them
 * in step, one record at a time, printing each record's attribute values followed by its geometry
 * as GeoJSON. main is the command-line entry to that walk.
 */
package oracle.spatial.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;

public class ObjectStoreGeometryReader {

	private static double toleranceM = 0.000000005;
	/**
	 * Passed as text to getDimArray as the tolerance when getDimensionArray builds a dimension
	 * array.
	 */
	private static double tolerance = 0.05;
	/**
	 * These four bounds replace the header's X and Y extents in getDimensionArray when
	 * onlyGeodeticCoordinates is set, giving a fixed longitude range of -180 to 180 and latitude
	 * range of -90 to 90.
	 */
	private static double minXGeodetic =  -180.0;
	private static double maxXGeodetic =  180.0;
	private static double minYGeodetic =  -90.0;
	private static double maxYGeodetic =  90.0;
	
	/**
	 * Returns exactly length bytes from the stream, copying through an 8192-byte chunk; readFully
	 * throws EOFException if the stream ends first, so a short read never returns a partial array.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		// A negative length comes from a corrupt record header; rejecting it here keeps the loop
		// and the buffer size below meaningful.
		if (length < 0) {
			throw new IOException("Invalid record length: " + length);
		}
		// The initial capacity is capped so a large claimed length does not allocate its whole
		// size before any data has arrived; the buffer grows only as bytes are actually read.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			// Example: length 20000 reads 8192, 8192, then 3616 bytes.
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	
	/**
	 * Maps a dbf field type letter to a column type: 'C' or 'L' with length 20 gives "VARCHAR2(20
	 * CHAR)", while 'D', 'F', 'I' and 'N' all give "NUMBER" regardless of length.
	 */
	public static String getColumnType(byte fieldType, short fieldLength) throws IllegalArgumentException {
		String columnType = "";
		switch (fieldType) {
		case 'C':
		case 'L':
			columnType = "VARCHAR2("+fieldLength+" CHAR)";
			break;
		case 'D':
		case 'F':
		case 'I':
		case 'N':
			columnType = "NUMBER";
			break;
		default:
			// Any other letter fails the whole schema, since getTableSchema lets this exception
			// reach its general catch.
			throw new IllegalArgumentException("Field type "+Character.toString((char)fieldType)+" is not supported");

		}
		return columnType;
	}
	
	/**
	 * Returns the dimension count of the shapefile from its 100-byte shp header alone; any failure
	 * is printed and the default of 2 is returned.
	 */
	public static int getNumberOfDimensions(String user, String password, String url, String objectName) {
		int shpHeaderLength = 100;
		int dims = 2;
		HttpURLConnection shpConnection = null;
		try {
			
			String userpass = user + ":" + password;
			byte[] encBytes = Base64.getEncoder().encode(userpass.getBytes("UTF-8"));
			String authHeaderValue = "Basic " + new String(encBytes, "UTF-8");
			
			// Shape File Header length is 100 bytes
			String shpObjectName = objectName+"_shp";
			shpConnection = (HttpURLConnection) new URL(url + "/" + shpObjectName).openConnection();			
			shpConnection.setRequestMethod("GET");
			shpConnection.setRequestProperty("Authorization", authHeaderValue);
			shpConnection.setRequestProperty("Accept", "*.*");
			// A non-200 status becomes a RuntimeException, which the general catch below absorbs,
			// so the caller still receives the default.
			if (shpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Failed : HTTP error code : " + shpConnection.getResponseCode());
			}
			
			DataInputStream shpInputStream = new DataInputStream(shpConnection.getInputStream());
			byte[] shpHeaderBuffer = new byte[shpHeaderLength];
			// readByte throws EOFException if the object is shorter than a full header, which
			// lands in the IOException branch.
			for (int i =0; i < shpHeaderLength; i++) {
				shpHeaderBuffer[i] = shpInputStream.readByte();
			}
			ShapefileHdr shpHeader = new ShapefileHdr();
			shpHeader.fromBuffer(shpHeaderBuffer);
			int shpVersion					= shpHeader.getVersion();
			int shpFileCode					= shpHeader.getFileCode();
			int shpShapeType				= shpHeader.getShapeType();
			double shpMMin				    = shpHeader.getMmin();
			double shpMMax				    = shpHeader.getMmax();
			
			// The shapefile format treats measure values below -10^38 as no data, so such a
			// maximum becomes NaN before getShpDims chooses the dimension count.
			if (shpMMax <= -1.e39) {
				shpMMax = Double.NaN;
			}

			dims = ShapefileReaderJGeom.getShpDims(shpShapeType, shpMMax);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("IO Exception");
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// disconnect also closes the stream read from the connection.
			if (shpConnection != null) shpConnection.disconnect();
		}
		
		return dims;
	}
	
	/**
	 * Builds the dimension array text from the shp header: the dimension count from the shape type
	 * and measure range, then tolerance and extents. Returns an empty string if the request or
	 * read fails.
	 */
	public static String getDimensionArray(String user, String password, String url, String objectName, boolean onlyGeodeticCoordinates) {
		String dimArray = "";
		int shpHeaderLength = 100;
		HttpURLConnection shpConnection = null;
		try {
			
			String userpass = user + ":" + password;
			byte[] encBytes = Base64.getEncoder().encode(userpass.getBytes("UTF-8"));
			String authHeaderValue = "Basic " + new String(encBytes, "UTF-8");
			
			// Shape File Header length is 100 bytes
			String shpObjectName = objectName+"_shp";
			shpConnection = (HttpURLConnection) new URL(url + "/" + shpObjectName).openConnection();			
			shpConnection.setRequestMethod("GET");
			shpConnection.setRequestProperty("Authorization", authHeaderValue);
			shpConnection.setRequestProperty("Accept", "*.*");
			if (shpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Failed : HTTP error code : " + shpConnection.getResponseCode());
			}
			
			DataInputStream shpInputStream = new DataInputStream(shpConnection.getInputStream());
			byte[] shpHeaderBuffer = new byte[shpHeaderLength];
			for (int i =0; i < shpHeaderLength; i++) {
				shpHeaderBuffer[i] = shpInputStream.readByte();
			}
			ShapefileHdr shpHeader = new ShapefileHdr();
			shpHeader.fromBuffer(shpHeaderBuffer);
			int shpVersion					= shpHeader.getVersion();
			int shpFileCode					= shpHeader.getFileCode();
			int shpShapeType				= shpHeader.getShapeType();
			// With onlyGeodeticCoordinates the header's X and Y extents are ignored and the fixed
			// geodetic bounds are used instead; Z and M ranges always come from the header.
			double shpXMin					= onlyGeodeticCoordinates?minXGeodetic:shpHeader.getXmin();
			double shpXMax					= onlyGeodeticCoordinates?maxXGeodetic:shpHeader.getXmax();
			double shpYMin					= onlyGeodeticCoordinates?minYGeodetic:shpHeader.getYmin();
			double shpYMax					= onlyGeodeticCoordinates?maxYGeodetic:shpHeader.getYmax();
			double shpZMin					= shpHeader.getZmin();
			double shpZMax					= shpHeader.getZmax();
			double shpMMin				    = shpHeader.getMmin();
			double shpMMax				    = shpHeader.getMmax();
			
			// Same no-data rule as in getNumberOfDimensions, applied before both the dimension
			// count and the array use the value.
			if (shpMMax <= -1.e39) {
				shpMMax = Double.NaN;
			}
			// X and Y bounds are passed as text via Double.toString, while Z and M ranges stay as
			// doubles.
			dimArray = ShapefileFeatureJGeom.getDimArray(ShapefileReaderJGeom.getShpDims(shpShapeType, shpMMax),
					                                          Double.toString(tolerance),
					                                          Double.toString(shpXMin),
					                                          Double.toString(shpXMax),
                                                              Double.toString(shpYMin),
                                                              Double.toString(shpYMax),
                                                              shpZMin,
                                                              shpZMax,
                                                              shpMMin,
                                                              shpMMax);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("IO Exception");
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// disconnect also closes the stream read from the connection.
			if (shpConnection != null) shpConnection.disconnect();
		}
		
		return dimArray;
		
	}
	
	/**
	 * Wraps the string form of getTableSchema in a Clob made from the connection obtained through
	 * the URL jdbc:default:connection. Returns null if getting the connection or building the Clob
	 * fails.
	 */
	public static Clob getTableSchema(String user, String password, String url, String objectName) {
		Connection conn = null;
		String schemaString = "";
		Clob schema = null;
		try {
			conn = DriverManager.getConnection("jdbc:default:connection");
			schemaString = ObjectStoreGeometryReader.getTableSchema(conn, user, password, url, objectName);
			schema = conn.createClob();
			// Clob positions start at 1, so this writes the schema from the first character.
			schema.setString(1L, schemaString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return schema;
	}
	
	/**
	 * Reads the dbf header and field descriptors only. Record data is never fetched. Returns an
	 * empty string if the request or the read fails or a field type is not supported.
	 */
	public static String getTableSchema(Connection conn, String user, String password, String url, String objectName) {
		String htmlLine = "";
		int dbfHeaderLength = 32;
		int dbfFieldDescLength = 32;	
		String tableSchema = "";
		
		HttpURLConnection uc = null;
		try {
			String userpass = user + ":" + password;
			byte[] encBytes = Base64.getEncoder().encode(userpass.getBytes("UTF-8"));
			String authHeaderValue = "Basic " + new String(encBytes, "UTF-8");
			String dbfObjectName = objectName+"_dbf";
			uc = (HttpURLConnection) new URL(url + "/" + dbfObjectName).openConnection();			
			uc.setRequestMethod("GET");
			uc.setRequestProperty("Authorization", authHeaderValue);
			uc.setRequestProperty("Accept", "*.*");
			if (uc.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Failed : HTTP error code : " + uc.getResponseCode());
			}
			DataInputStream dbfInputStream = new DataInputStream(uc.getInputStream());
			byte[] dbfHeaderBuffer = new byte[dbfHeaderLength];
			for (int i =0; i < dbfHeaderLength; i++) {
				dbfHeaderBuffer[i] = dbfInputStream.readByte();
			}
			DBFileHdr dbHeader = new DBFileHdr();
			dbHeader.fromBuffer(dbfHeaderBuffer);
			int dbVersion 					= dbHeader.getVersion();
			int dbNumRecords 				= dbHeader.getNumberOfRecords();
			short dbHeadersize 				= dbHeader.getHeaderSize();
			short dbRecordsize 				= dbHeader.getRecordSize();
			// The dbf header block is the 32-byte file header, one 32-byte descriptor per field,
			// and a one-byte terminator. Example: header size 97 gives (97 - 33) / 32 = 2 fields.
			int numFields = (dbHeadersize-(dbfHeaderLength+1))/dbfFieldDescLength;
			DBFieldDesc[] dbFieldDesc = new DBFieldDesc[numFields];
			int allFieldsLength = numFields*dbfFieldDescLength;
			byte[] dbfBufferAllFields = new byte[allFieldsLength];
			for (int i =0; i < allFieldsLength; i++) {
				dbfBufferAllFields[i] = dbfInputStream.readByte();
			}
			for (int i = 0; i < numFields; i++) {
				dbFieldDesc[i] = new DBFieldDesc();
				dbFieldDesc[i].fromBuffer(dbfBufferAllFields);
				// After each descriptor is parsed from offset 0, the remaining descriptors are
				// shifted left by 32 bytes so the next one starts at offset 0. Example: with 3
				// fields, the first pass moves 64 bytes and the last pass moves none.
				System.arraycopy(dbfBufferAllFields, dbfFieldDescLength, dbfBufferAllFields, 0, (numFields-(i+1))*dbfFieldDescLength );
			}
			// The result reads like { "NAME":"VARCHAR2(10 CHAR)",
			// "geometry":"MDSYS.SDO_GEOMETRY"}, with every dbf column listed in descriptor order
			// before the fixed geometry entry.
			tableSchema = tableSchema + " {";
			for (int i = 0; i < numFields; i++) {
				String fieldName = new String(dbFieldDesc[i].getName());
				int fieldOffset = dbFieldDesc[i].getFieldOffset();
				// An unsupported field type throws here. The general catch then returns an empty
				// string, as for a failed request.
				String columnType = ObjectStoreGeometryReader.getColumnType(dbFieldDesc[i].getFieldType(),dbFieldDesc[i].getFieldLength());
				// Names are trimmed because descriptors store them in a fixed-width byte field.
				tableSchema = tableSchema + "\"" + fieldName.trim() + "\":\""+columnType.trim()+"\", ";
			}
			tableSchema = tableSchema + " \"geometry\":\"MDSYS.SDO_GEOMETRY\"}";
			dbfInputStream.close();
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("IO Exception");
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
			// Only this branch clears the result. The IOException branch does not, so a schema
			// fully built before close failed is still returned.
			tableSchema = "";
		} finally {
			// disconnect also closes the stream read from the connection.
			if (uc != null) uc.disconnect();
		}
		return tableSchema;
	}
	
	/**
	 * Fetches the named object as-is, asking for JSON, and prints each line of the response to
	 * standard output; failures are printed and not rethrown.
	 */
	public void readFromObjectStore(String user, String password, String url, String objectName) {
		String htmlLine = "";
		
		try {
			String userpass = user + ":" + password;
			HttpURLConnection uc = (HttpURLConnection) new URL(url + "/" + objectName).openConnection();
			uc.setRequestMethod("GET");
			byte[] encBytes = Base64.getEncoder().encode(userpass.getBytes("UTF-8"));
			uc.setRequestProperty("Authorization", "Basic " + new String(encBytes, "UTF-8"));
			uc.setRequestProperty("Accept", "application/json");
			if (uc.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Failed : HTTP error code : " + uc.getResponseCode());
			}
			BufferedReader br = new BufferedReader(new InputStreamReader((uc.getInputStream())));
			int i = 0;
			long startTime = System.currentTimeMillis();
			while ( (htmlLine = br.readLine())  != null) {
				System.out.println(htmlLine);
			}
			long endTime = System.currentTimeMillis();
			uc.disconnect();
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("IO Exception");
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Streams a shapefile record by record: each dbf record, the matching shx index entry and the
	 * matching shp geometry are read in turn from three open connections. Each printed line is the
	 * record's field values, each followed by ";", then the geometry as GeoJSON in the given SRID.
	 */
	public void readFromShapeFileObjects(String user, String password, String url, String objectName, int srid) {

		int dbfHeaderLength = 32;
		int dbfFieldDescLength = 32;	
		int shpHeaderLength = 100;
		int shxHeaderLength = 100;
		int numFields = 0;

		HttpURLConnection dbfConnection = null, shpConnection = null, shxConnection = null;
		try {
			String userpass = user + ":" + password;
			byte[] encBytes = Base64.getEncoder().encode(userpass.getBytes("UTF-8"));
			String authHeaderValue = "Basic " + new String(encBytes, "UTF-8");
			
			// Create DBF and SHP InputStream for each table
			String dbfObjectName = objectName+"_dbf";
			dbfConnection = (HttpURLConnection) new URL(url + "/" + dbfObjectName).openConnection();			
			dbfConnection.setRequestMethod("GET");
			dbfConnection.setRequestProperty("Authorization", authHeaderValue);
			dbfConnection.setRequestProperty("Accept", "*.*");
			if (dbfConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Failed : HTTP error code : " + dbfConnection.getResponseCode());
			}
			DataInputStream dbfInputStream = new DataInputStream(dbfConnection.getInputStream());
			
			// Shape File Header length is 100 bytes
			String shpObjectName = objectName+"_shp";
			shpConnection = (HttpURLConnection) new URL(url + "/" + shpObjectName).openConnection();			
			shpConnection.setRequestMethod("GET");
			shpConnection.setRequestProperty("Authorization", authHeaderValue);
			shpConnection.setRequestProperty("Accept", "*.*");
			if (shpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Failed : HTTP error code : " + shpConnection.getResponseCode());
			}
			DataInputStream shpInputStream = new DataInputStream(shpConnection.getInputStream());
			
			// The shx inputStream will be used just for the Shape Index file Header
			// and to get the offset and length of each geometry
			String shxObjectName = objectName+"_shx";
			shxConnection = (HttpURLConnection) new URL(url + "/" + shxObjectName).openConnection();			
			shxConnection.setRequestMethod("GET");
			shxConnection.setRequestProperty("Authorization", authHeaderValue);
			shxConnection.setRequestProperty("Accept", "*.*");
			if (shxConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Failed : HTTP error code : " + shxConnection.getResponseCode());
			}
			DataInputStream shxInputStream = new DataInputStream(shxConnection.getInputStream());
						
			// Read the first bytes of the dbf stream to get number of fields and records
			byte[] dbfHeaderBuffer = new byte[dbfHeaderLength];
			for (int i =0; i < dbfHeaderLength; i++) {
				dbfHeaderBuffer[i] = dbfInputStream.readByte();
			}
			DBFileHdr dbHeader = new DBFileHdr();
			dbHeader.fromBuffer(dbfHeaderBuffer);
			int dbVersion 					= dbHeader.getVersion();
			int dbNumRecords 				= dbHeader.getNumberOfRecords();
			short dbHeadersize 				= dbHeader.getHeaderSize();
			short dbRecordsize 				= dbHeader.getRecordSize();
			// Same field count rule as getTableSchema: header size minus 33 bytes, divided by 32.
			numFields = (dbHeadersize-(dbfHeaderLength+1))/dbfFieldDescLength;
			DBFieldDesc[] dbFieldDesc = new DBFieldDesc[numFields];
			int allFieldsLength = numFields*dbfFieldDescLength;
			byte[] dbfBufferAllFields = new byte[allFieldsLength];
			for (int i =0; i < allFieldsLength; i++) {
				dbfBufferAllFields[i] = dbfInputStream.readByte();
			}
			// Same parsing as in getTableSchema: each descriptor is parsed at offset 0, then the
			// rest are shifted left by 32.
			for (int i = 0; i < numFields; i++) {
				dbFieldDesc[i] = new DBFieldDesc();
				dbFieldDesc[i].fromBuffer(dbfBufferAllFields);
				System.arraycopy(dbfBufferAllFields, dbfFieldDescLength, dbfBufferAllFields, 0, (numFields-(i+1))*dbfFieldDescLength );
			}
			
			byte[] shpHeaderBuffer = new byte[shpHeaderLength];
			for (int i =0; i < shpHeaderLength; i++) {
				shpHeaderBuffer[i] = shpInputStream.readByte();
			}
			ShapefileHdr shpHeader = new ShapefileHdr();
			shpHeader.fromBuffer(shpHeaderBuffer);
			int shpVersion					= shpHeader.getVersion();
			int shpFileCode					= shpHeader.getFileCode();
			int shpShapeType				= shpHeader.getShapeType();
			double shpXMin					= shpHeader.getXmin();
			double shpXMax					= shpHeader.getXmax();
			double shpYMin					= shpHeader.getYmin();
			double shpYMax					= shpHeader.getYmax();
			double shpZMin					= shpHeader.getZmin();
			double shpZMax					= shpHeader.getZmax();
			double shpMMin				    = shpHeader.getMmin();
			double shpMMax				    = shpHeader.getMmax();
			
			byte[] shxHeaderBuffer = new byte[shxHeaderLength];
			for (int i =0; i < shxHeaderLength; i++) {
				shxHeaderBuffer[i] = shxInputStream.readByte();
			}
			ShapefileHdr shxHeader = new ShapefileHdr();
			shxHeader.fromBuffer(shxHeaderBuffer);
			
			// The file length in the shx header counts 16-bit words, and each index entry after
			// the 100-byte header is 8 bytes. Example: length 74 words is 148 bytes, giving (148 -
			// 100) / 8 = 6 records.
			int numberOfRecordsShx = (shxHeader.getFileLength()*2-shxHeaderLength)/8;
			
			
			// These two reads leave the dbf stream just past the first record's deleted flag, so
			// each later read of recordSize bytes covers one record's data plus the next record's
			// flag byte.
			byte headerTerminator = dbfInputStream.readByte();
			byte deletedRecordFlag = dbfInputStream.readByte();
			
			// Getting the first record
			int recordSize = dbRecordsize; // Size of the first record without deleted record flag byte (and including the EOF Mark)
			byte[] record = new byte[recordSize];
			String jsonLine = "";
			int numberOfRecordsIndex = 0;
			
			AdapterShapefileJGeom shapeFileJGeom = new AdapterShapefileJGeom();
			SDOGeometry geom = null;
			

			// The loop count comes from the shx index, not from the dbf record count; the dbf
			// stream must hold at least as many records, or readByte throws EOFException.
			for (int recordIndex = 0; recordIndex < numberOfRecordsShx; recordIndex++) {
				numberOfRecordsIndex++;
				jsonLine = "";
				for (int i =0; i < recordSize; i++) {
					record[i] = dbfInputStream.readByte();
				}
				int locationOffset = 0;
				int fieldLength = 0;
				// Fields are sliced back to back by their declared lengths. Example: lengths 10
				// and 5 take bytes 0 to 9, then 10 to 14.
				for (int i = 0; i < numFields; i++) {
					String fieldName = new String(dbFieldDesc[i].getName());
					int fieldOffset = locationOffset;
					fieldLength = dbFieldDesc[i].getFieldLength();
					locationOffset += fieldLength;
					byte[] value = new byte[fieldLength];
					System.arraycopy(record, fieldOffset, value, 0, fieldLength);
					jsonLine = jsonLine+(new String(value)).trim()+";";
				}
				
				// Getting geometry from shapefile
				int position = shxHeaderLength+(8*recordIndex);
				// DataInputStream.readInt reads big-endian, matching the byte order of shx index
				// entries; the offset is in 16-bit words, so doubling it gives bytes.
				int geometryOffset = shxInputStream.readInt()*2;
				int contentLength = shxInputStream.readInt();
				// Add the length of the Record Header in the shp file 
				long recordLength = (long) contentLength * 2 + 8;
				if (contentLength < 0 || recordLength > Integer.MAX_VALUE) {
					throw new IOException("Invalid geometry record length: " + contentLength);
				}
				int geometryLength = (int) recordLength;
				// The shp stream is consumed in order, so each record is taken from where the
				// previous one ended.
				byte[] geomAsBytes = readBytes(shpInputStream, geometryLength);
				// importGeometry receives the whole record, header included, along with the SRID
				// passed in by the caller.
				geom = shapeFileJGeom.importGeometry(geomAsBytes, srid);
				jsonLine += geom.toGeoJson();
				
				System.out.println(jsonLine);
  
			}

			dbfInputStream.close();
			shpInputStream.close();
			shxInputStream.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// disconnect also closes the streams read from the connections.
			if (dbfConnection != null) dbfConnection.disconnect();
			if (shpConnection != null) shpConnection.disconnect();
			if (shxConnection != null) shxConnection.disconnect();
		}
	}

	
	/**
	 * Reads -username, -password, -url, -object and -srid, each followed by its value, then
	 * streams the named shapefile objects to standard output. The SRID defaults to 8307 when not
	 * given.
	 */
	public static void main(String[] args) {
		String user = "";
		String password = "";
		String url = "";
		String objectName = "";
		int srid = 8307;

		
		try {

		
			// Flags match without regard to case, and a later repeat overrides an earlier one. A
			// flag given as the last argument has no value and throws
			// ArrayIndexOutOfBoundsException, which the catch below prints.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-username")) {
					user = args[i+1];
				} else if (args[i].equalsIgnoreCase("-password")) {	
					password = args[i+1];
				} else if (args[i].equalsIgnoreCase("-url")) {	
					url = args[i+1];
				} else 	if (args[i].equalsIgnoreCase("-object")) {	
					objectName = args[i+1];
				} else 	if (args[i].equalsIgnoreCase("-srid")) {	
					// A non-numeric SRID throws NumberFormatException here, before any connection
					// is opened.
					srid = Integer.parseInt(args[i+1]);
				}	
			}

			ObjectStoreGeometryReader ins = new ObjectStoreGeometryReader();
			ins.readFromShapeFileObjects(user,password,url,objectName,srid);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
