package macromedia.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A properties file read from the classpath, next to a class (a name without a leading '/' is
 * looked up in that class's package).
 */
public class PropertiesResource
{
    private final Class<?> owner;
    private final String name;

    public PropertiesResource(Class<?> owner, String name)
    {
        this.owner = owner;
        this.name = name;
    }

    /** The file's properties; empty when there is no such file. */
    public Properties getAsProperties() throws IOException
    {
        Properties props = new Properties();
        try (InputStream in = owner.getResourceAsStream(name))
        {
            if (in != null)
                props.load(in);
        }
        return props;
    }
}
