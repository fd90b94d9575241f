package coldfusion.server;

/**
 * Raised when a server service fails to start or run.
 */
public class ServiceException extends Exception {

	public ServiceException(String msg) {
		super(msg);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
