package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

/**
 * A failure while writing a tag's output.
 */
public class OutputException extends ApplicationException {

	public OutputException(Exception cause) {
		super("An error occurred while writing the tag's output: " + cause.getMessage(), cause);
	}
}
