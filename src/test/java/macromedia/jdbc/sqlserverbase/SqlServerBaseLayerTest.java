/*
 * Exercises the SQL Server driver's base layer through its public surface: URL acceptance and
 * option parsing, numbered exceptions with their text, SQL state and chaining, conversion of other
 * failures into SQLExceptions, warning chains and the licence gate on a new connection. Each test
 * builds its own BaseExceptions or connection, so the tests share no state and may run in any
 * order.
 */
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

	/**
	 * Every message built by BaseExceptions starts with this text, so message assertions
	 * concatenate it with the expected body.
	 */
	private static final String PREFIX = "[Macromedia][SQLServer JDBC Driver]";

	@Test
	void driverTakesItsOwnUrlsAndTheirOptions() throws Exception {
		// DriverManager picks the driver by URL, so this also checks that the driver is registered
		// and claims its own subprotocol.
		Driver driver = DriverManager.getDriver("jdbc:macromedia:sqlserver://localhost:1433");
		assertEquals("macromedia.jdbc.sqlserver.SQLServerDriver", driver.getClass().getName());
		assertEquals(5, driver.getMajorVersion());

		Properties info = new Properties();
		info.setProperty("user", "sa");
		info.setProperty("databaseName", "master");
		Map<String, String> options = new HashMap<>();
		// Options come from both the URL and the Properties; the name/value pairs are gathered
		// into a map, and the lookups below show the names upper-cased.
		for (DriverPropertyInfo p : driver.getPropertyInfo(
				"jdbc:macromedia:sqlserver://db1\\inst:1500;DatabaseName=pubs;LoginTimeout=5", info)) {
			options.put(p.name, p.value);
		}
		assertEquals("db1\\inst", options.get("SERVERNAME"));
		assertEquals("1500", options.get("PORTNUMBER"));
		assertEquals("pubs", options.get("DATABASENAME"), "the URL's option wins over the Properties'");
		assertEquals("sa", options.get("USER"));
		assertEquals("5", options.get("LOGINTIMEOUT"));

		// Each rejected URL differs in one way from a good one: a different subprotocol, no "//"
		// before the host, or a bare option with no value.
		assertFalse(driver.acceptsURL("jdbc:macromedia:sybase://localhost:5000"));
		assertFalse(driver.acceptsURL("jdbc:macromedia:sqlserver:localhost:1433"));
		assertFalse(driver.acceptsURL("jdbc:macromedia:sqlserver://localhost;notAnOption"));
		// Following the JDBC contract, connect returns null rather than throwing for a URL the
		// driver does not accept.
		assertNull(driver.connect("jdbc:macromedia:db2://localhost:50000", info));
	}

	@Test
	void exceptionsCarryTheirTextStateAndId() {
		BaseExceptions exceptions = new BaseExceptions((String) null);
		// The argument array fills the placeholder in the message, giving "Column not found: NAME"
		// with state 42S22.
		SQLException e = exceptions.getException(6005, new String[] {"NAME"});
		assertEquals(PREFIX + "Column not found: NAME", e.getMessage());
		assertEquals("42S22", e.getSQLState());
		assertEquals(6005, e.getErrorCode());
		// An explicit SQL state passed in replaces the state the id would otherwise carry.
		assertEquals("08001", exceptions.getException(7025, "08001").getSQLState());
		assertEquals("HY008", exceptions.getException(6078).getSQLState());
		assertTrue(exceptions.getException(9999).getMessage().contains("9999"));
	}

	@Test
	void appendedExceptionsChainInTheOrderAsked() {
		BaseExceptions exceptions = new BaseExceptions((String) null);
		SQLException prior = exceptions.getException(6001, new String[] {"refused"}, "08001");
		// With mode 1 the new exception is appended after prior and prior stays the head; with
		// mode 0 below, the new exception becomes the head and the existing one follows it.
		SQLException head = exceptions.appendException(prior, 1, 7026, "08001");
		assertSame(prior, head);
		assertEquals(7026, head.getNextException().getErrorCode());

		SQLException cause = exceptions.getException(6009);
		head = exceptions.appendException(cause, 0, 7021, new String[] {"p1"}, null);
		assertEquals(7021, head.getErrorCode());
		assertSame(cause, head.getNextException());
		// With no existing chain, the new exception itself is returned.
		assertEquals(7032, exceptions.appendException(null, 1, 7032, "08001").getErrorCode());
	}

	@Test
	void otherFailuresBecomeSqlExceptions() {
		BaseExceptions exceptions = new BaseExceptions((String) null);
		SQLException own = exceptions.getException(6009);
		// An SQLException passes through as the same object, not as a wrapper.
		assertSame(own, exceptions.toSQLException(own));
		SQLException io = exceptions.toSQLException(new IOException("reset"));
		// An IOException maps to state 08S01 and is kept as the cause.
		assertEquals("08S01", io.getSQLState());
		assertTrue(io.getCause() instanceof IOException);
		assertEquals("08001", exceptions.toSQLException(new IllegalStateException("x"), "08001").getSQLState());
		assertEquals(1017, exceptions.toSQLException(new UtilException(1017)).getErrorCode());
	}

	@Test
	void warningsChainOnTheConnection() {
		ConnectionInfo warnings = new ConnectionInfo(new BaseMessages());
		warnings.add(7040);
		warnings.add(new BaseExceptions((String) null).getException(6078));
		// lo returns the head of the warning chain, and warnings link in the order they were
		// added.
		assertEquals(7040, warnings.lo().getErrorCode());
		assertEquals(6078, warnings.lo().getNextWarning().getErrorCode());
		warnings.clear();
		assertNull(warnings.lo());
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
