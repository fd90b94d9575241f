/*
 * Lets java.sql.DriverManager open SQL Server connections through this driver. Every entry point
 * first runs parse, which derives a driver name from the concrete subclass, asks ConnectionFactory
 * for that driver's URL parser and lets it fill a property set. connect starts that property set
 * from the caller's Properties, then gets a connection from ConnectionFactory and initializes it
 * with those properties. acceptsURL and getPropertyInfo run the same parse and only report its
 * outcome. The version numbers are read through BaseDatabaseMetaData.readIntProperty.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import macromedia.sqlserverutil.Checks;

/**
 * The java.sql.Driver of the drivers (SQLServerDriver extends it): the
 * driver name comes from the subclass's name, the URL parser from
 * ConnectionFactory.
 */
public abstract class BaseDriver implements java.sql.Driver
{
    /**
     * A connection for url (null when url is not this driver's); the URL's
     * options take precedence over those in info.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        // The caller's Properties are the starting set, and parse writes the URL's options into
        // this same object.
        BaseConnectionProperties properties = new BaseConnectionProperties(info);
        // Returning null for a URL this driver does not handle follows the java.sql.Driver
        // contract, so DriverManager goes on to the next registered driver.
        if (!parse(url, properties)) {
            return null;
        }
        // The connection is created empty and only becomes usable after initialize has received
        // the parsed properties, an exception generator and a fresh Checks.
        BaseConnection connection = ConnectionFactory.connectForDriver(this);
        connection.initialize(properties, ConnectionFactory.classCreator.newExceptions(null), new Checks());
        return connection;
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        // The property set is thrown away; only whether the parser accepted the URL matters here.
        return parse(url, new BaseConnectionProperties());
    }

    /**
     * The options the URL and info give, with their values.
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        BaseConnectionProperties properties = new BaseConnectionProperties(info);
        if (!parse(url, properties)) {
            // A URL this driver does not handle gives an empty array, not null.
            return new DriverPropertyInfo[0];
        }
        java.util.List<DriverPropertyInfo> list = new java.util.ArrayList<DriverPropertyInfo>();
        for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            list.add(new DriverPropertyInfo(name, properties.get(name)));
        }
        return list.toArray(new DriverPropertyInfo[list.size()]);
    }

    @Override
    public int getMajorVersion()
    {
        // The major and minor versions come from named properties read through
        // BaseDatabaseMetaData.
        return BaseDatabaseMetaData.readIntProperty("driverMajorVersion", this);
    }

    @Override
    public int getMinorVersion()
    {
        return BaseDatabaseMetaData.readIntProperty("driverMinorVersion", this);
    }

    @Override
    public boolean jdbcCompliant()
    {
        return true;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        // JDBC allows this exception when a driver does not log through java.util.logging.
        throw new SQLFeatureNotSupportedException("java.util.logging is not used by this driver");
    }

    /**
     * A new parser is created on each call. When ConnectionFactory has no parser for the derived
     * name, the result is false, so that driver accepts no URL.
     */
    private boolean parse(String url, BaseConnectionProperties properties) throws SQLException
    {
        String driverName = ConnectionFactory.extractDriverName(this);
        BaseURLParser parser = ConnectionFactory.createUrlParser(driverName);
        return parser != null && parser.parse(url, driverName, properties);
    }
}
