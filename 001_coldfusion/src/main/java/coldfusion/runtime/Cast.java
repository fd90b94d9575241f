/*
 * Static conversions used by the runtime: _Binary to bytes in a charset, _Date by trying a fixed
 * list of US-locale patterns, and _List from lists, arrays or comma separated strings. A value
 * that cannot be converted raises ExpressionException, an unchecked application error.
 */
package coldfusion.runtime;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Conversions of CFML values to Java types.
 */
public class Cast {

	/**
	 * Longer patterns come first, because parse may match only the start of the text; the
	 * date-only pattern tried earlier would accept a string that also has a time.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "MMMM d, yyyy", "MMM d, yyyy",
			"EEE, d MMM yyyy HH:mm:ss Z" };

	public static byte[] _Binary(Object o, String charset) {
		// A byte array is returned as the same array, not a copy.
		if (o instanceof byte[])
			return (byte[]) o;
		if (o == null)
			throw new ExpressionException("A null value cannot be converted to binary.");
		try {
			// A null charset means the server's default charset.
			return o.toString().getBytes(charset == null ? RuntimeServiceImpl.getDefaultCharset() : charset);
		} catch (UnsupportedEncodingException e) {
			throw new ExpressionException("Unknown charset " + charset);
		}
	}

	public static Date _Date(Object o) {
		if (o instanceof Date)
			return (Date) o;
		if (o instanceof Calendar)
			return ((Calendar) o).getTime();
		if (o != null) {
			String s = o.toString().trim();
			for (String format : DATE_FORMATS) {
				try {
					SimpleDateFormat parser = new SimpleDateFormat(format, java.util.Locale.US);
					// Non-lenient, so out-of-range fields fail and the next pattern is tried.
					parser.setLenient(false);
					return parser.parse(s);
				} catch (ParseException e) {
					// try the next format
				}
			}
		}
		throw new ExpressionException("The value " + o + " cannot be converted to a date.");
	}

	public static List _List(Object o) {
		if (o instanceof List)
			return (List) o;
		if (o instanceof Object[])
			return Arrays.asList((Object[]) o);
		if (o instanceof String)
			return Arrays.asList(((String) o).split("\\s*,\\s*"));
		throw new ExpressionException("The value " + o + " cannot be converted to an array.");
	}

	/** A value that cannot be converted. */
	public static class ExpressionException extends ApplicationException {
		public ExpressionException(String msg) {
			super(msg);
		}
	}
}
