package macromedia.jdbc.sqlserverbase;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A resource that can be closed and whose associated resources can be
 * released.
 */
public interface ResourceHandle
{
	public static String footprint = "$Revision: #2 $";

	/**
	 * Close the resource.
	 */
	public void close() throws IOException;
	/**
	 * Free the resources associated with this handle.
	 */
	public void releaseResources() throws SQLException;
}
