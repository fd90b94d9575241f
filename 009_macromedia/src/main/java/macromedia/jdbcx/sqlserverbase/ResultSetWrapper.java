package macromedia.jdbcx.sqlserverbase;

/**
 * A result set read through a logical connection of a pooled connection
 * (with the statement wrapper that made it, when there is one).
 */
public class ResultSetWrapper
{
    protected StatementWrapper statement;
    protected java.sql.ResultSet resultSet;
    protected BaseConnectionWrapper connection;

    /** For the reflective class creator, which calls init afterwards. */
    public ResultSetWrapper()
    {
    }

    public ResultSetWrapper(java.sql.ResultSet resultSet, BaseConnectionWrapper connection)
    {
        init(resultSet, connection);
    }

    public ResultSetWrapper(StatementWrapper statement, java.sql.ResultSet resultSet, BaseConnectionWrapper connection)
    {
        init(statement, resultSet, connection);
    }

    public void init(java.sql.ResultSet resultSet, BaseConnectionWrapper connection)
    {
        this.resultSet = resultSet;
        this.connection = connection;
    }

    public void init(StatementWrapper statement, java.sql.ResultSet resultSet, BaseConnectionWrapper connection)
    {
        this.statement = statement;
        this.resultSet = resultSet;
        this.connection = connection;
    }
}
