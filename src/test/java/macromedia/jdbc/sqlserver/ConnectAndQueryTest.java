package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseStatement2;
import macromedia.jdbc.sqlserverbase.SqlStatement;
import tdsserver.TdsServer;

/**
 * Connecting and running SQL batches with the SQL Server driver against the TDS stand-in. The licence lock refuses
 * writes and transactions through the public API (shown); writes, counts and transactions run under it, on the
 * implementation statement (TdsMessage) and connection (SQLServerImplConnection).
 */
class ConnectAndQueryTest {

	static final String H2 = "jdbc:h2:mem:w209;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
	static TdsServer server;
	static String url;
	static Connection h2;

	@BeforeAll
	static void start() throws Exception {
		server = new TdsServer(0, "sa", "secret", H2).start();
		h2 = DriverManager.getConnection(H2);
		url = "jdbc:macromedia:sqlserver://localhost:" + server.getPort() + ";DatabaseName=w209";
	}

	@AfterAll
	static void stop() throws Exception {
		h2.close();
		server.close();
	}

	static Connection connect() throws SQLException {
		return DriverManager.getConnection(url, "sa", "secret");
	}

	/** The implementation statement of a connection: the layer under the licence lock. */
	static TdsMessage impl(Connection c) throws SQLException {
		BaseConnection bc = (BaseConnection) c;
		TdsMessage m = (TdsMessage) bc.implConnection.createImplStatement(ResultSet.TYPE_FORWARD_ONLY,
			ResultSet.CONCUR_READ_ONLY);
		m.owner = (BaseStatement2) c.createStatement();
		m.implConnection = bc.implConnection;
		m.warnings = new macromedia.jdbc.sqlserverbase.ConnectionInfo(bc.exceptions.getMessages());
		return m;
	}

	/** Runs sql on the implementation statement; its results as "count=n" and "rows". */
	static String run(TdsMessage m, String sql) throws SQLException {
		m.setSQL(new SqlStatement(sql, null, m.exceptions));
		m.execute();
		StringBuilder b = new StringBuilder();
		for (int t; (t = m.getNextResultType()) != 1; ) {
			if (t == 3) {
				b.append("count=").append(m.getNextRowsAffectedCount()).append(' ');
			} else {
				b.append("rows ");
				m.getNextResultSet().close();
			}
		}
		return b.toString().trim();
	}

	static int count(Statement s, String table) throws SQLException {
		ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void connectNamesServerAndVersion() throws Exception {
		try (Connection c = connect()) {
			DatabaseMetaData md = c.getMetaData();
			assertEquals("Microsoft SQL Server", md.getDatabaseProductName());
			assertTrue(md.getDatabaseProductVersion().startsWith("Microsoft SQL Server 2019 - 15.0"),
				md.getDatabaseProductVersion());
			assertEquals("w209", c.getCatalog());
			assertTrue(c.getWarnings().getMessage().contains("Changed database context to 'w209'"));
			c.clearWarnings();
			assertNull(c.getWarnings());
			assertTrue(c.isValid(1));
		}
	}

	@Test
	void wrongPasswordGivesTheLoginError() {
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "sa", "nope"));
		assertEquals(18456, e.getErrorCode());
		assertEquals("28000", e.getSQLState());
		assertTrue(e.getMessage().endsWith("Login failed for user 'sa'."));
	}

	@Test
	void closedPortGivesTheConnectionError() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		SQLException e = assertThrows(SQLException.class,
			() -> DriverManager.getConnection("jdbc:macromedia:sqlserver://localhost:" + port, "sa", "secret"));
		assertEquals("08001", e.getSQLState());
		assertTrue(e.getMessage().contains("localhost:" + port), e.getMessage());
	}

	@Test
	void lockedConnectionRefusesWritesAndTransactions() throws Exception {
		h2.createStatement().execute("CREATE TABLE locked (id INT)");
		try (Connection c = connect(); Statement s = c.createStatement()) {
			for (String sql : new String[] {"INSERT INTO locked VALUES (1)", "SELECT 1 INTO copy", "DROP TABLE locked",
					"SELECT 1 UPDATE locked SET id = 2", "EXEC sp_who", "myproc 1", "sp_rename 'locked', 'u'", "KILL 52",
					"SHUTDOWN", "BACKUP DATABASE w209 TO DISK = 'w209.bak'", "RECONFIGURE", "SELECT 1; KILL 52"}) {
				SQLException e = assertThrows(SQLException.class, () -> s.execute(sql), sql);
				assertEquals(6202, e.getErrorCode());
			}
			assertEquals(6202, assertThrows(SQLException.class, () -> c.setAutoCommit(false)).getErrorCode());
			assertEquals(6202, assertThrows(SQLException.class, c::commit).getErrorCode());
			assertTrue(c.getAutoCommit());
			assertFalse(((BaseConnection) c).unlock("guess"));
			assertEquals(0, count(s, "locked"));
		}
	}

	@Test
	void selectGivesIntAndVarcharValuesAndNulls() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT 42 AS n, 'text' AS t, CAST(NULL AS INT) AS ni, CAST(NULL AS VARCHAR(9)) AS nt");
			assertTrue(rs.next());
			assertEquals(42, rs.getInt("n"));
			assertEquals(Integer.valueOf(42), rs.getObject(1));
			assertEquals("text", rs.getString(2));
			assertEquals(0, rs.getInt(3));
			assertTrue(rs.wasNull());
			assertNull(rs.getString(4));
			assertTrue(rs.wasNull());
			assertFalse(rs.next());
			java.sql.ResultSetMetaData md = rs.getMetaData();
			assertEquals(4, md.getColumnCount());
			assertEquals("nt", md.getColumnLabel(4));
			assertEquals(java.sql.Types.INTEGER, md.getColumnType(1));
			assertEquals("int", md.getColumnTypeName(3));
			assertEquals("java.lang.Integer", md.getColumnClassName(1));
			assertEquals("java.lang.String", md.getColumnClassName(2));
			assertEquals(6006, assertThrows(SQLException.class, () -> md.getColumnType(5)).getErrorCode());
		}
	}

	@Test
	void unknownTableGivesTheServerError() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM nosuch"));
			assertEquals(208, e.getErrorCode());
			assertEquals("42S02", e.getSQLState());
			assertTrue(e.getMessage().endsWith("[SQLServer]Invalid object name 'nosuch'."), e.getMessage());
			assertEquals(1, count(s, "(SELECT 1 AS x) q"));
		}
	}

	@Test
	void insertUpdateDeleteGiveRowCountsUnderTheLock() throws Exception {
		try (Connection c = connect()) {
			TdsMessage m = impl(c);
			assertEquals("", run(m, "CREATE TABLE counts (id INT, name VARCHAR(20))"));
			assertEquals("count=3", run(m, "INSERT INTO counts VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
			assertEquals("count=2", run(m, "UPDATE counts SET name = 'x' WHERE id > 1"));
			assertEquals("count=1", run(m, "DELETE FROM counts WHERE id = 3"));
			assertEquals(2, count(c.createStatement(), "counts"));
		}
	}

	@Test
	void severalResultsAreWalkedInOrder() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			assertEquals("count=2 rows count=2 count=1 rows",
				run(impl(c), "CREATE TABLE several (id INT); INSERT INTO several VALUES (1), (2); SELECT * FROM several;"
					+ " UPDATE several SET id = id + 1; DELETE FROM several WHERE id = 3; SELECT 1"));
			assertTrue(s.execute("SELECT id FROM several; SELECT 'b', 'c'"));
			ResultSet first = s.getResultSet();
			assertTrue(first.next());
			assertEquals(2, first.getInt(1));
			assertTrue(s.getMoreResults());
			assertThrows(SQLException.class, first::next);
			ResultSet second = s.getResultSet();
			assertTrue(second.next());
			assertEquals("c", second.getString(2));
			assertFalse(s.getMoreResults());
			assertEquals(-1, s.getUpdateCount());
			assertNull(s.getResultSet());
		}
	}

	@Test
	void maxRowsLimitsTheRows() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.setMaxRows(2);
			ResultSet rs = s.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 10)");
			assertTrue(rs.next() && rs.next());
			assertFalse(rs.next());
			s.setMaxRows(0);
			assertEquals(10, count(s, "SYSTEM_RANGE(1, 10)"));
			rs = s.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 10)");
			int n = 0;
			while (rs.next()) {
				n++;
			}
			assertEquals(10, n);
		}
	}

	@Test
	void queryTimeoutAndCancelEndARunningStatement() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.setQueryTimeout(1);
			long t0 = System.currentTimeMillis();
			SQLException e = assertThrows(SQLException.class, () -> s.execute("WAITFOR DELAY '00:00:08'"));
			assertEquals("HYT00", e.getSQLState());
			assertTrue(System.currentTimeMillis() - t0 < 5000);
			s.setQueryTimeout(0);
			assertEquals(1, count(s, "(SELECT 1 AS x) q"));
			java.util.concurrent.atomic.AtomicBoolean ended = new java.util.concurrent.atomic.AtomicBoolean();
			new Thread(() -> {
				try {
					while (!ended.get()) {
						Thread.sleep(300);
						s.cancel();
					}
				} catch (Exception x) {
					// the test fails on its own
				}
			}).start();
			t0 = System.currentTimeMillis();
			e = assertThrows(SQLException.class, () -> s.execute("WAITFOR DELAY '00:00:08'"));
			ended.set(true);
			assertEquals("HY008", e.getSQLState());
			assertTrue(System.currentTimeMillis() - t0 < 5000);
			assertEquals(1, count(c.createStatement(), "(SELECT 1 AS x) q"));
		}
	}

	@Test
	void commitAndRollbackUnderTheLock() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			TdsMessage m = impl(c);
			run(m, "CREATE TABLE tx (id INT); INSERT INTO tx VALUES (1), (2), (3)");
			assertEquals(6202, assertThrows(SQLException.class, c::setSavepoint).getErrorCode());
			SQLServerImplConnection ic = (SQLServerImplConnection) ((BaseConnection) c).implConnection;
			ic.setAutoCommit(false);
			assertEquals("count=3", run(m, "DELETE FROM tx"));
			ic.rollback();
			assertEquals(3, count(s, "tx"));
			assertEquals("count=1", run(m, "DELETE FROM tx WHERE id = 1"));
			ic.setSavepoint("[sp]");
			assertEquals("count=1", run(m, "DELETE FROM tx WHERE id = 3"));
			ic.rollbackToSavepoint("[sp]");
			ic.commit();
			ic.setAutoCommit(true);
			assertEquals(2, count(s, "tx"));
			ResultSet rs = h2.createStatement().executeQuery("SELECT SUM(id) FROM dbo.tx");
			assertTrue(rs.next());
			assertEquals(5, rs.getInt(1));
		}
	}

	@Test
	void statementsOnOneConnectionKeepTheirRows() throws Exception {
		try (Connection c = connect(); Statement s1 = c.createStatement(); Statement s2 = c.createStatement()) {
			ResultSet r1 = s1.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 3000)");
			assertTrue(r1.next());
			ResultSet r2 = s2.executeQuery("SELECT 7");
			assertTrue(r2.next());
			assertEquals(7, r2.getInt(1));
			long sum = r1.getLong(1);
			while (r1.next()) {
				sum += r1.getLong(1);
			}
			assertEquals(3000L * 3001 / 2, sum);
			r1 = s1.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 3000)");
			assertTrue(r1.next());
			r1 = s1.executeQuery("SELECT 8");
			assertTrue(r1.next());
			assertEquals(8, r1.getInt(1));
		}
	}

	@Test
	void executeQueryAndExecuteUpdateCheckWhatTheyGet() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			assertEquals(6201, assertThrows(SQLException.class, () -> s.executeUpdate("SELECT 1")).getErrorCode());
			assertEquals(6200, assertThrows(SQLException.class,
				() -> s.executeQuery("WAITFOR DELAY '00:00:00'")).getErrorCode());
			s.close();
			assertEquals(6009, assertThrows(SQLException.class, () -> s.executeQuery("SELECT 1")).getErrorCode());
		}
	}
}
