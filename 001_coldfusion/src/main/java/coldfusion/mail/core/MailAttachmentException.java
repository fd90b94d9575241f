package coldfusion.mail.core;

import coldfusion.runtime.ApplicationException;

/**
 * The attachment could not be added to the mail.
 */
public class MailAttachmentException extends ApplicationException {

	public MailAttachmentException(Exception cause) {
		super("The attachment could not be added to the mail: " + cause.getMessage(), cause);
	}
}
