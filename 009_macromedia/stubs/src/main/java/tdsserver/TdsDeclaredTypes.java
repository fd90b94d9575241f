package tdsserver;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tdsserver.TSql.Tok;

/**
 * Stand-in for Microsoft SQL Server speaking TDS (see TdsServer): the SQL Server type names of table columns as
 * CREATE TABLE declared them. H2 keeps several SQL Server types under one type (char and nchar, varchar and
 * nvarchar, money and numeric(19,4), datetime2(3) and datetime) and holds tinyint (0-255) as smallint (TSql);
 * a column of a table is sent as its declared type.
 */
final class TdsDeclaredTypes {

	/** "TABLE.COLUMN" (upper case) to the declared type name (upper case). */
	static final Map<String, String> TYPES = new ConcurrentHashMap<>();

	private TdsDeclaredTypes() {
	}

	/** Records the column types of a CREATE TABLE statement. */
	static void created(List<Tok> toks) {
		if (toks.size() < 4 || !toks.get(0).is("CREATE") || !toks.get(1).is("TABLE")) {
			return;
		}
		int open = 2;
		while (open < toks.size() && !toks.get(open).text.equals("(")) {
			open++;
		}
		int close = toks.size() - 1;
		while (close > open && !toks.get(close).text.equals(")")) {
			close--;
		}
		if (close <= open) {
			return;
		}
		String table = name(toks.get(open - 1));
		for (List<Tok> column : TSql.commas(toks.subList(open + 1, close))) {
			if (column.size() > 1 && column.get(1).kind == 'w' && !column.get(0).is("CONSTRAINT") && !column.get(0).is("PRIMARY")
				&& !column.get(0).is("UNIQUE") && !column.get(0).is("FOREIGN") && !column.get(0).is("CHECK") && !column.get(0).is("INDEX")) {
				TYPES.put(table + "." + name(column.get(0)), column.get(1).upper());
			}
		}
	}

	/** The declared type of column i of a result, null when it is no column of a table made by CREATE TABLE. */
	static String of(ResultSetMetaData md, int i) throws SQLException {
		String table = md.getTableName(i);
		return table == null || table.isEmpty() ? null : TYPES.get(table.toUpperCase() + "." + md.getColumnName(i).toUpperCase());
	}

	private static String name(Tok t) {
		return (t.kind == 'q' ? TSql.unquote(t) : t.text).toUpperCase();
	}
}
