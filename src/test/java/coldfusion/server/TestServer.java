package coldfusion.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.osgi.framework.BundleContext;

/**
 * Starts the program once for all the tests of a run, on a free port, with a web root made of the
 * program's own (001_coldfusion/src/main/webapp) and the tests' pages (src/test/webapp).
 */
public class TestServer {

	private static Main main;

	public static synchronized Main get() throws Exception {
		if (main == null) {
			Path webroot = Paths.get("target/test-webroot");
			copy(Paths.get("001_coldfusion/src/main/webapp"), webroot);
			copy(Paths.get("src/test/webapp"), webroot);
			System.setProperty("coldfusion.webroot", webroot.toString());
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

	/** Fetches a page of the web root, e.g. page("sendmail.jsp?to=a@b"), and returns what it shows. */
	public static String page(String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + get().getHttpPort() + "/" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		if (!Files.isDirectory(from))
			return;
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
