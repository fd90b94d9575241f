/*
 * OSGi bundle activator whose start does nothing and whose stop shuts down the .NET service
 * registered with ServiceFactory, clears that registration, then stops the "dotnet" bundle through
 * FelixUtil.
 */
package coldfusion.runtime.dotnet.activate;

import coldfusion.log.CFLogs;
import coldfusion.server.DotNetService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator 
implements BundleActivator
{
  private ServiceRegistration serviceReg;

  public void start(BundleContext context)
  {
  }

  public void stop(BundleContext context)
  {
    DotNetService dotNetService = ServiceFactory.getDotNetService();
    if (dotNetService != null)
    {
      try
      {
        dotNetService.stop();
      }
      catch (Throwable t)
      {
        // Any failure from stop is only logged, so the service is still cleared and the bundle
        // still stopped.
        CFLogs.SERVER_LOG.error(t);
      }
      ServiceFactory.setDotNetService(null);
    }
    // Runs even when no .NET service was registered.
    FelixUtil.stopBundle("dotnet", context, this.serviceReg);
  }
}
