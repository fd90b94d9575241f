package macromedia.jdbcx.sqlserverbase;

/**
 * A callable statement made through a logical connection of a pooled connection.
 */
public class CallableStatementWrapper
{
    protected BaseConnectionWrapper connection;
    protected java.sql.CallableStatement statement;

    /** For the reflective class creator, which calls init afterwards. */
    public CallableStatementWrapper()
    {
    }

    public CallableStatementWrapper(BaseConnectionWrapper connection, java.sql.CallableStatement statement)
    {
        init(connection, statement);
    }

    public void init(BaseConnectionWrapper connection, java.sql.CallableStatement statement)
    {
        this.connection = connection;
        this.statement = statement;
    }
}
