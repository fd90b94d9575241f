package tdsserver;

import java.util.ArrayList;
import java.util.List;

import tdsserver.TSql.Tok;

/**
 * Stand-in for Microsoft SQL Server (see TdsServer): the T-SQL functions H2 does not know, rewritten to H2's
 * (DATEPART, DATENAME, DATALENGTH, STUFF, REPLICATE, ATN2, ROUND(x, n, 1), LEN, USER_NAME), and the TEXT / NTEXT
 * column type as CLOB (sent back as NTEXT; IMAGE is H2's BLOB). A rewritten token keeps the place of the one it
 * stands for, so the text between tokens stays as it was.
 */
final class TSqlFunctions {

	private TSqlFunctions() {
	}

	private static final String[][] RENAMES = {{"DATALENGTH", "OCTET_LENGTH"}, {"STUFF", "INSERT"},
		{"REPLICATE", "REPEAT"}, {"ATN2", "ATAN2"}};

	private static final String[][] PARTS = {{"YY", "YEAR"}, {"YYYY", "YEAR"}, {"YEAR", "YEAR"}, {"QQ", "QUARTER"},
		{"QUARTER", "QUARTER"}, {"MM", "MONTH"}, {"MONTH", "MONTH"}, {"DY", "DOY"}, {"DAYOFYEAR", "DOY"},
		{"DD", "DAY"}, {"DAY", "DAY"}, {"WK", "WEEK"}, {"WEEK", "WEEK"}, {"DW", "DAY_OF_WEEK"},
		{"WEEKDAY", "DAY_OF_WEEK"}, {"HH", "HOUR"}, {"HOUR", "HOUR"}, {"MI", "MINUTE"}, {"MINUTE", "MINUTE"},
		{"SS", "SECOND"}, {"SECOND", "SECOND"}, {"MS", "MILLISECOND"}, {"MILLISECOND", "MILLISECOND"}};

	/** The tokens with the functions above rewritten. */
	static List<Tok> rewrite(List<Tok> in) {
		List<Tok> toks = new ArrayList<>(in);
		for (int i = 0; i < toks.size(); i++) {
			Tok t = toks.get(i);
			if (t.is("TEXT") || t.is("NTEXT")) {
				// a column's type (after its name in a column list or ADD) or CAST's
				Tok p = i > 0 ? toks.get(i - 1) : null;
				Tok pp = i > 1 ? toks.get(i - 2) : null;
				if (p != null && (p.is("AS") || ("wq".indexOf(p.kind) >= 0 && pp != null
					&& (pp.text.equals("(") || pp.text.equals(",") || pp.is("ADD"))))) {
					toks.set(i, as(t, "CLOB"));
				}
			}
			if (t.kind != 'w' || i + 1 >= toks.size() || !toks.get(i + 1).text.equals("(")) {
				continue;
			}
			String u = t.upper();
			for (String[] r : RENAMES) {
				if (u.equals(r[0])) {
					toks.set(i, as(t, r[1]));
				}
			}
			int close = close(toks, i + 1);
			if (close < 0) {
				continue;
			}
			List<Integer> commas = commas(toks, i + 1, close);
			if ((u.equals("DATEPART") || u.equals("DATENAME")) && commas.size() == 1 && commas.get(0) == i + 3) {
				String part = part(toks.get(i + 2).upper());
				if (part == null) {
					continue;
				}
				if (u.equals("DATEPART")) {
					// DATEPART(dd, x) -> EXTRACT(DAY FROM x)
					toks.set(i, as(t, "EXTRACT"));
					toks.set(i + 2, as(toks.get(i + 2), part));
					toks.set(i + 3, as(toks.get(i + 3), " FROM"));
				} else if (part.equals("DAY_OF_WEEK") || part.equals("MONTH")) {
					// DATENAME(dw, x) -> DAYNAME(x), DATENAME(mm, x) -> MONTHNAME(x)
					toks.set(i, as(t, part.equals("MONTH") ? "MONTHNAME" : "DAYNAME"));
					toks.set(i + 2, as(toks.get(i + 2), ""));
					toks.set(i + 3, as(toks.get(i + 3), ""));
				} else {
					toks.set(i, as(t, "CAST(EXTRACT"));
					toks.set(i + 2, as(toks.get(i + 2), part));
					toks.set(i + 3, as(toks.get(i + 3), " FROM"));
					toks.set(close, as(toks.get(close), ") AS VARCHAR)"));
				}
			} else if (u.equals("ROUND") && commas.size() == 2 && !toks.get(commas.get(1) + 1).text.equals("0")) {
				// ROUND(x, n, f) with f not 0 truncates
				toks.set(i, as(t, "TRUNCATE"));
				for (int j = commas.get(1); j < close; j++) {
					toks.set(j, as(toks.get(j), ""));
				}
			} else if (u.equals("LEN") && commas.isEmpty()) {
				// LEN leaves out trailing blanks
				toks.set(i, as(t, "LENGTH(RTRIM"));
				toks.set(close, as(toks.get(close), "))"));
			} else if (u.equals("USER_NAME") && close == i + 2) {
				toks.set(i, as(t, "'dbo'"));
				toks.set(i + 1, as(toks.get(i + 1), ""));
				toks.set(i + 2, as(toks.get(i + 2), ""));
			}
		}
		return toks;
	}

	private static Tok as(Tok t, String text) {
		return new Tok(t.kind == 'w' ? 'w' : 'p', text, t.start, t.end);
	}

	private static String part(String name) {
		for (String[] p : PARTS) {
			if (p[0].equals(name)) {
				return p[1];
			}
		}
		return null;
	}

	/** The index of the ')' closing the '(' at open, or -1. */
	private static int close(List<Tok> toks, int open) {
		int depth = 0;
		for (int j = open; j < toks.size(); j++) {
			String s = toks.get(j).text;
			if (toks.get(j).kind == 'p' && s.equals("(")) {
				depth++;
			} else if (toks.get(j).kind == 'p' && s.equals(")") && --depth == 0) {
				return j;
			}
		}
		return -1;
	}

	/** The commas directly inside the parentheses open..close. */
	private static List<Integer> commas(List<Tok> toks, int open, int close) {
		List<Integer> out = new ArrayList<>();
		int depth = 0;
		for (int j = open + 1; j < close; j++) {
			String s = toks.get(j).kind == 'p' ? toks.get(j).text : "";
			if (s.equals("(")) {
				depth++;
			} else if (s.equals(")")) {
				depth--;
			} else if (s.equals(",") && depth == 0) {
				out.add(j);
			}
		}
		return out;
	}
}
