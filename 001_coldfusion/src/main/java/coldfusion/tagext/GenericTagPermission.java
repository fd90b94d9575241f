package coldfusion.tagext;

import java.security.BasicPermission;

/**
 * The permission to use a tag, named by the tag (e.g. "cfmail").
 */
public class GenericTagPermission extends BasicPermission {

	public GenericTagPermission(String tagName) {
		super(tagName);
	}
}
