package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseStatement2;
import macromedia.jdbc.sqlserverbase.SqlStatement;
import tdsserver.TdsServer;

/**
 * SELECT over the SQL Server column types through DriverManager against the TDS stand-in: the getters give each
 * value back as its Java value, getObject as the class of its JDBC type, SQL NULL as null with wasNull(). The table
 * is made and filled behind the licence lock, by the connection's implementation statement.
 */
class SelectTypesTest {

	static final String H2 = "jdbc:h2:mem:w209v;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
	static final String COLUMNS = "i, bi, si, ti, b, d, n, f, r, m, sm, c, vc, nc, nvc, bin, vb, u, dt, t, dtm, dt2, dto, sdt, dt23";
	static TdsServer server;
	static Connection conn;

	@BeforeAll
	static void start() throws Exception {
		server = new TdsServer(0, "sa", "secret", H2).start();
		conn = DriverManager.getConnection("jdbc:macromedia:sqlserver://localhost:" + server.getPort() + ";DatabaseName=master",
			"sa", "secret");
		behindLock("CREATE TABLE types (k int, i int, bi bigint, si smallint, ti tinyint, b bit, d decimal(10,2), n numeric(20,5),"
			+ " f float, r real, m money, sm smallmoney, c char(5), vc varchar(10), nc nchar(5), nvc nvarchar(10), bin binary(4),"
			+ " vb varbinary(10), u uniqueidentifier, dt date, t time, dtm datetime, dt2 datetime2, dto datetimeoffset,"
			+ " sdt smalldatetime, dt23 datetime2(3), dto0 datetimeoffset(0))");
		behindLock("INSERT INTO types VALUES (1, 2147483647, -9223372036854775808, -32768, 200, 1, 12345678.91,"
			+ " -123456789012345.12345, 1.5e300, 3.25, 922337203685477.5807, -214748.3648, 'ab', 'caf\u00e9', N'x', N'\u4e2d\u6587',"
			+ " 0x01020304, 0xCAFE, '6F9619FF-8B86-D011-B42D-00C04FC964FF', '2020-02-29', '23:59:59.1234567',"
			+ " '2020-01-02 03:04:05.123', '2020-01-02 03:04:05.1234567', '2020-01-02 03:04:05.1234567 +05:30',"
			+ " '2020-01-02 03:04:00', '2021-03-04 05:06:07.891', '2020-01-02 03:04:05 -08:00')");
		behindLock("INSERT INTO types (k) VALUES (2)");
	}

	@AfterAll
	static void stop() throws Exception {
		conn.close();
		server.close();
	}

	/** Runs a write below the licence lock: on the implementation statement the public one hands SQL to. */
	static void behindLock(String sql) throws SQLException {
		BaseConnection bc = (BaseConnection) conn;
		TdsMessage m = (TdsMessage) bc.implConnection.createImplStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		m.owner = (BaseStatement2) conn.createStatement();
		m.implConnection = bc.implConnection;
		m.warnings = new macromedia.jdbc.sqlserverbase.ConnectionInfo(bc.exceptions.getMessages());
		m.setSQL(new SqlStatement(sql, null, m.exceptions));
		m.execute();
		while (m.getNextResultType() != 1) {
			// walk the results
		}
	}

	static ResultSet query(String sql) throws SQLException {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		assertTrue(rs.next());
		return rs;
	}

	@Test
	void everyTypeAsItsJdbcObjectAndNull() throws SQLException {
		Object[] expected = {2147483647, Long.MIN_VALUE, -32768, 200, true, new BigDecimal("12345678.91"),
			new BigDecimal("-123456789012345.12345"), 1.5e300, 3.25f, new BigDecimal("922337203685477.5807"),
			new BigDecimal("-214748.3648"), "ab   ", "caf\u00e9", "x    ", "\u4e2d\u6587", new byte[] {1, 2, 3, 4},
			new byte[] {(byte) 0xCA, (byte) 0xFE}, "6F9619FF-8B86-D011-B42D-00C04FC964FF", Date.valueOf("2020-02-29"),
			Time.valueOf("23:59:59"), Timestamp.valueOf("2020-01-02 03:04:05.123"), Timestamp.valueOf("2020-01-02 03:04:05.1234567"),
			"2020-01-02 03:04:05.1234567 +05:30", Timestamp.valueOf("2020-01-02 03:04:00"), Timestamp.valueOf("2021-03-04 05:06:07.891")};
		ResultSet rs = query("SELECT " + COLUMNS + " FROM types ORDER BY k");
		for (int i = 0; i < expected.length; i++) {
			Object v = rs.getObject(i + 1);
			String column = COLUMNS.split(", ")[i];
			if (expected[i] instanceof byte[]) {
				assertArrayEquals((byte[]) expected[i], (byte[]) v, column);
			} else {
				assertEquals(expected[i].getClass(), v.getClass(), column);
				assertEquals(expected[i], v, column);
			}
			assertFalse(rs.wasNull(), column);
		}
		assertTrue(rs.next());
		for (int i = 1; i <= expected.length; i++) {
			assertNull(rs.getObject(i), COLUMNS.split(", ")[i - 1]);
			assertTrue(rs.wasNull());
		}
		assertFalse(rs.next());
	}

	/** Each column is described as the server declared it; getObject gives the class the metadata names. */
	@Test
	void columnsDescribedAsDeclared() throws SQLException {
		String[] names = {"int", "bigint", "smallint", "tinyint", "bit", "decimal", "numeric", "float", "real", "money",
			"smallmoney", "char", "varchar", "nchar", "nvarchar", "binary", "varbinary", "uniqueidentifier", "date", "time",
			"datetime", "datetime2", "datetimeoffset", "smalldatetime", "datetime2"};
		int[] types = {Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT, Types.BIT, Types.DECIMAL, Types.NUMERIC,
			Types.FLOAT, Types.REAL, Types.DECIMAL, Types.DECIMAL, Types.CHAR, Types.VARCHAR, Types.NCHAR, Types.NVARCHAR,
			Types.BINARY, Types.VARBINARY, Types.CHAR, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR,
			Types.TIMESTAMP, Types.TIMESTAMP};
		ResultSet rs = query("SELECT " + COLUMNS + " FROM types ORDER BY k");
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= names.length; i++) {
			assertEquals(names[i - 1], md.getColumnTypeName(i), md.getColumnName(i));
			assertEquals(types[i - 1], md.getColumnType(i), md.getColumnName(i));
			assertEquals(md.getColumnClassName(i), rs.getObject(i).getClass().getName(), md.getColumnName(i));
		}
		assertEquals(20, md.getPrecision(7));
		assertEquals(5, md.getScale(7));
		assertEquals(4, md.getScale(10));
		assertEquals(3, md.getScale(25));
	}

	/** A sql_variant column: each value is read as the type it was stored with. */
	@Test
	void sqlVariantValuesReadAsTheirBaseType() throws SQLException {
		behindLock("CREATE TABLE variants (k int, v sql_variant)");
		behindLock("INSERT INTO variants VALUES (1, 42), (2, N'h\u00e9llo'), (3, 12.50), (4, NULL)");
		ResultSet rs = query("SELECT v, k FROM variants ORDER BY k");
		assertEquals("sql_variant", rs.getMetaData().getColumnTypeName(1));
		assertEquals(42, rs.getInt(1));
		assertTrue(rs.next());
		assertEquals("h\u00e9llo", rs.getString(1));
		assertTrue(rs.next());
		assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(1));
		assertTrue(rs.next());
		assertNull(rs.getString(1));
		assertTrue(rs.wasNull());
		assertEquals(4, rs.getInt(2));
	}

	@Test
	void typedGetters() throws SQLException {
		ResultSet rs = query("SELECT " + COLUMNS + " FROM types ORDER BY k");
		assertEquals(2147483647, rs.getInt(1));
		assertEquals(Long.MIN_VALUE, rs.getLong(2));
		assertEquals(-32768, rs.getShort(3));
		assertEquals(200, rs.getShort(4));
		assertTrue(rs.getBoolean(5));
		assertEquals(new BigDecimal("12345678.91"), rs.getBigDecimal(6));
		assertEquals(new BigDecimal("-123456789012345.12345"), rs.getBigDecimal(7));
		assertEquals(1.5e300, rs.getDouble(8));
		assertEquals(3.25f, rs.getFloat(9));
		assertEquals(new BigDecimal("922337203685477.5807"), rs.getBigDecimal(10));
		assertEquals(-214748.3648, rs.getDouble(11));
		assertEquals("ab   ", rs.getString(12));
		assertEquals("caf\u00e9", rs.getString(13));
		assertEquals("x    ", rs.getString(14));
		assertEquals("\u4e2d\u6587", rs.getString(15));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, rs.getBytes(16));
		assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE}, rs.getBytes(17));
		assertEquals("6F9619FF-8B86-D011-B42D-00C04FC964FF", rs.getString(18));
		assertEquals(Date.valueOf("2020-02-29"), rs.getDate(19));
		assertEquals(Time.valueOf("23:59:59"), rs.getTime(20));
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.123"), rs.getTimestamp(21));
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.1234567"), rs.getTimestamp(22));
		assertEquals("2020-01-02 03:04:05.1234567 +05:30", rs.getString(23));
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:00"), rs.getTimestamp(24));
		assertEquals(Date.valueOf("2021-03-04"), rs.getDate(25));
		assertTrue(rs.next());
		assertEquals(0, rs.getInt(1));
		assertTrue(rs.wasNull());
		assertEquals(0L, rs.getLong(2));
		assertTrue(rs.wasNull());
		assertFalse(rs.getBoolean(5));
		assertTrue(rs.wasNull());
		assertNull(rs.getBigDecimal(6));
		assertEquals(0.0, rs.getDouble(8));
		assertTrue(rs.wasNull());
		assertNull(rs.getString(12));
		assertNull(rs.getBytes(16));
		assertNull(rs.getString(18));
		assertNull(rs.getDate(19));
		assertNull(rs.getTimestamp(22));
		assertTrue(rs.wasNull());
	}

	/** getString on numbers and dates gives their SQL text; the date types convert to one another. */
	@Test
	void stringsOfNumbersAndDates() throws SQLException {
		ResultSet rs = query("SELECT i, bi, ti, b, d, n, m, sm, dt, t, dtm, dt2, sdt FROM types WHERE k = 1");
		String[] expected = {"2147483647", "-9223372036854775808", "200", "1", "12345678.91", "-123456789012345.12345",
			"922337203685477.5807", "-214748.3648", "2020-02-29", "23:59:59.1234567", "2020-01-02 03:04:05.123",
			"2020-01-02 03:04:05.1234567", "2020-01-02 03:04:00.0"};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], rs.getString(i + 1));
		}
		rs = query("SELECT dt, dt2, dtm, t, vc, dto0 FROM types WHERE k = 1");
		assertEquals(Timestamp.valueOf("2020-02-29 00:00:00"), rs.getTimestamp(1));
		assertEquals(Date.valueOf("2020-01-02"), rs.getDate(2));
		assertEquals("03:04:05", rs.getTime(3).toString());
		assertEquals(Timestamp.valueOf("1970-01-01 23:59:59.1234567"), rs.getTimestamp(4));
		assertEquals("caf\u00e9", rs.getString(5));
		assertEquals("2020-01-02 03:04:05 -08:00", rs.getString(6));
	}

	/** Numbers narrow only when the value fits (22003), decimals lose their fraction, text that is no number fails (22018). */
	@Test
	void numericConversions() throws SQLException {
		ResultSet rs = query("SELECT bi, i, ti, d, n, m, f, vc FROM types WHERE k = 1");
		assertEquals("22003", assertThrows(SQLException.class, () -> rs.getInt(1)).getSQLState());
		assertEquals("22003", assertThrows(SQLException.class, () -> rs.getShort(2)).getSQLState());
		assertEquals("22003", assertThrows(SQLException.class, () -> rs.getByte(3)).getSQLState());
		assertEquals(12345678, rs.getInt(4));
		assertEquals(-123456789012345L, rs.getLong(5));
		assertEquals(922337203685477.5807, rs.getDouble(6));
		assertEquals(new BigDecimal("1.5E+300"), rs.getBigDecimal(7));
		assertEquals("22018", assertThrows(SQLException.class, () -> rs.getInt(8)).getSQLState());
		ResultSet text = query("SELECT ' 42 ', '2020-05-06 07:08:09', N'true'");
		assertEquals(42, text.getInt(1));
		assertEquals(Timestamp.valueOf("2020-05-06 07:08:09"), text.getTimestamp(2));
		assertTrue(text.getBoolean(3));
	}
}
