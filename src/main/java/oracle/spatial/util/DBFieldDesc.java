package oracle.spatial.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A 32-byte dBase field descriptor: the field name (bytes 0-10, padded with zero bytes), the field
 * type letter (11), the field data address (12-15, little-endian; the field's offset in the record
 * where the writer fills it in), the field length (16) and the decimal count (17).
 */
public class DBFieldDesc {

	private byte[] name;
	private byte fieldType;
	private int fieldOffset;
	private short fieldLength;

	/** Parses the descriptor held in the first 32 bytes of buffer. */
	public void fromBuffer(byte[] buffer) {
		int nameLength = 0;
		// The name stops at the first zero byte or after 11 bytes, whichever comes first.
		while (nameLength < 11 && buffer[nameLength] != 0) {
			nameLength++;
		}
		name = Arrays.copyOf(buffer, nameLength);
		fieldType = buffer[11];
		// The buffer must hold at least 17 bytes, since byte 16 is read below.
		fieldOffset = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
		// The length byte is read unsigned, 0 to 255: a byte 0xC8 gives 200, not -56.
		fieldLength = (short) (buffer[16] & 0xFF);
	}

	/** The name's bytes, up to the first zero byte. */
	public byte[] getName() {
		return name;
	}

	public byte getFieldType() {
		return fieldType;
	}

	public short getFieldLength() {
		return fieldLength;
	}

	public int getFieldOffset() {
		return fieldOffset;
	}
}
