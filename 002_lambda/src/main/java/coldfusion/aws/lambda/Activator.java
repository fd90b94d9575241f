/*
 * Registers an AwsLambdaServiceImpl as the OSGi AwsLambdaService when the bundle starts, and hands
 * the saved registration to FelixUtil.stopBundle on stop.
 */
package coldfusion.aws.lambda;

import coldfusion.osgi.services.AwsLambdaService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	private ServiceRegistration serviceReg;

	public void start(BundleContext context) {
		try{
			// Any failure is only printed, so serviceReg stays null and stop then passes null
			// along.
			serviceReg = context.registerService(AwsLambdaService.class.getName(),new AwsLambdaServiceImpl(),null);
		}catch(Throwable e) {
			e.printStackTrace();
		}
	}

	public void stop(BundleContext context) {
		FelixUtil.stopBundle("awslambda",context,serviceReg);

	}


}
