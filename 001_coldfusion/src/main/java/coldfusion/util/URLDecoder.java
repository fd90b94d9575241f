package coldfusion.util;

import java.io.UnsupportedEncodingException;

/**
 * Decodes %-escaped text, as in a URL; a '+' stays a '+', since a file path may hold one.
 */
public class URLDecoder {

	public static String decode(String s) {
		try {
			return decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decode(String s, String charset) throws UnsupportedEncodingException {
		return java.net.URLDecoder.decode(s.replace("+", "%2B"), charset);
	}
}
