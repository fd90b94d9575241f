package macromedia.jdbc.sqlserverbase;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Driver specific class loading.
 */

public class ConnectionFactory {
    
    private static String footprint = "$Revision: #4 $";
    
    public static BaseClassCreator classCreator = null;
    
	// static initialization: pick the class creator unless finalizers are switched off
    static {
	String sValue = getSystemProperty("DDTEK.includeFinalizers");
	boolean builtForJ7 = true;
	if (sValue != null &&
            sValue.equalsIgnoreCase("FALSE"))
        builtForJ7 = false;

    if (builtForJ7)
	    classCreator = new FinalizingClassCreator();
	else 
	    classCreator = new DefaultClassCreator();
    }
    
    /**
     * Reads a system property in a privileged block; returns null on failure.
     */
    private static String getSystemProperty(final String propertyName) {
        try {
            return (String)AccessController.doPrivileged(
                new PrivilegedAction() {
                    @Override
                    public Object run() {
                        return System.getProperty(propertyName);
                    }
                }
            );
        } catch (Throwable t) {
            return null; 
        } 
    }

    /**
     * Extract the Driver name from the class name.
     */
	protected static String extractDriverName(BaseDriver caller) {
	    return extractSegment(caller.toString(), "Driver");
	}
    
    /**
     * Custom class creation and connection for all our drivers.
     */
	protected static BaseConnection connectForDriver(BaseDriver caller) {
        return connect(extractDriverName(caller));
    }
    
    /**	
     * Connect to our driver implementation.
     */	
	public static BaseConnection
    connect(String driverName) {
        BaseConnection connection = classCreator.newConnection();
        connection.implConnection = createImplConnection(driverName);
        connection.driverName = driverName;
        return connection;
    } 
    
    /**
     * Dynamic implementation of the connection creator.
     */
    public static ConnectionBase
	createImplConnection(String driverName) {
        ConnectionBase cbimpl = null;
        try {
            cbimpl = (ConnectionBase)
                Class.forName("macromedia.jdbc." + driverName.toLowerCase() + "." + 
				driverName + "ImplConnection").newInstance();
        } catch (Exception e) { }
        return cbimpl;
    }

    /**
     * Dynamic implementation of the URL parser. Falls back to the generic
     * parser when no driver specific one exists.
     */
    public static BaseURLParser
	createUrlParser(String driverName) {
		BaseURLParser parser = null;
        try {
            parser = (BaseURLParser)
                Class.forName("macromedia.jdbc." + driverName.toLowerCase() + "." + 
				driverName + "URLParser").newInstance();
        } catch (ClassNotFoundException e) {
			parser = new BaseURLParserConnectDrivers();
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
        return parser;
    }
    
    /**
     * Extract a segment from a class name.
     */
    public static String
    extractSegment(String originalString, String endMarker) {
    	int i = 0, j = 0, k = 0;
    	for (; (i = originalString.indexOf(".", j + 1)) != -1;  j = i);
    	j++;
    	return originalString.substring(j, originalString.indexOf(endMarker, j));
    } // extractSegment

    /**
     * Helper method for checking if this drivers class name is in the sun.* 
     * packages.
     */
    public static boolean isSunSql() { 
        String packageName = "macromedia";	
        if (packageName.indexOf("sun.sql") != -1) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Helper method for checking if this drivers class name is NOT in the sun.* 
     * packages.
     */
    public static boolean isNotSunSql() { 
        String packageName = "macromedia";	
        if (packageName.indexOf("sun.sql") != -1) {
            return false;
        } else {
            return true;
        }
    }

}
