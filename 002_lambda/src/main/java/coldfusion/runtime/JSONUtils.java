/*
 * Walks a value recursively, writing into the one StringBuilder that serializeJSON creates and
 * turns into the result.
 */
package coldfusion.runtime;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serializes CFML values to JSON: structs and maps as objects, arrays and lists as arrays, numbers and
 * booleans as themselves, null as null, anything else as a string.
 */
public class JSONUtils {

	public static String serializeJSON(Object o) {
		StringBuilder sb = new StringBuilder();
		serialize(o, sb);
		return sb.toString();
	}

	private static void serialize(Object o, StringBuilder sb) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			Iterator<Map.Entry<?, ?>> it = ((Map) o).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				// Keys are written in the map's iteration order and converted with String.valueOf,
				// so a null key becomes "null".
				quote(String.valueOf(e.getKey()), sb);
				sb.append(':');
				serialize(e.getValue(), sb);
				if (it.hasNext())
					sb.append(',');
			}
			sb.append('}');
		} else if (o instanceof List || o instanceof Object[]) {
			// Object arrays go through Cast._List, so arrays and lists share one loop.
			List<?> list = Cast._List(o);
			sb.append('[');
			for (int i = 0; i < list.size(); i++) {
				if (i > 0)
					sb.append(',');
				serialize(list.get(i), sb);
			}
			sb.append(']');
		} else if (o instanceof Boolean || (o instanceof Number && Double.isFinite(((Number) o).doubleValue()))) {
			sb.append(o);
		} else {
			quote(o.toString(), sb);
		}
	}

	private static void quote(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}
}
