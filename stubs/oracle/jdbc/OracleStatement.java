// Stand-in for the vendor's oracle.jdbc.OracleStatement: an H2 statement wrapped by Wrap
// (enquoteIdentifier, the one member called, is java.sql.Statement's).
package oracle.jdbc;

import java.sql.Statement;

public interface OracleStatement extends Statement {
}
