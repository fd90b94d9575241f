package coldfusion.monitor.beans;

import java.io.Serializable;

/**
 * One attribute of a tag as the monitor records it: name and value.
 */
public class TagAttribute implements Serializable {

	private final String name;
	private final String value;

	public TagAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
