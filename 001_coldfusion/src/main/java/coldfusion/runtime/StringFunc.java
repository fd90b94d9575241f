package coldfusion.runtime;

/**
 * The CFML string functions the mail tags use.
 */
public class StringFunc {

	public static boolean isAllASCII(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 127)
				return false;
		}
		return true;
	}

	/**
	 * Wraps text so no line is longer than limit, breaking at the last white space
	 * before it (or at the limit in a word longer than that); strip first joins the
	 * text's own lines.
	 */
	public static String Wrap(String text, int limit, boolean strip) {
		if (strip)
			text = text.replaceAll("\r\n|\r|\n", " ");
		StringBuilder out = new StringBuilder();
		String[] lines = text.split("\r\n|\r|\n", -1);
		for (int l = 0; l < lines.length; l++) {
			if (l > 0)
				out.append('\n');
			String line = lines[l];
			while (line.length() > limit) {
				int cut = line.lastIndexOf(' ', limit);
				if (cut <= 0) {
					out.append(line, 0, limit).append('\n');
					line = line.substring(limit);
				} else {
					out.append(line, 0, cut).append('\n');
					line = line.substring(cut + 1);
				}
			}
			out.append(line);
		}
		return out.toString();
	}
}
