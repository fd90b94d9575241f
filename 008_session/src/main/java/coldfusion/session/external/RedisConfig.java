/*
 * Holds the settings for reaching a Redis server: host and port are fixed at construction, while
 * password, timeout and TLS can be set afterwards.
 */
package coldfusion.session.external;

/**
 * Where and how to reach the Redis server that stores the sessions.
 */
public class RedisConfig {

	private final String host;
	private final int port;
	/**
	 * Password, timeout and ssl stay null, zero and false until their setters are called.
	 */
	private String password;
	private int timeout;
	private boolean ssl;

	public RedisConfig(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** Redis database 0. */
	public int getDatabase() {
		return 0;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}
}
