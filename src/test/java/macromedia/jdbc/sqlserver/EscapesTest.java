package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tdsserver.TdsServer;

/**
 * The SQL Server driver's JDBC escapes ({fn}, {d}, {t}, {ts}, {oj}, {call}, {escape}, nativeSQL, malformed escapes)
 * through DriverManager against the TDS stand-in. Test data is put in behind the licence lock, straight into the
 * stand-in's H2 database.
 */
class EscapesTest {

	static final String H2 = "jdbc:h2:mem:w212;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
	static TdsServer server;
	static Connection h2;
	static Connection conn;

	@BeforeAll
	static void start() throws Exception {
		server = new TdsServer(0, "sa", "secret", H2).start();
		h2 = DriverManager.getConnection(H2);
		try (Statement s = h2.createStatement()) {
			s.execute("create table a (id int, n varchar(20), d datetime2)");
			s.execute("create table b (id int, m varchar(20))");
			s.execute("insert into a values (1, 'a_1', '2024-03-05 10:11:12'), (2, 'ab', '2024-03-06 00:00:00')");
			s.execute("insert into b values (1, 'x')");
		}
		conn = DriverManager.getConnection("jdbc:macromedia:sqlserver://localhost:" + server.getPort() + ";DatabaseName=master",
			"sa", "secret");
	}

	@AfterAll
	static void stop() throws Exception {
		conn.close();
		h2.close();
		server.close();
	}

	/** The first row's n columns as text. */
	static String[] row(int n, String sql) throws SQLException {
		try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			assertTrue(rs.next());
			String[] r = new String[n];
			for (int i = 0; i < r.length; i++) {
				r[i] = rs.getString(i + 1);
			}
			return r;
		}
	}

	@Test
	void functionEscapesRun() throws SQLException {
		// one test for {fn}: each function here is rewritten in its own way (argument order, IN/FROM, SQL_TSI_ and SQL_ names)
		String[] r = row(13, "select {fn concat('a', {fn lcase('B')})}, {fn locate('b', 'abcb', 3)}, {fn insert('abcdef', 2, 3, 'X')},"
			+ " {fn position('c' in 'abc')}, {fn mod(7, 3)}, {fn abs(-2)}, {fn dayname({d '2024-03-05'})},"
			+ " {fn timestampdiff(SQL_TSI_HOUR, {ts '2024-03-05 10:00:00'}, {ts '2024-03-06 10:00:00'})},"
			+ " {fn extract(day from {d '2024-03-05'})}, {fn database()}, {fn ifnull(null, 'x')}, {fn convert('12', SQL_INTEGER)} + 1,"
			+ " {fn truncate(1.256, 2)}");
		assertEquals("ab|4|aXef|3|1|2|Tuesday|24|5|master|x|13", String.join("|", java.util.Arrays.copyOf(r, 12)));
		assertEquals(1.25, Double.parseDouble(r[12]));
	}

	@Test
	void dateTimeLiteralEscapesRun() throws SQLException {
		try (Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery("select id, {d '2024-03-05'}, {t '10:11:12'} from a where d = {ts '2024-03-05 10:11:12'}")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals(java.sql.Date.valueOf("2024-03-05"), rs.getDate(2));
			assertEquals(java.sql.Time.valueOf("10:11:12"), rs.getTime(3));
		}
	}

	@Test
	void outerJoinAndLikeEscapeRun() throws SQLException {
		try (Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery("select a.id, b.m from {oj a left outer join b on a.id = b.id}"
				+ " where a.n like 'a\\_%' {escape '\\'} order by a.id")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals("x", rs.getString(2));
			assertTrue(!rs.next());
		}
	}

	@Test
	void parameterMarkersInsideEscapesAreBound() throws SQLException {
		try (java.sql.PreparedStatement ps = conn.prepareStatement(
			"select {fn concat(?, {fn ucase(?)})}, {fn timestampadd(SQL_TSI_DAY, ?, {d '2024-01-01'})} from a where id = ?")) {
			ps.setString(1, "a");
			ps.setString(2, "b");
			ps.setInt(3, 3);
			ps.setInt(4, 2);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("aB", rs.getString(1));
				assertEquals(java.sql.Date.valueOf("2024-01-04"), rs.getDate(2));
			}
		}
	}

	@Test
	void nativeSqlGivesTheTranslation() throws SQLException {
		assertEquals("EXEC p ?, ?", conn.nativeSQL("{call p(?, ?)}"));
		assertEquals("EXEC ? = dbo.p ?", conn.nativeSQL("{? = call dbo.p(?)}"));
		assertEquals("select UPPER(?) from t where d < CONVERT(DATETIME2, '2024-01-02 03:04:05.1234567')",
			conn.nativeSQL("select {fn ucase(?)} from t where d < {ts '2024-01-02 03:04:05.123456789'}"));
		// escapes inside literals, quoted names and comments stay as written
		String text = "select '{fn ucase(''a'')}' as \"{d}\" -- {oj x}\n";
		assertEquals(text, conn.nativeSQL(text));
		assertEquals("{fn ucase('a')}", row(1, "select '{fn ucase(''a'')}'")[0]);
		Connection closed = DriverManager.getConnection("jdbc:macromedia:sqlserver://localhost:" + server.getPort(), "sa", "secret");
		closed.close();
		assertEquals(6009, assertThrows(SQLException.class, () -> closed.nativeSQL("{call p}")).getErrorCode());
	}

	@Test
	void malformedEscapesGiveTheirError() throws SQLException {
		String[] bad = {"select {fn ucase('a')", "select {fn mod(1)}", "select {d '2024-3'}", "select {zz 1}", "select {fn}",
			"{call}", "select {fn convert(1, SQL_FOO)}", "select {fn concat('a',,'b')}", "select 1 where 'a' like 'b' {escape 'xy'}",
			"select {fn timestampadd(SQL_TSI_CENTURY, 1, {d '2024-01-01'})}", "{? call p}"};
		for (String sql : bad) {
			SQLException e = assertThrows(SQLException.class, () -> conn.nativeSQL(sql), sql);
			assertEquals("42000", e.getSQLState(), sql);
			assertEquals(6010, e.getErrorCode(), sql);
		}
		try (Statement s = conn.createStatement()) {
			assertEquals(6010, assertThrows(SQLException.class, () -> s.executeQuery("select {fn ucase('a'}")).getErrorCode());
			// the connection still works
			assertEquals("A", row(1, "select {fn ucase('a')}")[0]);
		}
	}
}
