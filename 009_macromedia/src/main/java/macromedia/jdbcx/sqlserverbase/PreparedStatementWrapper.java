package macromedia.jdbcx.sqlserverbase;

/**
 * A prepared statement made through a logical connection of a pooled connection.
 */
public class PreparedStatementWrapper
{
    protected BaseConnectionWrapper connection;
    protected java.sql.PreparedStatement statement;

    /** For the reflective class creator, which calls init afterwards. */
    public PreparedStatementWrapper()
    {
    }

    public PreparedStatementWrapper(BaseConnectionWrapper connection, java.sql.PreparedStatement statement)
    {
        init(connection, statement);
    }

    public void init(BaseConnectionWrapper connection, java.sql.PreparedStatement statement)
    {
        this.connection = connection;
        this.statement = statement;
    }
}
