package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseStatement2;
import macromedia.jdbc.sqlserverbase.SqlStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * LOBs through DriverManager against the TDS stand-in: varchar(max), nvarchar(max), varbinary(max), text, ntext and
 * image values larger than a packet, read with the stream, string and Clob/Blob getters, and written with the stream,
 * LOB and string setters. The connection has no application key: data is set up and written below the lock check
 * (TdsMessage, the statement layer's bind/runImpl); reads and LOB parameters of queries go through the public API.
 */
class LobsTest {

	private static final int N = 30000;
	private static tdsserver.TdsServer server;
	private static Connection c;
	private static String text;
	private static String ntext;
	private static byte[] bytes;

	@BeforeAll
	static void start() throws Exception {
		server = new tdsserver.TdsServer(0, "sa", "secret", tdsserver.TdsServer.MEMORY_URL).start();
		c = DriverManager.getConnection("jdbc:macromedia:sqlserver://localhost:" + server.getPort() + ";DatabaseName=master",
			"sa", "secret");
		StringBuilder b = new StringBuilder();
		for (int i = 0; b.length() < N; i++) {
			b.append(i).append(',');
		}
		text = b.substring(0, N - 3) + "END";
		ntext = text.substring(0, N - 4) + "\u20ac\u00e9ND";
		bytes = new byte[N];
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < N; i++) {
			bytes[i] = (byte) (i >= N - 3 ? 0x7F + i - N + 1 : i * 7 + i / 251); // ends 7d 7e 7f: nowhere else
			hex.append(String.format("%02X", bytes[i]));
		}
		setUp("CREATE TABLE lob_r (id INT, vc VARCHAR(MAX), nvc NVARCHAR(MAX), vb VARBINARY(MAX), tx TEXT, ntx NTEXT, img IMAGE)");
		setUp("CREATE TABLE lob_w (id INT, vc VARCHAR(MAX), nvc NVARCHAR(MAX), vb VARBINARY(MAX), tx TEXT, ntx NTEXT, img IMAGE)");
		setUp("INSERT INTO lob_r VALUES (1, '" + text + "', N'" + ntext + "', 0x" + hex + ", '" + text + "', N'" + ntext
			+ "', 0x" + hex + "), (2, NULL, NULL, NULL, NULL, NULL, NULL), (3, '', N'', 0x, '', N'', 0x)");
		setUp("CREATE PROCEDURE lob_p @a NVARCHAR(MAX), @b NVARCHAR(MAX) OUTPUT AS BEGIN SET @b = @a + N'!' END");
	}

	@AfterAll
	static void stop() throws Exception {
		c.close();
		server.close();
	}

	// SQL at the implementation statement (TdsMessage), below the lock.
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

	// Runs a prepared statement at the statement layer, below the lock check.
	private static void run(PreparedStatement ps) throws Exception {
		for (String name : new String[] {"bind", "runImpl"}) {
			for (Class<?> k = ps.getClass(); k != null; k = k.getSuperclass()) {
				for (Method m : k.getDeclaredMethods()) {
					if (m.getName().equals(name)) {
						m.setAccessible(true);
						try {
							Object ignored = name.equals("bind") ? m.invoke(ps, false) : m.invoke(ps);
						} catch (InvocationTargetException e) {
							throw (Exception) e.getCause();
						}
						k = Object.class;
						break;
					}
				}
			}
		}
	}

	private static String read(Reader r) throws Exception {
		StringWriter w = new StringWriter();
		r.transferTo(w);
		return w.toString();
	}

	private static ResultSet row(String sql) throws SQLException {
		ResultSet rs = c.createStatement().executeQuery(sql);
		assertTrue(rs.next());
		return rs;
	}

	@Test
	void longTypesReadAsStringsBytesAndStreams() throws Exception {
		ResultSet rs = row("SELECT vc, nvc, vb, tx, ntx, img FROM lob_r WHERE id = 1");
		int[] types = {Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.LONGVARBINARY, Types.LONGVARCHAR, Types.LONGNVARCHAR,
			Types.LONGVARBINARY};
		for (int i = 1; i <= 6; i++) {
			assertEquals(types[i - 1], rs.getMetaData().getColumnType(i));
		}
		assertEquals(text, rs.getString(1));
		assertEquals(ntext, rs.getString(2));
		assertArrayEquals(bytes, rs.getBytes(3));
		assertEquals(text, rs.getString(4));
		assertEquals(ntext, rs.getString(5));
		assertArrayEquals(bytes, rs.getBytes(6));

		rs = row("SELECT vc, nvc, vb, tx, ntx, img FROM lob_r WHERE id = 1");
		assertEquals(text, read(rs.getCharacterStream(1)));
		assertEquals(ntext, read(rs.getCharacterStream(2)));
		assertArrayEquals(bytes, rs.getBinaryStream(3).readAllBytes());
		assertArrayEquals(text.getBytes(StandardCharsets.ISO_8859_1), rs.getAsciiStream(4).readAllBytes());
		assertEquals(ntext.substring(0, N - 4) + "?\u00e9ND", new String(rs.getAsciiStream(5).readAllBytes(), StandardCharsets.ISO_8859_1));
		assertArrayEquals(bytes, rs.getBinaryStream(6).readAllBytes());
	}

	@Test
	void longTypesReadAsClobsAndBlobs() throws Exception {
		ResultSet rs = row("SELECT vc, nvc, vb, tx, ntx, img FROM lob_r WHERE id = 1");
		for (int i = 1; i <= 6; i++) {
			if (i % 3 == 0) {
				Blob b = rs.getBlob(i);
				assertEquals(N, b.length());
				assertArrayEquals(bytes, b.getBytes(1, N));
				assertArrayEquals(new byte[] {bytes[N - 2], bytes[N - 1]}, b.getBytes(N - 1, 10));
				byte[] tail = {bytes[N - 3], bytes[N - 2], bytes[N - 1]};
				assertEquals(N - 2, b.position(tail, 1));
				assertEquals(N - 2, b.position(tail, N - 2));
				assertArrayEquals(bytes, b.getBinaryStream().readAllBytes());
			} else {
				String v = i % 3 == 1 ? text : ntext;
				Clob cl = rs.getClob(i);
				assertEquals(N, cl.length());
				assertEquals(v, cl.getSubString(1, N));
				assertEquals(v.substring(N - 6), cl.getSubString(N - 5, 10));
				assertEquals(N - 5, cl.position(v.substring(N - 6), 1));
				assertEquals(-1, cl.position("no such text", 1));
				assertEquals(v, read(cl.getCharacterStream()));
			}
		}
		// a Clob / Blob stays readable on the next row
		rs = c.createStatement().executeQuery("SELECT vc, vb FROM lob_r WHERE id < 3 ORDER BY id");
		rs.next();
		Clob kept = rs.getClob(1);
		Blob keptBlob = rs.getBlob(2);
		rs.next();
		assertNull(rs.getClob(1));
		assertTrue(rs.wasNull());
		assertNull(rs.getBlob(2));
		assertEquals(text.substring(100, 110), kept.getSubString(101, 10));
		assertEquals(N, keptBlob.length());
	}

	@Test
	void lobParametersOfAQueryGoThroughThePublicPath() throws Exception {
		PreparedStatement ps = c.prepareStatement("SELECT ?");
		ps.setCharacterStream(1, new StringReader(ntext));
		assertEquals(ntext, row(ps).getString(1));
		ps.setBinaryStream(1, new ByteArrayInputStream(bytes), N);
		assertArrayEquals(bytes, row(ps).getBytes(1));
		ps.setAsciiStream(1, new ByteArrayInputStream("ascii".getBytes(StandardCharsets.US_ASCII)), 5);
		assertEquals("ascii", row(ps).getString(1));
		ResultSet lobs = row("SELECT nvc, vb FROM lob_r WHERE id = 1");
		ps.setClob(1, lobs.getClob(1));
		assertEquals(ntext, row(ps).getString(1));
		ps.setBlob(1, lobs.getBlob(2));
		assertArrayEquals(bytes, row(ps).getBytes(1));
		PreparedStatement where = c.prepareStatement("SELECT id FROM lob_r WHERE nvc = ?");
		where.setNCharacterStream(1, new StringReader(ntext), N);
		assertEquals(1, row(where).getInt(1));
	}

	private static ResultSet row(PreparedStatement ps) throws SQLException {
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		return rs;
	}

	@Test
	void aCharacterOutsideTheBmpAcrossAReadersChunkArrivesWhole() throws Exception {
		PreparedStatement ps = c.prepareStatement("SELECT ?");
		ps.setCharacterStream(1, new StringReader("x".repeat(8191) + "\uD83D\uDE00y")); // the pair at chars 8192-8193
		assertEquals("x\uD83D\uDE00y", row(ps).getString(1).substring(8190));
	}

	@Test
	void lobsAreWrittenWithStreamLobAndStringSetters() throws Exception {
		PreparedStatement ps = c.prepareStatement("INSERT INTO lob_w VALUES (?, ?, ?, ?, ?, ?, ?)");
		ps.setInt(1, 1);
		ps.setCharacterStream(2, new StringReader(text), N);
		ps.setNCharacterStream(3, new StringReader(ntext));
		ps.setBinaryStream(4, new ByteArrayInputStream(bytes), N);
		ps.setString(5, text);
		ps.setNString(6, ntext);
		ps.setBinaryStream(7, new ByteArrayInputStream(bytes));
		SQLException locked = assertThrows(SQLException.class, ps::executeUpdate);
		assertTrue(locked.getMessage().contains("locked"), locked.getMessage());
		run(ps);
		assertEquals(1, ps.getUpdateCount());

		Clob clob = c.createClob();
		clob.setString(1, text);
		NClob nclob = c.createNClob();
		nclob.setString(1, ntext.substring(0, 10));
		nclob.setString(11, ntext.substring(10));
		Blob blob = c.createBlob();
		blob.setBytes(1, bytes);
		ps.setInt(1, 2);
		ps.setClob(2, clob);
		ps.setNClob(3, nclob);
		ps.setBlob(4, blob);
		ps.setClob(5, new StringReader(text), N);
		ps.setNClob(6, new StringReader(ntext));
		ps.setBlob(7, new ByteArrayInputStream(bytes), N);
		run(ps);

		ResultSet rs = c.createStatement().executeQuery("SELECT * FROM lob_w ORDER BY id");
		for (int id = 1; id <= 2; id++) {
			assertTrue(rs.next());
			assertEquals(id, rs.getInt(1));
			assertEquals(text, rs.getString(2));
			assertEquals(ntext, rs.getString(3));
			assertArrayEquals(bytes, rs.getBytes(4));
			assertEquals(text, rs.getString(5));
			assertEquals(ntext, rs.getString(6));
			assertArrayEquals(bytes, rs.getBytes(7));
		}
	}

	@Test
	void aLongOutputParameterReadsAsClobAndStream() throws Exception {
		CallableStatement cs = c.prepareCall("{call lob_p(?, ?)}");
		cs.setCharacterStream(1, new StringReader(ntext));
		cs.registerOutParameter(2, Types.LONGNVARCHAR);
		run(cs);
		assertEquals(ntext + "!", cs.getString(2));
		assertEquals(ntext + "!", cs.getClob(2).getSubString(1, N + 1));
		assertEquals(ntext + "!", read(cs.getCharacterStream(2)));
	}

	@Test
	void emptyNullAndWrongTypeLobs() throws Exception {
		ResultSet rs = row("SELECT vc, vb, ntx, img FROM lob_r WHERE id = 3");
		Clob empty = rs.getClob(1);
		assertEquals(0, empty.length());
		assertEquals("", empty.getSubString(1, 5));
		assertEquals(0, rs.getBlob(2).length());
		assertEquals(-1, rs.getBlob(2).getBinaryStream().read());
		assertEquals("", rs.getString(3));
		assertArrayEquals(new byte[0], rs.getBytes(4));

		rs = row("SELECT vc, vb, ntx, img FROM lob_r WHERE id = 2");
		assertNull(rs.getCharacterStream(1));
		assertNull(rs.getBinaryStream(2));
		assertNull(rs.getClob(3));
		assertTrue(rs.wasNull());
		assertNull(rs.getBlob(4));

		// a character column is no Blob, a binary one no Clob
		ResultSet one = row("SELECT vc, vb FROM lob_r WHERE id = 1");
		assertThrows(SQLException.class, () -> one.getBlob(1));
		assertThrows(SQLException.class, () -> one.getClob(2));
		Blob b = row("SELECT vb FROM lob_r WHERE id = 1").getBlob(1);
		assertThrows(SQLException.class, () -> b.getBytes(0, 1));
		assertThrows(SQLException.class, () -> b.position(new byte[] {1}, N + 1));
		assertEquals(-1, b.position(new byte[] {bytes[N - 1], bytes[0]}, 1));
	}

	@Test
	void aStreamShorterThanItsLengthFailsAndTheConnectionGoesOn() throws Exception {
		PreparedStatement ps = c.prepareStatement("SELECT ?");
		ps.setBinaryStream(1, new ByteArrayInputStream(new byte[10]), 20);
		assertThrows(SQLException.class, ps::executeQuery);
		ps.setCharacterStream(1, new StringReader("abc"), 10);
		assertThrows(SQLException.class, ps::executeQuery);
		ResultSet rs = row("SELECT 42");
		assertEquals(42, rs.getInt(1));
		ps.setBinaryStream(1, (InputStream) null, 0);
		ResultSet nul = row(ps);
		assertNull(nul.getObject(1));
	}
}
