package coldfusion.server;

import java.util.Map;

/**
 * The runtime's settings.
 */
public interface RuntimeService {

	/** Virtual path to physical path. */
	Map getMappings();

	boolean getSessionStorageSSLEnabled();
}
