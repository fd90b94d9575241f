package coldfusion.runtime;

import java.util.Map;
import java.util.TreeMap;

/**
 * A CFML struct: a map whose keys match without regard to case.
 */
public class Struct extends TreeMap<String, Object> {

	public Struct() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	public Struct(Map<String, ?> map) {
		this();
		putAll(map);
	}
}
