package macromedia.jdbcx.sqlserverbase;

/**
 * The pooled connection of a physical connection (javax.sql pooling).
 */
public class BasePooledConnection
{
    protected macromedia.jdbc.sqlserverbase.BaseConnection connection;

    /** For the reflective class creator, which calls init afterwards. */
    public BasePooledConnection()
    {
    }

    public BasePooledConnection(macromedia.jdbc.sqlserverbase.BaseConnection connection)
    {
        init(connection);
    }

    public void init(macromedia.jdbc.sqlserverbase.BaseConnection connection)
    {
        this.connection = connection;
    }
}
