package coldfusion.server;

import org.osgi.framework.BundleContext;

/**
 * Starts the program once for the tests of a class (each class runs in a JVM of its own), on a free port.
 */
public class TestServer {

	private static Main main;

	public static synchronized Main get() throws Exception {
		if (main == null) {
			System.setProperty("coldfusion.root", "target/test-root");
			System.setProperty("coldfusion.http.port", "0");
			main = Main.start();
		}
		return main;
	}

	public static <T> T service(Class<T> type) throws Exception {
		BundleContext context = get().getBundleContext();
		return type.cast(context.getService(context.getServiceReference(type)));
	}
}
