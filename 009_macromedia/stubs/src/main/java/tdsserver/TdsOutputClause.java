package tdsserver;

import java.util.List;

import tdsserver.TSql.Tok;

/**
 * Stand-in for Microsoft SQL Server (see TdsServer): the OUTPUT clause of an INSERT,
 * "INSERT INTO t (c, ...) OUTPUT inserted.a [AS x], inserted.b ... VALUES (...) | SELECT ...", which returns the
 * inserted rows' columns as a result. H2 gives them with SELECT a, b FROM FINAL TABLE (INSERT ...).
 */
final class TdsOutputClause {

	private TdsOutputClause() {
	}

	/** The place of the OUTPUT word of an INSERT's tokens; -1 when there is none. */
	static int outputAt(List<Tok> toks) {
		if (toks.isEmpty() || !toks.get(0).is("INSERT")) {
			return -1;
		}
		int depth = 0;
		for (int i = 1; i < toks.size(); i++) {
			Tok t = toks.get(i);
			depth += t.text.equals("(") ? 1 : t.text.equals(")") ? -1 : 0;
			if (depth == 0 && t.is("OUTPUT")) {
				return i;
			}
			if (depth == 0 && (t.is("VALUES") || t.is("SELECT") || t.is("DEFAULT"))) {
				return -1;
			}
		}
		return -1;
	}

	/** The H2 SQL of an INSERT with its OUTPUT clause at token at (variables added to names as toH2 does). */
	static String toH2(TSql t, List<Tok> toks, int at, List<String> names, java.util.function.Function<String, String> globals) {
		int end = at + 1;
		while (end < toks.size() && !toks.get(end).is("VALUES") && !toks.get(end).is("SELECT") && !toks.get(end).is("DEFAULT")) {
			end++;
		}
		StringBuilder columns = new StringBuilder();
		for (int i = at + 1; i < end; i++) {
			Tok k = toks.get(i);
			if (k.is("INSERTED") && i + 2 < end && toks.get(i + 1).text.equals(".")) {
				i += 2;
				k = toks.get(i);
			}
			columns.append(k.text.equals(",") ? ", " : k.is("AS") ? " AS " : k.text);
		}
		String insert = t.toH2(toks.subList(0, at), names, globals) + " " + t.toH2(toks.subList(end, toks.size()), names, globals);
		return "SELECT " + columns + " FROM FINAL TABLE (" + insert + ")";
	}
}
