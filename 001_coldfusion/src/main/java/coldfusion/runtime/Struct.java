package coldfusion.runtime;

import java.util.TreeMap;

/**
 * A CFML struct: a map whose keys match without regard to case.
 */
public class Struct extends TreeMap<String, Object> {

	public Struct() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
