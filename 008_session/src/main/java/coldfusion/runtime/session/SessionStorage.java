/*
 * Declares how the runtime reads, stores, expires and counts sessions, each addressed by an
 * application name plus a session key. The methods that may reach a store throw IOException.
 * remove, cleanUp, sessionExists, getSessionKeys and clearExpiredSessionCount declare none.
 */
package coldfusion.runtime.session;

import coldfusion.monitor.memory.SessionMemoryMonitor;
import coldfusion.runtime.SessionScope;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Where the runtime keeps its sessions: each session key (cfid_cftoken) holds one session per application.
 */
public interface SessionStorage {

	public SessionScope getSession(String appName, String key) throws IOException;

	public void setSession(String appName, String key, SessionScope s) throws IOException;

	/**
	 * Takes the key first and the application name second, the reverse of getSession and
	 * setSession.
	 */
	public void remove(String key, String appName);

	/** Ends the sessions whose inactive interval has passed. */
	public List<SessionEndEventInvoker> cleanUp();

	/**
	 * Takes the two identifiers separately rather than the joined session key.
	 */
	public boolean sessionExists(String cfid, String cftoken);

	public ConcurrentMap<String, Object> getApplicationSessionMap(String key) throws IOException;

	public ConcurrentMap<String, Object> getAppSessions(String appName) throws IOException;

	public Set<String> getSessionKeys();

	public int getSessionCount() throws IOException;

	public int getActiveSessionCount(String appName) throws IOException;

	public void updateLastAccess(SessionScope session) throws IOException;

	public int getExpiredSessionCount() throws IOException;

	public void clearExpiredSessionCount();

	public boolean isMomoryTrackingSupported();

	public SessionMemoryMonitor getSessionMemoryMonitor();
}
