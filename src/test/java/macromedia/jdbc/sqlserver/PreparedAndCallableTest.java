package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseStatement2;
import macromedia.jdbc.sqlserverbase.SqlStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Prepared statements, procedure calls, batches, generated keys and parameter metadata through DriverManager against
 * the TDS stand-in. The connection has no application key: it is locked for writes, so writes and calls run below the
 * lock check (the statement layer's bind/runImpl/runBatch), and the public API shows the lock refusing them.
 */
class PreparedAndCallableTest {

	private static tdsserver.TdsServer server;
	private static Connection c;

	@BeforeAll
	static void start() throws Exception {
		server = new tdsserver.TdsServer(0, "sa", "secret", tdsserver.TdsServer.MEMORY_URL).start();
		c = DriverManager.getConnection("jdbc:macromedia:sqlserver://localhost:" + server.getPort() + ";DatabaseName=master",
			"sa", "secret");
		setUp("CREATE TABLE pc_t (id INT IDENTITY(1,1) PRIMARY KEY, i INT, bi BIGINT, si SMALLINT, ti TINYINT, b BIT,"
			+ " d DECIMAL(10,2), f FLOAT, r REAL, vc VARCHAR(20), nv NVARCHAR(30), vb VARBINARY(10), dt DATE, tm TIME, ts DATETIME2)");
		setUp("CREATE TABLE pc_m (id INT IDENTITY(1,1) PRIMARY KEY, n NUMERIC(5,0), mo MONEY, ch CHAR(5), nc NCHAR(3),"
			+ " bn BINARY(4), u UNIQUEIDENTIFIER, dtm DATETIME, dto DATETIMEOFFSET)");
		setUp("CREATE TABLE pc_b (id INT PRIMARY KEY, v VARCHAR(10))");
		setUp("CREATE PROCEDURE pc_say @a INT, @s VARCHAR(20) OUTPUT AS BEGIN SET @s = 'got ' + CAST(@a AS VARCHAR(10)) END");
		setUp("CREATE PROCEDURE pc_twice @a INT, @b INT OUTPUT AS BEGIN SET @b = @a * 2; SELECT @a AS a, 'x' AS y; RETURN @a + 1 END");
	}

	@AfterAll
	static void stop() throws Exception {
		c.close();
		server.close();
	}

	// Set-up SQL at the implementation statement (TdsMessage), below the lock.
	private static void setUp(String sql) throws SQLException {
		BaseConnection bc = (BaseConnection) c;
		TdsMessage m = (TdsMessage) bc.implConnection.createImplStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		m.owner = (BaseStatement2) c.createStatement();
		m.implConnection = bc.implConnection;
		m.warnings = new macromedia.jdbc.sqlserverbase.ConnectionInfo(bc.exceptions.getMessages());
		m.setSQL(new SqlStatement(sql, null, m.exceptions));
		m.execute();
		while (m.getNextResultType() != 1) {
			// read to the end
		}
	}

	// A method of the statement layer below the lock check.
	private static Object below(Statement s, String name, Object... args) throws Exception {
		for (Class<?> k = s.getClass(); k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(s, args);
					} catch (InvocationTargetException e) {
						throw (Exception) e.getCause();
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean run(PreparedStatement ps) throws Exception {
		below(ps, "bind", false);
		return (Boolean) below(ps, "runImpl");
	}

	private static int[] runBatch(PreparedStatement ps) throws Exception {
		below(ps, "bind", true);
		return (int[]) below(ps, "runBatch");
	}

	private static String row(ResultSet rs) throws SQLException {
		StringBuilder b = new StringBuilder();
		for (int k = 1; k <= rs.getMetaData().getColumnCount(); k++) {
			Object o = rs.getObject(k);
			b.append(k == 1 ? "" : "|").append(o instanceof byte[] ? Arrays.toString((byte[]) o) : o);
		}
		return b.toString();
	}

	@Test
	void preparedOnceRunTwiceWithEachTypeAndNulls() throws Exception {
		PreparedStatement ins = c.prepareStatement("INSERT INTO pc_t (i, bi, si, ti, b, d, f, r, vc, nv, vb, dt, tm, ts)"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		Object[][] rows = {
			{101, 9000000000L, (short) 300, (byte) 100, true, new BigDecimal("12.34"), 1.5, 2.5f, "hello", "caf\u00e9 \u4e2d",
				new byte[] {1, 2, (byte) 0xCA}, Date.valueOf("2024-02-29"), Time.valueOf("13:14:15"), Timestamp.valueOf("2024-02-29 13:14:15.123")},
			{102, -1L, (short) -3, (byte) 1, false, new BigDecimal("-0.50"), -2.25, 0.125f, "again", "x",
				new byte[0], Date.valueOf("1999-12-31"), Time.valueOf("00:00:01"), Timestamp.valueOf("1999-12-31 23:59:59.5")}};
		for (Object[] r : rows) {
			ins.setInt(1, (Integer) r[0]);
			ins.setLong(2, (Long) r[1]);
			ins.setShort(3, (Short) r[2]);
			ins.setByte(4, (Byte) r[3]);
			ins.setBoolean(5, (Boolean) r[4]);
			ins.setBigDecimal(6, (BigDecimal) r[5]);
			ins.setDouble(7, (Double) r[6]);
			ins.setFloat(8, (Float) r[7]);
			ins.setString(9, (String) r[8]);
			ins.setNString(10, (String) r[9]);
			ins.setBytes(11, (byte[]) r[10]);
			ins.setDate(12, (Date) r[11]);
			ins.setTime(13, (Time) r[12]);
			ins.setTimestamp(14, (Timestamp) r[13]);
			assertFalse(run(ins));
			assertEquals(1, ins.getUpdateCount());
		}
		int[] nullTypes = {Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT, Types.BIT, Types.DECIMAL, Types.DOUBLE,
			Types.REAL, Types.VARCHAR, Types.NVARCHAR, Types.VARBINARY, Types.DATE, Types.TIME, Types.TIMESTAMP};
		for (int k = 1; k <= 14; k++) {
			ins.setNull(k, nullTypes[k - 1]);
		}
		run(ins);
		assertEquals(1, ins.getUpdateCount());

		// a query through the public API: prepared once, run with two values
		PreparedStatement sel = c.prepareStatement("SELECT i, bi, si, ti, b, d, f, r, vc, nv, vb, dt, tm, ts FROM pc_t"
			+ " WHERE i = ? OR (i IS NULL AND ? = 1) ORDER BY id");
		sel.setInt(1, 101);
		sel.setInt(2, 0);
		ResultSet rs = sel.executeQuery();
		assertTrue(rs.next());
		assertEquals("101|9000000000|300|100|true|12.34|1.5|2.5|hello|caf\u00e9 \u4e2d|[1, 2, -54]|2024-02-29|13:14:15|2024-02-29 13:14:15.123", row(rs));
		assertFalse(rs.next());
		sel.setInt(1, 102);
		sel.setInt(2, 1);
		rs = sel.executeQuery();
		assertTrue(rs.next());
		assertEquals("102|-1|-3|1|false|-0.50|-2.25|0.125|again|x|[]|1999-12-31|00:00:01|1999-12-31 23:59:59.5", row(rs));
		assertTrue(rs.next());
		assertEquals("null|null|null|null|null|null|null|null|null|null|null|null|null|null", row(rs));
		assertFalse(rs.next());

		// the other types of the query list, and their NULLs
		PreparedStatement more = c.prepareStatement("INSERT INTO pc_m (n, mo, ch, nc, bn, u, dtm, dto) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		more.setBigDecimal(1, new BigDecimal("99"));
		more.setBigDecimal(2, new BigDecimal("3.1416"));
		more.setString(3, "ab");
		more.setNString(4, "xy");
		more.setBytes(5, new byte[] {1, 2, 3, 4});
		more.setObject(6, java.util.UUID.fromString("6F9619FF-8B86-D011-B42D-00C04FC964FF"));
		more.setTimestamp(7, Timestamp.valueOf("2024-02-29 13:14:15.123"));
		more.setString(8, "2024-02-29 13:14:15.1234567 +05:30");
		run(more);
		int[] moreTypes = {Types.NUMERIC, Types.DECIMAL, Types.CHAR, Types.NCHAR, Types.BINARY, Types.CHAR, Types.TIMESTAMP, Types.VARCHAR};
		for (int k = 1; k <= 8; k++) {
			more.setNull(k, moreTypes[k - 1]);
		}
		run(more);
		sel = c.prepareStatement("SELECT n, mo, ch, nc, bn, u, dtm, dto FROM pc_m WHERE u = ? OR (u IS NULL AND ? = 1) ORDER BY id");
		sel.setString(1, "6F9619FF-8B86-D011-B42D-00C04FC964FF");
		sel.setInt(2, 1);
		rs = sel.executeQuery();
		assertTrue(rs.next());
		assertEquals("99|3.1416|ab   |xy |[1, 2, 3, 4]|6F9619FF-8B86-D011-B42D-00C04FC964FF|2024-02-29 13:14:15.123|2024-02-29 13:14:15.1234567 +05:30", row(rs));
		assertTrue(rs.next());
		assertEquals("null|null|null|null|null|null|null|null", row(rs));
	}

	@Test
	void parametersAreBoundAsTheTypesDeclaredForThem() throws Exception {
		PreparedStatement ps = c.prepareStatement("SELECT ? + ?");
		ps.setInt(1, 40);
		ps.setLong(2, 2);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(42L, rs.getObject(1), "int + bigint adds");
		ps = c.prepareStatement("SELECT ?");
		ps.setObject(1, "2024-02-29 13:14:15.1234567 +05:30", Types.TIMESTAMP);
		rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("2024-02-29 13:14:15.1234567 +05:30", rs.getString(1), "a timestamp text with an offset goes as a datetimeoffset");
	}

	@Test
	void parametersMustBeSetAndInRange() throws Exception {
		PreparedStatement ps = c.prepareStatement("SELECT id FROM pc_b WHERE id = ? AND v = ?");
		ps.setInt(1, 1);
		SQLException e = assertThrows(SQLException.class, ps::executeQuery);
		assertEquals("07002", e.getSQLState());
		assertTrue(e.getMessage().endsWith("Parameter 2 has not been set."), e.getMessage());
		ps.setString(2, "a");
		ps.clearParameters();
		assertEquals("07002", assertThrows(SQLException.class, ps::executeQuery).getSQLState());
		assertEquals("07009", assertThrows(SQLException.class, () -> ps.setInt(3, 1)).getSQLState());
		assertThrows(SQLException.class, () -> ps.executeQuery("SELECT 1"), "SQL text is refused on a prepared statement");
		assertThrows(SQLException.class, ps::getGeneratedKeys, "no keys were asked for");
	}

	@Test
	void callsReadOutputParametersReturnStatusAndResults() throws Exception {
		CallableStatement say = c.prepareCall("{call pc_say(?, ?)}");
		say.setInt(1, 5);
		say.registerOutParameter(2, Types.VARCHAR);
		SQLException locked = assertThrows(SQLException.class, say::execute);
		assertTrue(locked.getMessage().contains("locked"), locked.getMessage());
		assertFalse(run(say));
		assertEquals("got 5", say.getString(2));
		say.setInt(1, 6);
		run(say);
		assertEquals("got 6", say.getString(2));
		assertEquals("07009", assertThrows(SQLException.class, () -> say.getString(1)).getSQLState(), "1 is no output");

		CallableStatement twice = c.prepareCall("{? = call pc_twice(?, ?)}");
		twice.registerOutParameter(1, Types.INTEGER);
		twice.setInt(2, 21);
		twice.registerOutParameter(3, Types.INTEGER);
		assertTrue(run(twice), "the procedure's result set comes first");
		ResultSet rs = twice.getResultSet();
		assertTrue(rs.next());
		assertEquals(21, rs.getInt(1));
		assertEquals("x", rs.getString(2));
		assertEquals(22, twice.getInt(1), "return status");
		assertEquals(42, twice.getInt(3));
		assertFalse(twice.wasNull());
	}

	@Test
	void namedParametersAreRefusedAndMetadataSaysSo() throws Exception {
		CallableStatement say = c.prepareCall("{call pc_say(?, ?)}");
		assertThrows(SQLException.class, () -> say.setInt("a", 5));
		assertFalse(c.getMetaData().supportsNamedParameters());
	}

	@Test
	void batchesGiveTheirCountsAndStopAtAFailingRow() throws Exception {
		Statement st = c.createStatement();
		st.addBatch("INSERT INTO pc_b VALUES (1, 'a')");
		assertTrue(assertThrows(SQLException.class, st::executeBatch).getMessage().contains("locked"));
		List<String> rows = Arrays.asList("INSERT INTO pc_b VALUES (1, 'a')", "INSERT INTO pc_b VALUES (2, 'b')",
			"UPDATE pc_b SET v = 'z' WHERE id < 10");
		assertArrayEquals(new int[] {1, 1, 2}, (int[]) below(st, "runBatch", rows));
		BatchUpdateException e = assertThrows(BatchUpdateException.class, () -> below(st, "runBatch",
			Arrays.asList("INSERT INTO pc_b VALUES (3, 'c')", "INSERT INTO pc_b VALUES (1, 'dup')", "INSERT INTO pc_b VALUES (4, 'd')")));
		assertArrayEquals(new int[] {1}, e.getUpdateCounts());
		assertEquals(2627, e.getErrorCode());

		PreparedStatement pb = c.prepareStatement("INSERT INTO pc_b (id, v) VALUES (?, ?)");
		for (int id : new int[] {10, 11, 12}) {
			pb.setInt(1, id);
			pb.setString(2, "r" + id);
			pb.addBatch();
		}
		assertTrue(assertThrows(SQLException.class, pb::executeBatch).getMessage().contains("locked"));
		for (int id : new int[] {10, 11, 12}) {
			pb.setInt(1, id);
			pb.setString(2, "r" + id);
			pb.addBatch();
		}
		assertArrayEquals(new int[] {1, 1, 1}, runBatch(pb));
		for (int id : new int[] {20, 21, 20, 22}) {
			pb.setInt(1, id);
			pb.setString(2, "r" + id);
			pb.addBatch();
		}
		e = assertThrows(BatchUpdateException.class, () -> runBatch(pb));
		assertArrayEquals(new int[] {1, 1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
		assertArrayEquals(new int[0], pb.executeBatch(), "the batch was emptied");
		ResultSet rs = st.executeQuery("SELECT COUNT(*), SUM(id) FROM pc_b");
		assertTrue(rs.next());
		assertEquals(9, rs.getInt(1));
		assertEquals(1 + 2 + 3 + 10 + 11 + 12 + 20 + 21 + 22, rs.getInt(2));
	}

	@Test
	void generatedKeysOfAnInsert() throws Exception {
		PreparedStatement ps = c.prepareStatement("INSERT INTO pc_t (i) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
		ps.setInt(1, 77);
		run(ps);
		assertFalse((Boolean) below(ps, "readGeneratedKeys"));
		assertEquals(1, ps.getUpdateCount());
		ResultSet keys = ps.getGeneratedKeys();
		assertTrue(keys.next());
		long key = keys.getLong(1);
		assertEquals("IDENTITYCOL", keys.getMetaData().getColumnLabel(1));
		assertFalse(keys.next());
		PreparedStatement sel = c.prepareStatement("SELECT i FROM pc_t WHERE id = ?");
		sel.setLong(1, key);
		ResultSet rs = sel.executeQuery();
		assertTrue(rs.next());
		assertEquals(77, rs.getInt(1));

		// a Statement: the SQL batch gives the insert's count first, then the identity
		Statement st = c.createStatement();
		assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO pc_t (i) VALUES (78)", Statement.RETURN_GENERATED_KEYS));
		java.lang.reflect.Field impl = BaseStatement2.class.getDeclaredField("implStatement");
		impl.setAccessible(true);
		TdsMessage m = (TdsMessage) impl.get(st);
		m.setSQL(new SqlStatement("INSERT INTO pc_t (i) VALUES (78)", null, m.exceptions));
		m.returnGeneratedKeys = true;
		below(st, "runImpl");
		below(st, "readGeneratedKeys");
		assertEquals(1, st.getUpdateCount());
		keys = st.getGeneratedKeys();
		assertTrue(keys.next());
		assertEquals(key + 1, keys.getLong(1));

		// key columns: an OUTPUT clause
		PreparedStatement cols = c.prepareStatement("INSERT INTO pc_t (i) VALUES (?)", new String[] {"id", "i"});
		cols.setInt(1, 79);
		run(cols);
		below(cols, "readGeneratedKeys");
		assertEquals(1, cols.getUpdateCount());
		keys = cols.getGeneratedKeys();
		assertTrue(keys.next());
		assertEquals(key + 2, keys.getLong(1));
		assertEquals(79, keys.getInt(2));
	}

	@Test
	void parameterMetaDataDescribesTheMarkers() throws Exception {
		PreparedStatement ps = c.prepareStatement("SELECT id FROM pc_t WHERE i = ? AND vc = ?");
		java.sql.ParameterMetaData md = ps.getParameterMetaData();
		assertEquals(2, md.getParameterCount());
		assertEquals(Types.INTEGER, md.getParameterType(1));
		assertEquals("int", md.getParameterTypeName(1));
		assertEquals(Types.NVARCHAR, md.getParameterType(2));
		assertEquals(java.sql.ParameterMetaData.parameterModeIn, md.getParameterMode(2));
		assertThrows(SQLException.class, () -> md.getParameterType(3));
		CallableStatement cs = c.prepareCall("{call pc_say(?, ?)}");
		cs.registerOutParameter(2, Types.VARCHAR);
		assertEquals(java.sql.ParameterMetaData.parameterModeOut, cs.getParameterMetaData().getParameterMode(2));
		// a describe the server refuses leaves the connection's later results whole
		assertThrows(SQLException.class, () -> c.prepareStatement("SELECT nosuch FROM pc_t WHERE i = ?").getMetaData());
		ResultSet rs = c.createStatement().executeQuery("SELECT 42");
		assertTrue(rs.next());
		assertEquals(42, rs.getInt(1));
	}
}
