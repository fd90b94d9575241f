package coldfusion.mail.core;

import coldfusion.runtime.ApplicationException;

/**
 * The header could not be added to the mail.
 */
public class MailHeaderException extends ApplicationException {

	public MailHeaderException(Exception cause) {
		super("The header could not be added to the mail: " + cause.getMessage(), cause);
	}
}
