package tdsserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Microsoft SQL Server speaking TDS (see TdsServer): T-SQL text cut into tokens and statements
 * (IF / ELSE and BEGIN ... END blocks; statements end at ';' or where the next one begins, as T-SQL
 * allows), and a statement's text rewritten for H2.
 */
final class TSql {

	/** Kinds: w word, @ variable, g @@global, s string, q quoted name, n number, p punctuation. */
	static final class Tok {
		final char kind;
		final String text;
		final int start;
		final int end;

		Tok(char kind, String text, int start, int end) {
			this.kind = kind;
			this.text = text;
			this.start = start;
			this.end = end;
		}

		boolean is(String word) {
			return kind == 'w' && text.equalsIgnoreCase(word);
		}

		String upper() {
			return text.toUpperCase();
		}
	}

	/** A statement: kind SQL (toks), BLOCK (block), IF (cond, then, otherwise). */
	static final class Stmt {
		String kind = "SQL";
		List<Tok> toks = new ArrayList<>();
		List<Stmt> block;
		List<Tok> cond;
		Stmt then;
		Stmt otherwise;
	}

	private static final Set<String> STARTS = new HashSet<>(Arrays.asList("INSERT", "DELETE", "UPDATE", "SELECT", "SET",
		"CREATE", "DROP", "ALTER", "IF", "RETURN", "EXEC", "EXECUTE", "COMMIT", "ROLLBACK", "USE",
		"WAITFOR", "TRUNCATE", "BEGIN", "MERGE", "SAVE", "GRANT", "WITH"));
	private static final Set<String> GLUE = new HashSet<>(Arrays.asList("TABLE", "VIEW", "INDEX", "FOR", "OF",
		"THEN", "OR", "AFTER", "BEFORE", "INSTEAD", "NOT", "EXISTS", "UNION", "ALL", "EXCEPT", "INTERSECT", "MINUS", "AS",
		"DELETE", "UPDATE", "(", ",", "="));

	private static final Set<String> FUNCTIONS = new HashSet<>(Arrays.asList("DB_NAME"));

	final String text;
	final List<Tok> toks = new ArrayList<>();
	private int at;

	TSql(String text) {
		this.text = text;
		int n = text.length();
		for (int i = 0; i < n; ) {
			char c = text.charAt(i);
			int j = i + 1;
			if (Character.isWhitespace(c)) {
				i = j;
				continue;
			}
			if (c == '-' && j < n && text.charAt(j) == '-') {
				while (j < n && text.charAt(j) != '\n') {
					j++;
				}
				i = j;
				continue;
			}
			if (c == '/' && j < n && text.charAt(j) == '*') {
				int e = text.indexOf("*/", j + 1);
				i = e < 0 ? n : e + 2;
				continue;
			}
			char kind;
			if ((c == 'N' || c == 'n') && j < n && text.charAt(j) == '\'') {
				j = quoted(text, j + 1, '\'');
				kind = 's';
			} else if (c == '\'') {
				j = quoted(text, j, '\'');
				kind = 's';
			} else if (c == '"') {
				j = quoted(text, j, '"');
				kind = 'q';
			} else if (c == '[') {
				j = quoted(text, j, ']');
				kind = 'q';
			} else if (c == '@') {
				kind = j < n && text.charAt(j) == '@' ? 'g' : '@';
				while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_@#$".indexOf(text.charAt(j)) >= 0)) {
					j++;
				}
			} else if (Character.isLetter(c) || c == '_' || c == '#') {
				while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_#$".indexOf(text.charAt(j)) >= 0)) {
					j++;
				}
				kind = 'w';
			} else if (Character.isDigit(c) || c == '.' && j < n && Character.isDigit(text.charAt(j))) {
				while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '.'
					|| (text.charAt(j) == '+' || text.charAt(j) == '-') && Character.toUpperCase(text.charAt(j - 1)) == 'E' && !text.startsWith("0x", i))) {
					j++;
				}
				kind = 'n';
			} else {
				if (j < n && "<>!".indexOf(c) >= 0 && "=>".indexOf(text.charAt(j)) >= 0) {
					j++;
				}
				kind = 'p';
			}
			toks.add(new Tok(kind, text.substring(i, j), i, j));
			i = j;
		}
	}

	private static int quoted(String s, int j, char close) {
		while (j < s.length()) {
			if (s.charAt(j++) == close) {
				if (j < s.length() && s.charAt(j) == close) {
					j++;
				} else {
					break;
				}
			}
		}
		return j;
	}

	/** The statements of the whole text. */
	List<Stmt> parse() {
		List<Stmt> list = new ArrayList<>();
		at = 0;
		while (at < toks.size()) {
			Stmt s = statement();
			if (s != null) {
				list.add(s);
			}
		}
		return list;
	}

	private Tok peek(int k) {
		return at + k < toks.size() ? toks.get(at + k) : null;
	}

	private Stmt statement() {
		Tok t = peek(0);
		if (t == null || t.text.equals(";")) {
			at++;
			return null;
		}
		Stmt s = new Stmt();
		Tok next = peek(1);
		if (t.is("BEGIN") && (next == null || !(next.is("TRAN") || next.is("TRANSACTION") || next.is("DISTRIBUTED")))) {
			at++;
			s.kind = "BLOCK";
			s.block = new ArrayList<>();
			while (at < toks.size() && !peek(0).is("END")) {
				Stmt inner = statement();
				if (inner != null) {
					s.block.add(inner);
				}
			}
			at++;
			return s;
		}
		if (t.is("IF")) {
			s.kind = "IF";
			at++;
			s.cond = simple(t);
			s.then = statement();
			if (peek(0) != null && peek(0).text.equals(";") && peek(1) != null && peek(1).is("ELSE")) {
				at++;
			}
			if (peek(0) != null && peek(0).is("ELSE")) {
				at++;
				s.otherwise = statement();
			}
			return s;
		}
		s.toks = simple(null);
		return s;
	}

	/** The tokens up to the end of a simple statement (or of the condition after keyword cond). */
	private List<Tok> simple(Tok cond) {
		List<Tok> out = new ArrayList<>();
		int depth = 0, cases = 0;
		boolean values = false;
		String first = cond != null ? cond.upper() : null;
		while (at < toks.size()) {
			Tok t = peek(0);
			String u = t.kind == 'w' ? t.upper() : t.text;
			if (depth == 0 && cases == 0 && !out.isEmpty() || cond != null && depth == 0 && cases == 0) {
				Tok prev = out.isEmpty() ? cond : out.get(out.size() - 1);
				if (t.text.equals(";")) {
					at++;
					return out;
				}
				if (u.equals("END") || u.equals("ELSE")) {
					return out;
				}
				String p = prev.kind == 'w' ? prev.upper() : prev.text;
				if (t.kind == 'w' && STARTS.contains(u) && !GLUE.contains(p) && !(p.equals("ON") && (u.equals("DELETE") || u.equals("UPDATE")))
					&& !continues(first, u, cond != null && out.isEmpty(), values)) {
					return out;
				}
			}
			if (first == null) {
				first = u;
			}
			if (t.text.equals("(")) {
				depth++;
			} else if (t.text.equals(")")) {
				depth--;
			} else if (u.equals("VALUES")) {
				values = true;
			} else if (u.equals("CASE")) {
				cases++;
			} else if (u.equals("END") && cases > 0) {
				cases--;
			}
			out.add(t);
			at++;
		}
		return out;
	}

	/** Whether keyword u continues the statement begun by first (values: whether it had a VALUES list). */
	private static boolean continues(String first, String u, boolean condStart, boolean values) {
		if (condStart) {
			return u.equals("SELECT");
		}
		switch (first) {
			case "INSERT": return !values && (u.equals("SELECT") || u.equals("EXEC") || u.equals("EXECUTE") || u.equals("WITH"));
			case "ALTER": return u.equals("ALTER") || u.equals("DROP") || u.equals("SET") || u.equals("WITH");
			case "CREATE": return u.equals("WITH");
			case "GRANT": return u.equals("SELECT") || u.equals("UPDATE") || u.equals("DELETE") || u.equals("INSERT");
			case "UPDATE": return u.equals("SET") || u.equals("WITH");
			case "MERGE": return u.equals("SET") || u.equals("SELECT") || u.equals("WITH");
			case "WITH": return u.equals("SELECT") || u.equals("INSERT") || u.equals("UPDATE") || u.equals("DELETE") || u.equals("MERGE");
			case "SELECT":
			case "DELETE": return u.equals("WITH");
			default: return false;
		}
	}

	/** The source text from token a to token b (inclusive). */
	String source(Tok a, Tok b) {
		return text.substring(a.start, b.end);
	}

	/** A string literal's value. */
	static String unquote(Tok t) {
		String s = t.text;
		if (s.startsWith("N") || s.startsWith("n")) {
			s = s.substring(1);
		}
		char q = s.charAt(0);
		char c = q == '[' ? ']' : q;
		return s.substring(1, s.length() - 1).replace("" + c + c, "" + c);
	}

	/** Splits tokens at the commas outside parentheses. */
	static List<List<Tok>> commas(List<Tok> toks) {
		List<List<Tok>> out = new ArrayList<>();
		List<Tok> cur = new ArrayList<>();
		int depth = 0;
		for (Tok t : toks) {
			if (t.text.equals("(")) {
				depth++;
			} else if (t.text.equals(")")) {
				depth--;
			}
			if (depth == 0 && t.text.equals(",")) {
				out.add(cur);
				cur = new ArrayList<>();
			} else {
				cur.add(t);
			}
		}
		if (!cur.isEmpty() || !out.isEmpty()) {
			out.add(cur);
		}
		return out;
	}

	/**
	 * Rebuilds tokens as H2 SQL: variables become markers (as globals gives them; names added to vars), the SQL Server date and time
	 * types (and tinyint, and sql_variant, as JSON) their H2 equivalents, globals (@@NAME) and a function without arguments (DB_NAME()) what globals gives.
	 */
	String toH2(List<Tok> toks, List<String> vars, java.util.function.Function<String, String> globals) {
		toks = TSqlFunctions.rewrite(toks);
		StringBuilder b = new StringBuilder();
		String zoneAfter = null;
		for (int i = 0; i < toks.size(); i++) {
			Tok t = toks.get(i);
			if (i > 0) {
				b.append(text, toks.get(i - 1).end, t.start);
			}
			Tok next = i + 1 < toks.size() ? toks.get(i + 1) : null;
			boolean paren = next != null && next.text.equals("(");
			String u = t.upper();
			if (t.kind == 'w' && FUNCTIONS.contains(u) && paren && i + 2 < toks.size() && toks.get(i + 2).text.equals(")")) {
				b.append(globals.apply(u + "()"));
				i += 2;
			} else if (t.kind == '@') {
				vars.add(t.text);
				b.append(globals.apply(t.text));
			} else if (t.kind == 'g') {
				b.append(globals.apply(u));
			} else if (t.kind == 'w' && u.equals("DATETIME2")) {
				b.append(paren ? "TIMESTAMP" : "TIMESTAMP(7)");
			} else if (t.kind == 'w' && u.equals("TIME") && !paren && i > 0 && "w@q".indexOf(toks.get(i - 1).kind) >= 0) {
				b.append("TIME(7)");
			} else if (t.kind == 'w' && u.equals("DATETIME")) {
				b.append("TIMESTAMP(3)");
			} else if (t.kind == 'w' && u.equals("SMALLDATETIME")) {
				b.append("TIMESTAMP(0)");
			} else if (t.kind == 'w' && u.equals("TINYINT")) {
				b.append("SMALLINT");
			} else if (t.kind == 'w' && u.equals("SQL_VARIANT")) {
				b.append("JSON");
			} else if (t.kind == 'w' && u.equals("DATETIMEOFFSET")) {
				b.append(paren ? "TIMESTAMP" : "TIMESTAMP(7) WITH TIME ZONE");
				zoneAfter = paren ? ")" : null;
			} else if (zoneAfter != null && t.text.equals(")")) {
				b.append(") WITH TIME ZONE");
				zoneAfter = null;
			} else {
				b.append(t.text);
			}
		}
		return b.toString();
	}
}
