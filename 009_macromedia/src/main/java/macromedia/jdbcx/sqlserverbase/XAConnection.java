package macromedia.jdbcx.sqlserverbase;

/**
 * The XA connection of a physical connection (javax.sql.XAConnection), and
 * whether it is enlisted in a distributed transaction.
 */
public class XAConnection
{
    protected XAConnectionInfo connectionInfo;
    protected macromedia.jdbc.sqlserverbase.BaseConnection connection;

    /** For the reflective class creator, which calls init afterwards. */
    public XAConnection()
    {
    }

    public XAConnection(XAConnectionInfo connectionInfo, macromedia.jdbc.sqlserverbase.BaseConnection connection)
    {
        init(connectionInfo, connection);
    }

    public void init(XAConnectionInfo connectionInfo, macromedia.jdbc.sqlserverbase.BaseConnection connection)
    {
        this.connectionInfo = connectionInfo;
        this.connection = connection;
    }

    protected boolean enlisted;

    public void setEnlisted(boolean enlisted) throws java.sql.SQLException
    {
        this.enlisted = enlisted;
    }

}
