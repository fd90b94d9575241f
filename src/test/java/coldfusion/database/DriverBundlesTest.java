package coldfusion.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.osgi.services.DB2DriverService;
import coldfusion.osgi.services.SequeLinkDriverService;
import coldfusion.osgi.services.SybaseDriverService;
import coldfusion.runtime.dotnet.DotNetServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.server.TestServer;
import coldfusion.server.j2ee.sql.pool.JDBCManager;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

class DriverBundlesTest {

	private static final String DB2 = "jdbc:macromedia:db2://localhost:50000;DatabaseName=cf";
	private static final String SYBASE = "jdbc:macromedia:sybase://localhost:5000";
	private static final String SEQUELINK = "jdbc:sequelink://localhost:19996";

	@Test
	void eachBundleRegistersItsServiceWhoseDriverTakesOnlyItsOwnUrls() throws Exception {
		Driver db2 = TestServer.service(DB2DriverService.class).getDriver();
		Driver sybase = TestServer.service(SybaseDriverService.class).getDriver();
		Driver sequeLink = TestServer.service(SequeLinkDriverService.class).getDriver();
		assertTrue(db2.acceptsURL(DB2) && sybase.acceptsURL(SYBASE) && sequeLink.acceptsURL(SEQUELINK));
		assertFalse(db2.acceptsURL(SYBASE) || sybase.acceptsURL(SEQUELINK) || sequeLink.acceptsURL(DB2));
		assertNull(db2.connect(SYBASE, new Properties()));
	}

	@Test
	void unlockHandsOnTheOemIdAndTheRefusalComesBack() throws Exception {
		DB2DriverService service = TestServer.service(DB2DriverService.class);
		Connection con = service.getDriver().connect(DB2, new Properties());
		assertTrue(service.isInstanceOfExtEmbeddedConnection(con));
		assertTrue(service.isInstanceOfExtEmbeddedConnectionDB(con));
		assertFalse(service.isInstanceOfExtEmbeddedConnection(new Object()));
		SQLException e = assertThrows(SQLException.class, () -> service.ulockExtEmbeddedConnection(con));
		assertTrue(e.getMessage().contains("key null"), e.getMessage());
		assertThrows(SQLException.class, () -> service.unlockExtEmbeddedConnectionDB(con, "not-a-key"));
		service.ulockExtEmbeddedConnection(new Object());
		SequeLinkDriverService sequeLink = TestServer.service(SequeLinkDriverService.class);
		Connection sl = sequeLink.getDriver().connect(SEQUELINK, new Properties());
		assertThrows(SQLException.class, () -> sequeLink.setOemId("not-a-key", sl));
	}

	@Test
	void stoppingABundleClosesItsPooledConnectionsAndUnregistersItsService() throws Exception {
		BundleContext context = TestServer.get().getBundleContext();
		DB2DriverActivator activator = new DB2DriverActivator();
		activator.start(context);
		int registered = context.getServiceReferences(DB2DriverService.class, null).size();
		Connection db2 = JDBCManager.getInstance().getConnection(new macromedia.jdbc.db2.DB2Driver(), DB2, new Properties());
		Connection sybase = JDBCManager.getInstance().getConnection(new macromedia.jdbc.sybase.SybaseDriver(), SYBASE, new Properties());
		activator.stop(context);
		assertTrue(db2.isClosed());
		assertFalse(sybase.isClosed());
		assertEquals(registered - 1, context.getServiceReferences(DB2DriverService.class, null).size());
	}

	@Test
	void dotNetStopStopsTheServiceAndClearsIt() throws Exception {
		BundleContext context = TestServer.get().getBundleContext();
		DotNetServiceImpl dotNet = (DotNetServiceImpl) ServiceFactory.getDotNetService();
		new coldfusion.runtime.dotnet.activate.Activator().stop(context);
		assertTrue(dotNet.isStopped());
		assertNull(ServiceFactory.getDotNetService());
	}
}
