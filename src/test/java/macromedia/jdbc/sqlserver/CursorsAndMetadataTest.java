package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.BaseStatement2;
import macromedia.jdbc.sqlserverbase.ErrorCodes;
import macromedia.jdbc.sqlserverbase.SqlStatement;
import tdsserver.TdsServer;

/**
 * Server cursors (sp_cursor*) and database metadata (SQL Server's catalogue procedures) of the SQL Server driver
 * against the TDS stand-in. Tables are made in the stand-in's H2 database, the procedure and the positioned changes
 * under the licence lock (implementation connection and statement); the lock refusing updateRow is shown.
 */
class CursorsAndMetadataTest {

	static final String H2 = "jdbc:h2:mem:w211;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
	static TdsServer server;
	static String url;
	static Connection h2;

	@BeforeAll
	static void start() throws Exception {
		server = new TdsServer(0, "sa", "secret", H2).start();
		h2 = DriverManager.getConnection(H2);
		Statement s = h2.createStatement();
		s.execute("CREATE TABLE dept(id INT PRIMARY KEY, name VARCHAR(20) NOT NULL)");
		s.execute("CREATE TABLE emp(id INT IDENTITY PRIMARY KEY, dept INT REFERENCES dept(id), nm VARCHAR(30), sal DECIMAL(10,2))");
		s.execute("CREATE INDEX emp_nm ON emp(nm)");
		s.execute("CREATE TABLE a_b(x INT)");
		s.execute("CREATE TABLE axb(x INT)");
		for (int i = 1; i <= 6; i++) {
			s.execute("INSERT INTO dept VALUES (" + i + ", 'd" + i + "')");
		}
		url = "jdbc:macromedia:sqlserver://localhost:" + server.getPort() + ";DatabaseName=w211";
		try (Connection c = DriverManager.getConnection(url, "sa", "secret")) {
			((SQLServerImplConnection) ((BaseConnection) c).implConnection)
				.runSql("CREATE PROCEDURE getemp @d INT, @n NVARCHAR(30) OUTPUT AS SELECT @n = nm FROM emp WHERE dept = @d");
		}
	}

	@AfterAll
	static void stop() throws Exception {
		h2.close();
		server.close();
	}

	static Connection connect(String options) throws SQLException {
		return DriverManager.getConnection(url + options, "sa", "secret");
	}

	static List<String> column(ResultSet rs, String name) throws SQLException {
		List<String> values = new ArrayList<>();
		while (rs.next()) {
			values.add(rs.getString(name));
		}
		return values;
	}

	@Test
	void scrollInsensitiveMovesAnywhere() throws Exception {
		try (Connection c = connect("")) {
			Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			s.setFetchSize(2);
			ResultSet rs = s.executeQuery("SELECT id, name FROM dept ORDER BY id");
			assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
			// the cursor's row status column is the server's, not the application's
			assertEquals(2, rs.getMetaData().getColumnCount());
			assertTrue(rs.last());
			assertEquals(6, rs.getRow());
			assertEquals("d6", rs.getString(2));
			assertTrue(rs.absolute(2));
			assertEquals(2, rs.getInt(1));
			assertTrue(rs.relative(2));
			assertEquals(4, rs.getRow());
			assertTrue(rs.previous());
			assertEquals(3, rs.getInt(1));
			assertTrue(rs.first());
			assertEquals(1, rs.getRow());
			assertTrue(rs.absolute(-1));
			assertEquals(6, rs.getInt(1));
			assertFalse(rs.absolute(7));
			rs.afterLast();
			assertTrue(rs.isAfterLast());
			assertTrue(rs.previous());
			assertEquals(6, rs.getInt(1));
			rs.beforeFirst();
			assertTrue(rs.isBeforeFirst());
			int n = 0;
			while (rs.next()) {
				assertEquals(++n, rs.getInt(1));
			}
			assertEquals(6, n);
		}
	}

	@Test
	void scrollSensitiveAndFetchSizeOfAForwardCursor() throws Exception {
		try (Connection c = connect(";selectMethod=cursor")) {
			ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY)
				.executeQuery("SELECT id FROM dept ORDER BY id");
			assertEquals(ResultSet.TYPE_SCROLL_SENSITIVE, rs.getType());
			assertTrue(rs.absolute(5));
			assertTrue(rs.relative(-3));
			assertEquals(2, rs.getInt(1));
			// a forward-only server cursor fetches fetch-size rows at a time
			Statement s = c.createStatement();
			s.setFetchSize(4);
			rs = s.executeQuery("SELECT id FROM dept ORDER BY id");
			assertEquals(4, rs.getFetchSize());
			assertEquals(List.of("1", "2", "3", "4", "5", "6"), column(rs, "id"));
		}
	}

	@Test
	void maxRowsBoundsTheScrolling() throws Exception {
		try (Connection c = connect("")) {
			Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			s.setMaxRows(3);
			ResultSet rs = s.executeQuery("SELECT id FROM dept ORDER BY id");
			assertTrue(rs.last());
			assertEquals(3, rs.getRow());
			assertTrue(rs.isLast());
			assertFalse(rs.next());
			assertTrue(rs.isAfterLast());
			assertTrue(rs.relative(-1));
			assertEquals(3, rs.getInt(1));
			assertTrue(rs.absolute(-3));
			assertEquals(1, rs.getInt(1));
			assertFalse(rs.absolute(4));
			assertTrue(rs.previous());
			assertEquals(3, rs.getInt(1));
		}
	}

	@Test
	void relativeNeedsACurrentRow() throws Exception {
		try (Connection c = connect("")) {
			ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
				.executeQuery("SELECT id FROM dept");
			assertThrows(SQLException.class, () -> rs.relative(1));
			assertThrows(SQLException.class, () -> rs.getInt(1));
		}
	}

	@Test
	void updatableCursorChangesTheTable() throws Exception {
		try (Connection c = connect(";useServerSideUpdatableCursors=true")) {
			ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)
				.executeQuery("SELECT id, name FROM dept");
			assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
			assertTrue(rs.absolute(2));
			rs.updateString(2, "locked");
			assertThrows(SQLException.class, rs::updateRow, "the licence lock refuses writes");
			rs.close();

			// under the lock: the implementation statement and its cursor rows
			BaseConnection bc = (BaseConnection) c;
			TdsMessage m = (TdsMessage) bc.implConnection.createImplStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
			m.owner = (BaseStatement2) c.createStatement();
			m.implConnection = bc.implConnection;
			m.warnings = new macromedia.jdbc.sqlserverbase.ConnectionInfo(bc.exceptions.getMessages());
			m.setSQL(new SqlStatement("SELECT id, name FROM dept", null, bc.exceptions));
			m.execute();
			assertEquals(2, m.getNextResultType());
			m.describeColumns(null);
			ScrollableCursorData rows = (ScrollableCursorData) m.getNextResultSet();
			rows.setStatement(m);
			assertTrue(rows.absolute(2));
			BaseData name = bc.implConnection.createDataInstance(10, ErrorCodes.DEFAULT);
			name.setString("changed");
			rows.updateData(2, name);
			rows.updateRow();
			assertEquals("changed", rows.getData(2, 10).getString(-1, bc.exceptions));
			assertTrue(rows.absolute(3));
			rows.deleteRow();
			assertTrue(rows.onDeletedRow());
			rows.prepareInsertRow();
			BaseData id = bc.implConnection.createDataInstance(4, ErrorCodes.DEFAULT);
			id.setIntValue(9);
			name = bc.implConnection.createDataInstance(10, ErrorCodes.DEFAULT);
			name.setString("new");
			rows.updateData(1, id);
			rows.updateData(2, name);
			rows.insertRow();
			rows.close();
		}
		Statement s = h2.createStatement();
		assertEquals(List.of("2:changed", "9:new"),
			column(s.executeQuery("SELECT id || ':' || name AS v FROM dept WHERE id IN (2, 3, 9) ORDER BY id"), "v"));
		s.execute("DELETE FROM dept WHERE id = 9");
		s.execute("UPDATE dept SET name = 'd2' WHERE id = 2");
		s.execute("INSERT INTO dept VALUES (3, 'd3')");
	}

	@Test
	void tablesColumnsKeysAndIndexes() throws Exception {
		try (Connection c = connect("")) {
			DatabaseMetaData md = c.getMetaData();
			assertEquals(List.of("a_b", "axb", "dept", "emp"), column(md.getTables(null, "PUBLIC", "%", new String[] {"TABLE"}), "TABLE_NAME"));
			assertEquals(List.of("a_b"), column(md.getTables("w211", null, "a\\_b", null), "TABLE_NAME"), "an escaped _ is no wildcard");
			assertEquals(List.of(), column(md.getTables("elsewhere", null, "%", null), "TABLE_NAME"));
			ResultSet rs = md.getColumns(null, null, "emp", "%");
			assertEquals(23, rs.getMetaData().getColumnCount());
			assertTrue(rs.next());
			assertEquals("id", rs.getString("COLUMN_NAME"));
			assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
			assertEquals("YES", rs.getString("IS_AUTOINCREMENT"));
			assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
			rs.next();
			rs.next();
			assertEquals("nm", rs.getString(4));
			assertEquals(Types.NVARCHAR, rs.getInt(5));
			assertEquals(30, rs.getInt("COLUMN_SIZE"));
			rs.next();
			assertEquals(Types.DECIMAL, rs.getInt(5));
			assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
			assertEquals("NO", rs.getString("IS_AUTOINCREMENT"));
			assertEquals(List.of("id"), column(md.getPrimaryKeys(null, null, "emp"), "COLUMN_NAME"));
			rs = md.getImportedKeys(null, null, "emp");
			assertTrue(rs.next());
			assertEquals("dept", rs.getString("PKTABLE_NAME"));
			assertEquals("dept", rs.getString("FKCOLUMN_NAME"));
			assertEquals(1, rs.getShort("KEY_SEQ"));
			rs = md.getIndexInfo(null, null, "emp", false, true);
			assertTrue(rs.next());
			assertEquals(DatabaseMetaData.tableIndexStatistic, rs.getShort("TYPE"));
			assertFalse(rs.getBoolean("NON_UNIQUE"));
			assertEquals(List.of("id", "nm"), column(rs, "COLUMN_NAME"));
			assertThrows(SQLException.class, () -> md.getPrimaryKeys(null, null, null));
			assertThrows(SQLException.class, () -> md.getIndexInfo(null, null, null, false, true));
		}
	}

	@Test
	void proceduresTypesSchemasAndCatalogs() throws Exception {
		try (Connection c = connect("")) {
			DatabaseMetaData md = c.getMetaData();
			ResultSet rs = md.getProcedures(null, null, "get%");
			assertTrue(rs.next());
			assertEquals("getemp;1", rs.getString("PROCEDURE_NAME"));
			assertEquals(DatabaseMetaData.procedureReturnsResult, rs.getShort("PROCEDURE_TYPE"));
			rs = md.getProcedureColumns(null, null, "getemp", "%");
			assertEquals(List.of("@RETURN_VALUE", "@d", "@n"), column(rs, "COLUMN_NAME"));
			rs = md.getProcedureColumns(null, null, "getemp", "@n");
			rs.next();
			assertEquals(DatabaseMetaData.procedureColumnInOut, rs.getShort("COLUMN_TYPE"));
			assertEquals(Types.NVARCHAR, rs.getInt("DATA_TYPE"));
			List<String> types = column(md.getTypeInfo(), "TYPE_NAME");
			assertTrue(types.containsAll(List.of("int", "nvarchar", "decimal", "datetime2", "varbinary")), types.toString());
			assertTrue(column(md.getSchemas(), "TABLE_SCHEM").contains("PUBLIC"));
			assertTrue(column(md.getCatalogs(), "TABLE_CAT").contains("w211"));
			assertEquals(List.of("SYSTEM TABLE", "TABLE", "VIEW"), column(md.getTableTypes(), "TABLE_TYPE"));
		}
	}

	@Test
	void factsTheDriverHolds() throws Exception {
		try (Connection c = connect("")) {
			DatabaseMetaData md = c.getMetaData();
			assertEquals("sa", md.getUserName());
			assertEquals(15, md.getDatabaseMajorVersion());
			assertEquals("\"", md.getIdentifierQuoteString());
			assertEquals("\\", md.getSearchStringEscape());
			assertEquals("database", md.getCatalogTerm());
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, md.getDefaultTransactionIsolation());
			assertTrue(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
			assertFalse(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_NONE));
			assertTrue(md.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE));
			assertFalse(md.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE));
			assertTrue(md.othersUpdatesAreVisible(ResultSet.TYPE_SCROLL_SENSITIVE));
			assertFalse(md.othersUpdatesAreVisible(ResultSet.TYPE_SCROLL_INSENSITIVE));
			assertTrue(md.supportsConvert(Types.INTEGER, Types.VARCHAR));
			assertFalse(md.supportsConvert(Types.DATE, Types.INTEGER));
			assertEquals(128, md.getMaxTableNameLength());
			assertTrue(md.supportsStoredProcedures());
		}
		try (Connection c = connect(";useServerSideUpdatableCursors=true")) {
			assertTrue(c.getMetaData().supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE));
		}
	}

	@Test
	void resultSetMetaDataDescribesTheColumns() throws Exception {
		try (Connection c = connect("")) {
			ResultSetMetaData md = c.createStatement().executeQuery("SELECT id, nm AS who, sal FROM emp").getMetaData();
			assertEquals(3, md.getColumnCount());
			assertEquals("who", md.getColumnLabel(2));
			assertEquals(Types.INTEGER, md.getColumnType(1));
			assertEquals("int", md.getColumnTypeName(1));
			assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
			assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
			assertEquals(Types.DECIMAL, md.getColumnType(3));
			assertEquals(10, md.getPrecision(3));
			assertEquals(2, md.getScale(3));
			assertEquals("java.math.BigDecimal", md.getColumnClassName(3));
			assertThrows(SQLException.class, () -> md.getColumnType(4));
		}
	}

	@Test
	void preparedStatementDescribesItsColumnsBeforeItRuns() throws Exception {
		try (Connection c = connect(""); PreparedStatement ps = c.prepareStatement("SELECT id, nm AS who FROM emp WHERE dept = ?")) {
			ResultSetMetaData md = ps.getMetaData();
			assertEquals(2, md.getColumnCount());
			assertEquals("who", md.getColumnLabel(2));
			assertEquals(Types.INTEGER, md.getColumnType(1));
		}
	}
}
