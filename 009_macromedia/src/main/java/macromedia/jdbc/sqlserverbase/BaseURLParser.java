package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Reads a driver URL into connection options. ConnectionFactory.createUrlParser
 * loads macromedia.jdbc.<driver>.<Driver>URLParser when a driver has one, else
 * BaseURLParserConnectDrivers.
 */
public abstract class BaseURLParser
{
    /**
     * Puts the options of url into properties; false when url is not a URL of
     * the given driver name (for which properties are left as they were).
     */
    public abstract boolean parse(String url, String driverName, BaseConnectionProperties properties)
        throws SQLException;
}
