/*
 * Reads the runtime's settings from system properties anew on every call, so nothing is cached and
 * a changed property is seen next time.
 */
package coldfusion.runtime;

import coldfusion.server.RuntimeService;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtime's settings, read from system properties: coldfusion.mappings
 * ("/virtual=physical;..."), coldfusion.session.redis.ssl, coldfusion.charset and
 * coldfusion.mail.charset.
 */
public class RuntimeServiceImpl implements RuntimeService {

	public Map getMappings() {
		Map<String, String> mappings = new HashMap<String, String>();
		for (String pair : System.getProperty("coldfusion.mappings", "").split(";")) {
			int eq = pair.indexOf('=');
			// Skips pairs with no '=' or an empty name, so "/a=/x; /b = /y;junk;=z" gives {/a=/x,
			// /b=/y}, and an unset property gives an empty map.
			if (eq > 0)
				mappings.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		return mappings;
	}

	public boolean getSessionStorageSSLEnabled() {
		// True only when the property is set to "true", in any case.
		return Boolean.getBoolean("coldfusion.session.redis.ssl");
	}

	public static String getDefaultCharset() {
		return System.getProperty("coldfusion.charset", "UTF-8");
	}

	public static String getDefaultMailCharset() {
		return System.getProperty("coldfusion.mail.charset", "UTF-8");
	}
}
