package macromedia.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for DataDirect's sibling JDBC drivers (DB2, Sybase, SequeLink), which no registry serves and
 * no server here answers. It accepts its own URLs and declines others; its connections are embedded
 * connections with no database behind them: they are locked, and refuse every key they are offered, as
 * no licence key is installed here.
 */
public abstract class EmbeddedDriverStandIn implements Driver {

	private final String prefix;
	private final Class<?>[] interfaces;

	protected EmbeddedDriverStandIn(String prefix, Class<?>... extensions) {
		this.prefix = prefix;
		interfaces = new Class<?>[extensions.length + 3];
		interfaces[0] = Connection.class;
		interfaces[1] = com.ddtek.jdbc.extensions.ExtEmbeddedConnection.class;
		interfaces[2] = com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection.class;
		System.arraycopy(extensions, 0, interfaces, 3, extensions.length);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(prefix);
	}

	public Connection connect(final String url, Properties info) {
		if (!acceptsURL(url))
			return null;
		InvocationHandler handler = new InvocationHandler() {
			private boolean closed;

			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				switch (m.getName()) {
				case "close":
					closed = true;
					return null;
				case "isClosed":
					return closed;
				case "unlock":
				case "setOemId":
					throw new SQLException("The key " + args[0] + " does not unlock this connection", "08004");
				case "toString":
					return "EmbeddedConnection[" + url + "]";
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				default:
					throw new SQLFeatureNotSupportedException("No server stands behind " + url);
				}
			}
		};
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, handler);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
