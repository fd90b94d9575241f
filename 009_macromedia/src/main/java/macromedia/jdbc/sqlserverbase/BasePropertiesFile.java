package macromedia.jdbc.sqlserverbase;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the driver's properties files (connectjdbc.properties) from the
 * class path; a file that is not there has no properties.
 */
public class BasePropertiesFile
{
    private final Map<String, Properties> files = new HashMap<String, Properties>();

    public boolean exists(String fileName)
    {
        return BasePropertiesFile.class.getClassLoader().getResource(fileName) != null;
    }

    public String getProperty(String fileName, String key)
    {
        return load(fileName).getProperty(key);
    }

    private Properties load(String fileName)
    {
        Properties p = files.get(fileName);
        if (p == null) {
            p = new Properties();
            try (InputStream in = BasePropertiesFile.class.getClassLoader().getResourceAsStream(fileName)) {
                if (in != null) {
                    p.load(in);
                }
            }
            catch (java.io.IOException e) {
                // an unreadable file has no properties
            }
            files.put(fileName, p);
        }
        return p;
    }
}
