package macromedia.jdbc.sqlserverbase;

/**
 * The metadata of a result set: its column descriptions.
 */
public class BaseResultSetMetaData
{
    protected Object columns;
    protected BaseExceptions exceptions;

    /** For the reflective class creator, which calls init afterwards. */
    public BaseResultSetMetaData()
    {
    }

    public BaseResultSetMetaData(Object columns, BaseExceptions exceptions)
    {
        init(columns, exceptions);
    }

    public void init(Object columns, BaseExceptions exceptions)
    {
        this.columns = columns;
        this.exceptions = exceptions;
    }
}
