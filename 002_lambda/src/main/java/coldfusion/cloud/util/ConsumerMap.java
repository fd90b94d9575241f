package coldfusion.cloud.util;

import java.util.TreeMap;

/**
 * The settings an object of type T takes from a CFML struct: for each key (matched without regard to
 * case, as CFML matches keys) the validators of its value and what puts the value into the object.
 */
public class ConsumerMap<T> extends TreeMap<String, ConsumerValidator<T>> {

	public ConsumerMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
