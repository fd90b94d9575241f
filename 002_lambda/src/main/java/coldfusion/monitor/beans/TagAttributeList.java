package coldfusion.monitor.beans;

import java.util.ArrayList;

/**
 * The attributes (name, value) a monitored tag or service call is shown with.
 */
public class TagAttributeList extends ArrayList<String[]> {

	public TagAttributeList(String name, String value) {
		add(new String[] { name, value });
	}
}
