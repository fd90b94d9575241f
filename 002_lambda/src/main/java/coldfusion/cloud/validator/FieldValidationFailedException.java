package coldfusion.cloud.validator;

import coldfusion.runtime.ApplicationException;

/**
 * A setting's value that breaks its rule or has the wrong type.
 */
public class FieldValidationFailedException extends ApplicationException {

	public FieldValidationFailedException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
