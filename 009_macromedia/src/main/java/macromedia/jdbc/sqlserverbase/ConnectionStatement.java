package macromedia.jdbc.sqlserverbase;

/**
 * A statement the driver runs on a connection for its own needs.
 */
public class ConnectionStatement
{
    protected java.sql.Connection connection;

    /** For the reflective class creator, which calls init afterwards. */
    public ConnectionStatement()
    {
    }

    public ConnectionStatement(java.sql.Connection connection)
    {
        init(connection);
    }

    public void init(java.sql.Connection connection)
    {
        this.connection = connection;
    }
}
