package tdsserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Microsoft SQL Server, which no registry serves: a TDS 7.x server on 127.0.0.1 that hands the SQL
 * work to H2 (MODE=MSSQLServer), a thread per connection. It speaks PRELOGIN (no encryption), LOGIN7 with the one
 * SQL login given at its start (any other is refused with error 18456), SQL batches, RPC (sp_executesql,
 * sp_prepare, sp_execute, sp_prepexec, sp_unprepare, the sp_cursor calls, sp_describe_undeclared_parameters,
 * procedures by name), transaction manager requests and attention. Procedures are made with CREATE PROCEDURE
 * (T-SQL: SET, SELECT, IF, RETURN, EXEC and any statement H2 runs).
 *
 * Start: java -cp target/classes:H2_JAR tdsserver.TdsServer [port [user [password [h2url]]]], or the system
 * properties tds.port (14330; 0 = a free port), tds.user (sa), tds.password (secret), tds.url (MEMORY_URL).
 * Inside another program (a test): new TdsServer(0, user, password, url).start(), then getPort().
 */
public class TdsServer implements Runnable {

	/** An in-memory H2 database in SQL Server mode, kept while the JVM runs. */
	public static final String MEMORY_URL =
		"jdbc:h2:mem:tds;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

	final String user;
	final String password;
	final String url;
	final Map<String, Procedure> procedures = new ConcurrentHashMap<>();
	final AtomicInteger spids = new AtomicInteger(50);
	private final ServerSocket listener;

	/** A procedure made with CREATE PROCEDURE. */
	static final class Procedure {
		final String name;
		final List<String[]> params; // {name, type, default expression or null, "OUTPUT" or null}
		final String body;

		Procedure(String name, List<String[]> params, String body) {
			this.name = name;
			this.params = params;
			this.body = body;
		}
	}

	public TdsServer(int port, String user, String password, String url) throws IOException {
		this.user = user;
		this.password = password;
		this.url = url + ";INIT=CREATE SCHEMA IF NOT EXISTS \"dbo\"\\;SET SCHEMA \"dbo\"\\;SET SCHEMA_SEARCH_PATH \"dbo\", PUBLIC";
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	/** Accepts connections on a daemon thread. */
	public TdsServer start() {
		Thread t = new Thread(this, "tds-server-" + getPort());
		t.setDaemon(true);
		t.start();
		return this;
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket s = listener.accept();
				s.setTcpNoDelay(true);
				TdsSession session = new TdsSession(this, s);
				Thread t = new Thread(session, "tds-session-" + session.spid);
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	public void close() throws IOException {
		listener.close();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("tds.port", "14330"));
		String user = args.length > 1 ? args[1] : System.getProperty("tds.user", "sa");
		String password = args.length > 2 ? args[2] : System.getProperty("tds.password", "secret");
		String url = args.length > 3 ? args[3] : System.getProperty("tds.url", MEMORY_URL);
		TdsServer server = new TdsServer(port, user, password, url);
		System.out.println("TDS stand-in for SQL Server on 127.0.0.1:" + server.getPort() + " (H2 " + url + ")");
		if (System.getProperty("tds.instance") != null) { // the SQL Browser stand-in names this server's instance
			new TdsBrowser().addInstance(System.getProperty("tds.instance"), server.getPort()).start();
		}
		server.run();
	}
}
