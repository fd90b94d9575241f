package coldfusion.osgi.services;

/**
 * The session storage bundle's service: creates the Redis session store and tests a Redis connection.
 */
public interface SessionStorageService {

	public Object getRedisSessionStorage(String sessionStorageHost, int sessionStoragePort, String password,
			int sessionStorageTimeout);

	public void testConnection(String host, int port, String password, boolean debug, boolean ssl, Object params);
}
