package tdsserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Microsoft SQL Server speaking TDS (see TdsServer): SQL Server's catalogue procedures (sp_tables,
 * sp_columns, sp_pkeys, sp_fkeys, sp_statistics, sp_stored_procedures, sp_sproc_columns, sp_datatype_info_100,
 * sp_special_columns, sp_table_privileges, sp_column_privileges, sp_databases, sp_procedure_params_rowset) with
 * SQL Server's result-set shapes, each given as one H2 query over H2's INFORMATION_SCHEMA (procedures: the server's
 * own list). The owner is the H2 schema (dbo for what a login makes, as in SQL Server; procedures are dbo's); the qualifier is
 * the session's database. Patterns are LIKE patterns ([_] an escaped _), names compare without case, as in the
 * default collation. positioned() is sp_cursor's update, delete and insert of a cursor row.
 */
final class Catalog {

	private static final Map<String, String[]> PARAMS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	static {
		PARAMS.put("sp_tables", new String[] {"table_name", "table_owner", "table_qualifier", "table_type", "fUsePattern"});
		PARAMS.put("sp_columns", new String[] {"table_name", "table_owner", "table_qualifier", "column_name", "ODBCVer", "fUsePattern"});
		PARAMS.put("sp_pkeys", new String[] {"table_name", "table_owner", "table_qualifier"});
		PARAMS.put("sp_fkeys", new String[] {"pktable_name", "pktable_owner", "pktable_qualifier", "fktable_name",
			"fktable_owner", "fktable_qualifier"});
		PARAMS.put("sp_statistics", new String[] {"table_name", "table_owner", "table_qualifier", "index_name", "is_unique", "accuracy"});
		PARAMS.put("sp_stored_procedures", new String[] {"sp_name", "sp_owner", "sp_qualifier", "fUsePattern"});
		PARAMS.put("sp_sproc_columns", new String[] {"procedure_name", "procedure_owner", "procedure_qualifier", "column_name", "ODBCVer", "fUsePattern"});
		PARAMS.put("sp_datatype_info_100", new String[] {"data_type", "ODBCVer"});
		PARAMS.put("sp_special_columns", new String[] {"table_name", "table_owner", "table_qualifier", "col_type", "scope", "nullable", "ODBCVer"});
		PARAMS.put("sp_table_privileges", new String[] {"table_name", "table_owner", "table_qualifier", "fUsePattern"});
		PARAMS.put("sp_column_privileges", new String[] {"table_name", "table_owner", "table_qualifier", "column_name"});
		PARAMS.put("sp_databases", new String[0]);
		PARAMS.put("sp_procedure_params_rowset", new String[] {"procedure_name", "group_number", "procedure_schema", "parameter_name"});
	}

	/** H2 type: SQL Server type name, ODBC type, SS_DATA_TYPE (the TDS type code), precision, length (bytes), scale, radix. */
	private static final String[][] TYPES = {
		{"INTEGER", "int", "4", "38", "10", "4", "0", "10"},
		{"BIGINT", "bigint", "-5", "38", "19", "8", "0", "10"},
		{"SMALLINT", "smallint", "5", "38", "5", "2", "0", "10"},
		{"TINYINT", "tinyint", "-6", "38", "3", "1", "0", "10"},
		{"BOOLEAN", "bit", "-7", "50", "1", "1", "NULL", "NULL"},
		{"NUMERIC", "decimal", "3", "106", "c.NUMERIC_PRECISION", "c.NUMERIC_PRECISION + 2", "c.NUMERIC_SCALE", "10"},
		{"DECIMAL", "decimal", "3", "106", "c.NUMERIC_PRECISION", "c.NUMERIC_PRECISION + 2", "c.NUMERIC_SCALE", "10"},
		{"REAL", "real", "7", "109", "24", "4", "NULL", "2"},
		{"DOUBLE PRECISION", "float", "6", "109", "53", "8", "NULL", "2"},
		{"CHARACTER", "nchar", "-8", "47", "c.CHARACTER_MAXIMUM_LENGTH", "2 * c.CHARACTER_MAXIMUM_LENGTH", "NULL", "NULL"},
		{"CHARACTER LARGE OBJECT", "nvarchar", "-9", "39", "0", "0", "NULL", "NULL"},
		{"BINARY", "binary", "-2", "45", "c.CHARACTER_MAXIMUM_LENGTH", "c.CHARACTER_MAXIMUM_LENGTH", "NULL", "NULL"},
		{"BINARY VARYING", "varbinary", "-3", "37", "c.CHARACTER_MAXIMUM_LENGTH", "c.CHARACTER_MAXIMUM_LENGTH", "NULL", "NULL"},
		{"BINARY LARGE OBJECT", "varbinary", "-3", "37", "0", "0", "NULL", "NULL"},
		{"UUID", "uniqueidentifier", "-11", "36", "36", "16", "NULL", "NULL"},
		{"DATE", "date", "91", "0", "10", "6", "NULL", "NULL"},
		{"TIME", "time", "92", "0", "9 + c.DATETIME_PRECISION", "12", "c.DATETIME_PRECISION", "NULL"},
		{"TIMESTAMP WITH TIME ZONE", "datetimeoffset", "-155", "0", "27 + c.DATETIME_PRECISION", "20", "c.DATETIME_PRECISION", "NULL"},
		{"TIMESTAMP", "CASE WHEN c.DATETIME_PRECISION = 3 THEN 'datetime' ELSE 'datetime2' END", "93", "CASE WHEN c.DATETIME_PRECISION = 3 THEN 111 ELSE 0 END",
			"CASE WHEN c.DATETIME_PRECISION = 3 THEN 23 ELSE 20 + c.DATETIME_PRECISION END", "16", "c.DATETIME_PRECISION", "NULL"},
		// SQL Server types H2 keeps under another (TdsDeclaredTypes)
		{"CHAR", "char", "1", "47", "c.CHARACTER_MAXIMUM_LENGTH", "c.CHARACTER_MAXIMUM_LENGTH", "NULL", "NULL"},
		{"VARCHAR", "varchar", "12", "39", "c.CHARACTER_MAXIMUM_LENGTH", "c.CHARACTER_MAXIMUM_LENGTH", "NULL", "NULL"},
		{"TEXT", "text", "-1", "35", "2147483647", "2147483647", "NULL", "NULL"},
		{"MONEY", "money", "3", "110", "19", "21", "4", "10"},
		{"SMALLMONEY", "smallmoney", "3", "110", "10", "12", "4", "10"},
		{"", "nvarchar", "-9", "39", "COALESCE(c.CHARACTER_MAXIMUM_LENGTH, 0)", "2 * COALESCE(c.CHARACTER_MAXIMUM_LENGTH, 0)", "NULL", "NULL"}};

	/** sp_datatype_info rows: name, ODBC type, precision, prefix, suffix, create params, searchable, unsigned, money, auto, min/max scale, radix. */
	private static final String[][] INFO = {
		{"sql_variant", "-150", "8000", null, null, null, "2", null, "0", null, "0", "0", null},
		{"datetimeoffset", "-155", "34", "'", "'", "scale", "3", null, "0", null, "0", "7", null},
		{"uniqueidentifier", "-11", "36", "'", "'", null, "2", null, "0", null, null, null, null},
		{"ntext", "-10", "1073741823", "N'", "'", null, "1", null, "0", null, null, null, null},
		{"nvarchar", "-9", "4000", "N'", "'", "max length", "3", null, "0", null, null, null, null},
		{"nchar", "-8", "4000", "N'", "'", "length", "3", null, "0", null, null, null, null},
		{"bit", "-7", "1", null, null, null, "2", null, "0", null, "0", "0", null},
		{"tinyint", "-6", "3", null, null, null, "2", "1", "0", "0", "0", "0", "10"},
		{"tinyint identity", "-6", "3", null, null, null, "2", "1", "0", "1", "0", "0", "10"},
		{"bigint", "-5", "19", null, null, null, "2", "0", "0", "0", "0", "0", "10"},
		{"bigint identity", "-5", "19", null, null, null, "2", "0", "0", "1", "0", "0", "10"},
		{"image", "-4", "2147483647", "0x", null, null, "0", null, "0", null, null, null, null},
		{"varbinary", "-3", "8000", "0x", null, "max length", "2", null, "0", null, null, null, null},
		{"binary", "-2", "8000", "0x", null, "length", "2", null, "0", null, null, null, null},
		{"text", "-1", "2147483647", "'", "'", null, "1", null, "0", null, null, null, null},
		{"char", "1", "8000", "'", "'", "length", "3", null, "0", null, null, null, null},
		{"numeric", "2", "38", null, null, "precision,scale", "2", "0", "0", "0", "0", "38", "10"},
		{"numeric() identity", "2", "38", null, null, "precision", "2", "0", "0", "1", "0", "0", "10"},
		{"decimal", "3", "38", null, null, "precision,scale", "2", "0", "0", "0", "0", "38", "10"},
		{"money", "3", "19", "$", null, null, "2", "0", "1", "0", "4", "4", "10"},
		{"smallmoney", "3", "10", "$", null, null, "2", "0", "1", "0", "4", "4", "10"},
		{"decimal() identity", "3", "38", null, null, "precision", "2", "0", "0", "1", "0", "0", "10"},
		{"int", "4", "10", null, null, null, "2", "0", "0", "0", "0", "0", "10"},
		{"int identity", "4", "10", null, null, null, "2", "0", "0", "1", "0", "0", "10"},
		{"smallint", "5", "5", null, null, null, "2", "0", "0", "0", "0", "0", "10"},
		{"smallint identity", "5", "5", null, null, null, "2", "0", "0", "1", "0", "0", "10"},
		{"float", "6", "53", null, null, null, "2", "0", "0", "0", null, null, "2"},
		{"real", "7", "24", null, null, null, "2", "0", "0", "0", null, null, "2"},
		{"varchar", "12", "8000", "'", "'", "max length", "3", null, "0", null, null, null, null},
		{"date", "91", "10", "'", "'", null, "3", null, "0", null, null, null, null},
		{"time", "92", "16", "'", "'", "scale", "3", null, "0", null, "0", "7", null},
		{"datetime", "93", "23", "'", "'", null, "3", null, "0", null, "3", "3", null},
		{"datetime2", "93", "27", "'", "'", "scale", "3", null, "0", null, "0", "7", null},
		{"smalldatetime", "93", "16", "'", "'", null, "3", null, "0", null, "0", "0", null}};

	private Catalog() {
	}

	static boolean has(String proc) {
		return PARAMS.containsKey(proc);
	}

	/**
	 * The H2 query answering catalogue procedure proc for the arguments (names: the given parameter names, null or
	 * empty for positional ones), in the session's database; procs are the server's procedures.
	 */
	static String sql(String proc, List<String> names, List<Object> values, String database,
		Map<String, TdsServer.Procedure> procs) {
		String[] declared = PARAMS.get(proc);
		Map<String, Object> a = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < values.size(); i++) {
			String n = names.get(i) == null || names.get(i).isEmpty() ? (i < declared.length ? declared[i] : "#" + i) : names.get(i);
			a.put(n.startsWith("@") ? n.substring(1) : n, values.get(i));
		}
		String db = lit(database);
		switch (proc.toLowerCase()) {
			case "sp_tables": return tables(a, database);
			case "sp_columns": return columns(a, database);
			case "sp_pkeys":
				return "SELECT " + db + " TABLE_QUALIFIER, k.TABLE_SCHEMA TABLE_OWNER, k.TABLE_NAME, k.COLUMN_NAME,"
					+ " CAST(k.ORDINAL_POSITION AS SMALLINT) KEY_SEQ, k.CONSTRAINT_NAME PK_NAME"
					+ " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t"
					+ " ON t.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA AND t.CONSTRAINT_NAME = k.CONSTRAINT_NAME"
					+ " WHERE t.CONSTRAINT_TYPE = 'PRIMARY KEY'" + where(a, database, "k.TABLE_SCHEMA", "k.TABLE_NAME", "table", false)
					+ " ORDER BY 2, 3, 5";
			case "sp_fkeys": return fkeys(a, database);
			case "sp_statistics": return statistics(a, database);
			case "sp_stored_procedures": return procedures(a, database, procs);
			case "sp_sproc_columns": return procedureColumns(a, database, procs);
			case "sp_procedure_params_rowset": return procedureParams(a, database, procs);
			case "sp_datatype_info_100": return typeInfo(a);
			case "sp_special_columns": return specialColumns(a, database);
			case "sp_table_privileges":
			case "sp_column_privileges": return privileges(a, database, proc.equalsIgnoreCase("sp_column_privileges"));
			default:
				return "SELECT CAST(d AS VARCHAR(128)) DATABASE_NAME, CAST(NULL AS INT) DATABASE_SIZE, CAST(NULL AS VARCHAR(254)) REMARKS"
					+ " FROM (SELECT DISTINCT d FROM (VALUES ('master'), ('tempdb'), (" + db + ")) v(d)) x ORDER BY 1";
		}
	}

	private static String lit(Object v) {
		return v == null ? "NULL" : "'" + v.toString().replace("'", "''") + "'";
	}

	private static String str(Map<String, Object> a, String name) {
		Object v = a.get(name);
		return v == null ? null : v.toString();
	}

	/** The filters on qualifier, owner and name (parameters prefix_qualifier, prefix_owner, prefix_name). */
	private static String where(Map<String, Object> a, String database, String schema, String name, String prefix, boolean pattern) {
		StringBuilder w = new StringBuilder();
		String q = str(a, prefix + "_qualifier"), o = str(a, prefix + "_owner"), n = str(a, prefix + "_name");
		if (q != null && !q.isEmpty() && !q.equalsIgnoreCase(database) && !(pattern && q.equals("%"))) {
			w.append(" AND 1 = 0");
		}
		w.append(match(schema, o, pattern)).append(match(name, n, pattern));
		return w.toString();
	}

	private static String match(String expr, String value, boolean pattern) {
		if (value == null || pattern && value.equals("%")) {
			return "";
		}
		return " AND UPPER(" + expr + ")" + (pattern ? " LIKE " : " = ") + "UPPER(" + lit(pattern ? escaped(value) : value) + ")"
			+ (pattern ? " ESCAPE '\\'" : "");
	}

	/** A LIKE pattern of SQL Server ([_], [%] and [[] stand for the character) with \ escapes instead. */
	private static String escaped(String pattern) {
		return pattern.replace("\\", "\\\\").replaceAll("\\[([_%\\[])]", "\\\\$1");
	}

	private static boolean usePattern(Map<String, Object> a) {
		Object v = a.get("fUsePattern");
		return v == null || !v.toString().equals("0");
	}

	private static String tables(Map<String, Object> a, String database) {
		String q = str(a, "table_qualifier"), o = str(a, "table_owner"), n = str(a, "table_name"), types = str(a, "table_type");
		String none = "CAST(NULL AS VARCHAR(128))";
		if ("%".equals(q) && "".equals(o) && "".equals(n)) {
			return "SELECT CAST(" + lit(database) + " AS VARCHAR(128)) TABLE_QUALIFIER, " + none + " TABLE_OWNER, " + none
				+ " TABLE_NAME, CAST(NULL AS VARCHAR(32)) TABLE_TYPE, CAST(NULL AS VARCHAR(254)) REMARKS";
		}
		if ("".equals(q) && "%".equals(o) && "".equals(n)) {
			return "SELECT " + none + " TABLE_QUALIFIER, CAST(SCHEMA_NAME AS VARCHAR(128)) TABLE_OWNER, " + none
				+ " TABLE_NAME, CAST(NULL AS VARCHAR(32)) TABLE_TYPE, CAST(NULL AS VARCHAR(254)) REMARKS"
				+ " FROM INFORMATION_SCHEMA.SCHEMATA ORDER BY 2";
		}
		if ("".equals(q) && "".equals(o) && "".equals(n) && "%".equals(types)) {
			return "SELECT " + none + " TABLE_QUALIFIER, " + none + " TABLE_OWNER, " + none + " TABLE_NAME,"
				+ " CAST(t AS VARCHAR(32)) TABLE_TYPE, CAST(NULL AS VARCHAR(254)) REMARKS FROM (VALUES ('SYSTEM TABLE'), ('TABLE'), ('VIEW')) v(t)";
		}
		String type = "CASE WHEN t.TABLE_SCHEMA = 'INFORMATION_SCHEMA' THEN 'SYSTEM TABLE' WHEN t.TABLE_TYPE = 'VIEW' THEN 'VIEW' ELSE 'TABLE' END";
		StringBuilder sql = new StringBuilder("SELECT CAST(" + lit(database) + " AS VARCHAR(128)) TABLE_QUALIFIER, CAST(t.TABLE_SCHEMA"
			+ " AS VARCHAR(128)) TABLE_OWNER, CAST(t.TABLE_NAME AS VARCHAR(128)) TABLE_NAME, CAST(" + type
			+ " AS VARCHAR(32)) TABLE_TYPE, CAST(t.REMARKS AS VARCHAR(254)) REMARKS FROM INFORMATION_SCHEMA.TABLES t WHERE 1 = 1");
		sql.append(where(a, database, "t.TABLE_SCHEMA", "t.TABLE_NAME", "table", usePattern(a)));
		if (types != null && !types.trim().isEmpty()) {
			StringBuilder in = new StringBuilder();
			for (String s : types.split(",")) {
				s = s.trim().replaceAll("^'+|'+$", "");
				in.append(in.length() == 0 ? "" : ", ").append(lit(s.toUpperCase()));
			}
			sql.append(" AND ").append(type).append(" IN (").append(in).append(')');
		}
		return sql.append(" ORDER BY 4, 1, 2, 3").toString();
	}

	/** A CASE over H2's DATA_TYPE giving column k of TYPES. */
	private static String typeCase(int k, String h2Type) {
		StringBuilder c = new StringBuilder("CASE " + h2Type);
		for (String[] t : TYPES) {
			if (t[0].isEmpty()) {
				return c.append(" ELSE ").append(value(t[k], k)).append(" END").toString();
			}
			c.append(" WHEN '").append(t[0]).append("' THEN ").append(value(t[k], k));
		}
		return c.toString();
	}

	private static String value(String v, int k) {
		return k == 1 && !v.startsWith("CASE") ? "'" + v + "'" : v;
	}

	private static String columns(Map<String, Object> a, String database) {
		String d = "COALESCE(dt.t, c.DATA_TYPE)";
		String typeName = "CAST(" + typeCase(1, d) + " || CASE WHEN c.IS_IDENTITY = 'YES' THEN ' identity' ELSE '' END AS VARCHAR(128))";
		String length = "CAST(" + typeCase(5, d) + " AS INT)";
		String chars = "c.DATA_TYPE IN ('CHARACTER', 'CHARACTER VARYING', 'CHARACTER LARGE OBJECT', 'BINARY', 'BINARY VARYING', 'BINARY LARGE OBJECT')";
		StringBuilder sql = new StringBuilder("SELECT CAST(" + lit(database) + " AS VARCHAR(128)) TABLE_QUALIFIER, CAST(c.TABLE_SCHEMA"
			+ " AS VARCHAR(128)) TABLE_OWNER, CAST(c.TABLE_NAME AS VARCHAR(128)) TABLE_NAME, CAST(c.COLUMN_NAME AS VARCHAR(128)) COLUMN_NAME,"
			+ " CAST(" + typeCase(2, d) + " AS SMALLINT) DATA_TYPE, " + typeName + " TYPE_NAME, CAST(" + typeCase(4, d) + " AS INT) \"PRECISION\", "
			+ length + " LENGTH, CAST(" + typeCase(6, d) + " AS SMALLINT) SCALE, CAST(" + typeCase(7, d) + " AS SMALLINT) RADIX,"
			+ " CAST(CASE WHEN c.IS_NULLABLE = 'YES' THEN 1 ELSE 0 END AS SMALLINT) NULLABLE, CAST(c.REMARKS AS VARCHAR(254)) REMARKS,"
			+ " CAST(c.COLUMN_DEFAULT AS VARCHAR(4000)) COLUMN_DEF, CAST(" + typeCase(2, d) + " AS SMALLINT) SQL_DATA_TYPE,"
			+ " CAST(NULL AS SMALLINT) SQL_DATETIME_SUB, CASE WHEN " + chars + " THEN " + length + " END CHAR_OCTET_LENGTH,"
			+ " CAST(c.ORDINAL_POSITION AS INT) ORDINAL_POSITION, CAST(CASE WHEN c.IS_NULLABLE = 'YES' THEN 'YES' ELSE 'NO' END AS VARCHAR(254)) IS_NULLABLE,"
			+ " CAST(" + typeCase(3, d) + " AS TINYINT) SS_DATA_TYPE");
		sql.append(" FROM INFORMATION_SCHEMA.COLUMNS c LEFT JOIN ").append(declared()).append(" ON dt.k = UPPER(c.TABLE_NAME || '.' || c.COLUMN_NAME)")
			.append(" WHERE 1 = 1").append(where(a, database, "c.TABLE_SCHEMA", "c.TABLE_NAME", "table", usePattern(a)))
			.append(match("c.COLUMN_NAME", str(a, "column_name"), usePattern(a)));
		return sql.append(" ORDER BY 2, 3, 17").toString();
	}

	/** The declared types of table columns (TdsDeclaredTypes) that TYPES tells from H2's, as dt(k TABLE.COLUMN, t type). */
	private static String declared() {
		StringBuilder v = new StringBuilder("('', '')");
		for (Map.Entry<String, String> e : TdsDeclaredTypes.TYPES.entrySet()) {
			if (Arrays.stream(TYPES).anyMatch(t -> t[0].equals(e.getValue()))) {
				v.append(", (").append(lit(e.getKey())).append(", ").append(lit(e.getValue())).append(')');
			}
		}
		return "(VALUES " + v + ") dt(k, t)";
	}

	private static String rule(String r) {
		return "CAST(CASE " + r + " WHEN 'CASCADE' THEN 0 WHEN 'SET NULL' THEN 2 WHEN 'SET DEFAULT' THEN 4 WHEN 'NO ACTION' THEN 1 ELSE 1 END AS SMALLINT)";
	}

	private static String fkeys(Map<String, Object> a, String database) {
		String db = "CAST(" + lit(database) + " AS VARCHAR(128))";
		return "SELECT " + db + " PKTABLE_QUALIFIER, CAST(p.TABLE_SCHEMA AS VARCHAR(128)) PKTABLE_OWNER,"
			+ " CAST(p.TABLE_NAME AS VARCHAR(128)) PKTABLE_NAME, CAST(p.COLUMN_NAME AS VARCHAR(128)) PKCOLUMN_NAME, " + db + " FKTABLE_QUALIFIER,"
			+ " CAST(f.TABLE_SCHEMA AS VARCHAR(128)) FKTABLE_OWNER, CAST(f.TABLE_NAME AS VARCHAR(128)) FKTABLE_NAME,"
			+ " CAST(f.COLUMN_NAME AS VARCHAR(128)) FKCOLUMN_NAME, CAST(f.ORDINAL_POSITION AS SMALLINT) KEY_SEQ, " + rule("r.UPDATE_RULE")
			+ " UPDATE_RULE, " + rule("r.DELETE_RULE") + " DELETE_RULE, CAST(r.CONSTRAINT_NAME AS VARCHAR(128)) FK_NAME,"
			+ " CAST(r.UNIQUE_CONSTRAINT_NAME AS VARCHAR(128)) PK_NAME, CAST(7 AS SMALLINT) DEFERRABILITY"
			+ " FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r"
			+ " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE f ON f.CONSTRAINT_SCHEMA = r.CONSTRAINT_SCHEMA AND f.CONSTRAINT_NAME = r.CONSTRAINT_NAME"
			+ " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE p ON p.CONSTRAINT_SCHEMA = r.UNIQUE_CONSTRAINT_SCHEMA"
			+ " AND p.CONSTRAINT_NAME = r.UNIQUE_CONSTRAINT_NAME AND p.ORDINAL_POSITION = f.POSITION_IN_UNIQUE_CONSTRAINT WHERE 1 = 1"
			+ where(a, database, "p.TABLE_SCHEMA", "p.TABLE_NAME", "pktable", false) + where(a, database, "f.TABLE_SCHEMA", "f.TABLE_NAME", "fktable", false)
			+ " ORDER BY 5, 6, 7, 9";
	}

	private static String statistics(Map<String, Object> a, String database) {
		String db = "CAST(" + lit(database) + " AS VARCHAR(128))";
		String none = "CAST(NULL AS VARCHAR(128))";
		String unique = "Y".equalsIgnoreCase(str(a, "is_unique")) ? " AND x.NON_UNIQUE = 0" : "";
		return "SELECT * FROM (SELECT " + db + " TABLE_QUALIFIER, CAST(t.TABLE_SCHEMA AS VARCHAR(128)) TABLE_OWNER,"
			+ " CAST(t.TABLE_NAME AS VARCHAR(128)) TABLE_NAME, CAST(NULL AS SMALLINT) NON_UNIQUE, " + none + " INDEX_QUALIFIER, " + none
			+ " INDEX_NAME, CAST(0 AS SMALLINT) TYPE, CAST(NULL AS SMALLINT) SEQ_IN_INDEX, " + none + " COLUMN_NAME, CAST(NULL AS CHAR(1)) COLLATION,"
			+ " CAST(t.ROW_COUNT_ESTIMATE AS INT) CARDINALITY, CAST(0 AS INT) PAGES, CAST(NULL AS VARCHAR(128)) FILTER_CONDITION"
			+ " FROM INFORMATION_SCHEMA.TABLES t WHERE 1 = 1" + where(a, database, "t.TABLE_SCHEMA", "t.TABLE_NAME", "table", false)
			+ " UNION ALL SELECT " + db + ", CAST(i.TABLE_SCHEMA AS VARCHAR(128)), CAST(i.TABLE_NAME AS VARCHAR(128)),"
			+ " CAST(CASE WHEN c.IS_UNIQUE THEN 0 ELSE 1 END AS SMALLINT), CAST(i.TABLE_NAME AS VARCHAR(128)), CAST(i.INDEX_NAME AS VARCHAR(128)),"
			+ " CAST(CASE WHEN i.INDEX_TYPE_NAME = 'PRIMARY KEY' THEN 1 ELSE 3 END AS SMALLINT), CAST(c.ORDINAL_POSITION AS SMALLINT),"
			+ " CAST(c.COLUMN_NAME AS VARCHAR(128)), CAST(CASE WHEN c.ORDERING_SPECIFICATION = 'DESC' THEN 'D' ELSE 'A' END AS CHAR(1)),"
			+ " CAST(NULL AS INT), CAST(NULL AS INT), CAST(NULL AS VARCHAR(128)) FROM INFORMATION_SCHEMA.INDEXES i"
			+ " JOIN INFORMATION_SCHEMA.INDEX_COLUMNS c ON c.INDEX_SCHEMA = i.INDEX_SCHEMA AND c.INDEX_NAME = i.INDEX_NAME"
			+ " WHERE NOT (i.IS_GENERATED AND i.INDEX_TYPE_NAME = 'INDEX')" + where(a, database, "i.TABLE_SCHEMA", "i.TABLE_NAME", "table", false)
			+ match("i.INDEX_NAME", str(a, "index_name"), true) + ") x WHERE 1 = 1" + unique + " ORDER BY 4, 7, 6, 8";
	}

	/** The server's procedures matching the arguments, as {qualifier, owner, name} rows of the tuple list. */
	private static List<TdsServer.Procedure> matching(Map<String, Object> a, String database, Map<String, TdsServer.Procedure> procs,
		String name, String owner, String qualifier) {
		List<TdsServer.Procedure> list = new ArrayList<>();
		String q = str(a, qualifier), o = str(a, owner), n = str(a, name);
		boolean pattern = usePattern(a);
		if (q != null && !q.isEmpty() && !q.equalsIgnoreCase(database) || o != null && !like("dbo", o, pattern)) {
			return list;
		}
		for (TdsServer.Procedure p : new TreeMap<>(procs).values()) {
			if (n == null || like(p.name, n.replaceAll(";\\d+$", ""), pattern)) {
				list.add(p);
			}
		}
		return list;
	}

	private static boolean like(String s, String pattern, boolean isPattern) {
		if (!isPattern) {
			return s.equalsIgnoreCase(pattern);
		}
		StringBuilder re = new StringBuilder();
		pattern = escaped(pattern);
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length()) {
				re.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
			} else {
				re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		return s.matches("(?is)" + re);
	}

	private static String procedures(Map<String, Object> a, String database, Map<String, TdsServer.Procedure> procs) {
		StringBuilder rows = new StringBuilder();
		for (TdsServer.Procedure p : matching(a, database, procs, "sp_name", "sp_owner", "sp_qualifier")) {
			rows.append(rows.length() == 0 ? "" : ", ").append("(").append(lit(p.name + ";1")).append(")");
		}
		return "SELECT CAST(" + lit(database) + " AS VARCHAR(128)) PROCEDURE_QUALIFIER, CAST('dbo' AS VARCHAR(128)) PROCEDURE_OWNER,"
			+ " CAST(n AS VARCHAR(134)) PROCEDURE_NAME, CAST(-1 AS INT) NUM_INPUT_PARAMS, CAST(-1 AS INT) NUM_OUTPUT_PARAMS,"
			+ " CAST(-1 AS INT) NUM_RESULT_SETS, CAST(NULL AS VARCHAR(254)) REMARKS, CAST(2 AS SMALLINT) PROCEDURE_TYPE"
			+ " FROM (VALUES " + (rows.length() == 0 ? "('')) v(n) WHERE 1 = 0" : rows + ") v(n)") + " ORDER BY 3";
	}

	/** A T-SQL type ("nvarchar(10)", "decimal(9,2)", "int") as {ODBC type, name, precision, length, scale, radix, SS_DATA_TYPE}. */
	private static String[] sqlType(String type) {
		String t = type.trim().toLowerCase();
		String base = t.replaceAll("\\s*\\(.*", "").trim();
		String[] args = t.contains("(") ? t.substring(t.indexOf('(') + 1, t.lastIndexOf(')')).split(",") : new String[0];
		int n = args.length > 0 && !args[0].trim().equals("max") ? Integer.parseInt(args[0].trim()) : args.length > 0 ? 0 : 1;
		switch (base) {
			case "int": case "integer": return new String[] {"4", "int", "10", "4", "0", "10", "38"};
			case "bigint": return new String[] {"-5", "bigint", "19", "8", "0", "10", "38"};
			case "smallint": return new String[] {"5", "smallint", "5", "2", "0", "10", "38"};
			case "tinyint": return new String[] {"-6", "tinyint", "3", "1", "0", "10", "38"};
			case "bit": return new String[] {"-7", "bit", "1", "1", null, null, "50"};
			case "decimal": case "numeric": case "money":
				int p = args.length > 0 ? n : base.equals("money") ? 19 : 18;
				String s = args.length > 1 ? args[1].trim() : base.equals("money") ? "4" : "0";
				return new String[] {"3", base, "" + p, "" + (p + 2), s, "10", "106"};
			case "float": return new String[] {"6", "float", "53", "8", null, "2", "109"};
			case "real": return new String[] {"7", "real", "24", "4", null, "2", "109"};
			case "date": return new String[] {"91", "date", "10", "6", null, null, "0"};
			case "time": return new String[] {"92", "time", "16", "12", "7", null, "0"};
			case "datetime": return new String[] {"93", "datetime", "23", "16", "3", null, "111"};
			case "datetime2": return new String[] {"93", "datetime2", "27", "16", "7", null, "0"};
			case "datetimeoffset": return new String[] {"-155", "datetimeoffset", "34", "20", "7", null, "0"};
			case "uniqueidentifier": return new String[] {"-11", "uniqueidentifier", "36", "16", null, null, "36"};
			case "char": return new String[] {"1", "char", "" + n, "" + n, null, null, "47"};
			case "varchar": return new String[] {"12", "varchar", "" + n, "" + n, null, null, "39"};
			case "nchar": return new String[] {"-8", "nchar", "" + n, "" + 2 * n, null, null, "47"};
			case "binary": return new String[] {"-2", "binary", "" + n, "" + n, null, null, "45"};
			case "varbinary": return new String[] {"-3", "varbinary", "" + n, "" + n, null, null, "37"};
			default: return new String[] {"-9", "nvarchar", "" + n, "" + 2 * n, null, null, "39"};
		}
	}

	private static String procedureColumns(Map<String, Object> a, String database, Map<String, TdsServer.Procedure> procs) {
		StringBuilder rows = new StringBuilder();
		boolean pattern = usePattern(a);
		String column = str(a, "column_name");
		for (TdsServer.Procedure p : matching(a, database, procs, "procedure_name", "procedure_owner", "procedure_qualifier")) {
			List<String[]> params = new ArrayList<>();
			params.add(new String[] {"@RETURN_VALUE", "int", null, "RETURN"});
			params.addAll(p.params);
			for (int i = 0; i < params.size(); i++) {
				String[] d = params.get(i);
				if (column != null && !like(d[0], column, pattern)) {
					continue;
				}
				String[] t = sqlType(d[1]);
				boolean chars = Arrays.asList("1", "12", "-8", "-9", "-2", "-3").contains(t[0]);
				rows.append(rows.length() == 0 ? "" : ", ").append('(').append(lit(p.name + ";1")).append(", ").append(lit(d[0])).append(", ")
					.append(i == 0 ? 5 : d[3] != null ? 2 : 1).append(", ").append(t[0]).append(", ").append(lit(t[1])).append(", ").append(t[2])
					.append(", ").append(t[3]).append(", ").append(t[4]).append(", ").append(t[5]).append(", ").append(i == 0 ? 0 : 1).append(", ")
					.append(lit(d[2])).append(", ").append(chars ? t[3] : "NULL").append(", ").append(i).append(", ").append(lit(i == 0 ? "NO" : "YES"))
					.append(", ").append(t[6]).append(')');
			}
		}
		String none = "CAST(NULL AS INT)";
		return "SELECT CAST(" + lit(database) + " AS VARCHAR(128)) PROCEDURE_QUALIFIER, CAST('dbo' AS VARCHAR(128)) PROCEDURE_OWNER,"
			+ " CAST(pn AS VARCHAR(134)) PROCEDURE_NAME, CAST(cn AS VARCHAR(128)) COLUMN_NAME, CAST(ct AS SMALLINT) COLUMN_TYPE,"
			+ " CAST(dt AS SMALLINT) DATA_TYPE, CAST(tn AS VARCHAR(128)) TYPE_NAME, CAST(pr AS INT) \"PRECISION\", CAST(ln AS INT) LENGTH,"
			+ " CAST(sc AS SMALLINT) SCALE, CAST(rx AS SMALLINT) RADIX, CAST(nl AS SMALLINT) NULLABLE, CAST(NULL AS VARCHAR(254)) REMARKS,"
			+ " CAST(df AS VARCHAR(4000)) COLUMN_DEF, CAST(dt AS SMALLINT) SQL_DATA_TYPE, CAST(NULL AS SMALLINT) SQL_DATETIME_SUB,"
			+ " CAST(ol AS INT) CHAR_OCTET_LENGTH, CAST(op AS INT) ORDINAL_POSITION, CAST(isn AS VARCHAR(254)) IS_NULLABLE,"
			+ " CAST(st AS TINYINT) SS_DATA_TYPE FROM (VALUES " + (rows.length() == 0
				? "('', '', 0, 0, '', " + none + ", " + none + ", " + none + ", " + none + ", 0, '', " + none + ", 0, '', 0)" : rows)
			+ ") v(pn, cn, ct, dt, tn, pr, ln, sc, rx, nl, df, ol, op, isn, st)" + (rows.length() == 0 ? " WHERE 1 = 0" : "") + " ORDER BY 3, 18";
	}

	/**
	 * sp_procedure_params_rowset: OLE DB's PROCEDURE_PARAMETERS rowset (PARAMETER_TYPE 4 the return value, 2 an OUTPUT
	 * parameter, which SQL Server reports as input/output, 1 an input one; a (max) type has lengths 0).
	 */
	private static String procedureParams(Map<String, Object> a, String database, Map<String, TdsServer.Procedure> procs) {
		StringBuilder rows = new StringBuilder();
		List<String> oleDb = Arrays.asList("int", "3", "bigint", "20", "smallint", "2", "tinyint", "17", "bit", "11", "decimal", "131",
			"numeric", "131", "money", "6", "float", "5", "real", "4", "date", "133", "time", "145", "datetime", "135", "datetime2", "135",
			"datetimeoffset", "146", "uniqueidentifier", "72", "char", "129", "varchar", "129", "binary", "128", "varbinary", "128");
		Map<String, Object> named = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		named.put("procedure_name", a.get("procedure_name"));
		named.put("procedure_owner", a.get("procedure_schema"));
		named.put("fUsePattern", "0");
		for (TdsServer.Procedure p : matching(named, database, procs, "procedure_name", "procedure_owner", "procedure_qualifier")) {
			List<String[]> params = new ArrayList<>();
			params.add(new String[] {"@RETURN_VALUE", "int", null, "RETURN"});
			params.addAll(p.params);
			for (int i = 0; i < params.size(); i++) {
				String[] d = params.get(i);
				String[] t = sqlType(d[1]);
				int k = oleDb.indexOf(t[1]);
				boolean chars = Arrays.asList("1", "12", "-8", "-9", "-2", "-3").contains(t[0]);
				rows.append(rows.length() == 0 ? "" : ", ").append('(').append(lit(p.name + ";1")).append(", ").append(lit(d[0])).append(", ")
					.append(i).append(", ").append(i == 0 ? 4 : d[3] != null ? 2 : 1).append(", ").append(d[2] != null).append(", ")
					.append(lit(d[2])).append(", ").append(k < 0 ? "130" : oleDb.get(k + 1)).append(", ").append(chars ? t[2] : "NULL")
					.append(", ").append(chars ? t[3] : "NULL").append(", ").append(t[5] != null ? t[2] : "NULL").append(", ")
					.append(t[0].equals("3") ? t[4] : "NULL").append(", ").append(lit(t[1])).append(')');
			}
		}
		String none = "CAST(NULL AS INT)";
		return "SELECT CAST(" + lit(database) + " AS VARCHAR(128)) PROCEDURE_CATALOG, CAST('dbo' AS VARCHAR(128)) PROCEDURE_SCHEMA,"
			+ " CAST(pn AS VARCHAR(134)) PROCEDURE_NAME, CAST(cn AS VARCHAR(128)) PARAMETER_NAME, CAST(op AS SMALLINT) ORDINAL_POSITION,"
			+ " CAST(pt AS SMALLINT) PARAMETER_TYPE, CAST(hd AS BOOLEAN) PARAMETER_HASDEFAULT, CAST(df AS VARCHAR(4000)) PARAMETER_DEFAULT,"
			+ " CAST(TRUE AS BOOLEAN) IS_NULLABLE, CAST(dt AS SMALLINT) DATA_TYPE, CAST(ml AS INT) CHARACTER_MAXIMUM_LENGTH,"
			+ " CAST(ol AS INT) CHARACTER_OCTET_LENGTH, CAST(pr AS SMALLINT) NUMERIC_PRECISION, CAST(sc AS SMALLINT) NUMERIC_SCALE,"
			+ " CAST(NULL AS VARCHAR(254)) DESCRIPTION, CAST(tn AS VARCHAR(128)) TYPE_NAME, CAST(tn AS VARCHAR(128)) LOCAL_TYPE_NAME"
			+ " FROM (VALUES " + (rows.length() == 0 ? "('', '', 0, 0, FALSE, '', 0, " + none + ", " + none + ", " + none + ", " + none + ", '')"
				: rows) + ") v(pn, cn, op, pt, hd, df, dt, ml, ol, pr, sc, tn)" + (rows.length() == 0 ? " WHERE 1 = 0" : "") + " ORDER BY 5";
	}

	private static String typeInfo(Map<String, Object> a) {
		Object only = a.get("data_type");
		StringBuilder rows = new StringBuilder();
		for (String[] t : INFO) {
			if (only != null && !only.toString().equals("0") && !only.toString().equals(t[1])) {
				continue;
			}
			rows.append(rows.length() == 0 ? "" : ", ").append('(').append(lit(t[0])).append(", ").append(t[1]).append(", ").append(t[2])
				.append(", ").append(lit(t[3])).append(", ").append(lit(t[4])).append(", ").append(lit(t[5])).append(", ")
				.append(t[9] != null && t[9].equals("1") ? 0 : 1).append(", ").append(0).append(", ").append(t[6]).append(", ")
				.append(t[7]).append(", ").append(t[8]).append(", ").append(t[9]).append(", ").append(t[10]).append(", ").append(t[11])
				.append(", ").append(t[12]).append(')');
		}
		return "SELECT CAST(tn AS VARCHAR(128)) TYPE_NAME, CAST(dt AS SMALLINT) DATA_TYPE, CAST(pr AS INT) \"PRECISION\","
			+ " CAST(lp AS VARCHAR(32)) LITERAL_PREFIX, CAST(ls AS VARCHAR(32)) LITERAL_SUFFIX, CAST(cp AS VARCHAR(32)) CREATE_PARAMS,"
			+ " CAST(nl AS SMALLINT) NULLABLE, CAST(cs AS SMALLINT) CASE_SENSITIVE, CAST(se AS SMALLINT) SEARCHABLE,"
			+ " CAST(us AS SMALLINT) UNSIGNED_ATTRIBUTE, CAST(mo AS SMALLINT) MONEY, CAST(ai AS SMALLINT) AUTO_INCREMENT,"
			+ " CAST(tn AS VARCHAR(128)) LOCAL_TYPE_NAME, CAST(mi AS SMALLINT) MINIMUM_SCALE, CAST(ma AS SMALLINT) MAXIMUM_SCALE,"
			+ " CAST(CASE WHEN dt IN (91, 92, 93) THEN 9 ELSE dt END AS SMALLINT) SQL_DATA_TYPE,"
			+ " CAST(CASE WHEN dt IN (91, 92, 93) THEN dt - 90 END AS SMALLINT) SQL_DATETIME_SUB, CAST(rx AS INT) NUM_PREC_RADIX,"
			+ " CAST(NULL AS SMALLINT) INTERVAL_PRECISION, CAST(NULL AS SMALLINT) USERTYPE FROM (VALUES "
			+ (rows.length() == 0 ? "('', 0, 0, '', '', '', 0, 0, 0, 0, 0, 0, 0, 0, 0)" : rows)
			+ ") v(tn, dt, pr, lp, ls, cp, nl, cs, se, us, mo, ai, mi, ma, rx)" + (rows.length() == 0 ? " WHERE 1 = 0" : "") + " ORDER BY 2, 1";
	}

	/** sp_table_privileges / sp_column_privileges: the grants H2 records. */
	private static String privileges(Map<String, Object> a, String database, boolean columns) {
		String p = columns ? "p.COLUMN_NAME, " : "";
		return "SELECT CAST(" + lit(database) + " AS VARCHAR(128)) TABLE_QUALIFIER, CAST(p.TABLE_SCHEMA AS VARCHAR(128)) TABLE_OWNER,"
			+ " CAST(p.TABLE_NAME AS VARCHAR(128)) TABLE_NAME, " + (columns ? "CAST(p.COLUMN_NAME AS VARCHAR(128)) COLUMN_NAME, " : "")
			+ "CAST(p.GRANTOR AS VARCHAR(128)) GRANTOR, CAST(p.GRANTEE AS VARCHAR(128)) GRANTEE, CAST(p.PRIVILEGE_TYPE AS VARCHAR(32))"
			+ " PRIVILEGE, CAST(p.IS_GRANTABLE AS VARCHAR(3)) IS_GRANTABLE FROM INFORMATION_SCHEMA." + (columns ? "COLUMN" : "TABLE")
			+ "_PRIVILEGES p WHERE 1 = 1" + where(a, database, "p.TABLE_SCHEMA", "p.TABLE_NAME", "table", !columns && usePattern(a))
			+ (columns ? match("p.COLUMN_NAME", str(a, "column_name"), true) : "") + " ORDER BY 2, 3, " + p + "PRIVILEGE";
	}

	/** sp_special_columns: the primary key's columns (col_type R), or none (V: SQL Server has no auto-updated ones but timestamp). */
	private static String specialColumns(Map<String, Object> a, String database) {
		String d = "c.DATA_TYPE";
		String rowId = "V".equalsIgnoreCase(str(a, "col_type")) ? " AND 1 = 0" : "";
		return "SELECT CAST(1 AS SMALLINT) SCOPE, CAST(c.COLUMN_NAME AS VARCHAR(128)) COLUMN_NAME, CAST(" + typeCase(2, d) + " AS SMALLINT) DATA_TYPE,"
			+ " CAST(" + typeCase(1, d) + " AS VARCHAR(128)) TYPE_NAME, CAST(" + typeCase(4, d) + " AS INT) \"PRECISION\", CAST(" + typeCase(5, d)
			+ " AS INT) LENGTH, CAST(" + typeCase(6, d) + " AS SMALLINT) SCALE, CAST(1 AS SMALLINT) PSEUDO_COLUMN FROM INFORMATION_SCHEMA.COLUMNS c"
			+ " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.TABLE_SCHEMA = c.TABLE_SCHEMA AND k.TABLE_NAME = c.TABLE_NAME AND k.COLUMN_NAME = c.COLUMN_NAME"
			+ " JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t ON t.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA AND t.CONSTRAINT_NAME = k.CONSTRAINT_NAME"
			+ " WHERE t.CONSTRAINT_TYPE = 'PRIMARY KEY'" + rowId + where(a, database, "c.TABLE_SCHEMA", "c.TABLE_NAME", "table", false)
			+ " ORDER BY k.ORDINAL_POSITION";
	}

	/**
	 * sp_cursor's update (op 1), delete (2) or insert (4) through a cursor on table (quoted schema.name): base holds the
	 * table column of each cursor column (null: none), row the cursor row, values the new values by column name (none: an
	 * insert of the default values). Gives the cursor row as it is now (a deleted one has ROWSTAT 2).
	 */
	static Object[] positioned(Connection db, String table, String[] base, Object[] row, int op, Map<String, Object> values)
		throws SQLException {
		List<Object> args = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		if (op == 4) {
			StringBuilder cols = new StringBuilder();
			for (Map.Entry<String, Object> e : values.entrySet()) {
				cols.append(cols.length() == 0 ? "" : ", ").append('"').append(e.getKey().replace("\"", "\"\"")).append('"');
				args.add(e.getValue());
			}
			sql.append("INSERT INTO ").append(table).append(values.isEmpty() ? " DEFAULT VALUES"
				: " (" + cols + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(args.size(), "?")) + ")");
		} else {
			if (op == 1) {
				sql.append("UPDATE ").append(table).append(" SET ");
				for (Map.Entry<String, Object> e : values.entrySet()) {
					sql.append(args.isEmpty() ? "" : ", ").append('"').append(e.getKey().replace("\"", "\"\"")).append("\" = ?");
					args.add(e.getValue());
				}
			} else {
				sql.append("DELETE FROM ").append(table);
			}
			List<String> keys = new ArrayList<>();
			String[] part = table.substring(1, table.length() - 1).split("\"\\.\"");
			try (PreparedStatement q = db.prepareStatement("SELECT k.COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k JOIN"
				+ " INFORMATION_SCHEMA.TABLE_CONSTRAINTS t ON t.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA AND t.CONSTRAINT_NAME = k.CONSTRAINT_NAME"
				+ " WHERE t.CONSTRAINT_TYPE = 'PRIMARY KEY' AND k.TABLE_SCHEMA = ? AND k.TABLE_NAME = ?")) {
				q.setString(1, part[0]);
				q.setString(2, part[1]);
				try (ResultSet rs = q.executeQuery()) {
					while (rs.next()) {
						keys.add(rs.getString(1));
					}
				}
			}
			if (keys.isEmpty() || !Arrays.asList(base).containsAll(keys)) {
				keys.clear();
				for (String b : base) {
					if (b != null) {
						keys.add(b);
					}
				}
			}
			for (int i = 0; i < keys.size(); i++) {
				Object v = row[Arrays.asList(base).indexOf(keys.get(i))];
				sql.append(i == 0 ? " WHERE " : " AND ").append('"').append(keys.get(i)).append(v == null ? "\" IS NULL" : "\" = ?");
				if (v != null) {
					args.add(v);
				}
			}
		}
		try (PreparedStatement ps = db.prepareStatement(sql.toString())) {
			for (int i = 0; i < args.size(); i++) {
				ps.setObject(i + 1, args.get(i));
			}
			if (ps.executeUpdate() != 1) {
				throw new SQLException("Optimistic concurrency check failed. The row was modified outside of this cursor.", "S0001", 16934);
			}
		}
		if (op == 4) {
			return null;
		}
		Object[] now = row.clone();
		for (int i = 0; i < base.length; i++) {
			if (op == 1 && base[i] != null && values.containsKey(base[i])) {
				now[i] = values.get(base[i]);
			}
		}
		now[now.length - 1] = op == 2 ? 2 : 1;
		return now;
	}
}
