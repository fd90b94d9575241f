package coldfusion.runtime.session;

import coldfusion.runtime.SessionScope;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Runs an application's session end (its onSessionEnd) for one ended session. An application
 * registers its handler under its name.
 */
public class SessionEndEventInvoker implements Runnable {

	private static final Map<String, Consumer<SessionScope>> handlers = new ConcurrentHashMap<String, Consumer<SessionScope>>();

	private final SessionScope session;
	private final String appName;

	public SessionEndEventInvoker(SessionScope session, String appName) {
		this.session = session;
		this.appName = appName;
	}

	public static void register(String appName, Consumer<SessionScope> onSessionEnd) {
		handlers.put(appName, onSessionEnd);
	}

	public void run() {
		Consumer<SessionScope> onSessionEnd = handlers.get(appName);
		if (onSessionEnd != null) {
			onSessionEnd.accept(session);
		}
	}
}
