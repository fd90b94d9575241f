/*
 * Static registry of the server's services, which tags and other services reach through these
 * getters.
 */
package coldfusion.server;

/**
 * Holds the server's services; the start sets them.
 */
public class ServiceFactory {

	/**
	 * The mail spool, runtime and .NET services stay null until Main.start sets them, so a call
	 * before then gets null.
	 */
	private static MailSpoolService mailSpoolService;
	/**
	 * The license, logging and store services are built when the class loads and have no setter.
	 */
	private static LicenseService licenseService = new LicenseService();
	private static LoggingService loggingService = new LoggingService();
	private static StoreService storeService = new StoreService();
	private static RuntimeService runtimeService;
	private static DotNetService dotNetService;

	public static MailSpoolService getMailSpoolService() {
		return mailSpoolService;
	}

	public static void setMailSpoolService(MailSpoolService service) {
		mailSpoolService = service;
	}

	public static LicenseService getLicenseService() {
		return licenseService;
	}

	public static LoggingService getLoggingService() {
		return loggingService;
	}

	/**
	 * The create flag is ignored; the one shared instance is returned.
	 */
	public static StoreService getStoreService(boolean create) {
		return storeService;
	}

	public static RuntimeService getRuntimeService() {
		return runtimeService;
	}

	public static void setRuntimeService(RuntimeService service) {
		runtimeService = service;
	}

	public static DotNetService getDotNetService() {
		return dotNetService;
	}

	public static void setDotNetService(DotNetService service) {
		dotNetService = service;
	}
}
