package coldfusion.runtime.session.external;

import java.io.Serializable;

/**
 * When a session stored outside the server was last used and how long it may stay unused.
 */
public class SessionMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long lastAccess;
	private final long maxInactiveMs;

	public SessionMetadata(long lastAccess, long maxInactiveMs) {
		this.lastAccess = lastAccess;
		this.maxInactiveMs = maxInactiveMs;
	}
}
