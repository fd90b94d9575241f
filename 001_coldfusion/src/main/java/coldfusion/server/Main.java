package coldfusion.server;

import coldfusion.mail.MailSpooler;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.dotnet.DotNetServiceImpl;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Starts the server: its services, the OSGi framework that runs the bundles' activators, and the web
 * container that serves the JSP pages holding the tags. Settings are system properties:
 * coldfusion.http.host (127.0.0.1), coldfusion.http.port (8500; 0 takes a free port),
 * coldfusion.webroot (001_coldfusion/src/main/webapp), coldfusion.root (target/cfroot) and
 * coldfusion.mail.config (001_coldfusion/config/mail.properties).
 */
public class Main {

	/** The servlet context attribute that holds the framework's BundleContext. */
	public static final String BUNDLE_CONTEXT = "coldfusion.osgi.BundleContext";

	private final Felix felix;
	private final Tomcat tomcat;

	private Main(Felix felix, Tomcat tomcat) {
		this.felix = felix;
		this.tomcat = tomcat;
	}

	public static Main start() throws Exception {
		String root = new File(System.getProperty("coldfusion.root", "target/cfroot")).getAbsolutePath();
		new File(root).mkdirs();

		ServiceFactory.setRuntimeService(new RuntimeServiceImpl());
		MailSpooler spooler = new MailSpooler(
				new File(System.getProperty("coldfusion.mail.config", "001_coldfusion/config/mail.properties")), root);
		spooler.setEnableWatch(true);
		spooler.start();
		ServiceFactory.setMailSpoolService(spooler);
		ServiceFactory.setDotNetService(new DotNetServiceImpl());

		Map<String, Object> config = new HashMap<String, Object>();
		config.put(Constants.FRAMEWORK_STORAGE, root + "/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("felix.service.urlhandlers", "false");
		config.put("felix.systembundle.activators", Arrays.<BundleActivator>asList(
				new coldfusion.aws.lambda.Activator(),
				new coldfusion.database.DB2DriverActivator(),
				new coldfusion.database.SybaseDriverActivator(),
				new coldfusion.database.sequelink.SequeLinkDriverActivator(),
				new coldfusion.runtime.dotnet.activate.Activator(),
				new coldfusion.session.SessionStorageActivator()));
		Felix felix = new Felix(config);
		felix.start();

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(root + "/tomcat");
		tomcat.setPort(Integer.getInteger("coldfusion.http.port", 8500));
		tomcat.getConnector().setProperty("address", System.getProperty("coldfusion.http.host", "127.0.0.1"));
		Context context = tomcat.addWebapp("",
				new File(System.getProperty("coldfusion.webroot", "001_coldfusion/src/main/webapp")).getAbsolutePath());
		// a fresh tag handler for each use, released after it, as the CFML tags expect (no tag pooling)
		context.addLifecycleListener(event -> {
			if (org.apache.catalina.Lifecycle.CONFIGURE_START_EVENT.equals(event.getType()))
				((org.apache.catalina.Wrapper) context.findChild("jsp")).addInitParameter("enablePooling", "false");
		});
		tomcat.start();
		context.getServletContext().setAttribute(BUNDLE_CONTEXT, felix.getBundleContext());
		return new Main(felix, tomcat);
	}

	public BundleContext getBundleContext() {
		return felix.getBundleContext();
	}

	public int getHttpPort() {
		return tomcat.getConnector().getLocalPort();
	}

	/** Stops the web container, then the framework, so that each bundle's stop runs. */
	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		felix.stop();
		felix.waitForStop(10000);
	}

	public static void main(String[] args) throws Exception {
		final Main main = start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					main.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		System.out.println("Server started on port " + main.getHttpPort());
		main.tomcat.getServer().await();
	}
}
