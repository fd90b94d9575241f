/*
 * Registers a DB2DriverServiceImpl as the OSGi DB2DriverService for the "db2" bundle on start. On
 * stop, it closes pooled "macromedia:db2" connections and then unregisters the service through
 * FelixUtil.
 */
package coldfusion.database;

import coldfusion.log.CFLogs;
import coldfusion.osgi.services.DB2DriverService;
import coldfusion.server.felix.FelixUtil;
import coldfusion.server.j2ee.sql.pool.JDBCManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class DB2DriverActivator implements BundleActivator {

	private ServiceRegistration serviceReg;
	private String bundleName = "db2";

	public void start(BundleContext context) {
		serviceReg = FelixUtil.startBundle(context, bundleName,
				DB2DriverService.class.getName(),
				new DB2DriverServiceImpl(), null);
	}

	public void stop(BundleContext context) {
		// Any failure while closing connections is only logged, so stopBundle still runs and
		// releases the registration.
		try {
			JDBCManager manager = JDBCManager.getInstance();
			if (manager != null)
				manager.closeConnections("macromedia:db2");
		} catch (Throwable t) {
			CFLogs.SERVER_LOG.error(t);
		}
		FelixUtil.stopBundle(bundleName, context, serviceReg);
	}

}
