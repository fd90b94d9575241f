package coldfusion.tagext.net;

import java.util.HashMap;

/**
 * A mail tag that takes filters (cfpopfilter, cfimapfilter): name, and value or from/to.
 */
public interface MailFilterable {

	void addFilter(String name, HashMap<String, Object> values);
}
