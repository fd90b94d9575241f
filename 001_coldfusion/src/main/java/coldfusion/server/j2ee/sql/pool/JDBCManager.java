package coldfusion.server.j2ee.sql.pool;

import coldfusion.log.CFLogs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's pooled JDBC connections, kept by URL.
 */
public class JDBCManager {

	private static final JDBCManager instance = new JDBCManager();

	private final Map<Connection, String> pool = new ConcurrentHashMap<Connection, String>();

	public static JDBCManager getInstance() {
		return instance;
	}

	/** Opens a connection through the driver and keeps it in the pool. */
	public Connection getConnection(Driver driver, String url, Properties info) throws SQLException {
		Connection con = driver.connect(url, info);
		if (con == null)
			throw new SQLException("The driver does not accept the URL " + url);
		pool.put(con, url);
		return con;
	}

	/** Closes the pooled connections whose URL holds the given part. */
	public void closeConnections(String urlPart) {
		for (Iterator<Map.Entry<Connection, String>> it = pool.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Connection, String> entry = it.next();
			if (entry.getValue().contains(urlPart)) {
				it.remove();
				try {
					entry.getKey().close();
				} catch (SQLException e) {
					CFLogs.SERVER_LOG.error(e);
				}
			}
		}
	}
}
