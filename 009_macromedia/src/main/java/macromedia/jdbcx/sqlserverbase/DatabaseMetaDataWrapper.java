package macromedia.jdbcx.sqlserverbase;

/**
 * The database metadata of a logical connection of a pooled connection.
 */
public class DatabaseMetaDataWrapper
{
    protected java.sql.DatabaseMetaData metaData;
    protected BaseConnectionWrapper connection;

    /** For the reflective class creator, which calls init afterwards. */
    public DatabaseMetaDataWrapper()
    {
    }

    public DatabaseMetaDataWrapper(java.sql.DatabaseMetaData metaData, BaseConnectionWrapper connection)
    {
        init(metaData, connection);
    }

    public void init(java.sql.DatabaseMetaData metaData, BaseConnectionWrapper connection)
    {
        this.metaData = metaData;
        this.connection = connection;
    }
}
