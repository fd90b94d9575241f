/*
 * Registers a SequeLinkDriverServiceImpl as an OSGi service when the bundle starts and keeps the
 * registration for stop. On stop, it closes pooled connections under "jdbc:sequelink" and then
 * unregisters the service.
 */
package coldfusion.database.sequelink;

import coldfusion.log.CFLogs;
import coldfusion.osgi.services.SequeLinkDriverService;
import coldfusion.server.felix.FelixUtil;
import coldfusion.server.j2ee.sql.pool.JDBCManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class SequeLinkDriverActivator implements BundleActivator{
	
		private ServiceRegistration serviceReg;
		private String bundleName = "odbc";

		public void start(BundleContext context) {
			serviceReg = FelixUtil.startBundle(context, bundleName, SequeLinkDriverService.class.getName(), new SequeLinkDriverServiceImpl(),null);
		}

		public void stop(BundleContext context) {
			// Any failure while closing connections is only logged, so the bundle is still stopped
			// afterward.
			try {
				JDBCManager manager = JDBCManager.getInstance();
				if (manager != null)
					manager.closeConnections("jdbc:sequelink");
			}catch (Throwable t) {
				CFLogs.SERVER_LOG.error(t);
			}
			FelixUtil.stopBundle(bundleName, context, serviceReg);
		}

}
