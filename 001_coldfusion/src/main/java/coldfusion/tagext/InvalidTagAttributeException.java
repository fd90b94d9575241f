package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

/**
 * A tag attribute that is missing or has a value the tag cannot use.
 */
public class InvalidTagAttributeException extends ApplicationException {

	public InvalidTagAttributeException(String tag, String attribute, String value) {
		super("Attribute validation error for tag " + tag + ": the value of the attribute " + attribute
				+ ", which is currently " + (value == null ? "missing" : "\"" + value + "\"") + ", is invalid.");
	}
}
