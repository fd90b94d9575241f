package coldfusion.runtime;

/**
 * Tells a tag whether its request ran past its time. The server gives up on such a request
 * by interrupting its thread (Tomcat's stuck thread valve does so), which a tag sees here.
 */
public class RequestMonitor {

	public static boolean isRequestTimedOut() {
		return Thread.currentThread().isInterrupted();
	}
}
