package coldfusion.runtime;

/**
 * An error in the application's use of a tag or function; unchecked, as CFML errors are.
 */
public class ApplicationException extends RuntimeException {

	public ApplicationException() {
		super();
	}

	public ApplicationException(String msg) {
		super(msg);
	}

	public ApplicationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
