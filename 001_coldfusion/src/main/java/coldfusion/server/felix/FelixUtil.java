/*
 * Registers a bundle's service with the OSGi framework and later unregisters it, logging each step
 * to the server log; the registration that startBundle returns is what stopBundle expects back.
 */
package coldfusion.server.felix;

import coldfusion.log.CFLogs;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers and unregisters the services of the server's bundles.
 */
public class FelixUtil {

	public static ServiceRegistration startBundle(BundleContext context, String bundleName,
			String serviceClassName, Object service, Dictionary props) {
		ServiceRegistration reg = context.registerService(serviceClassName, service, props);
		CFLogs.SERVER_LOG.info("Bundle " + bundleName + " registered " + serviceClassName);
		return reg;
	}

	public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration reg) {
		if (reg != null) {
			// Tolerates a null registration and one already unregistered (the framework's
			// IllegalStateException), so stopping twice only logs again.
			try {
				reg.unregister();
			} catch (IllegalStateException alreadyGone) {
				// unregistered before
			}
		}
		CFLogs.SERVER_LOG.info("Bundle " + bundleName + " stopped");
	}
}
