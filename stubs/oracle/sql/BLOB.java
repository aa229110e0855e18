// Stand-in for the vendor's oracle.sql.BLOB: a binary LOB kept in memory. createTemporary makes an
// empty one; it is read and written through streams and bytes.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

import oracle.jdbc.OracleBlob;

public class BLOB implements OracleBlob {
  public static final int MODE_READONLY = 0;
  public static final int MODE_READWRITE = 1;
  public static final int DURATION_SESSION = 10;

  private byte[] bytes;
  private int length;

  public BLOB(byte[] bytes) {
    this.bytes = bytes;
    this.length = bytes.length;
  }

  /** An empty LOB; in memory it needs neither the connection nor the cache and duration hints. */
  public static BLOB createTemporary(Connection conn, boolean cache, int duration) {
    return new BLOB(new byte[0]);
  }

  /** In memory, open and close have nothing to bracket. */
  public void open(int mode) {
  }

  public void close() {
  }

  public OutputStream getBinaryOutputStream() {
    return setBinaryStream(1L);
  }

  @Override
  public long length() {
    return length;
  }

  @Override
  public byte[] getBytes(long pos, int len) throws SQLException {
    if (pos < 1 || pos > length + 1L || len < 0)
      throw new SQLException("Invalid LOB position " + pos + " or length " + len);
    return Arrays.copyOfRange(bytes, (int) pos - 1, (int) Math.min(length, pos - 1 + len));
  }

  @Override
  public InputStream getBinaryStream() {
    return new ByteArrayInputStream(bytes, 0, length);
  }

  /** Writes from position pos (1-based) on, growing the LOB as needed. */
  @Override
  public OutputStream setBinaryStream(long pos) {
    return new OutputStream() {
      private int at = (int) pos - 1;

      @Override
      public void write(int b) {
        write(new byte[] {(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) {
        if (at + len > bytes.length)
          bytes = Arrays.copyOf(bytes, Math.max(at + len, 2 * bytes.length));
        System.arraycopy(b, off, bytes, at, len);
        at += len;
        length = Math.max(length, at);
      }
    };
  }

  @Override
  public void free() {
    bytes = new byte[0];
    length = 0;
  }

  /**
   * These throw SQLFeatureNotSupportedException in this stub, while Oracle's BLOB supports
   * reading, searching, writing and truncating at a position.
   */
  @Override
  public InputStream getBinaryStream(long pos, long len) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public long position(byte[] pattern, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public long position(java.sql.Blob pattern, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public int setBytes(long pos, byte[] b) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public int setBytes(long pos, byte[] b, int offset, int len) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public void truncate(long len) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }
}
