package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import macromedia.jdbc.sqlserver.tds.RawRequest;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbcx.sqlserver.SQLServerDataSource;
import macromedia.jdbcx.sqlserverbase.XidImpl;
import tdsserver.TdsServer;

/**
 * XA transactions and bulk load of the SQL Server driver against the TDS stand-in. The licence lock refuses both
 * through the public API (shown); the jobs run under it: bulk loads as a prepared INSERT's batch run below the lock
 * check (TdsMessage's INSERT BULK set-up, BulkLoader, RpcParamWriter), XA through SQLServerImplXAResource's xp_jdbc_*
 * calls run by the statement layer below the lock check and the transaction manager request (RawRequest) that
 * enlists a connection. Data is checked straight in H2.
 */
class XaAndBulkLoadTest {

	static final String H2 = "jdbc:h2:mem:w213;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
	static TdsServer server;
	static Connection h2;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		server = new TdsServer(0, "sa", "secret", H2).start();
		h2 = DriverManager.getConnection(H2);
		try (Statement s = h2.createStatement()) {
			s.execute("create table src (id int, name nvarchar(40), amount decimal(10,2))");
			s.execute("insert into src select x, 'name' || x, x * 1.25 from system_range(1, 300)");
			s.execute("create table xa (a int)");
		}
		url = "jdbc:macromedia:sqlserver://localhost:" + server.getPort() + ";DatabaseName=w213;enableBulkLoad=true;bulkLoadBatchSize=120";
	}

	@AfterAll
	static void stop() throws Exception {
		h2.close();
		server.close();
	}

	static BaseConnection connect() throws SQLException {
		return (BaseConnection) DriverManager.getConnection(url, "sa", "secret");
	}

	static String h2(String sql) throws SQLException {
		try (Statement s = h2.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	/** Runs the batch of p below the lock check: its update counts. */
	static int[] batch(PreparedStatement p) throws Exception {
		below(p, "bind", true);
		return (int[]) below(p, "runBatch");
	}

	@Test
	void batchOfAnInsertGoesInBulk() throws Exception {
		h2.createStatement().execute("create table bat (id int, at datetime2, ok bit)");
		try (Connection c = connect(); PreparedStatement p = c.prepareStatement("insert into bat (id, at, ok) values (?, ?, ?)")) {
			for (int i = 1; i <= 200; i++) {
				p.setInt(1, i);
				p.setTimestamp(2, java.sql.Timestamp.valueOf("2024-05-06 07:08:09.5"));
				p.setBoolean(3, i % 2 == 0);
				p.addBatch();
			}
			assertEquals(Statement.SUCCESS_NO_INFO, batch(p)[0]);
		}
		assertEquals("200|20100|2024-05-06 07:08:09.5|100", h2("select count(*) || '|' || sum(id) || '|' || max(at) || '|' || sum(case when ok then 1 else 0 end) from bat"));
	}

	@Test
	void bulkLoadOverTheLicenceRowLimitIsRefused() throws Exception {
		h2.createStatement().execute("create table big (id int)");
		try (Connection c = connect(); PreparedStatement p = c.prepareStatement("insert into big (id) values (?)")) {
			for (int i = 1; i <= 10001; i++) {
				p.setInt(1, i);
				p.addBatch();
			}
			SQLException e = assertThrows(SQLException.class, () -> batch(p)).getNextException();
			assertTrue(e.getMessage().contains("10001 rows is over the licence's row limit of 10000"), e.getMessage());
		}
		assertEquals("0", h2("select count(*) from big"));
	}

	@Test
	void bulkLoadRefusedByTheServerLoadsNothing() throws Exception {
		h2.createStatement().execute("create table nn (id int not null, v int)");
		try (Connection c = connect(); PreparedStatement p = c.prepareStatement("insert into nn (id, v) values (?, ?)")) {
			for (int i = 1; i <= 10; i++) {
				p.setObject(1, i == 5 ? null : i, Types.INTEGER);
				p.setInt(2, i);
				p.addBatch();
			}
			SQLException e = assertThrows(SQLException.class, () -> batch(p)).getNextException();
			assertTrue(e.getMessage().contains("Cannot insert the value NULL"), e.getMessage());
			try (ResultSet one = c.createStatement().executeQuery("select 1")) {
				assertTrue(one.next()); // the connection goes on
			}
		}
		assertEquals("0", h2("select count(*) from nn"));
	}

	@Test
	void bulkLoadStoppedByAValueItCannotConvertEndsItsMessage() throws Exception {
		h2.createStatement().execute("create table bad (id int, name nvarchar(20))");
		try (Connection c = connect(); Statement s = c.createStatement();
			PreparedStatement p = c.prepareStatement("insert into bad (id, name) values (?, ?)")) {
			s.executeQuery("select 1").close();
			for (int i = 1; i <= 5; i++) {
				p.setString(1, i == 3 ? "three" : String.valueOf(i));
				p.setString(2, "n" + i);
				p.addBatch();
			}
			assertTrue(assertThrows(SQLException.class, () -> batch(p)).getNextException().getMessage().contains("converted"));
			try (ResultSet rs = s.executeQuery("select count(*) from bad")) {
				assertTrue(rs.next()); // its own result, not the bulk load's DONE
				assertEquals(2, rs.getInt(1)); // the rows before the bad one, in the message ended
			}
		}
	}

	@Test
	void insertWithLiteralsIsNotLoadedInBulk() throws Exception {
		h2.createStatement().execute("create table lit (id int, name nvarchar(40))");
		try (Connection c = connect(); PreparedStatement p = c.prepareStatement("insert into lit (id, name) values (?, 'x')")) {
			p.setInt(1, 1);
			p.addBatch();
			assertEquals(1, batch(p)[0]); // a count: run as a plain batch
		}
		assertEquals("1|x", h2("select count(*) || '|' || max(name) from lit"));
	}

	@Test
	void lockedConnectionRefusesBulkLoadAndXa() throws Exception {
		try (Connection c = connect(); PreparedStatement p = c.prepareStatement("insert into src (id, name, amount) values (?, ?, ?)")) {
			p.setInt(1, 1000);
			p.setString(2, "x");
			p.setBigDecimal(3, java.math.BigDecimal.ONE);
			p.addBatch();
			assertTrue(assertThrows(SQLException.class, p::executeBatch).getMessage().contains("locked"));
		}
		SQLServerDataSource ds = new SQLServerDataSource();
		ds.setPortNumber(server.getPort());
		ds.setDatabaseName("w213");
		XAConnection xc = ds.getXAConnection("sa", "secret");
		try {
			XAException e = assertThrows(XAException.class,
				() -> xc.getXAResource().start(new XidImpl(1, new byte[] {1}, new byte[] {1}), XAResource.TMNOFLAGS));
			assertEquals(XAException.XAER_RMERR, e.errorCode);
			assertTrue(e.getMessage().contains("locked"), e.getMessage());
			assertEquals("300", h2("select count(*) from src"));
		}
		finally {
			xc.close();
		}
	}

	// ---- XA under the lock: the xp_jdbc_* calls of SQLServerImplXAResource run by the statement layer below the lock
	// check (bind, runImpl); the work connection enlists with RawRequest.

	static Object below(Statement s, String name, Object... args) throws Exception {
		for (Class<?> k = s.getClass(); k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(s, args);
					}
					catch (InvocationTargetException e) {
						throw (Exception) e.getCause();
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** master..xp_jdbc_NAME2 with the statement and parameters SQLServerImplXAResource uses. */
	static CallableStatement xp(Connection ctl, String name, Xid xid, int flags) throws Exception {
		boolean start = name.equals("start"), recover = name.equals("recover");
		CallableStatement cs = ctl.prepareCall("exec ? = master..xp_jdbc_" + name + "2 ?, ?" + (start ? ", ?, ?, ?" : recover ? ", ?" : ""));
		cs.registerOutParameter(1, Types.INTEGER);
		if (recover) {
			cs.setInt(2, flags);
			cs.registerOutParameter(3, Types.BINARY);
			cs.setNull(4, Types.VARCHAR);
		}
		else {
			ByteBuffer b = ByteBuffer.allocate(6 + xid.getGlobalTransactionId().length + xid.getBranchQualifier().length).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(xid.getFormatId()).put((byte) xid.getGlobalTransactionId().length).put((byte) xid.getBranchQualifier().length);
			cs.setBytes(2, b.put(xid.getGlobalTransactionId()).put(xid.getBranchQualifier()).array());
			cs.setInt(3, flags);
		}
		if (start) {
			cs.registerOutParameter(4, Types.BINARY);
			cs.setInt(5, 0);
			cs.setNull(6, Types.VARCHAR);
		}
		below(cs, "bind", false);
		below(cs, "runImpl");
		return cs;
	}

	/** Starts branch xid on ctl and runs insert on w inside it; leaves the branch ended (not prepared). */
	static void branch(Connection ctl, BaseConnection w, Xid xid, String insert) throws Exception {
		CallableStatement start = xp(ctl, "start", xid, XAResource.TMNOFLAGS);
		assertEquals(0, start.getInt(1));
		SQLServerImplConnection wi = (SQLServerImplConnection) w.implConnection;
		RawRequest enlist = wi.getRawRequest();
		enlist.sendBytes(start.getBytes(4));
		assertTrue(wi.tdsConnection.transactionDescriptor != 0);
		wi.runSql(insert);
		enlist.transactionHandle.setTransactionDescriptor(wi.tdsConnection.transactionDescriptor);
		enlist.sendEmpty();
		assertEquals(0, wi.tdsConnection.transactionDescriptor);
		assertEquals(0, xp(ctl, "end", xid, XAResource.TMSUCCESS).getInt(1));
	}

	@Test
	void xaTwoBranchCommit() throws Exception {
		Xid x1 = new XidImpl(7, new byte[] {1, 2}, new byte[] {1}), x2 = new XidImpl(7, new byte[] {1, 2}, new byte[] {2});
		try (BaseConnection ctl = connect(); BaseConnection w1 = connect(); BaseConnection w2 = connect()) {
			branch(ctl, w1, x1, "insert into xa values (11)");
			branch(ctl, w2, x2, "insert into xa values (12)");
			assertEquals("0", h2("select count(*) from xa where a in (11, 12)"));
			assertEquals(XAResource.XA_OK, xp(ctl, "prepare", x1, 0).getInt(1));
			assertEquals(XAResource.XA_OK, xp(ctl, "prepare", x2, 0).getInt(1));
			assertEquals(0, xp(ctl, "commit", x1, 0).getInt(1));
			assertEquals(0, xp(ctl, "commit", x2, 0).getInt(1));
		}
		assertEquals("2", h2("select count(*) from xa where a in (11, 12)"));
	}

	@Test
	void xaRollback() throws Exception {
		Xid x = new XidImpl(7, new byte[] {3}, new byte[] {1});
		try (BaseConnection ctl = connect(); BaseConnection w = connect()) {
			branch(ctl, w, x, "insert into xa values (21)");
			assertEquals(0, xp(ctl, "rollback", x, 0).getInt(1));
			assertEquals(XAException.XAER_NOTA, xp(ctl, "commit", x, 0).getInt(1));
		}
		assertEquals("0", h2("select count(*) from xa where a = 21"));
	}

	@Test
	void xaRecoverAfterPrepare() throws Exception {
		Xid x = new XidImpl(9, new byte[] {4, 4}, new byte[] {5});
		try (BaseConnection ctl = connect(); BaseConnection w = connect()) {
			branch(ctl, w, x, "insert into xa values (31)");
			assertEquals(XAResource.XA_OK, xp(ctl, "prepare", x, 0).getInt(1));
		}
		try (BaseConnection ctl = connect()) {
			CallableStatement recover = xp(ctl, "recover", null, XAResource.TMSTARTRSCAN);
			assertEquals(1, recover.getInt(1));
			ByteBuffer r = ByteBuffer.wrap(recover.getBytes(3)).order(ByteOrder.LITTLE_ENDIAN);
			Xid found = new XidImpl(r.getInt(), new byte[r.get()], new byte[r.get()]);
			r.get(found.getGlobalTransactionId()).get(found.getBranchQualifier());
			assertEquals(9, found.getFormatId());
			assertArrayEquals(x.getGlobalTransactionId(), found.getGlobalTransactionId());
			assertArrayEquals(x.getBranchQualifier(), found.getBranchQualifier());
			assertEquals("0", h2("select count(*) from xa where a = 31"));
			assertEquals(0, xp(ctl, "commit", found, 0).getInt(1));
		}
		assertEquals("1", h2("select count(*) from xa where a = 31"));
	}
}
