package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

/**
 * A file or resource a tag names that does not exist.
 */
public class ResourceNotFoundException extends ApplicationException {

	public ResourceNotFoundException(String resource) {
		super("The resource " + resource + " was not found.");
	}
}
