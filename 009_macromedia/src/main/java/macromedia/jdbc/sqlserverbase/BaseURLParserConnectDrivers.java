/*
 * Checks the driver prefix ignoring case, splits the rest at the first semicolon into a server
 * part and an options part, and puts the port, the server name and each name=value option into
 * properties.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The URL parser of the drivers:
 * jdbc:macromedia:<driver>://host[\instance][:port][;name=value]...
 * gives serverName (host, with its \instance), portNumber and each named option.
 */
public class BaseURLParserConnectDrivers extends BaseURLParser
{
    @Override
    public boolean parse(String url, String driverName, BaseConnectionProperties properties)
        throws SQLException
    {
        if (url == null || driverName == null) {
            return false;
        }
        String prefix = "jdbc:macromedia:" + driverName.toLowerCase() + ":";
        if (!url.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return false;
        }
        String rest = url.substring(prefix.length());
        int semi = rest.indexOf(';');
        // Only the first semicolon splits: "//db\inst:1433;user=a;pwd=b" gives server
        // "//db\inst:1433" and options "user=a;pwd=b".
        String server = (semi == -1) ? rest : rest.substring(0, semi);
        String options = (semi == -1) ? "" : rest.substring(semi + 1);
        // An empty server part, as in a URL that ends right after the prefix or has ';' next, sets
        // neither serverName nor portNumber.
        if (server.length() > 0) {
            if (!server.startsWith("//")) {
                return false;
            }
            server = server.substring(2);
            // The port is whatever follows the last colon, unchecked: "db\inst:1433" gives
            // portNumber "1433" and serverName "db\inst".
            int colon = server.lastIndexOf(':');
            if (colon != -1) {
                properties.put("portNumber", server.substring(colon + 1));
                server = server.substring(0, colon);
            }
            if (server.length() > 0) {
                properties.put("serverName", server);
            }
        }
        for (String option : options.split(";")) {
            int eq = option.indexOf('=');
            // Blank entries from doubled or trailing semicolons are skipped, but an entry with no
            // '=' or an empty name such as "=x" makes the URL rejected.
            if (eq > 0) {
                properties.put(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
            }
            else if (option.trim().length() > 0) {
                return false;
            }
        }
        return true;
    }
}
