package macromedia.jdbc.sqlserver;

import java.sql.DriverManager;
import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseDriver;

/**
 * The SQL Server JDBC driver, for URLs
 * jdbc:macromedia:sqlserver://host[\instance][:port][;property=value]...
 * Loading the class registers the driver with DriverManager; ConnectionFactory takes
 * the driver name "SQLServer" from this class's name.
 */
public class SQLServerDriver extends BaseDriver {

    private static String footprint = "$Revision$";

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
