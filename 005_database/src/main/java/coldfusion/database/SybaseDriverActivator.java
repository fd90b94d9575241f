/*
 * Registers a Sybase driver service with the OSGi framework when the bundle starts, and on stop
 * closes the pool's Sybase connections before unregistering. The registration kept from start is
 * what stop withdraws.
 */
package coldfusion.database;

import coldfusion.log.CFLogs;
import coldfusion.osgi.services.SybaseDriverService;
import coldfusion.server.felix.FelixUtil;
import coldfusion.server.j2ee.sql.pool.JDBCManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class SybaseDriverActivator implements BundleActivator {

	private ServiceRegistration serviceReg;
	private String bundleName = "sybase";

	public void start(BundleContext context) {
		serviceReg = FelixUtil.startBundle(context, bundleName,
				SybaseDriverService.class.getName(),
				new SybaseDriverServiceImpl(), null);
	}

	public void stop(BundleContext context) {
		// Any error here is logged and swallowed, so stopBundle below still runs.
		try {
			JDBCManager jdbcManager = JDBCManager.getInstance();
			if (jdbcManager != null) {
				jdbcManager.closeConnections("macromedia:sybase");
			}
		} catch (Throwable t) {
			CFLogs.SERVER_LOG.error(t);
		}
		FelixUtil.stopBundle(bundleName, context, serviceReg);
	}

}
