package tdsserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import tdsserver.TSql.Stmt;
import tdsserver.TSql.Tok;
import tdsserver.TdsType.Out;

/**
 * Stand-in for Microsoft SQL Server speaking TDS (see TdsServer): one client connection. A reader thread takes the
 * TDS messages off the socket (an attention cancels the running H2 statement at once); this thread answers them in
 * turn, running their T-SQL on an H2 connection of its own.
 */
final class TdsSession implements Runnable {

	private static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF, TDS72 = 0x72000000;
	private static final String[] PROCS = {"", "sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute",
		"sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose", "sp_executesql",
		"sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare"};
	private static final String VERSION = "Microsoft SQL Server 2019 - 15.0.2000 (TDS stand-in, SQL run by H2)";
	private static final Object DEFAULT = new Object();

	final int spid;
	private final TdsServer server;
	private final Socket socket;
	private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
	private final Out o = new Out();
	private final Map<Integer, String[]> prepared = new HashMap<>();
	private final Map<Integer, Cursor> cursors = new HashMap<>();
	private final Map<String, java.sql.Savepoint> savepoints = new HashMap<>();
	private final TdsBulkLoad bulk = new TdsBulkLoad();
	private final TdsTls tls;
	private final TdsSignIn signIn;
	private final TdsEncryption encryption;
	private volatile boolean attention;
	private volatile Statement running;
	private Connection db;
	private String database = "master";
	private int tds, packetSize = 4096, handles, rowcount, tranCount, lastRows, lastDone = -1;
	private long transaction;
	private boolean fmtOnly, implicitTx, noMetadata;

	/** An RPC or EXEC parameter: name, output or not, type (RPC), value, and the variable it was bound to. */
	private static final class Param {
		String name;
		boolean out;
		TdsType type;
		Object value;
		String bound;
	}

	/** The variables of a batch or procedure body, its return status, and whether its DONE tokens are DONEINPROC. */
	private static final class Scope {
		final Map<String, Object> vars = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final Map<String, String> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final boolean inProc;
		Integer status;

		Scope(boolean inProc) {
			this.inProc = inProc;
		}

		int token() {
			return inProc ? DONEINPROC : DONE;
		}
	}

	/** A server cursor: its rows (read when it opens), their columns, and its fetch buffer (first row, rows). */
	private static final class Cursor {
		TdsType[] types;
		String[] names;
		int[] flags;
		final List<Object[]> rows = new ArrayList<>();
		int pos;
		int size;
		String table; // the one table of its columns ("schema"."name"), for sp_cursor
		String[] base; // the table column of each column, or null
	}

	/** An error with its SQL Server number and class. */
	private static final class Err extends SQLException {
		final int cls;

		Err(int number, String message, int cls) {
			super(message, "S0001", number);
			this.cls = cls;
		}
	}

	/** Raised when an attention ends the request. */
	private static final class Cancelled extends RuntimeException {
	}

	/** Raised by an error that ends the batch. */
	private static final class Abort extends RuntimeException {
	}

	TdsSession(TdsServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
		tls = new TdsTls(socket);
		signIn = new TdsSignIn(server);
		encryption = new TdsEncryption(server.url);
		spid = server.spids.incrementAndGet();
	}

	@Override
	public void run() {
		Thread reader = new Thread(this::read, "tds-reader-" + spid);
		reader.setDaemon(true);
		reader.start();
		try {
			for (byte[] m; (m = queue.take()).length > 0; ) {
				int type = m[0];
				ByteBuffer b = ByteBuffer.wrap(m, 1, m.length - 1).slice().order(ByteOrder.LITTLE_ENDIAN);
				o.reset();
				lastDone = -1;
				noMetadata = false;
				boolean goOn = true;
				try {
					if (type == 6) {
						attention = false;
						done(DONE, 0x20, 0, 0);
					} else if (type == 0x12) {
						prelogin(b);
					} else if (db == null) {
						ByteBuffer l = type == 0x10 || signIn.pending() ? signIn.step(type, b, o) : null;
						goOn = l != null ? login(l) : signIn.pending(); // a sign-in token exchange goes on
					} else if (type == 1) {
						batch(b);
					} else if (type == 3) {
						rpc(b);
					} else if (type == 14) {
						transactionManager(b);
					} else if (type == 7) {
						bulkLoad(b);
					} else {
						message(0xAA, 50000, 1, 16, "Unsupported TDS message type " + type, "");
						done(DONE, 2, 0, 0);
					}
				} catch (Cancelled e) {
					done(DONE, 0, 0, 0); // the answer ends here; the attention's acknowledgement follows it
				}
				send();
				if (!goOn) {
					break;
				}
			}
		} catch (Exception e) {
			// the connection ends
		} finally {
			try {
				socket.close();
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				// closed
			}
		}
	}

	/** Reads the messages; an attention sets the flag and cancels the running statement before it is queued. */
	private void read() {
		try {
			DataInputStream in = new DataInputStream(tls.in());
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			byte[] h = new byte[8];
			while (true) {
				in.readFully(h);
				byte[] p = new byte[((h[2] & 0xFF) << 8 | (h[3] & 0xFF)) - 8];
				in.readFully(p);
				if (m.size() == 0) {
					m.write(h[0]);
				}
				m.write(p);
				if ((h[1] & 1) == 0) {
					continue;
				}
				if (h[0] == 6) {
					attention = true;
					Statement s = running;
					if (s != null) {
						try {
							s.cancel();
						} catch (SQLException e) {
							// finished already
						}
					}
				}
				byte[] msg = m.toByteArray();
				tls.inspect(msg);
				queue.add(msg);
				m.reset();
				tls.next(msg[0]);
				in = new DataInputStream(tls.in());
			}
		} catch (IOException e) {
			queue.add(new byte[0]);
		}
	}

	private void send() throws IOException {
		if (lastDone >= 0) {
			o.buffer()[lastDone] &= ~1;
		}
		ByteArrayOutputStream packets = new ByteArrayOutputStream();
		byte[] data = o.buffer();
		int n = o.size();
		for (int off = 0, id = 1; off < n; id++) {
			int len = Math.min(packetSize - 8, n - off);
			packets.write(new byte[] {4, (byte) (off + len >= n ? 1 : 0), (byte) ((len + 8) >> 8), (byte) (len + 8),
				(byte) (spid >> 8), (byte) spid, (byte) id, 0});
			packets.write(data, off, len);
			off += len;
		}
		packets.writeTo(tls.out());
	}

	private void check() {
		if (attention) {
			throw new Cancelled();
		}
	}

	// ---- login

	private void prelogin(ByteBuffer b) {
		boolean fedAuth = false;
		for (int i = 0; i < b.limit() && (b.get(i) & 0xFF) != 0xFF; i += 5) {
			fedAuth |= b.get(i) == 6;
		}
		byte[][] data = {{15, 0, 0x07, (byte) 0xD0, 0, 0}, {(byte) tls.mode()}, {0}, {}, {0}, {1}};
		int[] ids = {0, 1, 2, 3, 4, 6};
		int count = fedAuth ? 6 : 5, off = count * 5 + 1;
		for (int i = 0; i < count; i++) {
			o.b(ids[i]);
			o.b(off >> 8);
			o.b(off);
			o.b(0);
			o.b(data[i].length);
			off += data[i].length;
		}
		o.b(0xFF);
		for (int i = 0; i < count; i++) {
			o.write(data[i], 0, data[i].length);
		}
	}

	private boolean login(ByteBuffer b) throws SQLException {
		tds = Math.min(b.getInt(4), 0x74000004);
		int size = b.getInt(8);
		packetSize = size == 0 ? 4096 : Math.max(512, Math.min(size, 32767));
		String user = field(b, 40, false), password = field(b, 44, true), name = field(b, 68, false);
		if (!signIn.passes(user, password)) {
			message(0xAA, 18456, 1, 14, "Login failed for user '" + user + "'.", "");
			done(DONE, 2, 0, 0);
			return false;
		}
		db = DriverManager.getConnection(server.url);
		if (!name.isEmpty()) {
			database = name;
		}
		env(1, database, "master");
		message(0xAB, 5701, 2, 0, "Changed database context to '" + database + "'.", "");
		Out m = new Out();
		m.b(7);
		m.b(5);
		m.write(TdsType.COLLATION, 0, 5);
		m.b(0);
		token(0xE3, m);
		env(2, "us_english", "");
		message(0xAB, 5703, 1, 0, "Changed language setting to us_english.", "");
		m = new Out();
		m.b(1);
		for (int i = 24; i >= 0; i -= 8) {
			m.b(tds >> i);
		}
		m.bv("Microsoft SQL Server");
		m.write(new byte[] {15, 0, 0x07, (byte) 0xD0}, 0, 4);
		token(0xAD, m);
		env(4, "" + packetSize, "4096");
		signIn.ack(o);
		done(DONE, 0, 0, 0);
		return true;
	}

	/** A LOGIN7 string whose offset and length are at position at; a password is unscrambled. */
	private static String field(ByteBuffer b, int at, boolean password) {
		int off = b.getShort(at) & 0xFFFF, len = (b.getShort(at + 2) & 0xFFFF) * 2;
		byte[] a = new byte[len];
		b.get(off, a);
		if (password) {
			for (int i = 0; i < len; i++) {
				int x = (a[i] ^ 0xA5) & 0xFF;
				a[i] = (byte) ((x << 4 | x >> 4) & 0xFF);
			}
		}
		return new String(a, StandardCharsets.UTF_16LE);
	}

	// ---- tokens

	private void token(int type, Out m) {
		o.b(type);
		o.s(m.size());
		o.write(m.buffer(), 0, m.size());
	}

	private void env(int type, String now, String before) {
		Out m = new Out();
		m.b(type);
		m.bv(now);
		m.bv(before);
		token(0xE3, m);
	}

	/** ERROR (0xAA) or INFO (0xAB). */
	private void message(int token, int number, int state, int cls, String text, String proc) {
		Out m = new Out();
		m.i(number);
		m.b(state);
		m.b(cls);
		m.usv(text);
		m.bv("tdsserver");
		m.bv(proc);
		if (tds >= TDS72) {
			m.i(1);
		} else {
			m.s(1);
		}
		token(token, m);
	}

	private void done(int token, int status, int cmd, long count) {
		o.b(token);
		lastDone = o.size();
		o.s(status | 1);
		o.s(cmd);
		if (tds >= TDS72) {
			o.l(count);
		} else {
			o.i((int) count);
		}
	}

	private void colmetadata(TdsType[] types, String[] names, int[] flags) {
		o.b(0x81);
		if (noMetadata) {
			o.s(0xFFFF);
			return;
		}
		o.s(types.length);
		encryption.cekTable(o, signIn.columnEncryption());
		for (int i = 0; i < types.length; i++) {
			if (tds >= TDS72) {
				o.i(0);
			} else {
				o.s(0);
			}
			o.s(flags[i]);
			types[i].write(o);
			if (types[i].type == 0x22 || types[i].type == 0x23 || types[i].type == 0x63) {
				// the table name: no parts (TDS 7.2: a count byte), or an empty name
				if (tds >= TDS72) {
					o.b(0);
				} else {
					o.s(0);
				}
			}
			encryption.cryptoMetadata(o, i, tds);
			o.bv(names[i]);
		}
	}

	/** The columns of a result: types, names, flags. */
	private Object[] columns(ResultSetMetaData md) throws SQLException {
		int n = md.getColumnCount();
		TdsType[] types = new TdsType[n];
		String[] names = new String[n];
		int[] flags = new int[n];
		for (int i = 0; i < n; i++) {
			types[i] = TdsType.of(md, i + 1, tds);
			names[i] = md.getColumnLabel(i + 1);
			flags[i] = (md.isNullable(i + 1) == ResultSetMetaData.columnNoNulls ? 0 : 1) | (md.isAutoIncrement(i + 1) ? 0x10 : 0) | 0x08;
		}
		encryption.columns(md, flags, signIn.columnEncryption(), db, tds);
		return new Object[] {types, names, flags};
	}

	/** Sends a result: COLMETADATA and the rows; gives the row count. */
	private int rows(ResultSet rs) throws SQLException {
		Object[] c = columns(rs.getMetaData());
		TdsType[] types = (TdsType[]) c[0];
		colmetadata(types, (String[]) c[1], (int[]) c[2]);
		int count = 0;
		while (rs.next()) {
			check();
			o.b(0xD1);
			for (int i = 0; i < types.length; i++) {
				types[i].write(o, types[i].fetch(rs, i + 1), true);
			}
			count++;
		}
		return count;
	}

	private void error(SQLException e, Scope sc, String proc) {
		check();
		int n = number(e);
		int cls = e instanceof Err ? ((Err) e).cls : n == 102 ? 15 : n == 2627 ? 14 : 16;
		message(0xAA, n, 1, cls, text(e, n), proc);
		done(sc.token(), 2, 0, 0);
		if (n == 102 || n == 208 || n == 207 || n == 137) {
			throw new Abort();
		}
	}

	/** The SQL Server error number of an error (H2's mapped where the SQL Server one is plain; else 50000). */
	private static int number(SQLException e) {
		if (e instanceof Err) {
			return e.getErrorCode();
		}
		switch (e.getErrorCode()) {
			case 42102: case 42103: case 42104: case 90079: return 208;
			case 42122: return 207;
			case 206: return 206; // operand type clash (TdsEncryption)
			case 42000: case 42001: return 102;
			case 23505: return 2627;
			case 23502: return 515;
			case 23503: case 23506: case 23513: return 547;
			case 22012: return 8134;
			case 22018: case 22007: return 245;
			case 22001: return 8152;
			case 42101: return 2714;
			default: return 50000;
		}
	}

	private static String text(SQLException e, int n) {
		String m = e.getMessage();
		if (e instanceof Err) {
			return m;
		}
		int cut = m.indexOf("; SQL statement:");
		m = cut >= 0 ? m.substring(0, cut) : m.replaceAll(" \\[\\d+-\\d+\\]$", "");
		int q = m.indexOf('"'), q2 = q < 0 ? -1 : m.indexOf('"', q + 1);
		String name = q2 < 0 ? "" : m.substring(q + 1, q2).split(" \\(", 2)[0];
		switch (n) {
			case 208: return "Invalid object name '" + name + "'.";
			case 207: return "Invalid column name '" + name + "'.";
			case 102:
				int at = m.indexOf("[*]");
				String near = at < 0 ? "" : m.substring(at + 3).split("[\\s\"]", 2)[0];
				return "Incorrect syntax near '" + near + "'.";
			case 2627: return "Violation of PRIMARY KEY or UNIQUE KEY constraint '" + name + "'. Cannot insert duplicate key.";
			case 515: return "Cannot insert the value NULL into column '" + name + "'; column does not allow nulls.";
			case 8134: return "Divide by zero error encountered.";
			case 8152: return "String or binary data would be truncated.";
			case 2714: return "There is already an object named '" + name + "' in the database.";
			default: return m;
		}
	}

	// ---- SQL batch

	private void headers(ByteBuffer b) {
		if (tds >= TDS72 && b.remaining() >= 4) {
			int n = b.getInt(b.position());
			if (n >= 4 && n <= b.remaining()) {
				b.position(b.position() + n);
			}
		}
	}

	private void batch(ByteBuffer b) {
		headers(b);
		byte[] a = new byte[b.remaining()];
		b.get(a);
		try {
			runText(new String(a, StandardCharsets.UTF_16LE), new Scope(false));
		} catch (Abort e) {
			// the batch ends
		}
		if (lastDone < 0) {
			done(DONE, 0, 0, 0);
		}
	}

	private void runText(String sql, Scope sc) {
		String plain = encryption.rewrite(sql); // Always Encrypted keys and columns (TdsEncryption)
		if (!plain.equals(sql) && plain.trim().isEmpty()) {
			done(sc.token(), 0, 0, 0);
			return;
		}
		TSql t = new TSql(plain);
		if (t.toks.isEmpty()) {
			return;
		}
		try {
			if (defineProcedure(t, sc)) {
				return;
			}
		} catch (SQLException e) {
			error(e, sc, "");
			return;
		}
		if (bulk.insertBulk(t)) {
			done(sc.token(), 0, 0, 0);
			return;
		}
		run(t, t.parse(), sc);
	}

	/** A bulk load message (0x07): its rows go into the table of the INSERT BULK before it (TdsBulkLoad). */
	private void bulkLoad(ByteBuffer b) {
		try {
			done(DONE, 0x10, 0, bulk.load(b, db, tds, signIn.columnEncryption()));
		} catch (SQLException e) {
			try {
				error(e, new Scope(false), "");
			} catch (Abort a) {
				// ends here
			}
		}
	}

	private void run(TSql t, List<Stmt> list, Scope sc) {
		for (Stmt s : list) {
			if (sc.status != null) {
				return;
			}
			run(t, s, sc);
		}
	}

	private void run(TSql t, Stmt s, Scope sc) {
		try {
			switch (s.kind) {
				case "BLOCK":
					run(t, s.block, sc);
					break;
				case "IF":
					if (truth(t, s.cond, sc)) {
						run(t, s.then, sc);
					} else if (s.otherwise != null) {
						run(t, s.otherwise, sc);
					}
					break;
				default:
					if (!s.toks.isEmpty()) {
						statement(t, s.toks, sc);
					}
			}
		} catch (SQLException e) {
			error(e, sc, "");
		} catch (Cancelled | Abort e) {
			throw e;
		} catch (RuntimeException e) {
			error(new Err(50000, "The stand-in cannot run this statement: " + e, 16), sc, "");
		}
	}

	private boolean truth(TSql t, List<Tok> cond, Scope sc) throws SQLException {
		List<String> names = new ArrayList<>();
		return ((Number) evaluate("CASE WHEN " + h2(t, cond, names, sc) + " THEN 1 ELSE 0 END", names, sc)).intValue() == 1;
	}

	/** Tokens as H2 SQL; the variables they use are added to names, in order (with sc, as the types declared for them). */
	private String h2(TSql t, List<Tok> toks, List<String> names, Scope sc) {
		return t.toH2(toks, names, globals(sc));
	}

	/** What globals, and the variables (a marker, cast to the type declared in sc: not a ciphertext), are in H2 SQL. */
	private java.util.function.Function<String, String> globals(Scope sc) {
		return g -> g.startsWith("@@") || !g.startsWith("@") ? global(g) : sc == null || sc.types.get(g) == null
			|| sc.vars.get(g) instanceof byte[] ? "?" : "CAST(? AS " + h2Type(sc.types.get(g)) + ")";
	}

	private void bind(PreparedStatement ps, List<String> names, Scope sc) throws SQLException {
		for (int i = 0; i < names.size(); i++) {
			if (!sc.vars.containsKey(names.get(i))) {
				throw new Err(137, "Must declare the scalar variable \"" + names.get(i) + "\".", 15);
			}
			ps.setObject(i + 1, sc.vars.get(names.get(i)));
		}
	}

	/** Runs SELECT expr with the variables names; gives the first value of the first row, or null. */
	private Object evaluate(String expr, List<String> names, Scope sc) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement("SELECT " + expr)) {
			bind(ps, names, sc);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? TdsType.of(rs.getMetaData(), 1, 0x74000004).fetch(rs, 1) : null;
			}
		}
	}

	/** The value of an expression, cast to a T-SQL type (null: as it is). */
	private Object eval(TSql t, List<Tok> expr, Scope sc, String type) throws SQLException {
		List<String> names = new ArrayList<>();
		String e = h2(t, expr, names, sc);
		return evaluate(type == null ? e : "CAST((" + e + ") AS " + h2Type(type) + ")", names, sc);
	}

	private String h2Type(String type) {
		TSql t = new TSql(type.equalsIgnoreCase("sysname") ? "NVARCHAR(128)" : type);
		return t.toH2(t.toks, new ArrayList<>(), this::global);
	}

	private String global(String name) {
		switch (name) {
			case "@@TRANCOUNT": return "" + tranCount;
			case "@@VERSION": return "'" + VERSION + "'";
			case "@@MAX_PRECISION": return "38"; // jTDS asks at sign-in
			case "DB_NAME()": return "'" + database.replace("'", "''") + "'";
			default: return name;
		}
	}

	private void statement(TSql t, List<Tok> toks, Scope sc) throws SQLException {
		check();
		Tok f = toks.get(0);
		Tok second = toks.size() > 1 ? toks.get(1) : null;
		switch (f.kind == 'w' ? f.upper() : "") {
			case "SET":
				set(t, toks, sc);
				return;
			case "BEGIN":
				begin(sc);
				return;
			case "COMMIT":
				commit(sc);
				return;
			case "ROLLBACK":
				if (toks.size() > 2) { // ROLLBACK TRAN savepoint
					rollbackTo(toks.get(2), sc);
					return;
				}
				rollback(sc);
				return;
			case "SAVE":
				save(toks.get(toks.size() - 1), sc);
				return;
			case "USE": {
				String before = database;
				database = second.kind == 'q' ? TSql.unquote(second) : second.text;
				env(1, database, before);
				message(0xAB, 5701, 2, 0, "Changed database context to '" + database + "'.", "");
				done(sc.token(), 0, 0, 0);
				return;
			}
			case "RETURN":
				sc.status = toks.size() > 1 ? ((Number) eval(t, toks.subList(1, toks.size()), sc, "INT")).intValue() : 0;
				return;
			case "WAITFOR":
				waitFor(t, toks, sc);
				return;
			case "EXEC":
			case "EXECUTE":
				exec(t, toks, 1, sc);
				return;
			case "SELECT":
				if (second != null && second.kind == '@' && toks.size() > 2 && toks.get(2).text.equals("=")) {
					selectInto(t, toks, sc);
					return;
				}
				break;
			case "DROP":
				if (second != null && (second.is("PROC") || second.is("PROCEDURE"))) {
					dropProcedure(toks);
					done(sc.token(), 0, 0, 0);
					return;
				}
				break;
			default:
		}
		if ((f.kind == 'w' || f.kind == 'q') && isProcedure(toks, 0)) {
			exec(t, toks, 0, sc);
			return;
		}
		query(t, toks, sc);
	}

	/** Runs a statement on H2 and sends its result or count. */
	private void query(TSql t, List<Tok> toks, Scope sc) throws SQLException {
		String verb = toks.get(0).upper();
		List<String> names = new ArrayList<>();
		int output = TdsOutputClause.outputAt(toks);
		String sql = output < 0 ? h2(t, toks, names, sc) : TdsOutputClause.toH2(t, toks, output, names, globals(sc));
		if (implicitTx && tranCount == 0) {
			tranCount = 1;
			transactionChange(8);
		}
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			if (fmtOnly) {
				ResultSetMetaData md = ps.getMetaData();
				if (md != null) {
					Object[] c = columns(md);
					colmetadata((TdsType[]) c[0], (String[]) c[1], (int[]) c[2]);
				}
				done(sc.token(), 0, md != null ? 0xC1 : command(verb), 0);
				return;
			}
			bind(ps, names, sc);
			if (rowcount > 0) {
				ps.setMaxRows(rowcount);
			}
			boolean result;
			running = ps;
			try {
				check();
				result = ps.execute();
			} finally {
				running = null;
			}
			TdsDeclaredTypes.created(toks);
			if (result) {
				try (ResultSet rs = ps.getResultSet()) {
					lastRows = rows(rs);
				}
				done(sc.token(), 0x10, 0xC1, lastRows);
			} else {
				lastRows = ps.getUpdateCount();
				int cmd = command(verb);
				boolean dml = cmd != 0xC6;
				done(sc.token(), dml ? 0x10 : 0, cmd, dml ? lastRows : 0);
			}
		}
	}

	private static int command(String verb) {
		switch (verb) {
			case "INSERT": return 0xC3;
			case "DELETE": return 0xC4;
			case "UPDATE": return 0xC5;
			case "MERGE": return 0x117;
			default: return 0xC6;
		}
	}

	private static int indexOf(List<Tok> toks, String text) {
		int depth = 0;
		for (int i = 0; i < toks.size(); i++) {
			String s = toks.get(i).text;
			depth += s.equals("(") ? 1 : s.equals(")") ? -1 : 0;
			if (depth == 0 && s.equalsIgnoreCase(text) && toks.get(i).kind != 's' && toks.get(i).kind != 'q') {
				return i;
			}
		}
		return -1;
	}

	private void assign(Scope sc, String name, Object value) throws SQLException {
		if (!sc.vars.containsKey(name)) {
			throw new Err(137, "Must declare the scalar variable \"" + name + "\".", 15);
		}
		sc.vars.put(name, value);
	}

	private void set(TSql t, List<Tok> toks, Scope sc) throws SQLException {
		Tok v = toks.get(1);
		if (v.kind == '@') {
			if (toks.size() < 4 || !toks.get(2).text.equals("=")) {
				throw new Err(102, "Incorrect syntax near '" + v.text + "'.", 15);
			}
			assign(sc, v.text, eval(t, toks.subList(3, toks.size()), sc, sc.types.get(v.text)));
			return;
		}
		String value = toks.size() > 2 ? toks.get(toks.size() - 1).upper() : "";
		switch (v.upper()) {
			case "ROWCOUNT":
				rowcount = ((Number) eval(t, toks.subList(2, toks.size()), sc, "INT")).intValue();
				break;
			case "FMTONLY":
				fmtOnly = value.equals("ON");
				break;
			case "IMPLICIT_TRANSACTIONS":
				implicitTx = value.equals("ON");
				if (tranCount == 0) {
					db.setAutoCommit(!implicitTx);
				}
				break;
			case "TRANSACTION": {
				String level = t.source(toks.get(4), toks.get(toks.size() - 1)).toUpperCase().replaceAll("\\s+", " ");
				db.setTransactionIsolation(level.equals("READ UNCOMMITTED") ? Connection.TRANSACTION_READ_UNCOMMITTED
					: level.equals("READ COMMITTED") ? Connection.TRANSACTION_READ_COMMITTED
					: level.equals("SERIALIZABLE") ? Connection.TRANSACTION_SERIALIZABLE : Connection.TRANSACTION_REPEATABLE_READ);
				break;
			}
			default:
				// ANSI_NULLS, QUOTED_IDENTIFIER, TEXTSIZE, LOCK_TIMEOUT, XACT_ABORT ...: H2 keeps its own behaviour
		}
	}

	// ---- transactions

	private void begin(Scope sc) throws SQLException {
		if (tranCount++ == 0) {
			db.setAutoCommit(false);
			transactionChange(8);
		}
		done(sc.token(), 0, 0xD4, 0);
	}

	private void commit(Scope sc) throws SQLException {
		if (tranCount == 0) {
			throw new Err(3902, "The COMMIT TRANSACTION request has no corresponding BEGIN TRANSACTION.", 16);
		}
		if (--tranCount == 0) {
			db.commit();
			db.setAutoCommit(!implicitTx);
			transactionChange(9);
		}
		done(sc.token(), 0, 0xD5, 0);
	}

	private void rollback(Scope sc) throws SQLException {
		if (tranCount == 0) {
			throw new Err(3903, "The ROLLBACK TRANSACTION request has no corresponding BEGIN TRANSACTION.", 16);
		}
		tranCount = 0;
		db.rollback();
		db.setAutoCommit(!implicitTx);
		transactionChange(10);
		done(sc.token(), 0, 0xD5, 0);
	}

	/** SAVE TRAN name: a savepoint (H2's) inside the open transaction. */
	private void save(Tok name, Scope sc) throws SQLException {
		if (tranCount == 0) {
			throw new Err(628, "Cannot issue SAVE TRANSACTION when there is no active transaction.", 16);
		}
		savepoints.put(name.text.toUpperCase(), db.setSavepoint());
		done(sc.token(), 0, 0xD5, 0);
	}

	/** ROLLBACK TRAN name: back to the savepoint; the transaction stays open. */
	private void rollbackTo(Tok name, Scope sc) throws SQLException {
		java.sql.Savepoint sp = tranCount == 0 ? null : savepoints.get(name.text.toUpperCase());
		if (sp == null) {
			throw new Err(6401, "Cannot roll back " + name.text + ". No transaction or savepoint of that name was found.", 16);
		}
		db.rollback(sp);
		done(sc.token(), 0, 0xD5, 0);
	}

	/** ENVCHANGE begin (8), commit (9) or rollback (10) of the transaction, from TDS 7.2 on. */
	private void transactionChange(int type) {
		if (tds < TDS72) {
			return;
		}
		boolean begins = type == 8 || type == 11; // begin, or enlist in a distributed transaction
		if (begins) {
			transaction++;
		}
		Out m = new Out();
		m.b(type);
		for (int side = 0; side < 2; side++) {
			if (side == 0 == begins) {
				m.b(8);
				m.l(transaction);
			} else {
				m.b(0);
			}
		}
		token(0xE3, m);
	}

	private void transactionManager(ByteBuffer b) {
		headers(b);
		int type = b.getShort();
		Scope sc = new Scope(false);
		try {
			if (type == 5) {
				begin(sc);
			} else if (type == 1) { // propagate: join the distributed transaction of the cookie, or leave it
				byte[] cookie = new byte[b.getShort() & 0xFFFF];
				b.get(cookie);
				db = TdsXa.of(server).propagate(this, cookie, db);
				transactionChange(cookie.length > 0 ? 11 : 12);
				done(DONE, 0, 0, 0);
			} else if (type == 7 || type == 8) {
				b.position(b.position() + 1 + 2 * (b.get(b.position()) & 0xFF));
				if (type == 7) {
					tranCount = Math.min(tranCount, 1);
					commit(sc);
				} else {
					rollback(sc);
				}
				if (b.hasRemaining() && (b.get() & 1) != 0) {
					begin(sc);
				}
			} else {
				throw new Err(50000, "Unsupported transaction manager request " + type, 16);
			}
		} catch (SQLException e) {
			try {
				error(e, sc, "");
			} catch (Abort a) {
				// ends here
			}
		}
	}

	// ---- other statements

	private void waitFor(TSql t, List<Tok> toks, Scope sc) throws SQLException {
		LocalTime until = LocalTime.parse(String.valueOf(eval(t, toks.subList(2, toks.size()), sc, null)).trim());
		long end = System.currentTimeMillis() + (toks.get(1).is("DELAY") ? until.toNanoOfDay() / 1000000
			: (until.toNanoOfDay() - LocalTime.now().toNanoOfDay()) / 1000000);
		while (System.currentTimeMillis() < end) {
			check();
			try {
				Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** SELECT @a = expr [, @b = expr] [FROM ...]: the last row's values go to the variables. */
	private void selectInto(TSql t, List<Tok> toks, Scope sc) throws SQLException {
		int from = indexOf(toks, "FROM");
		List<List<Tok>> items = TSql.commas(toks.subList(1, from < 0 ? toks.size() : from));
		List<String> names = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < items.size(); i++) {
			List<Tok> item = items.get(i);
			sql.append(i == 0 ? "" : ", ").append(h2(t, item.subList(2, item.size()), names, sc));
		}
		if (from >= 0) {
			sql.append(' ').append(h2(t, toks.subList(from, toks.size()), names, sc));
		}
		try (PreparedStatement ps = db.prepareStatement(sql.toString())) {
			bind(ps, names, sc);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					for (int i = 0; i < items.size(); i++) {
						assign(sc, items.get(i).get(0).text, TdsType.of(rs.getMetaData(), i + 1, 0x74000004).fetch(rs, i + 1));
					}
				}
			}
		}
	}

	// ---- procedures

	private static String procedureKey(List<Tok> toks, int at, int[] next) {
		String name = "";
		int i = at;
		while (i < toks.size() && (toks.get(i).kind == 'w' || toks.get(i).kind == 'q')) {
			name = toks.get(i).kind == 'q' ? TSql.unquote(toks.get(i)) : toks.get(i).text;
			i++;
			if (i < toks.size() && toks.get(i).text.equals(".")) {
				i++;
				while (i < toks.size() && toks.get(i).text.equals(".")) {
					i++;
				}
			} else {
				break;
			}
		}
		if (next != null) {
			next[0] = i;
		}
		return name.toLowerCase();
	}

	private boolean isProcedure(List<Tok> toks, int at) {
		String key = procedureKey(toks, at, null);
		return server.procedures.containsKey(key) || java.util.Arrays.asList(PROCS).contains(key) || Catalog.has(key);
	}

	/** A catalogue procedure (Catalog): its one result, read from H2's INFORMATION_SCHEMA. */
	private int catalog(String name, List<Param> ps) throws SQLException {
		List<String> names = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (Param p : ps) {
			names.add(p.name);
			values.add(p.value == DEFAULT ? null : p.value);
		}
		try (PreparedStatement q = db.prepareStatement(Catalog.sql(name, names, values, database, server.procedures));
			ResultSet rs = q.executeQuery()) {
			done(DONEINPROC, 0x10, 0xC1, rows(rs));
		}
		return 0;
	}

	/** CREATE [OR ALTER] PROCEDURE or ALTER PROCEDURE, which takes the whole batch. */
	private boolean defineProcedure(TSql t, Scope sc) throws SQLException {
		List<Tok> k = t.toks;
		int i = k.get(0).is("CREATE") || k.get(0).is("ALTER") ? 1 : 0;
		if (i == 1 && k.size() > 2 && k.get(1).is("OR")) {
			i = 3;
		}
		if (i == 0 || k.size() <= i + 1 || !(k.get(i).is("PROC") || k.get(i).is("PROCEDURE"))) {
			return false;
		}
		int[] next = new int[1];
		String key = procedureKey(k, i + 1, next);
		int as = indexOf(k.subList(next[0], k.size()), "AS");
		if (as < 0) {
			throw new Err(102, "Incorrect syntax near '" + key + "': AS expected.", 15);
		}
		List<Tok> head = k.subList(next[0], next[0] + as);
		int with = indexOf(head, "WITH");
		if (with >= 0) {
			head = head.subList(0, with);
		}
		if (!head.isEmpty() && head.get(0).text.equals("(")) {
			head = head.subList(1, head.size() - 1);
		}
		List<String[]> params = new ArrayList<>();
		for (List<Tok> p : TSql.commas(head)) {
			int end = p.size();
			String out = null;
			while (end > 1 && (p.get(end - 1).is("OUT") || p.get(end - 1).is("OUTPUT") || p.get(end - 1).is("READONLY"))) {
				out = p.get(end - 1).is("READONLY") ? out : "OUTPUT";
				end--;
			}
			int eq = indexOf(p.subList(0, end), "=");
			int from = p.size() > 1 && p.get(1).is("AS") ? 2 : 1;
			String type = t.source(p.get(from), p.get((eq < 0 ? end : eq) - 1));
			params.add(new String[] {p.get(0).text, type, eq < 0 ? null : t.source(p.get(eq + 1), p.get(end - 1)), out});
		}
		if (k.get(0).is("CREATE") && i == 1 && server.procedures.containsKey(key)) {
			throw new Err(2714, "There is already an object named '" + key + "' in the database.", 16);
		}
		server.procedures.put(key, new TdsServer.Procedure(key, params, t.text.substring(k.get(next[0] + as).end)));
		done(sc.token(), 0, 0xC6, 0);
		return true;
	}

	private void dropProcedure(List<Tok> toks) throws SQLException {
		int i = 2;
		boolean ifExists = toks.size() > 3 && toks.get(2).is("IF") && toks.get(3).is("EXISTS");
		if (ifExists) {
			i = 4;
		}
		for (List<Tok> n : TSql.commas(toks.subList(i, toks.size()))) {
			String key = procedureKey(n, 0, null);
			if (server.procedures.remove(key) == null && !ifExists) {
				throw new Err(3701, "Cannot drop the procedure '" + key + "', because it does not exist or you do not have permission.", 11);
			}
		}
	}

	/** EXEC[UTE] [@status =] name [args] or EXEC (string), from token at. */
	private void exec(TSql t, List<Tok> toks, int at, Scope sc) throws SQLException {
		String statusVar = null;
		if (toks.size() > at + 2 && toks.get(at).kind == '@' && toks.get(at + 1).text.equals("=")) {
			statusVar = toks.get(at).text;
			at += 2;
		}
		if (toks.get(at).text.equals("(")) {
			runText(String.valueOf(eval(t, toks.subList(at, toks.size()), sc, null)), new Scope(sc.inProc));
			return;
		}
		int[] next = new int[1];
		String key = procedureKey(toks, at, next);
		List<Param> ps = new ArrayList<>();
		for (List<Tok> a : TSql.commas(toks.subList(next[0], toks.size()))) {
			Param p = new Param();
			int from = 0, end = a.size();
			if (a.size() > 2 && a.get(0).kind == '@' && a.get(1).text.equals("=")) {
				p.name = a.get(0).text;
				from = 2;
			}
			if (end - from > 1 && (a.get(end - 1).is("OUT") || a.get(end - 1).is("OUTPUT"))) {
				p.out = true;
				end--;
			}
			Tok v = a.get(from);
			if (end - from == 1 && v.kind == '@') {
				p.value = sc.vars.get(v.text);
				p.bound = v.text;
			} else if (end - from == 1 && v.is("DEFAULT")) {
				p.value = DEFAULT;
			} else if (end - from == 1 && (v.kind == 'w' && !v.is("NULL") || v.kind == 'q')) {
				p.value = v.kind == 'q' ? TSql.unquote(v) : v.text;
			} else {
				p.value = eval(t, a.subList(from, end), sc, null);
			}
			ps.add(p);
		}
		List<String> targets = new ArrayList<>();
		for (Param p : ps) {
			targets.add(p.out ? p.bound : null);
		}
		int status = call(key, ps, 0, false, sc);
		for (int i = 0; i < ps.size(); i++) {
			if (targets.get(i) != null) {
				assign(sc, targets.get(i), ps.get(i).value);
			}
		}
		if (statusVar != null) {
			assign(sc, statusVar, status);
		}
	}

	/**
	 * Runs a procedure for an RPC (rpc) or an EXEC: its results, RETURNSTATUS, the RETURNVALUE of each output
	 * parameter (RPC), then DONEPROC (DONEINPROC inside a procedure).
	 */
	private int call(String name, List<Param> ps, int options, boolean rpc, Scope caller) {
		int status = 0, doneStatus = 0;
		noMetadata = (options & 2) != 0;
		Scope sc = new Scope(true);
		boolean fmt = fmtOnly; // SET options made inside a procedure end with it
		try {
			status = dispatch(name, ps, sc);
		} catch (SQLException e) {
			try {
				error(e, sc, name);
			} catch (Abort a) {
				// the procedure ends
			}
			doneStatus = 2;
		} catch (Abort a) {
			doneStatus = 2;
		} catch (Cancelled e) {
			throw e;
		} catch (RuntimeException e) {
			message(0xAA, 50000, 1, 16, "The stand-in cannot run " + name + ": " + e, name);
			doneStatus = 2;
		}
		fmtOnly = fmt;
		noMetadata = false;
		o.b(0x79);
		o.i(status);
		for (int i = 0; rpc && i < ps.size(); i++) {
			Param p = ps.get(i);
			if (p.out) {
				o.b(0xAC);
				o.s(i);
				o.bv(p.name != null && !p.name.isEmpty() ? p.name : p.bound != null ? p.bound : "");
				o.b(1);
				if (tds >= TDS72) {
					o.i(0);
				} else {
					o.s(0);
				}
				o.s(1);
				p.type.write(o);
				Out v = new Out();
				try {
					p.type.write(v, p.value == DEFAULT ? null : p.value, false);
				} catch (RuntimeException e) {
					v.reset();
					p.type.write(v, null, false);
				}
				o.write(v.buffer(), 0, v.size());
			}
		}
		done(rpc || !caller.inProc ? DONEPROC : DONEINPROC, doneStatus, 0xE0, 0);
		return status;
	}

	private static String str(List<Param> ps, int i) {
		return i < ps.size() && ps.get(i).value != null ? ps.get(i).value.toString() : null;
	}

	private static int intValue(List<Param> ps, int i) {
		return i < ps.size() && ps.get(i).value instanceof Number ? ((Number) ps.get(i).value).intValue() : 0;
	}

	private int dispatch(String name, List<Param> ps, Scope sc) throws SQLException {
		switch (name) {
			case "sp_executesql":
				run(str(ps, 0), str(ps, 1), ps, 2);
				return 0;
			case "sp_prepare":
				ps.get(0).value = prepare(str(ps, 1), str(ps, 2));
				if (intValue(ps, 3) == 1) {
					describe(str(ps, 2));
				}
				return 0;
			case "sp_execute": {
				String[] p = prepared(intValue(ps, 0));
				run(p[1], p[0], ps, 1);
				return 0;
			}
			case "sp_prepexec":
				ps.get(0).value = prepare(str(ps, 1), str(ps, 2));
				run(str(ps, 2), str(ps, 1), ps, 3);
				return 0;
			case "sp_unprepare":
			case "sp_cursorunprepare":
				prepared.remove(intValue(ps, 0));
				return 0;
			case "sp_cursoropen":
				openCursor(ps, 0, str(ps, 1), 2, str(ps, 5), 6);
				return 0;
			case "sp_cursorprepare":
				ps.get(0).value = prepare(str(ps, 1), str(ps, 2));
				if ((intValue(ps, 3) & 1) != 0) {
					describe(str(ps, 2));
				}
				return 0;
			case "sp_cursorexecute": {
				String[] p = prepared(intValue(ps, 0));
				openCursor(ps, 1, p[1], 2, p[0], 5);
				return 0;
			}
			case "sp_cursorprepexec":
				ps.get(0).value = prepare(str(ps, 2), str(ps, 3));
				openCursor(ps, 1, str(ps, 3), 4, str(ps, 2), 7);
				return 0;
			case "sp_describe_parameter_encryption":
				for (ResultSet rs : encryption.describe(db, str(ps, 0), str(ps, 1))) {
					done(DONEINPROC, 0x10, 0xC1, rows(rs));
				}
				return 0;
			case "sp_describe_undeclared_parameters":
				describeParameters(str(ps, 0));
				return 0;
			case "sp_cursorfetch":
				fetch(ps);
				return 0;
			case "sp_cursor":
				positioned(cursor(intValue(ps, 0)), intValue(ps, 1), intValue(ps, 2), ps);
				return 0;
			case "sp_cursoroption":
			case "sp_cursorclose":
				if (intValue(ps, 0) != 0) {  // 0: the statement ran without a cursor
					cursor(intValue(ps, 0));
				}
				if (name.equals("sp_cursorclose")) {
					cursors.remove(intValue(ps, 0));
				}
				return 0;
			default:
				if (name.startsWith("xp_jdbc_")) {
					return xa(name, ps);
				}
				if (Catalog.has(name) && !server.procedures.containsKey(name)) {
					return catalog(name, ps);
				}
				return procedure(name, ps, sc);
		}
	}

	/** The XA procedures (TdsXa): the parameters' values go in, the output values come back. */
	private int xa(String name, List<Param> ps) throws SQLException {
		Object[] v = new Object[ps.size()];
		for (int i = 0; i < v.length; i++) {
			v[i] = ps.get(i).value == DEFAULT ? null : ps.get(i).value;
		}
		int status = TdsXa.of(server).call(name, v);
		for (int i = 0; i < v.length; i++) {
			ps.get(i).value = v[i];
		}
		return status;
	}

	private int prepare(String decl, String sql) {
		prepared.put(++handles, new String[] {decl, sql});
		return handles;
	}

	private String[] prepared(int handle) throws SQLException {
		String[] p = prepared.get(handle);
		if (p == null) {
			throw new Err(8179, "Could not find prepared statement with handle " + handle + ".", 16);
		}
		return p;
	}

	/** The variables declared by a parameter list ("@P0 int, @P1 nvarchar(10) OUTPUT"), given ps from index from. */
	private Scope declare(String decl, List<Param> ps, int from) throws SQLException {
		Scope sc = new Scope(true);
		List<String> names = new ArrayList<>();
		if (decl != null && !decl.trim().isEmpty()) {
			TSql t = new TSql(decl);
			for (List<Tok> d : TSql.commas(t.toks)) {
				int end = d.size();
				while (end > 1 && (d.get(end - 1).is("OUT") || d.get(end - 1).is("OUTPUT") || d.get(end - 1).is("READONLY"))) {
					end--;
				}
				names.add(d.get(0).text);
				sc.types.put(d.get(0).text, t.source(d.get(d.size() > 2 && d.get(1).is("AS") ? 2 : 1), d.get(end - 1)));
				sc.vars.put(d.get(0).text, null);
			}
		}
		for (int i = from; i < ps.size(); i++) {
			Param p = ps.get(i);
			p.bound = p.name != null && !p.name.isEmpty() ? p.name : i - from < names.size() ? names.get(i - from) : null;
			if (p.bound == null || !sc.types.containsKey(p.bound)) {
				throw new Err(8145, "Parameter " + (p.name != null ? p.name : i - from + 1) + " is not a parameter of the statement.", 16);
			}
			sc.vars.put(p.bound, p.value == DEFAULT ? null : p.value);
		}
		return sc;
	}

	/** Runs sql with the parameters of decl given by ps from index from; output parameters take the variables' values. */
	private void run(String sql, String decl, List<Param> ps, int from) throws SQLException {
		Scope sc = declare(decl, ps, from);
		if (sql == null) {
			throw new Err(8144, "The statement to run is missing.", 16);
		}
		runText(sql, sc);
		for (int i = from; i < ps.size(); i++) {
			if (ps.get(i).out) {
				ps.get(i).value = sc.vars.get(ps.get(i).bound);
			}
		}
	}

	/** COLMETADATA of the first statement of sql, when it gives a result. */
	private void describe(String sql) throws SQLException {
		TSql t = new TSql(sql);
		List<Stmt> list = t.parse();
		if (list.isEmpty() || !"SQL".equals(list.get(0).kind)) {
			return;
		}
		try (PreparedStatement ps = db.prepareStatement(h2(t, list.get(0).toks, new ArrayList<>(), null))) {
			ResultSetMetaData md = ps.getMetaData();
			if (md != null) {
				Object[] c = columns(md);
				colmetadata((TdsType[]) c[0], (String[]) c[1], (int[]) c[2]);
				done(DONEINPROC, 0, 0xC1, 0);
			}
		}
	}

	/** sp_describe_undeclared_parameters: a row for each variable of tsql, typed as H2 types its parameter or its encrypted column. */
	private void describeParameters(String tsql) throws SQLException {
		TSql t = new TSql(tsql == null ? "" : tsql);
		List<Stmt> list = t.parse();
		List<String> names = new ArrayList<>();
		StringBuilder rows = new StringBuilder();
		if (!list.isEmpty() && "SQL".equals(list.get(0).kind)) {
			try (PreparedStatement ps = db.prepareStatement(h2(t, list.get(0).toks, names, null))) {
				java.sql.ParameterMetaData pm = ps.getParameterMetaData();
				List<String> seen = new ArrayList<>();
				for (int i = 0; i < names.size(); i++) {
					if (seen.stream().anyMatch(names.get(i)::equalsIgnoreCase)) {
						continue;
					}
					seen.add(names.get(i));
					int prec = pm.getPrecision(i + 1), scale = pm.getScale(i + 1);
					Object[] type = sqlServerType(pm.getParameterType(i + 1), pm.getParameterTypeName(i + 1), prec, scale);
					String encrypted = encryption.columnType(tsql, names.get(i));
					if (encrypted != null) { // H2 holds the column's ciphertext
						try (ResultSet plain = TdsEncryption.plain(db, encrypted)) {
							ResultSetMetaData md = plain.getMetaData();
							scale = md.getScale(1);
							type = sqlServerType(md.getColumnType(1), md.getColumnTypeName(1), md.getPrecision(1), scale);
							// named as declared (H2 keeps varchar as nvarchar, money as decimal), with a scale the declaration leaves out
							String declared = encrypted.toLowerCase().replaceAll("\\s", "");
							type[0] = declared.contains("(") || !((String) type[0]).startsWith(declared) ? declared : type[0];
						}
					}
					rows.append(rows.length() == 0 ? "" : ", ").append('(').append(seen.size()).append(", '").append(names.get(i))
						.append("', ").append(type[1]).append(", '").append(type[0]).append("', ").append(type[2]).append(", ")
						.append(type[3]).append(", ").append(Math.min(scale, 38)).append(')');
				}
			}
		}
		String sql = "SELECT parameter_ordinal, name, suggested_system_type_id, suggested_system_type_name, suggested_max_length,"
			+ " suggested_precision, suggested_scale, CAST(NULL AS INT) suggested_user_type_id, CAST(NULL AS NVARCHAR(128))"
			+ " suggested_user_type_name FROM (VALUES " + (rows.length() == 0 ? "(0, '', 0, '', 0, 0, 0)" : rows)
			+ ") d(parameter_ordinal, name, suggested_system_type_id, suggested_system_type_name, suggested_max_length,"
			+ " suggested_precision, suggested_scale)" + (rows.length() == 0 ? " WHERE 1 = 0" : "");
		try (PreparedStatement ps = db.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			done(DONEINPROC, 0x10, 0xC1, rows(rs));
		}
	}

	/** The SQL Server type (name, system type id, maximum length, precision) for an H2 (JDBC) type. */
	private static Object[] sqlServerType(int jdbc, String name, int prec, int scale) {
		switch (jdbc) {
			case java.sql.Types.INTEGER: return new Object[] {"int", 56, 4, 10};
			case java.sql.Types.BIGINT: return new Object[] {"bigint", 127, 8, 19};
			case java.sql.Types.SMALLINT: return new Object[] {"smallint", 52, 2, 5};
			case java.sql.Types.TINYINT: return new Object[] {"tinyint", 48, 1, 3};
			case java.sql.Types.BIT:
			case java.sql.Types.BOOLEAN: return new Object[] {"bit", 104, 1, 1};
			case java.sql.Types.DECIMAL:
			case java.sql.Types.NUMERIC: return new Object[] {"decimal(" + Math.min(prec, 38) + "," + Math.min(scale, 38) + ")", 106, 17, Math.min(prec, 38)};
			case java.sql.Types.REAL: return new Object[] {"real", 59, 4, 24};
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE: return new Object[] {"float", 62, 8, 53};
			case java.sql.Types.CHAR: return new Object[] {"nchar(" + prec + ")", 239, prec * 2, 0};
			case java.sql.Types.BINARY:
				return "UUID".equals(name) ? new Object[] {"uniqueidentifier", 36, 16, 0} : new Object[] {"binary(" + prec + ")", 173, prec, 0};
			case java.sql.Types.VARBINARY:
			case java.sql.Types.BLOB: return prec > 8000 ? new Object[] {"varbinary(max)", 165, -1, 0} : new Object[] {"varbinary(" + prec + ")", 165, prec, 0};
			case java.sql.Types.DATE: return new Object[] {"date", 40, 3, 10};
			case java.sql.Types.TIME: return new Object[] {"time(" + scale + ")", 41, 5, scale == 0 ? 8 : 9 + scale};
			case java.sql.Types.TIMESTAMP: return scale == 3 ? new Object[] {"datetime", 61, 8, 23} : new Object[] {"datetime2(" + scale + ")", 42, 8, scale == 0 ? 19 : 20 + scale};
			case java.sql.Types.TIMESTAMP_WITH_TIMEZONE: return new Object[] {"datetimeoffset(" + scale + ")", 43, 10, scale == 0 ? 26 : 27 + scale};
			default: return prec > 4000 || prec <= 0 ? new Object[] {"nvarchar(max)", 231, -1, 0} : new Object[] {"nvarchar(" + prec + ")", 231, prec * 2, 0};
		}
	}

	private int procedure(String name, List<Param> ps, Scope sc) throws SQLException {
		TdsServer.Procedure proc = server.procedures.get(name);
		if (proc == null) {
			throw new Err(2812, "Could not find stored procedure '" + name + "'.", 16);
		}
		for (String[] d : proc.params) {
			sc.types.put(d[0], d[1]);
		}
		for (int i = 0; i < ps.size(); i++) {
			Param p = ps.get(i);
			p.bound = p.name != null && !p.name.isEmpty() ? p.name : i < proc.params.size() ? proc.params.get(i)[0] : null;
			if (p.bound == null) {
				throw new Err(8144, "Procedure or function " + proc.name + " has too many arguments specified.", 16);
			}
			if (!sc.types.containsKey(p.bound)) {
				throw new Err(8145, p.bound + " is not a parameter for procedure " + proc.name + ".", 16);
			}
			if (p.value != DEFAULT) {
				sc.vars.put(p.bound, p.value);
			}
		}
		for (String[] d : proc.params) {
			if (!sc.vars.containsKey(d[0])) {
				if (d[2] == null) {
					throw new Err(201, "Procedure or function '" + proc.name + "' expects parameter '" + d[0] + "', which was not supplied.", 16);
				}
				TSql t = new TSql(d[2]);
				sc.vars.put(d[0], eval(t, t.toks, sc, d[1]));
			}
		}
		runText(proc.body, sc);
		for (Param p : ps) {
			if (p.out) {
				p.value = sc.vars.get(p.bound);
			}
		}
		return sc.status == null ? 0 : sc.status;
	}

	// ---- server cursors

	/** COLMETADATA of a cursor, then COLINFO marking its last column, ROWSTAT, hidden. */
	private void metadata(Cursor c) {
		colmetadata(c.types, c.names, c.flags);
		if (!noMetadata) {
			if (c.table != null) { // TABNAME: the table the COLINFO's table number 1 names
				Out m = new Out();
				if (tds >= 0x71000001) {
					m.b(1);
				}
				m.usv(c.table);
				token(0xA4, m);
			}
			o.b(0xA5);
			o.s(3 * c.types.length);
			for (int i = 0; i < c.types.length; i++) {
				o.b(i + 1);
				o.b(c.table != null && c.base[i] != null ? 1 : 0);
				o.b(i == c.types.length - 1 ? 0x10 : c.table != null && c.base[i] == null ? 0x04 : 0);
			}
		}
	}

	private Cursor cursor(int id) throws SQLException {
		Cursor c = cursors.get(id);
		if (c == null) {
			throw new Err(16909, "sp_cursor: The cursor identifier value provided (" + id + ") is not valid.", 16);
		}
		return c;
	}

	/**
	 * Opens a cursor on sql (parameters decl, given from index args): its handle goes to parameter at, the scroll and
	 * concurrency options and the row count from index opt. A statement that is not one SELECT runs directly.
	 */
	private void openCursor(List<Param> ps, int at, String sql, int opt, String decl, int args) throws SQLException {
		TSql t = new TSql(sql);
		List<Stmt> list = t.parse();
		int scroll = intValue(ps, opt), fetch = intValue(ps, opt + 2);
		if (list.size() != 1 || !"SQL".equals(list.get(0).kind) || !(list.get(0).toks.get(0).is("SELECT") || list.get(0).toks.get(0).is("WITH"))) {
			message(0xAB, 16954, 1, 10, "Executing SQL directly; no cursor.", "");
			run(sql, decl, ps, args);
			ps.get(at).value = 0;
			return;
		}
		Scope sc = declare(decl, ps, args);
		Cursor c = new Cursor();
		List<String> names = new ArrayList<>();
		try (PreparedStatement q = db.prepareStatement(h2(t, list.get(0).toks, names, sc))) {
			bind(q, names, sc);
			if (rowcount > 0) {
				q.setMaxRows(rowcount);
			}
			running = q;
			try (ResultSet rs = q.executeQuery()) {
				running = null;
				Object[] cols = columns(rs.getMetaData());
				int n = ((TdsType[]) cols[0]).length;
				c.types = java.util.Arrays.copyOf((TdsType[]) cols[0], n + 1);
				c.types[n] = new TdsType(0x26, 4, 0, 0);
				c.names = java.util.Arrays.copyOf((String[]) cols[1], n + 1);
				c.names[n] = "ROWSTAT";
				c.flags = java.util.Arrays.copyOf((int[]) cols[2], n + 1);
				c.flags[n] = 0;
				c.base = new String[n + 1];
				for (int i = 0; i < n; i++) {
					String tn = rs.getMetaData().getTableName(i + 1);
					c.base[i] = tn == null || tn.isEmpty() ? null : rs.getMetaData().getColumnName(i + 1);
					String full = tn == null || tn.isEmpty() ? null : '"' + rs.getMetaData().getSchemaName(i + 1) + "\".\"" + tn + '"';
					c.table = c.table == null || c.table.equals(full) ? (full != null ? full : c.table) : "";
				}
				c.table = c.table == null || c.table.isEmpty() ? null : c.table;
				while (rs.next()) {
					check();
					Object[] row = new Object[n + 1];
					for (int i = 0; i < n; i++) {
						row[i] = c.types[i].fetch(rs, i + 1);
					}
					row[n] = 1;
					c.rows.add(row);
				}
			} finally {
				running = null;
			}
		}
		cursors.put(++handles, c);
		metadata(c);
		int count = (scroll & 0x2000) != 0 && fetch > 0 ? move(c, 2, 0, fetch) : 0;
		done(DONEINPROC, 0x10, 0x20, count);
		ps.get(at).value = handles;
		ps.get(opt + 2).value = (scroll & 9) != 0 ? c.rows.size() : -1;
	}

	/** sp_cursor: update (1), delete (2) or insert (4) through a cursor; rownum counts in the fetch buffer (0x40: in the cursor). */
	private void positioned(Cursor c, int op, int rownum, List<Param> ps) throws SQLException {
		if (c.table == null || (op & 7) == 0) {
			throw new Err(16929, "The cursor is READ ONLY.", 16);
		}
		Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 4; i < ps.size(); i++) {
			values.put(ps.get(i).name.replaceFirst("^@", ""), ps.get(i).value == DEFAULT ? null : ps.get(i).value);
		}
		int r = (op & 0x40) != 0 ? rownum : c.pos + Math.max(rownum, 1) - 1;
		if ((op & 4) == 0 && (r < 1 || r > c.rows.size() || r >= c.pos + Math.max(c.size, 1) && (op & 0x40) == 0)) {
			throw new Err(16931, "There are no rows in the current fetch buffer.", 16);
		}
		Object[] now = Catalog.positioned(db, c.table, c.base, (op & 4) != 0 ? null : c.rows.get(r - 1), op & 7, values);
		if (now != null) {
			c.rows.set(r - 1, now);
		}
		done(DONEINPROC, 0x10, (op & 4) != 0 ? 0xC3 : (op & 2) != 0 ? 0xC4 : 0xC5, 1);
	}

	private void fetch(List<Param> ps) throws SQLException {
		int type = intValue(ps, 1), n = ps.size() > 3 ? intValue(ps, 3) : 1;
		Cursor c = intValue(ps, 0) == 0 ? null : cursor(intValue(ps, 0)); // 0: no cursor, the rows came with the open
		if ((type & 0x100) != 0) {
			ps.get(2).value = c == null ? 0 : c.pos > c.rows.size() ? -1 : c.pos;
			if (ps.size() > 3) {
				ps.get(3).value = c == null ? 0 : c.rows.size();
			}
		} else if (c != null) {
			metadata(c);
			done(DONEINPROC, 0x10, 0x20, move(c, type, intValue(ps, 2), n));
		}
	}

	/** Moves the fetch buffer of a cursor (fetch type, row number, rows) and sends its rows. */
	private int move(Cursor c, int type, int rownum, int n) {
		int total = c.rows.size(), at = Math.min(c.pos, total + 1), start;
		switch (type & 0xFF) {
			case 1: start = n == 0 ? 0 : 1; break; // no rows: before the first (LAST: after the last)
			case 2: start = at == 0 ? 1 : at + c.size; break;
			case 4:
				start = at <= 1 ? 0 : Math.max(1, at - n);
				n = at - start;
				break;
			case 8: start = Math.max(1, total - n + 1); break;
			case 16: start = rownum < 0 ? total + rownum + 1 : rownum; break;
			case 32: start = at + rownum; break;
			default: start = at;
		}
		c.size = 0;
		if (start < 1 || start > total) {
			c.pos = start < 1 ? 0 : total + 1;
			return 0;
		}
		c.pos = start;
		for (int r = start; r <= Math.min(total, start + n - 1); r++) {
			o.b(0xD1);
			Object[] row = c.rows.get(r - 1);
			for (int i = 0; i < row.length; i++) {
				c.types[i].write(o, row[i], true);
			}
			c.size++;
		}
		return c.size;
	}

	// ---- RPC

	private void rpc(ByteBuffer b) {
		headers(b);
		while (b.hasRemaining()) {
			int n = b.getShort() & 0xFFFF;
			String name;
			if (n == 0xFFFF) {
				int id = b.getShort();
				name = id > 0 && id < PROCS.length ? PROCS[id] : "#" + id;
			} else {
				byte[] a = new byte[n * 2];
				b.get(a);
				String full = new String(a, StandardCharsets.UTF_16LE);
				TSql t = new TSql(full);
				name = procedureKey(t.toks, 0, null);
			}
			int options = b.getShort();
			List<Param> ps = new ArrayList<>();
			SQLException bad = null;
			while (b.hasRemaining()) {
				int f = b.get(b.position()) & 0xFF;
				if (f == 0x80 || f == 0xFF || f == 0xFE) {
					b.get();
					break;
				}
				Param p = new Param();
				byte[] a = new byte[f * 2];
				b.get();
				b.get(a);
				p.name = new String(a, StandardCharsets.UTF_16LE);
				int flags = b.get();
				p.out = (flags & 1) != 0;
				try {
					p.type = TdsType.read(b);
				} catch (SQLException e) {
					bad = e;
					b.position(b.limit());
					break;
				}
				p.value = p.type.readValue(b);
				if ((flags & 8) != 0) { // an Always Encrypted value: ciphertext, then what it encrypts
					TdsEncryption.skipCipherInfo(b);
				}
				if ((flags & 2) != 0) {
					p.value = DEFAULT;
				}
				ps.add(p);
			}
			if (bad != null) {
				message(0xAA, 50000, 1, 16, bad.getMessage(), name);
				done(DONEPROC, 2, 0xE0, 0);
				break;
			}
			call(name, ps, options, true, new Scope(false));
		}
	}
}
