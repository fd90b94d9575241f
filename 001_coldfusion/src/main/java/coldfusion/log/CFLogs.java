/*
 * Two shared loggers, created once at class load, for server and security messages.
 */
package coldfusion.log;

/**
 * The server's standard logs.
 */
public class CFLogs {

	public static final Logger SERVER_LOG = new Logger("coldfusion.server");
	public static final Logger SECURITY_LOG = new Logger("coldfusion.security");
}
