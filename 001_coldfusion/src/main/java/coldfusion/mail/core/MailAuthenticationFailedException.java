package coldfusion.mail.core;

import coldfusion.runtime.ApplicationException;

/**
 * The mail server refused the user name or password.
 */
public class MailAuthenticationFailedException extends ApplicationException {

	public MailAuthenticationFailedException(Exception cause) {
		super("The mail server refused the user name or password: " + cause.getMessage(), cause);
	}
}
