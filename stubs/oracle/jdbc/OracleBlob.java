// Stand-in for the vendor's oracle.jdbc.OracleBlob: a java.sql.Blob; oracle.sql.BLOB implements it.
package oracle.jdbc;

import java.sql.Blob;

public interface OracleBlob extends Blob {
}
