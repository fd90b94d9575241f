package tdsserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tdsserver.TSql.Tok;

/**
 * Stand-in for Microsoft SQL Server's bulk load (see TdsServer), one per session: INSERT BULK table (columns) [WITH
 * (options)] names the table and its columns; the bulk load message (0x07) that follows brings COLMETADATA, the
 * ROW tokens and DONE, and its rows go into the H2 table in one transaction (or in the session's own one).
 */
final class TdsBulkLoad {

	private String table;
	private List<String> columns;

	/** Takes an INSERT BULK batch: remembers its table and column names. False for any other batch. */
	boolean insertBulk(TSql t) {
		List<Tok> k = t.toks;
		if (k.size() < 3 || !k.get(0).is("INSERT") || !k.get(1).is("BULK")) {
			return false;
		}
		int open = 2;
		while (open < k.size() && !k.get(open).text.equals("(")) {
			open++;
		}
		table = t.source(k.get(2), k.get(open - 1));
		columns = null;
		if (open < k.size()) {
			int close = open, depth = 0;
			for (; close < k.size(); close++) {
				depth += k.get(close).text.equals("(") ? 1 : k.get(close).text.equals(")") ? -1 : 0;
				if (depth == 0) {
					break;
				}
			}
			columns = new ArrayList<>();
			for (List<Tok> c : TSql.commas(k.subList(open + 1, close))) {
				columns.add(c.get(0).text);
			}
		}
		return true;
	}

	/**
	 * Loads the rows of a bulk load message into the table of the last INSERT BULK; gives the row count. With column
	 * encryption (ae) COLMETADATA begins with the CEK table and an encrypted column (flag 0x0800) has its CryptoMetaData
	 * after its TYPE_INFO: the column's values are the client's ciphertext, kept as they come (as TdsEncryption does).
	 */
	int load(ByteBuffer b, Connection db, int tds, boolean ae) throws SQLException {
		if (table == null) {
			throw new SQLException("A bulk load message came without INSERT BULK before it.", "HY000", 4804);
		}
		if ((b.get() & 0xFF) != 0x81) {
			throw new SQLException("The bulk load message does not begin with COLMETADATA.", "HY000", 4804);
		}
		int n = b.getShort() & 0xFFFF;
		for (int keys = ae ? b.getShort() & 0xFFFF : 0; keys > 0; keys--) {
			b.position(b.position() + 20); // database id, key id, key version, metadata version
			for (int values = b.get() & 0xFF; values > 0; values--) {
				b.position(b.position() + (b.getShort() & 0xFFFF));
				b.position(b.position() + 2 * (b.get() & 0xFF));
				b.position(b.position() + 2 * (b.getShort() & 0xFFFF));
				b.position(b.position() + 2 * (b.get() & 0xFF));
			}
		}
		TdsType[] types = new TdsType[n];
		List<String> names = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			b.position(b.position() + (tds >= 0x72000000 ? 4 : 2)); // user type
			int flags = b.getShort() & 0xFFFF;
			types[i] = TdsType.read(b);
			if (types[i].type == 0x22 || types[i].type == 0x23 || types[i].type == 0x63) {
				for (int parts = tds >= 0x72000000 ? b.get() : 1; parts > 0; parts--) {
					b.position(b.position() + 2 * (b.getShort() & 0xFFFF)); // table name
				}
			}
			if (ae && (flags & 0x0800) != 0) {
				b.position(b.position() + 6); // CryptoMetaData: ordinal, user type
				TdsType.read(b); // the base type
				if (b.get() == 0) {
					b.position(b.position() + 2 * (b.get() & 0xFF)); // a custom algorithm's name
				}
				b.position(b.position() + 2); // encryption type, normalization version
			}
			byte[] name = new byte[2 * (b.get() & 0xFF)];
			b.get(name);
			names.add(new String(name, StandardCharsets.UTF_16LE));
		}
		List<String> cols = columns != null && columns.size() == n ? columns : names;
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
		for (int i = 0; i < n; i++) {
			sql.append(i == 0 ? "" : ", ").append(cols.get(i));
		}
		sql.append(") VALUES (").append("?, ".repeat(Math.max(0, n - 1))).append(n > 0 ? "?)" : ")");
		table = null;
		boolean auto = db.getAutoCommit();
		int count = 0;
		try (PreparedStatement ps = db.prepareStatement(sql.toString())) {
			db.setAutoCommit(false);
			while (b.hasRemaining() && (b.get() & 0xFF) == 0xD1) {
				for (int i = 0; i < n; i++) {
					int type = types[i].type;
					if (type == 0x22 || type == 0x23 || type == 0x63) {
						int ptr = b.get() & 0xFF;
						if (ptr == 0) {
							ps.setObject(i + 1, null);
							continue;
						}
						b.position(b.position() + ptr + 8); // text pointer, timestamp
					}
					ps.setObject(i + 1, types[i].readValue(b));
				}
				ps.addBatch();
				count++;
			}
			ps.executeBatch();
			if (auto) {
				db.commit();
			}
		} catch (SQLException e) {
			if (auto) {
				db.rollback();
			}
			throw e;
		} finally {
			db.setAutoCommit(auto);
		}
		return count;
	}
}
