package coldfusion.mail.core;

import coldfusion.runtime.ApplicationException;

/**
 * An attachment value that cannot be turned into MIME content.
 */
public class UnsupportedMimeAttachException extends ApplicationException {

	public UnsupportedMimeAttachException(String attribute) {
		super("The value of the attribute " + attribute + " cannot be attached to the mail.");
	}
}
