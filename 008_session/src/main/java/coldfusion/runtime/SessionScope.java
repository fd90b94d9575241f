package coldfusion.runtime;

/**
 * A session's variables for one application: cfid and cftoken, which key the session, and whatever the
 * application puts in it. It may stay unused for maxInactiveInterval seconds.
 */
public class SessionScope extends Struct {

	private static final long serialVersionUID = 1L;

	private final String appName;
	private final int maxInactiveInterval;

	public SessionScope(String appName, String cfid, String cftoken, int maxInactiveInterval) {
		this.appName = appName;
		this.maxInactiveInterval = maxInactiveInterval;
		put("cfid", cfid);
		put("cftoken", cftoken);
	}

	public String getAppName() {
		return appName;
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	/** The session's id: application name, cfid and cftoken. */
	public String getTrackerSessionId() {
		return appName + "_" + get("cfid") + "_" + get("cftoken");
	}
}
