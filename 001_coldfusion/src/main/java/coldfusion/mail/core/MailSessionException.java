/*
 * Wraps a mail failure as an unchecked application error.
 */
package coldfusion.mail.core;

import coldfusion.runtime.ApplicationException;

/**
 * The mail session failed.
 */
public class MailSessionException extends ApplicationException {

	/**
	 * Appends the cause's message and keeps the cause.
	 */
	public MailSessionException(Exception cause) {
		super("The mail session failed: " + cause.getMessage(), cause);
	}
}
