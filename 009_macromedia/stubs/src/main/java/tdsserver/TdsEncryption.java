package tdsserver;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tdsserver.TdsType.Out;

/**
 * Stand-in for SQL Server's Always Encrypted (MS-TDS 2.2.7.4 / 2.2.6.6, sp_describe_parameter_encryption): the server
 * never sees a plaintext or a key. CREATE COLUMN MASTER KEY and CREATE COLUMN ENCRYPTION KEY fill the key catalogue
 * (per database URL); a CREATE TABLE column declared ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = ..., ENCRYPTION_TYPE =
 * ..., ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA256') is kept in H2 as VARBINARY(8000), which holds the ciphertext the
 * client sends. To a connection that asked for column encryption, COLMETADATA carries the CEK table and each
 * encrypted column's CryptoMetaData; sp_describe_parameter_encryption tells which parameters of a statement go to
 * encrypted columns (INSERT ... (columns) VALUES (params) by position, column = @param / @param = column by name).
 */
final class TdsEncryption {

	private static final Map<String, Catalog> CATALOGS = new ConcurrentHashMap<>();
	private static final Pattern CMK = Pattern.compile("(?is)\\s*CREATE\\s+COLUMN\\s+MASTER\\s+KEY\\s+\\[?(\\w+)\\]?\\s+WITH\\s*\\((.*?)\\)\\s*;?");
	private static final Pattern CEK = Pattern.compile("(?is)\\s*CREATE\\s+COLUMN\\s+ENCRYPTION\\s+KEY\\s+\\[?(\\w+)\\]?\\s+WITH\\s+VALUES\\s*\\((.*?)\\)\\s*;?");
	private static final Pattern TABLE = Pattern.compile("(?is)CREATE\\s+TABLE\\s+(?:\\w+\\.)?\\[?(\\w+)\\]?");
	private static final Pattern COLUMN = Pattern.compile("(?is)([(,]\\s*)\\[?(\\w+)\\]?\\s+(\\w+(?:\\s*\\(\\s*\\w+\\s*(?:,\\s*\\w+\\s*)?\\))?)(\\s+COLLATE\\s+\\w+)?\\s+ENCRYPTED\\s+WITH\\s*\\(([^)]*)\\)");
	private static final Pattern OPTION = Pattern.compile("(?is)(\\w+)\\s*=\\s*(?:N?'([^']*)'|(0x[0-9a-f]+)|\\[?(\\w+)\\]?)");

	/** Keys and encrypted columns of one database. */
	private static final class Catalog {
		final Map<String, String[]> masterKeys = new ConcurrentHashMap<>(); // name -> {provider, path}
		final Map<String, Object[]> keys = new ConcurrentHashMap<>(); // name -> {id, cmk, algorithm, value, md version}
		final Map<String, String[]> columns = new ConcurrentHashMap<>(); // TABLE.COLUMN -> {cek, type, base type}
	}

	private final Catalog catalog;
	private Object[][] pending; // the result being described: per column {cek entry, column} or null
	private final List<Object[]> table = new ArrayList<>();

	TdsEncryption(String url) {
		catalog = CATALOGS.computeIfAbsent(url, u -> new Catalog());
	}

	/** Records the key statements and the encrypted columns of a batch; gives the text H2 is to run. */
	String rewrite(String sql) {
		Matcher m = CMK.matcher(sql);
		if (m.lookingAt()) {
			Map<String, String> o = options(m.group(2));
			catalog.masterKeys.put(m.group(1).toUpperCase(), new String[] {o.get("KEY_STORE_PROVIDER_NAME"), o.get("KEY_PATH")});
			return sql.substring(m.end());
		}
		m = CEK.matcher(sql);
		if (m.lookingAt()) {
			Map<String, String> o = options(m.group(2));
			String hex = o.get("ENCRYPTED_VALUE").substring(2);
			byte[] value = new byte[hex.length() / 2];
			for (int i = 0; i < value.length; i++) {
				value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			byte[] version = new byte[8];
			new SecureRandom().nextBytes(version);
			catalog.keys.put(m.group(1).toUpperCase(), new Object[] {catalog.keys.size() + 1, o.get("COLUMN_MASTER_KEY").toUpperCase(),
				o.get("ALGORITHM"), value, version});
			return sql.substring(m.end());
		}
		m = TABLE.matcher(sql);
		if (m.find() && COLUMN.matcher(sql).find()) {
			String name = m.group(1).toUpperCase();
			StringBuilder b = new StringBuilder();
			Matcher c = COLUMN.matcher(sql);
			while (c.find()) {
				Map<String, String> o = options(c.group(5));
				catalog.columns.put(name + "." + c.group(2).toUpperCase(), new String[] {o.get("COLUMN_ENCRYPTION_KEY").toUpperCase(),
					o.get("ENCRYPTION_TYPE"), c.group(3)});
				c.appendReplacement(b, c.group(1) + c.group(2) + " VARBINARY(8000)");
			}
			c.appendTail(b);
			return b.toString();
		}
		return sql;
	}

	private static Map<String, String> options(String text) {
		Map<String, String> o = new LinkedHashMap<>();
		Matcher m = OPTION.matcher(text);
		while (m.find()) {
			o.put(m.group(1).toUpperCase(), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
		}
		return o;
	}

	/** Marks the encrypted columns of a result (flag fEncrypted) for a client that asked for column encryption. */
	void columns(ResultSetMetaData md, int[] flags, boolean enabled, Connection db, int tds) throws SQLException {
		pending = null;
		if (!enabled || catalog.columns.isEmpty()) {
			return;
		}
		for (int i = 0; i < flags.length; i++) {
			String[] column = catalog.columns.get(md.getTableName(i + 1).toUpperCase() + "." + md.getColumnName(i + 1).toUpperCase());
			if (column != null) {
				pending = pending == null ? new Object[flags.length][] : pending;
				flags[i] |= 0x0800;
				Matcher chars = Pattern.compile("(?i)(VAR)?CHAR\\s*\\(\\s*(\\d+)\\s*\\)").matcher(column[2]);
				if (chars.matches()) { // single-byte strings (H2 would describe them as NVARCHAR)
					pending[i] = new Object[] {catalog.keys.get(column[0]), column,
						new TdsType(chars.group(1) != null ? 0xA7 : 0xAF, Integer.parseInt(chars.group(2)), 0, 0)};
					continue;
				}
				try (ResultSet rs = plain(db, column[2])) { // the base type is the column's declared type
					pending[i] = new Object[] {catalog.keys.get(column[0]), column,
						TdsType.of(rs.getMetaData(), 1, tds, column[2].replaceAll("\\s*\\(.*", "").toUpperCase())};
				}
			}
		}
	}

	/** A result of one NULL of T-SQL type type (an encrypted column's declared type), as H2 holds it. */
	static ResultSet plain(Connection db, String type) throws SQLException {
		TSql t = new TSql("SELECT CAST(NULL AS " + type + ")");
		return db.createStatement().executeQuery(t.toH2(t.toks, new ArrayList<>(), g -> g));
	}

	/** The CEK table of COLMETADATA (for a client that asked for column encryption). */
	void cekTable(Out o, boolean enabled) {
		table.clear();
		if (!enabled) {
			pending = null;
			return;
		}
		if (pending != null) {
			for (Object[] p : pending) {
				if (p != null && !table.contains(p[0])) {
					table.add((Object[]) p[0]);
				}
			}
		}
		o.s(table.size());
		for (Object[] key : table) {
			String[] cmk = catalog.masterKeys.get((String) key[1]);
			o.i(5); // database id
			o.i((Integer) key[0]);
			o.i(1); // key version
			o.write((byte[]) key[4], 0, 8);
			o.b(1);
			byte[] value = (byte[]) key[3];
			o.s(value.length);
			o.write(value, 0, value.length);
			o.bv(cmk[0]);
			o.usv(cmk[1]);
			o.bv((String) key[2]);
		}
	}

	/** The CryptoMetaData of column i, when it is encrypted: CEK table ordinal, base type, algorithm and type. */
	void cryptoMetadata(Out o, int i, int tds) {
		if (pending == null || pending[i] == null) {
			return;
		}
		String[] column = (String[]) pending[i][1];
		o.s(table.indexOf(pending[i][0]));
		if (tds >= 0x72000000) {
			o.i(0);
		} else {
			o.s(0);
		}
		((TdsType) pending[i][2]).write(o);
		o.b(2); // AEAD_AES_256_CBC_HMAC_SHA256
		o.b("DETERMINISTIC".equalsIgnoreCase(column[1]) ? 1 : 2);
		o.b(1); // normalization rule version
	}

	/** Skips the ParamCipherInfo after an encrypted RPC parameter's value (the ciphertext is what is stored). */
	static void skipCipherInfo(ByteBuffer b) {
		try {
			TdsType.read(b);
		} catch (SQLException e) {
			throw new IllegalArgumentException(e);
		}
		if (b.get() == 0) {
			b.position(b.position() + (b.get() & 0xFF) * 2);
		}
		b.position(b.position() + 1 + 4 + 4 + 4 + 8 + 1);
	}

	/** The table column (TABLE.COLUMN) each parameter of tsql goes to. */
	private static Map<String, String> targets(String tsql) {
		String upper = tsql.toUpperCase();
		Matcher t = Pattern.compile("(?:INSERT\\s+(?:INTO\\s+)?|UPDATE\\s+|FROM\\s+)(?:\\w+\\.)?\\[?(\\w+)\\]?").matcher(upper);
		String tableName = (t.find() ? t.group(1) : "") + ".";
		Map<String, String> target = new LinkedHashMap<>(); // parameter -> column
		Matcher ins = Pattern.compile("\\(([^)]*)\\)\\s*VALUES\\s*\\(([^)]*)\\)").matcher(upper);
		if (upper.trim().startsWith("INSERT") && ins.find()) {
			String[] cols = ins.group(1).split(","), vals = ins.group(2).split(",");
			for (int i = 0; i < Math.min(cols.length, vals.length); i++) {
				target.put(vals[i].trim(), tableName + cols[i].trim().replace("[", "").replace("]", ""));
			}
		}
		Matcher eq = Pattern.compile("\\[?(\\w+)\\]?\\s*=\\s*(@\\w+)|(@\\w+)\\s*=\\s*\\[?(\\w+)\\]?").matcher(upper);
		while (eq.find()) {
			target.putIfAbsent(eq.group(2) != null ? eq.group(2) : eq.group(3), tableName + (eq.group(2) != null ? eq.group(1) : eq.group(4)));
		}
		return target;
	}

	/** The declared type of the encrypted column parameter name of tsql goes to; null when it goes to none. */
	String columnType(String tsql, String name) {
		String[] column = catalog.columns.get(targets(tsql).getOrDefault(name.toUpperCase(), ""));
		return column == null ? null : column[2];
	}

	/** The precision and scale a value of an encrypted column must have, as SQL Server fills them in; "" for the other types. */
	private static String precision(String type) {
		String t = type.toLowerCase().replaceAll("\\s", ""), base = t.replaceAll("\\(.*", "");
		String args = t.equals(base) ? (base.matches("decimal|numeric") ? "18" : "7") : t.substring(base.length() + 1, t.length() - 1);
		return base.matches("decimal|numeric") ? args + (args.contains(",") ? "" : ",0") : base.matches("time|datetime2|datetimeoffset") ? args : "";
	}

	/** sp_describe_parameter_encryption: the keys used, then each parameter's encryption. */
	ResultSet[] describe(Connection db, String tsql, String params) throws SQLException {
		Map<String, String> target = targets(tsql);
		List<Object[]> keyRows = new ArrayList<>(), paramRows = new ArrayList<>();
		List<String> used = new ArrayList<>();
		int ordinal = 0;
		Matcher declared = Pattern.compile("(@\\w+)\\s+(?:AS\\s+)?(\\w+(?:\\s*\\([^)]*\\))?)").matcher(params);
		while (declared.find()) {
			String name = declared.group(1);
			ordinal++;
			String col = target.get(name.toUpperCase());
			String[] column = col == null ? null : catalog.columns.get(col);
			if (column == null) {
				paramRows.add(new Object[] {ordinal, name, 0, 0, 0, 1});
				continue;
			}
			// an encrypted column takes only its own type (strings of any length, decimals and times with its precision
			// and scale): no conversion can run on ciphertext
			String type = column[2].replaceAll("\\s*\\(.*", ""), given = declared.group(2).replaceAll("\\s", "");
			if (!type.equalsIgnoreCase(given.replaceAll("\\(.*", "")) || !precision(column[2]).equals(precision(given))) {
				throw new SQLException("Operand type clash: " + given.toLowerCase() + " encrypted with (encryption_type = '"
					+ column[1].toUpperCase() + "', column_encryption_key_name = '" + column[0] + "') is incompatible with "
					+ column[2].toLowerCase() + " encrypted with (encryption_type = '" + column[1].toUpperCase() + "')", "22018", 206);
			}
			if (!used.contains(column[0])) {
				used.add(column[0]);
				Object[] key = catalog.keys.get(column[0]);
				String[] cmk = catalog.masterKeys.get((String) key[1]);
				keyRows.add(new Object[] {used.size(), 5, key[0], 1, key[4], key[3], cmk[0], cmk[1], key[2]});
			}
			paramRows.add(new Object[] {ordinal, name, 2, "DETERMINISTIC".equalsIgnoreCase(column[1]) ? 1 : 2, used.indexOf(column[0]) + 1, 1});
		}
		return new ResultSet[] {
			select(db, new String[] {"column_encryption_key_ordinal INT", "database_id INT", "column_encryption_key_id INT",
				"column_encryption_key_version INT", "column_encryption_key_metadata_version BINARY(8)",
				"column_encryption_key_encrypted_value VARBINARY(4000)", "column_master_key_store_provider_name NVARCHAR(128)",
				"column_master_key_path NVARCHAR(4000)", "column_encryption_key_encryption_algorithm_name NVARCHAR(128)"}, keyRows),
			select(db, new String[] {"parameter_ordinal INT", "parameter_name NVARCHAR(128)", "column_encryption_algorithm TINYINT",
				"column_encryption_type TINYINT", "column_encryption_key_ordinal INT", "column_encryption_normalization_rule_version TINYINT"},
				paramRows)};
	}

	/** An H2 result with the given columns ("name TYPE") and rows. */
	private static ResultSet select(Connection db, String[] columns, List<Object[]> rows) throws SQLException {
		StringBuilder sql = new StringBuilder();
		for (int r = 0; r < Math.max(rows.size(), 1); r++) {
			sql.append(r > 0 ? " UNION ALL SELECT " : "SELECT ");
			for (int c = 0; c < columns.length; c++) {
				String[] nt = columns[c].split(" ");
				sql.append(c > 0 ? ", " : "").append("CAST(? AS ").append(nt[1]).append(") AS ").append(nt[0]);
			}
		}
		if (rows.isEmpty()) {
			sql.append(" WHERE 1 = 0");
		}
		PreparedStatement ps = db.prepareStatement(sql.toString());
		int i = 1;
		for (Object[] row : rows) {
			for (Object v : row) {
				ps.setObject(i++, v);
			}
		}
		for (; i <= columns.length * Math.max(rows.size(), 1); i++) {
			ps.setObject(i, null);
		}
		return ps.executeQuery();
	}
}
