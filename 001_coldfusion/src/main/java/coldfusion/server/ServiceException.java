package coldfusion.server;

/**
 * Raised when a server service fails to start or run.
 */
public class ServiceException extends Exception {

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
