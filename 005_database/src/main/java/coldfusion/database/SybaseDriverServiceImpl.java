/*
 * Exposes the bundle's Sybase JDBC driver and two embedded-connection extension types through a
 * service interface. Callers outside the bundle pass plain Objects to test or unlock connections,
 * and can get a new driver.
 */
package coldfusion.database;

import coldfusion.osgi.services.SybaseDriverService;
import coldfusion.sql.CFDataSource;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;

import java.sql.Driver;
import java.sql.SQLException;

import macromedia.jdbc.sybase.SybaseDriver;

public class SybaseDriverServiceImpl implements SybaseDriverService {

	public boolean isInstanceOfExtEmbeddedConnection(Object obj) {
		if (obj instanceof ExtEmbeddedConnection) {
			return true;
		}
		return false;
	}

	/**
	 * Objects of any other type are ignored without error; the unlock key comes from CFDataSource.
	 */
	public void ulockExtEmbeddedConnection(Object con) throws SQLException {
		if (con instanceof ExtEmbeddedConnection) {
			((ExtEmbeddedConnection) con)
					.unlock(CFDataSource.getOEMID());
		}
	}

	public boolean isInstanceOfExtEmbeddedConnectionDB(Object o) {
		if (o instanceof com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection) { 
			return true;
	    } 
		return false;
	}

	/**
	 * With no type check here, an object of another type throws ClassCastException.
	 */
	public void unlockExtEmbeddedConnectionDB(Object o, String id) throws SQLException  {
		com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection mconn = (com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection) o;        
	    mconn.unlock(id);
	}

	public Driver getDriver() {
		return new SybaseDriver();
	}

}
