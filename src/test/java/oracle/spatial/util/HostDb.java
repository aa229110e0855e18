package oracle.spatial.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Test helper: the database host stand-in, an embedded in-memory H2 database with
 * DEFAULT_CONNECTION=TRUE and stubs/host.sql run on it, optionally reachable over an H2 TCP server
 * on 127.0.0.1 through the vendor thin URL (sid = the database name).
 */
public final class HostDb implements AutoCloseable {
  static {
    // Set before any server starts, so the TCP server listens on loopback only.
    System.setProperty("h2.bindAddress", "127.0.0.1");
    // Util keeps the default connection it finds when first loaded; loaded here, outside a procedure, it finds none.
    Util.isGeodetic(0);
  }

  /** The embedded connection (user sa, empty password), auto-commit on. */
  public final Connection conn;
  /** The database name, which is also the sid of the thin URL. */
  public final String sid;
  private Server server;

  private HostDb(String sid) throws SQLException, IOException {
    this.sid = sid;
    // DB_CLOSE_DELAY=-1 keeps the named in-memory database while no connection is open, so the TCP
    // server and later connections see the same data.
    conn = DriverManager.getConnection("jdbc:h2:mem:" + sid + ";MODE=Oracle;DEFAULT_CONNECTION=TRUE;DB_CLOSE_DELAY=-1", "sa", "");
    try (Reader script = new FileReader("stubs/host.sql")) {
      RunScript.execute(conn, script);
    }
  }

  /** Opens a new in-memory database named sid (use one name per test class) with stubs/host.sql run. */
  public static HostDb open(String sid) throws SQLException, IOException {
    return new HostDb(sid);
  }

  /** Starts an H2 TCP server on 127.0.0.1 at a free port, serving this database under its sid; returns the port. */
  public int startServer() throws SQLException {
    // Port 0 takes any free port; the key maps the name sid to this in-memory database for remote
    // clients.
    server = Server.createTcpServer("-tcpPort", "0", "-key", sid, "mem:" + sid).start();
    return server.getPort();
  }

  /** The port of the server started by startServer. */
  public int port() {
    // Throws NullPointerException if startServer was not called.
    return server.getPort();
  }

  /** A connection through Util.connect and the stand-in driver ("thin"), auto-commit off; needs startServer. */
  public Connection connect() {
    return Util.connect("127.0.0.1", sid, String.valueOf(server.getPort()), "sa", "", "thin", 0);
  }

  /** Stops the server, if started, and drops the database. */
  @Override
  public void close() throws SQLException {
    if (server != null)
      server.stop();
    // Needed because DB_CLOSE_DELAY=-1 would otherwise keep the database for the rest of the JVM.
    conn.createStatement().execute("SHUTDOWN");
  }
}
