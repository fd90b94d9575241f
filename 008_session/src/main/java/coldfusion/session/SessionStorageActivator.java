/*
 * OSGi bundle activator that registers a SessionStorageServiceImpl under the SessionStorageService
 * interface name on start and, on stop, passes its bundle name and registration to
 * FelixUtil.stopBundle.
 */
package coldfusion.session;

import coldfusion.osgi.services.SessionStorageService;
import coldfusion.runtime.session.SessionStorage;
import coldfusion.server.felix.FelixUtil;
import coldfusion.session.external.SessionStorageServiceImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class SessionStorageActivator implements BundleActivator {

	private ServiceRegistration serviceReg;
	private String bundleName = "redissessionstorage";

	public void start(BundleContext context) {
		try {
			Class<SessionStorage> clazz = SessionStorage.class;
			serviceReg = context
					.registerService(
							SessionStorageService.class
									.getName(),
							new SessionStorageServiceImpl(), null);
		} catch (Throwable e) {
			// A failed registration is only printed, leaving serviceReg null for stop.
			e.printStackTrace();
		}
	}

	public void stop(BundleContext context) {
		FelixUtil.stopBundle(bundleName, context, serviceReg);
	}

}
