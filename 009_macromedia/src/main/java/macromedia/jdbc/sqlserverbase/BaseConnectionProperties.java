package macromedia.jdbc.sqlserverbase;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import org.ietf.jgss.GSSCredential;

/**
 * The options of one connection, from the URL and the Properties given to
 * the driver. Names are case-insensitive (they are kept in upper case).
 */
public class BaseConnectionProperties
{
    private final Properties properties = new Properties();

    public BaseConnectionProperties()
    {
    }

    /**
     * The options in info; a value that is not a String (a GSSCredential)
     * is kept as it is.
     */
    public BaseConnectionProperties(Properties info)
    {
        if (info != null) {
            for (Map.Entry<Object, Object> e : info.entrySet()) {
                properties.put(e.getKey().toString().toUpperCase(), e.getValue());
            }
        }
    }

    public String get(String name)
    {
        Object value = properties.get(name.toUpperCase());
        return (value instanceof String) ? (String) value : null;
    }

    public String getProperty(String name, String defaultValue)
    {
        String value = get(name);
        return (value == null) ? defaultValue : value;
    }

    public void put(String name, String value)
    {
        if (value == null) {
            properties.remove(name.toUpperCase());
        } else {
            properties.put(name.toUpperCase(), value);
        }
    }

    public Enumeration propertyNames()
    {
        return properties.keys();
    }

    /** All options, with upper-case names (the socket options are read from it). */
    public Properties getProperties()
    {
        return properties;
    }

    public BaseConnectionProperties copy()
    {
        return new BaseConnectionProperties(properties);
    }

    public char[] getUserChars()
    {
        String user = get("user");
        return (user == null) ? null : user.toCharArray();
    }

    public char[] getPassword()
    {
        String password = get("password");
        return (password == null) ? null : password.toCharArray();
    }

    /** A GSSCredential handed in the connection Properties under name. */
    public GSSCredential getCredential(String name)
    {
        Object value = properties.get(name.toUpperCase());
        return (value instanceof GSSCredential) ? (GSSCredential) value : null;
    }

    /** True when the packets sent are traced (option packetTrace). */
    public boolean getPacketWriterMode()
    {
        return Boolean.parseBoolean(get("packetTrace"));
    }

    public boolean getEnableBulkLoad()
    {
        return Boolean.parseBoolean(get("enableBulkLoad"));
    }

    public int getBulkLoadBatchSize()
    {
        return Integer.parseInt(getProperty("bulkLoadBatchSize", "1000"));
    }
}
