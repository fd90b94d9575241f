package coldfusion.cloud.exception;

import coldfusion.runtime.ApplicationException;

/**
 * A credential or configuration that cannot be used.
 */
public class ValidationException extends ApplicationException {

	public ValidationException(String msg) {
		super(msg);
	}
}
