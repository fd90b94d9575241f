/*
 * Implements SequeLinkDriverService by passing work to vendor extension types: checking for and
 * unlocking two kinds of embedded connection, setting an OEM id on connections that support it,
 * and creating a SequeLink JDBC driver. Callers pass plain Object or Connection references, and
 * each method tests or casts them to the vendor types itself.
 */
package coldfusion.database.sequelink;

import coldfusion.osgi.services.SequeLinkDriverService;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.sql.Driver;
import java.sql.SQLException;

public class SequeLinkDriverServiceImpl implements SequeLinkDriverService{

	public boolean isInstanceOfExtEmbeddedConnection(final Object obj){
		
		if (obj instanceof com.ddtek.jdbc.extensions.ExtEmbeddedConnection)
    		return true;
    	else 
    		return false;
	}
	

	public void ulockExtEmbeddedConnection(Object con) throws SQLException {
		// Objects of any other type are ignored without error.
		if (con instanceof com.ddtek.jdbc.extensions.ExtEmbeddedConnection)
		{
			com.ddtek.jdbc.extensions.ExtEmbeddedConnection mconn = (com.ddtek.jdbc.extensions.ExtEmbeddedConnection)con;
			mconn.unlock(coldfusion.sql.CFDataSource.getOEMID());
		}
	}
	
	public boolean isInstanceOfExtEmbeddedConnectionDB(final Object o){
		if (o instanceof com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection)
			return true;
		else 
			return false;
	}
	
	public void unlockExtEmbeddedConnectionDB(Object o,String id)throws SQLException {
		// This cast has no type check, so a non-matching object throws ClassCastException; test it
		// with isInstanceOfExtEmbeddedConnectionDB first.
		com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection mconn = (com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection)o;
		mconn.unlock(id);
	}

	public void setOemId(final String id,final java.sql.Connection conn)
			throws SQLException {
		if (conn instanceof com.merant.SlExtensionInterface) {
			final com.merant.SlExtensionInterface mconn = (com.merant.SlExtensionInterface)conn;
		// With a security manager installed, the call runs inside doPrivileged so this code's
		// permissions apply, not the caller's.
		if (System.getSecurityManager()==null)
			mconn.setOemId(id);
		else {
        	 try {
        		    AccessController.doPrivileged (
        		        new PrivilegedExceptionAction() {
        		          public Object run () throws Exception {
        		        	  mconn.setOemId(id);
        		        	  return null;
        		          }
        		    });
        	  }
        	  catch (java.security.PrivilegedActionException ex) {
        		  	    	  
        		  // Unwraps the exception thrown inside run and rethrows it, treating any
        		  // non-runtime cause as SQLException.
        		  Exception e = ex.getException();
        		  if (e instanceof RuntimeException)
        			  throw (RuntimeException)e;
        		  else 
        			  throw (SQLException)e;
        	  }
        
           }
		}
	}
   /**
    * Returns a new driver instance on every call.
    */
   public Driver getDriver(){
	   return new macromedia.jdbc.sequelink.SequeLinkDriver();
   }
}
