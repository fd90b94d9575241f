package macromedia.jdbcx.sqlserverbase;

import java.sql.SQLException;

import javax.transaction.xa.XAResource;

/**
 * The XA connection of a physical connection (javax.sql.XAConnection): its pooled connection with the XA
 * resource a transaction manager drives.
 */
public class XAConnection extends BasePooledConnection implements javax.sql.XAConnection
{
    protected XAConnectionInfo connectionInfo;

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
        init(connection);
        this.connectionInfo = connectionInfo;
        connectionInfo.xaResource.txnControl = this;
        connectionInfo.xaResource.exceptions = connection.exceptions;
    }

    /** SQLServerImplXAResource tells when the connection leaves its distributed transaction: no line reads it. */
    public void setEnlisted(boolean enlisted) throws java.sql.SQLException
    {
    }

    @Override
    public XAResource getXAResource() throws SQLException
    {
        checkOpen();
        return connectionInfo.xaResource.getXAResource();
    }

    /** Closes the XA resource's link to the server, then the physical connection. */
    @Override
    public void close() throws SQLException
    {
        try {
            connectionInfo.xaResource.closeResource();
        }
        finally {
            super.close();
        }
    }
}
