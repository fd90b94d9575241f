package coldfusion.runtime.session;

import coldfusion.runtime.SessionScope;

/**
 * Base of the session stores: ends a session by running its application's session end.
 */
public abstract class AbstractSessionStorage implements SessionStorage {

	protected void invokeSessionEnd(SessionScope session, String appName) {
		new SessionEndEventInvoker(session, appName).run();
	}
}
