package coldfusion.osgi.services;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;

/**
 * The SequeLink driver bundle's service: hands out the driver and unlocks its embedded connections.
 */
public interface SequeLinkDriverService {

	public boolean isInstanceOfExtEmbeddedConnection(Object obj);

	public void ulockExtEmbeddedConnection(Object con) throws SQLException;

	public boolean isInstanceOfExtEmbeddedConnectionDB(Object o);

	public void unlockExtEmbeddedConnectionDB(Object o, String id) throws SQLException;

	public void setOemId(String id, Connection conn) throws SQLException;

	public Driver getDriver();
}
