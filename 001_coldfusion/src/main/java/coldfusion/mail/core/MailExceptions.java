/*
 * Groups the mail tags' error types as static nested classes, so each is built as new
 * MailExceptions.X(...) without an outer instance. Every one extends ApplicationException and is
 * therefore unchecked. Each builds its message from the values it is given, and the cause-taking
 * ones keep the cause for its stack trace.
 */
package coldfusion.mail.core;

import coldfusion.runtime.ApplicationException;

/**
 * The errors of the mail tags that need no class of their own, each a nested class.
 */
public class MailExceptions {

	public static class KeyStoreNotFoundException extends ApplicationException {
		public KeyStoreNotFoundException(String file) {
			// The file name goes into the message exactly as passed.
			super("The keystore or certificate file " + file + " was not found.");
		}
	}

	public static class InvalidCharacterEncodingException extends ApplicationException {
		public InvalidCharacterEncodingException(String charset) {
			// The charset name appears as passed, so a null shows as the word null.
			super("The character encoding " + charset + " is not supported.");
		}
	}

	public static class InvalidSignAttributesException extends ApplicationException {
		public InvalidSignAttributesException() {
			super("To sign a mail with a keystore, keystorepassword is required.");
		}
	}

	public static class MultipartException extends ApplicationException {
		public MultipartException() {
			super("A multipart mail needs cfmailpart tags for its parts.");
		}
	}

	public static class InvalidIDNAVersionException extends ApplicationException {
		public InvalidIDNAVersionException() {
			super("The IDNA version must be 2003 or 2008.");
		}
	}

	public static class PopTagException extends ApplicationException {
		public PopTagException(Exception cause) {
			// The cause's message is appended; a cause with no message shows as null.
			super("An error occurred while processing the cfpop tag: " + cause.getMessage(), cause);
		}
	}

	public static class InvalidStartRowException extends ApplicationException {
		public InvalidStartRowException(int startRow, int rows) {
			// Example: (5, 3) gives 'The start row 5 is greater than the number of messages, 3.'
			super("The start row " + startRow + " is greater than the number of messages, " + rows + ".");
		}
	}

	public static class EmptyAttributeException extends ApplicationException {
		public EmptyAttributeException(String attribute) {
			super("The attribute " + attribute + " must not be empty.");
		}
	}

	public static class InvalidConnectionException extends ApplicationException {
		/**
		 * For a connection name that is not open; ClosedConnectionException below covers one that
		 * has been closed.
		 */
		public InvalidConnectionException(String action, String connection) {
			super("The action " + action + " names the connection " + connection + ", which is not open.");
		}
	}

	public static class ClosedConnectionException extends ApplicationException {
		public ClosedConnectionException(String action, String connection) {
			super("The action " + action + " names the connection " + connection + ", which is closed.");
		}
	}

	public static class IMapTagException extends ApplicationException {
		public IMapTagException(Exception cause, String action) {
			// The action is named before the cause's message, so the text shows which cfimap
			// action failed.
			super("An error occurred in the cfimap action " + action + ": " + cause.getMessage(), cause);
		}
	}

	public static class RecipientCertificateException extends ApplicationException {
		public RecipientCertificateException() {
			super("To encrypt a mail, recipientcert is required.");
		}
	}

	public static class UnrecoverablePublicKeyException extends ApplicationException {
		public UnrecoverablePublicKeyException(String msg) {
			// Takes the whole message as given, unlike the constructor below, which builds it from
			// a cause.
			super(msg);
		}

		public UnrecoverablePublicKeyException(Exception cause) {
			super("The public key could not be read from the certificate: " + cause.getMessage(), cause);
		}
	}

	public static class MailEncryptionException extends ApplicationException {
		public MailEncryptionException(Exception cause) {
			super("The mail could not be encrypted: " + cause.getMessage(), cause);
		}
	}

	public static class UnsupportedAlgorithmException extends ApplicationException {
		public UnsupportedAlgorithmException(String algorithm) {
			super("The encryption algorithm " + algorithm + " is not supported.");
		}
	}

	public static class KeyNotFoundException extends ApplicationException {
		public KeyNotFoundException(String alias) {
			super("No key with the alias " + alias + " was found in the keystore.");
		}
	}

	public static class UnrecoverablePrivateKeyException extends ApplicationException {
		public UnrecoverablePrivateKeyException(Exception cause) {
			super("The private key could not be read: " + cause.getMessage(), cause);
		}
	}

	public static class MailSignException extends ApplicationException {
		public MailSignException(Exception cause) {
			super("The mail could not be signed: " + cause.getMessage(), cause);
		}
	}

	public static class InvalidKeystoreException extends ApplicationException {
		/**
		 * Accepts any Throwable, not only an Exception, as its cause.
		 */
		public InvalidKeystoreException(Throwable cause) {
			super("The keystore could not be read: " + cause.getMessage(), cause);
		}
	}
}
