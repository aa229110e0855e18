package oracle.spatial.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 32-byte header of a dBase (dbf) file: the version byte (0), the date of the last update
 * (1-3), the number of records (4-7), the header size (8-9) and the record size (10-11), all
 * little-endian. Both sizes are in bytes; the record size counts the deletion flag byte.
 */
public class DBFileHdr {

	private int version;
	private int numberOfRecords;
	private short headerSize;
	private short recordSize;

	public void fromBuffer(byte[] buffer) {
		ByteBuffer bb = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
		// The version byte is read unsigned, 0 to 255.
		version = buffer[0] & 0xFF;
		numberOfRecords = bb.getInt(4);
		// Both sizes are read as signed 16-bit values, so a size of 32768 or more comes back
		// negative.
		headerSize = bb.getShort(8);
		recordSize = bb.getShort(10);
	}

	public int getVersion() {
		return version;
	}

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	public short getHeaderSize() {
		return headerSize;
	}

	public short getRecordSize() {
		return recordSize;
	}
}
