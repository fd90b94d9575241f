package macromedia.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import macromedia.sqlserverutil.UtilException;

import org.junit.jupiter.api.Test;

class SqlServerBaseLayerTest {

	@Test
	void driverTakesItsOwnUrlsAndTheirOptions() throws Exception {
		Driver driver = DriverManager.getDriver("jdbc:macromedia:sqlserver://localhost:1433");
		assertEquals("macromedia.jdbc.sqlserver.SQLServerDriver", driver.getClass().getName());
		assertEquals(5, driver.getMajorVersion());

		Properties info = new Properties();
		info.setProperty("user", "sa");
		info.setProperty("databaseName", "master");
		Map<String, String> options = new HashMap<>();
		for (DriverPropertyInfo p : driver.getPropertyInfo(
				"jdbc:macromedia:sqlserver://db1\\inst:1500;DatabaseName=pubs;LoginTimeout=5", info)) {
			options.put(p.name, p.value);
		}
		assertEquals("db1\\inst", options.get("SERVERNAME"));
		assertEquals("1500", options.get("PORTNUMBER"));
		assertEquals("pubs", options.get("DATABASENAME"), "the URL's option wins over the Properties'");
		assertEquals("sa", options.get("USER"));
		assertEquals("5", options.get("LOGINTIMEOUT"));

		assertFalse(driver.acceptsURL("jdbc:macromedia:sybase://localhost:5000"));
		assertFalse(driver.acceptsURL("jdbc:macromedia:sqlserver:localhost:1433"));
		assertFalse(driver.acceptsURL("jdbc:macromedia:sqlserver://localhost;notAnOption"));
		assertNull(driver.connect("jdbc:macromedia:db2://localhost:50000", info));
	}

	@Test
	void otherFailuresBecomeSqlExceptions() {
		// kept: no driver test breaks a link, and a lost link must reach the user as 08S01
		BaseExceptions exceptions = new BaseExceptions((String) null);
		SQLException own = exceptions.getException(6009);
		assertSame(own, exceptions.toSQLException(own));
		SQLException io = exceptions.toSQLException(new IOException("reset"));
		assertEquals("08S01", io.getSQLState());
		assertTrue(io.getCause() instanceof IOException);
		assertEquals("08001", exceptions.toSQLException(new IllegalStateException("x"), "08001").getSQLState());
		assertEquals(1017, exceptions.toSQLException(new UtilException(1017)).getErrorCode());
	}

	@Test
	void withoutALicenceTheConnectionStaysLocked() throws SQLException {
		BaseConnection connection = ConnectionFactory.connect("SQLServer");
		connection.exceptions = new BaseExceptions((String) null);
		Properties info = new Properties();
		info.setProperty("applicationKey", "guessed-key");
		connection.connectionProperties = new BaseConnectionProperties(info);
		assertTrue(LicenseChecker.checkLicense(connection), "could not be validated");
		assertFalse(connection.applicationKeyLicensed || connection.evaluationLicensed);
		assertFalse(LicenseChecker.unlock("guessed-key"));
	}
}
