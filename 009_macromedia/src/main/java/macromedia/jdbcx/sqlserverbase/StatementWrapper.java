package macromedia.jdbcx.sqlserverbase;

/**
 * A statement made through a logical connection of a pooled connection.
 */
public class StatementWrapper
{
    protected BaseConnectionWrapper connection;
    protected java.sql.Statement statement;

    /** For the reflective class creator, which calls init afterwards. */
    public StatementWrapper()
    {
    }

    public StatementWrapper(BaseConnectionWrapper connection, java.sql.Statement statement)
    {
        init(connection, statement);
    }

    public void init(BaseConnectionWrapper connection, java.sql.Statement statement)
    {
        this.connection = connection;
        this.statement = statement;
    }
}
