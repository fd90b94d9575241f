package macromedia.jdbcx.sqlserverbase;

/**
 * The logical connection a pooled connection hands to the application.
 */
public class BaseConnectionWrapper
{
    protected BasePooledConnection pooledConnection;
    protected macromedia.jdbc.sqlserverbase.BaseExceptions exceptions;

    /** For the reflective class creator, which calls init afterwards. */
    public BaseConnectionWrapper()
    {
    }

    public BaseConnectionWrapper(BasePooledConnection pooledConnection, macromedia.jdbc.sqlserverbase.BaseExceptions exceptions)
    {
        init(pooledConnection, exceptions);
    }

    public void init(BasePooledConnection pooledConnection, macromedia.jdbc.sqlserverbase.BaseExceptions exceptions)
    {
        this.pooledConnection = pooledConnection;
        this.exceptions = exceptions;
    }
}
