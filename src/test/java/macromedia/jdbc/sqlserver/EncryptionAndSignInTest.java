package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import macromedia.jdbc.sqlserverbase.BaseConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tdsserver.AzureAd;
import tdsserver.AzureKeyVault;
import tdsserver.TdsBrowser;
import tdsserver.TdsKerberos;
import tdsserver.TdsServer;
import tdsserver.TdsTls;

/**
 * Always Encrypted (keys unwrapped through the Azure Key Vault stand-in), TLS inside PRELOGIN, instance lookup
 * through the SQL Browser stand-in (UDP 1434 on loopback) and the sign-in modes (NTLM in Java, Azure AD password,
 * Kerberos with the KDC stand-in),
 * through DriverManager against the TDS stand-in. The connections have no application key: set-up SQL and the
 * encrypted insert run below the lock (the implementation connection, the statement layer's bind/runImpl).
 */
class EncryptionAndSignInTest {

	private static TdsServer server;
	private static AzureAd ad;
	private static AzureKeyVault vault;
	private static TdsBrowser browser;
	private static SSLSocketFactory httpsBefore;
	private static String base;
	private static String trust;

	@BeforeAll
	static void start() throws Exception {
		server = new TdsServer(0, "sa", "secret", "jdbc:h2:mem:w214;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
			+ "CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1").start();
		base = "jdbc:macromedia:sqlserver://localhost:" + server.getPort();
		trust = ";trustStore=" + TdsTls.keystore() + ";trustStorePassword=" + TdsTls.password();
		ad = new AzureAd().addClient("app1", "s3cret").addUser("alice@example.com", "pw1").start();
		System.setProperty("tds.sts.url", ad.authority("tenant1"));
		vault = new AzureKeyVault(ad, "tenant1").start();
		browser = new TdsBrowser(1434).addInstance("INST1", server.getPort()).start();
		// the Key Vault stand-in's certificate is the run's own: HTTPS trusts it for these tests
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(TdsTls.keystore())) {
			ks.load(in, TdsTls.password().toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		httpsBefore = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}

	@AfterAll
	static void stop() throws Exception {
		HttpsURLConnection.setDefaultSSLSocketFactory(httpsBefore);
		browser.close();
		vault.stop();
		ad.stop();
		server.close();
	}

	private static int query(String url, String user, String password) throws SQLException {
		try (Connection c = DriverManager.getConnection(url, user, password)) {
			ResultSet rs = c.createStatement().executeQuery("SELECT 40 + 2");
			assertTrue(rs.next());
			return rs.getInt(1);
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

	// A column master key CMK<n> in the Key Vault stand-in and a column encryption key CEK<n> under it; gives the
	// start of a column's ENCRYPTED WITH clause with that key (the encryption type follows).
	private static String encryptedWith(SQLServerImplConnection ic, String n) throws Exception {
		String cmk = vault.createKey("CMK" + n);
		byte[] cek = new byte[32];
		new SecureRandom().nextBytes(cek);
		ic.runSql("CREATE COLUMN MASTER KEY CMK" + n + " WITH (KEY_STORE_PROVIDER_NAME = 'AZURE_KEY_VAULT', KEY_PATH = '" + cmk + "')");
		ic.runSql("CREATE COLUMN ENCRYPTION KEY CEK" + n + " WITH VALUES (COLUMN_MASTER_KEY = CMK" + n + ", ALGORITHM = 'RSA_OAEP',"
			+ " ENCRYPTED_VALUE = 0x" + HexFormat.of().formatHex(vault.encryptColumnEncryptionKey(cmk, cek)) + ")");
		return " ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = CEK" + n + ", ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA256', ENCRYPTION_TYPE = ";
	}

	@Test
	void encryptedColumnsInsertAndReadBackWhileTheTableHoldsCiphertext() throws Exception {
		String url = base + ";columnEncryption=Enabled;keyStorePrincipalId=app1;keyStoreSecret=s3cret";
		try (Connection c = DriverManager.getConnection(url, "sa", "secret")) {
			SQLServerImplConnection ic = (SQLServerImplConnection) ((BaseConnection) c).implConnection;
			String enc = encryptedWith(ic, "1");
			ic.runSql("CREATE TABLE ae_people (id INT, ssn VARCHAR(11)" + enc + "Deterministic), salary INT" + enc
				+ "Randomized), note NVARCHAR(20)" + enc + "Randomized))");
			// a wrong Key Vault client secret gets no key (before any key is cached)
			try (Connection wrong = DriverManager.getConnection(base + ";columnEncryption=Enabled;keyStorePrincipalId=app1;"
				+ "keyStoreSecret=wrong", "sa", "secret")) {
				PreparedStatement q = wrong.prepareStatement("SELECT id FROM ae_people WHERE ssn = ?");
				q.setString(1, "123-45-6789");
				SQLException e = assertThrows(SQLException.class, q::executeQuery);
				assertTrue(e.getMessage().contains("Azure Key Vault"), e.getMessage());
			}
			PreparedStatement ins = c.prepareStatement("INSERT INTO ae_people (id, ssn, salary, note) VALUES (?, ?, ?, ?)");
			Object[][] rows = {{1, "123-45-6789", 50000, "caf\u00e9"}, {2, "987-65-4321", -7, null}};
			for (Object[] r : rows) {
				for (int i = 0; i < 3; i++) {
					ins.setObject(i + 1, r[i]);
				}
				ins.setNString(4, (String) r[3]); // an NVARCHAR column takes a national string (as SQL Server demands)
				below(ins, "bind", false);
				below(ins, "runImpl");
				assertEquals(1, ins.getUpdateCount());
			}
			assertThrows(SQLException.class, ins::executeUpdate, "the lock refuses the insert through the public API");
			ResultSet rs = c.createStatement().executeQuery("SELECT id, ssn, salary, note FROM ae_people ORDER BY id");
			for (Object[] r : rows) {
				assertTrue(rs.next());
				assertEquals(r[1], rs.getString(2));
				assertEquals(r[2], rs.getInt(3));
				assertEquals(r[3], rs.getString(4));
			}
			// deterministic encryption: an equality lookup with an encrypted parameter
			PreparedStatement q = c.prepareStatement("SELECT id FROM ae_people WHERE ssn = ?");
			q.setString(1, "987-65-4321");
			rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			// ciphertext takes no conversion: a VARCHAR parameter for the NVARCHAR column is refused
			q = c.prepareStatement("SELECT id FROM ae_people WHERE note = ?");
			q.setString(1, "caf\u00e9");
			SQLException e = assertThrows(SQLException.class, q::executeQuery);
			assertTrue(e.getMessage().contains("Operand type clash"), e.getMessage());
		}
		// without column encryption the table gives its ciphertext: version 1, MAC, IV, AES blocks
		try (Connection c = DriverManager.getConnection(base, "sa", "secret")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT ssn, salary FROM ae_people WHERE id = 1");
			assertTrue(rs.next());
			byte[] ssn = rs.getBytes(1);
			assertEquals(1, ssn[0]);
			assertEquals(1 + 32 + 16 + 16, ssn.length);
			assertFalse(new String(ssn, StandardCharsets.ISO_8859_1).contains("123-45"));
			// a ciphertext changed in the table is refused on reading (the MAC no longer matches)
			byte[] bad = rs.getBytes(2);
			bad[bad.length - 1] ^= 1;
			((SQLServerImplConnection) ((BaseConnection) c).implConnection).runSql(
				"UPDATE ae_people SET salary = 0x" + HexFormat.of().formatHex(bad) + " WHERE id = 1");
		}
		try (Connection c = DriverManager.getConnection(base + ";columnEncryption=Enabled;keyStorePrincipalId=app1;"
			+ "keyStoreSecret=s3cret", "sa", "secret")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT salary FROM ae_people WHERE id = 1");
			assertTrue(rs.next());
			SQLException e = assertThrows(SQLException.class, () -> rs.getInt(1));
			assertTrue(e.getMessage().contains("authentication tag"), e.getMessage());
		}
	}

	@Test
	void batchIntoEncryptedColumnsGoesInBulkAsCiphertext() throws Exception {
		try (Connection c = DriverManager.getConnection(base + ";columnEncryption=Enabled;keyStorePrincipalId=app1;"
			+ "keyStoreSecret=s3cret;enableBulkLoad=true", "sa", "secret")) {
			SQLServerImplConnection ic = (SQLServerImplConnection) ((BaseConnection) c).implConnection;
			String enc = encryptedWith(ic, "2");
			ic.runSql("CREATE TABLE ae_bulk (id INT, ssn VARCHAR(11)" + enc + "Deterministic), salary INT" + enc + "Randomized))");
			PreparedStatement ins = c.prepareStatement("INSERT INTO ae_bulk (id, ssn, salary) VALUES (?, ?, ?)");
			for (int i = 1; i <= 3; i++) {
				ins.setInt(1, i);
				ins.setString(2, "123-45-678" + i);
				ins.setInt(3, i == 2 ? -5 : i * 1000);
				ins.addBatch();
			}
			below(ins, "bind", true);
			below(ins, "runBatch"); // the bulk load, below the lock
			ResultSet rs = c.createStatement().executeQuery("SELECT id, ssn, salary FROM ae_bulk ORDER BY id");
			for (int i = 1; i <= 3; i++) {
				assertTrue(rs.next());
				assertEquals("123-45-678" + i + "|" + (i == 2 ? -5 : i * 1000), rs.getString(2) + "|" + rs.getInt(3));
			}
			// the loaded deterministic ciphertext is the one an encrypted parameter of the same value gets
			PreparedStatement q = c.prepareStatement("SELECT id FROM ae_bulk WHERE ssn = ?");
			q.setString(1, "123-45-6782");
			rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test
	void encryptedDecimalsMoneyDatesTimesAndGuidsReadBack() throws Exception {
		String url = base + ";columnEncryption=Enabled;keyStorePrincipalId=app1;keyStoreSecret=s3cret;enableBulkLoad=true";
		try (Connection c = DriverManager.getConnection(url, "sa", "secret")) {
			SQLServerImplConnection ic = (SQLServerImplConnection) ((BaseConnection) c).implConnection;
			String enc = encryptedWith(ic, "3") + "Randomized)";
			ic.runSql("CREATE TABLE ae_types (d DECIMAL(10,2)" + enc + ", n NUMERIC(12,3)" + enc + ", m MONEY" + enc + ", da DATE" + enc
				+ ", t TIME" + enc + ", dt DATETIME" + enc + ", d2 DATETIME2" + enc + ", dto DATETIMEOFFSET" + enc + ", u UNIQUEIDENTIFIER" + enc
				+ ", s VARCHAR(34)" + enc + ", plain NVARCHAR(20))");
			// a parameter of an encrypted column is described, and must be declared, with the column's precision and scale
			PreparedStatement one = c.prepareStatement("INSERT INTO ae_types (d) VALUES (?)");
			java.sql.ParameterMetaData md = one.getParameterMetaData();
			assertEquals("decimal 10 2", md.getParameterTypeName(1) + " " + md.getPrecision(1) + " " + md.getScale(1));
			one.setBigDecimal(1, new BigDecimal("42500.75"));
			SQLException e = assertThrows(SQLException.class, () -> {
				below(one, "bind", false);
				below(one, "runImpl");
			});
			assertTrue(e.getMessage().contains("Operand type clash: decimal(18,0) encrypted"), e.getMessage());
			// with describedTypeGroup the server describes the parameters before the run and their types are declared;
			// the bulk load encrypts each value as its column's type; both rows read back
			String insert = "INSERT INTO ae_types (d, n, m, da, t, dt, d2, dto, u, s, plain) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			Object[] values = {new BigDecimal("-12.50"), new BigDecimal("-1234.567"), new BigDecimal("12.3456"), Date.valueOf("2024-02-29"),
				Time.valueOf("13:14:15"), Timestamp.valueOf("2024-02-29 13:14:15.123"), Timestamp.valueOf("2024-02-29 13:14:15.1234567"),
				"2024-02-29 13:14:15.1234567 +05:30", "6F9619FF-8B86-D011-B42D-00C04FC964FF", "DE89370400440532013000", "caf\u00e9"};
			// (the driver declares a numeric parameter as decimal, which the numeric column refuses: it is left out)
			try (Connection described = DriverManager.getConnection(url + ";describedTypeGroup=all", "sa", "secret")) {
				PreparedStatement ins = described.prepareStatement(
					"INSERT INTO ae_types (d, m, da, t, dt, d2, dto, u, s, plain) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				for (int i = 0, p = 1; i < values.length; i++) {
					if (i != 1) {
						ins.setObject(p++, values[i]);
					}
				}
				below(ins, "bind", false);
				below(ins, "runImpl");
			}
			PreparedStatement ins = c.prepareStatement(insert);
			for (int i = 0; i < values.length; i++) {
				ins.setObject(i + 1, values[i]);
			}
			ins.addBatch();
			below(ins, "bind", true);
			below(ins, "runBatch");
			ResultSet rs = c.createStatement().executeQuery("SELECT d, n, m, da, t, dt, d2, dto, u, s, plain FROM ae_types");
			for (int row = 0; row < 2; row++) {
				assertTrue(rs.next());
				for (int i = 0; i < values.length; i++) {
					assertEquals(row == 0 && i == 1 ? null : values[i].toString(), rs.getString(i + 1));
				}
			}
			// a decimal run again as NULL is sent as NULL, not as the value before
			try (Connection described = DriverManager.getConnection(url + ";describedTypeGroup=all", "sa", "secret")) {
				PreparedStatement again = described.prepareStatement("INSERT INTO ae_types (d) VALUES (?)");
				for (BigDecimal d : new BigDecimal[] {new BigDecimal("1.50"), null}) {
					again.setBigDecimal(1, d);
					below(again, "bind", false);
					below(again, "runImpl");
				}
			}
			rs = c.createStatement().executeQuery("SELECT d FROM ae_types WHERE plain IS NULL");
			assertTrue(rs.next() && "1.50".equals(rs.getString(1)) && rs.next() && rs.getString(1) == null && !rs.next());
		}
	}

	@Test
	void encryptedConnectionTrustsOnlyAKnownCertificate() throws Exception {
		assertEquals(42, query(base + ";encryptionMethod=SSL" + trust, "sa", "secret"));
		assertEquals(42, query(base + ";encryptionMethod=loginSSL" + trust, "sa", "secret"));
		assertEquals(42, query(base + ";encryptionMethod=SSL;trustServerCertificate=true", "sa", "secret"));
		SQLException e = assertThrows(SQLException.class, () -> query(base + ";encryptionMethod=SSL", "sa", "secret"));
		assertTrue(e.getMessage().contains("PKIX"), e.getMessage());
	}

	@Test
	void instanceNameIsLookedUpWithTheBrowser() throws Exception {
		assertEquals(42, query("jdbc:macromedia:sqlserver://localhost\\inst1", "sa", "secret"));
		SQLException e = assertThrows(SQLException.class, () -> query("jdbc:macromedia:sqlserver://localhost\\NOPE", "sa", "secret"));
		assertTrue(e.getMessage().contains("NOPE"), e.getMessage());
	}

	@Test
	void signInModes() throws Exception {
		assertEquals(42, query(base + ";authenticationMethod=ntlm2java;domain=WORK", "sa", "secret"));
		assertEquals(42, query(base + ";authenticationMethod=ntlmjava", "WORK\\sa", "secret"));
		assertEquals(42, query(base + ";authenticationMethod=ActiveDirectoryPassword", "alice@example.com", "pw1"));
		for (String[] refused : new String[][] {{";authenticationMethod=ntlm2java", "WORK\\sa", "wrong"},
			{";authenticationMethod=ntlmjava", "sa", "wrong"}}) {
			SQLException e = assertThrows(SQLException.class, () -> query(base + refused[0], refused[1], refused[2]));
			assertEquals(18456, e.getErrorCode(), e.getMessage());
		}
		SQLException e = assertThrows(SQLException.class, () -> query(base + ";authenticationMethod=ActiveDirectoryPassword",
			"alice@example.com", "nope"));
		assertTrue(e.getMessage().contains("AADSTS50126"), e.getMessage());
		// Kerberos: a ticket from the KDC stand-in for MSSQLSvc/localhost:PORT, the user's key in a keytab (JAAS)
		TdsKerberos kdc = new TdsKerberos(Files.createTempDirectory("kdc").toFile()).start();
		Configuration before = Configuration.getConfiguration();
		try {
			System.setProperty("java.security.krb5.conf", kdc.krb5Conf());
			Map<String, String> o = Map.of("useKeyTab", "true", "keyTab", kdc.addUser("bob", "pw2"), "principal",
				"bob@" + TdsKerberos.REALM, "doNotPrompt", "true");
			Configuration.setConfiguration(new Configuration() {
				@Override
				public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
					return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, o)};
				}
			});
			// no service principal registered yet: the KDC gives no ticket for the server
			e = assertThrows(SQLException.class, () -> query(base + ";authenticationMethod=kerberos", null, null));
			assertTrue(e.getMessage().contains("Server not found in Kerberos database"), e.getMessage());
			kdc.serve(server);
			assertEquals(42, query(base + ";authenticationMethod=kerberos", null, null));
			// a full service principal name, realm and all, is taken as it is
			assertEquals(42, query(base + ";authenticationMethod=kerberos;servicePrincipalName=MSSQLSvc/localhost:"
				+ server.getPort() + "@" + TdsKerberos.REALM, null, null));
		} finally {
			Configuration.setConfiguration(before);
			kdc.stop();
		}
	}
}
