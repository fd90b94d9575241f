package macromedia.jdbcx.sqlserver;

import java.net.Socket;
import java.net.SocketException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.tds.RawRequest;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseConnectionProperties;
import macromedia.jdbc.sqlserverbase.ConnectionFactory;
import macromedia.jdbcx.sqlserverbase.BaseXAResource;
import macromedia.jdbcx.sqlserverbase.XidImpl;
import macromedia.sqlserverutil.Checks;

/**
 * The <code>XAResource</code> implementation for this driver,
 * built on top of stored procedures provided by the server.
 *
 */
public final class SQLServerImplXAResource extends BaseXAResource
{
    private static String footprint = "$Revision$" ;

    // Constants for identifying the stored procedures
    // to use in XA operations.
    static final short XA_OPEN      = 0;
    static final short XA_CLOSE     = 1;
    static final short XA_START     = 2;
    static final short XA_END       = 3;
    static final short XA_PREPARE   = 4;
    static final short XA_COMMIT    = 5;
    static final short XA_ROLLBACK  = 6;
    static final short XA_FORGET    = 7;
    static final short XA_RECOVER   = 8;

    // Names of stored procedures to use for each of the XA operations.
    static final String[] XP_XA = {
        "exec ? = master..xp_jdbc_open2",
        "exec ? = master..xp_jdbc_close2",
        "exec ? = master..xp_jdbc_start2 ?, ?, ?, ?, ?",
        "exec ? = master..xp_jdbc_end2 ?, ?",
        "exec ? = master..xp_jdbc_prepare2 ?, ?",
        "exec ? = master..xp_jdbc_commit2 ?, ?",
        "exec ? = master..xp_jdbc_rollback2 ?, ?",
        "exec ? = master..xp_jdbc_forget2 ?, ?",
        "exec ? = master..xp_jdbc_recover2 ?, ?, ?"
    };

    // Callable statements to use for stored procedures.
    CallableStatement[] callableStatements = new CallableStatement[XP_XA.length];

    // Driver environment.
    BaseConnectionProperties connectProps;
    int timeout;
    SQLServerDataSource ds;

    // Connection that does the actual operations.
    BaseConnection txnConn;

    // Properties set by xp_jdbc_recover2 (see recover() below).
    int nXids;
    byte[] xidBytes;

    // Bytes (returned on xp_jdbc_start2).
    byte[] cookie;

    // Is the cookie enlisted in XA transaction
    boolean enlisted = false;

    // Are we connected to SQL Server 7.0?
    boolean isServer7 = true;

    RawRequest request = null;
    SQLException sqlEx = null;

    boolean startedWithJoin = false;

    // Transaction descriptor
    long transactionDescriptor;

    public SQLServerImplXAResource(SQLServerDataSource ds, BaseConnection connection)
    {
        this.connection = connection;
        this.connectProps = connection.getConnectionProperties();
        this.ds = ds;
        this.transactionDescriptor = 0;
    }

    protected boolean recoverReturnsAllXidsAtOnce()
    {
        return false;
    }  

    // Use base descriptions for all XAResource methods
    protected void open(int loginTimeout /*sec*/) throws SQLException
    {
        Socket s = null;
        int timeout = 0;

        openState = 1;

        // Create a separate connection to send the XA operations.
        String originalName = toString();
        String connectionName = ConnectionFactory.extractSegment(originalName, "ImplXAResource");
        txnConn = ConnectionFactory.connect(connectionName);
        BaseConnectionProperties driverProperties = connectProps.copy();
        driverProperties.put("initializationString", "");

        // Default the stringInputParameterType to NVARCHAR.
        driverProperties.put("stringInputParameterType", "nvarchar");
        txnConn.initialize(driverProperties, ConnectionFactory.classCreator.newExceptions(connectionName), new Checks());

        try
        {
            // Apply the login timeout to the socket while setting up.
            s = txnConn.implConnection.getQueryTimeoutSocket();
            timeout = s.getSoTimeout();
            s.setSoTimeout(loginTimeout * 1000);
            txnConn.setTransactionIsolation(2112);

            // Determine server version
            String serverVersionStr = txnConn.getMetaData().getDatabaseProductVersion();
            isServer7 = false;
            if (serverVersionStr.startsWith("Microsoft SQL Server  7.00"))
                isServer7 = true;

            // Prepare the RawRequest
            request = ((SQLServerImplConnection)connection.implConnection).getRawRequest();

            // Prepare the callable statements
            for (int i=0; i<XP_XA.length; i++)
            {
                callableStatements[i] = txnConn.prepareCall(XP_XA[i]);
            }

            // Open the xp_jdbc_ library.
            executeXaRpc(XA_OPEN);
        }
        catch (java.net.SocketException e)
        {
            // just absorb the exception
        }
        catch (javax.transaction.xa.XAException e)
        {
            String message = exceptions.getMessages().getMessage(
                        6085,
                        null,
                        false);
            if (e.getMessage().equalsIgnoreCase(message))
            {
                throw exceptions.getException(
                    6049,
                    "HYT00");
            }
            
            if (sqlEx != null)
                throw sqlEx;
            throw new SQLException(e.getMessage());
        }
        finally
        {
            try
            {
                if (s != null)
                        s.setSoTimeout(timeout);
            }
            catch (java.net.SocketException e)
            {
            }
        }
    }

    // Use base descriptions for all XAResource methods
    protected void close() throws SQLException
    {
        try
        {
            executeXaRpc(XA_CLOSE);
        }
        catch (javax.transaction.xa.XAException e)
        {
            if (sqlEx != null)
                throw sqlEx;
            throw new SQLException(e.getMessage());
        }
        finally
        {
            // Close the connection to the transaction coordinator.
            try
            {
                for (int i=0; i<XP_XA.length; i++)
                {
                    callableStatements[i].close();
                }
                request = null;
                txnConn.close();
                txnConn = null;
            }
            catch (Exception e)
            {
            }
        }
    }

    // Use base descriptions for all XAResource methods
    protected void start(javax.transaction.xa.Xid xid, int flags) throws XAException
    {
        // Pre-check for JOIN with no TMJOIN flag
        if (enlisted && flags == XAResource.TMNOFLAGS)
        {
            XAException xa = new XAException(exceptions.getException(7018).getMessage());
            xa.errorCode = XAException.XAER_PROTO;
            throw xa;
        }

        // Remembered for end()
        startedWithJoin = (flags & XAResource.TMJOIN) != 0;
        executeXaRpc(XA_START, xid, flags);
        enlist();
    }

    // Use base descriptions for all XAResource methods
    protected void end(javax.transaction.xa.Xid xid, int flags) throws javax.transaction.xa.XAException
    {
        try
        {
            if (((SQLServerImplConnection)connection.implConnection).notEnlisted)
            {
                enlisted = false;
                try {
                    txnControl.setEnlisted(false);
                }
                catch(SQLException e1)
                {
                }
            }
            executeXaRpc(XA_END, xid, flags);
            if (!isServer7)
            {
                unenlist();
            }
        }
        catch (javax.transaction.xa.XAException e)
        {
            // A resource manager error is ignored for a branch started with TMJOIN.
            if (!startedWithJoin || e.errorCode != XAException.XAER_RMERR)
                throw e;
        }
    }

    // Use base descriptions for all XAResource methods
    protected int prepare(javax.transaction.xa.Xid xid) throws javax.transaction.xa.XAException
    {
        return executeXaRpc(XA_PREPARE, xid, 0);
    }

    // Use base descriptions for all XAResource methods
    protected void commit(javax.transaction.xa.Xid xid, boolean onePhase) throws javax.transaction.xa.XAException
    {
        int flags = 0;
        if (onePhase)
            flags = XAResource.TMONEPHASE;
        executeXaRpc(XA_COMMIT, xid, flags);
        if (isServer7)
        {
            unenlist();
        }
    }

    // Use base descriptions for all XAResource methods
    protected void rollback(javax.transaction.xa.Xid xid) throws javax.transaction.xa.XAException
    {
        executeXaRpc(XA_ROLLBACK, xid, 0);
        if (isServer7)
        {
            unenlist();
        }
    }

    // Use base descriptions for all XAResource methods
    protected void forget(javax.transaction.xa.Xid xid) throws javax.transaction.xa.XAException
    {
        executeXaRpc(XA_FORGET, xid, 0);
        if (isServer7)
        {
            unenlist();
        }
     }

    // Use base descriptions for all XAResource methods
    protected javax.transaction.xa.Xid[] recover(int flags) throws javax.transaction.xa.XAException
    {
        int xidOffset = 0;
        executeXaRpc(XA_RECOVER, null, flags);

        // Transfer individual XID values from xidBytes into
        // Xids for return from recover() operation.
        javax.transaction.xa.Xid xids[] = new XidImpl[nXids];
        for (int i=0; i<nXids; i++)
        {
            int formatId = 
                ((xidBytes[xidOffset+0] & 0xff) << 0) +
                ((xidBytes[xidOffset+1] & 0xff) << 8) + 
                ((xidBytes[xidOffset+2] & 0xff) << 16) +
                ((xidBytes[xidOffset+3] & 0xff) << 24);
            xidOffset += 4;
            byte gtridLength = xidBytes[xidOffset];
            xidOffset++;
            byte bqualLength = xidBytes[xidOffset];
            xidOffset++;

            byte[] gtrid = new byte[gtridLength];
            byte[] bqual = new byte[bqualLength];
            System.arraycopy(xidBytes, xidOffset, gtrid, 0, gtridLength);
            xidOffset += gtridLength;
            System.arraycopy(xidBytes, xidOffset, bqual, 0, bqualLength);
            xidOffset += bqualLength;

            xids[i] = new XidImpl(formatId, gtrid, bqual);
        }
        return xids;
    }

    // Use base descriptions for all XAResource methods
    protected boolean setTransactionTimeout(int timeout) throws XAException
    {
        // Negative values unacceptable.
        if (timeout < 0)
        {
            throw new XAException(XAException.XAER_INVAL);
        }

        this.timeout = timeout;
        return true;
    }

    // Use base descriptions for all XAResource methods
    protected int getTransactionTimeout() throws XAException
    {
        return timeout;
    }

    // Use base descriptions for all XAResource methods
    protected String getRmIdentification() throws XAException
    {
        String server = connectProps.get("serverName");
        String port = connectProps.get("portNumber");
        String database = connectProps.get("databaseName");
        return server + "_" + port + "_" + database;
    }

    //
    // PRIVATE ROUTINES FOR XA SUPPORT
    //

    private final int executeXaRpc(short operation) throws javax.transaction.xa.XAException
    {
        return executeXaRpc(operation, null, 0);
    }

    private final int executeXaRpc(short operation, javax.transaction.xa.Xid xid, int flags) throws javax.transaction.xa.XAException
    {
        int retval = 0;
        sqlEx = null;

        CallableStatement cs;

        try
        {
            // Get the stored proc used to perform the current operation.
            cs = callableStatements[operation];

            // Setup parameters common to all operations.
            // Register first parameter as an output value, since all calls return a value.
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            
            switch (operation)
            {
                case XA_START:
                    // Register output parameter for cookie.
                    cs.registerOutParameter(4, java.sql.Types.BINARY);
                    cs.setInt(5, timeout);
                    if (connectProps.get("xaTransactionGroup") == null)
                    {
                        //Set XAtransaction group to null
                        cs.setNull(6, java.sql.Types.VARCHAR);
                        cs.setBytes(2, getXidBytes(xid));
                        cs.setInt(3, flags);
                    }
                    else
                    {
                        cs.setString(6, connectProps.get("xaTransactionGroup"));
                        cs.setBytes(2, getXidBytes(xid));
                        cs.setInt(3, flags);
                    }
                    break;

                case XA_END:
                case XA_PREPARE:
                case XA_COMMIT:
                case XA_ROLLBACK:
                case XA_FORGET:
                    cs.setBytes(2, getXidBytes(xid));
                    cs.setInt(3, flags);
                    break;

                case XA_RECOVER:
                    cs.setInt(2, flags);

                    // Register output parameter for xids.
                    cs.registerOutParameter(3, java.sql.Types.BINARY);
                    if (connectProps.get("xaTransactionGroup") == null)
                    {
                        //Set XAtransaction group to null
                        cs.setNull(4, java.sql.Types.VARCHAR);
                    }
                    else
                    {
                        cs.setString(4, connectProps.get("xaTransactionGroup"));
                    }
                    break;
            }

            // Perform the operation.
            cs.executeUpdate();

            // Get the value returned as the first parameter.
            retval = cs.getInt(1);

            // Some operations generate values that must be retrieved.
            switch (operation)
            {
                case XA_START:
                    // Get cookie from stored proc.
                    cookie = cs.getBytes(4);
                    break;

                case XA_RECOVER:
                    // Get xids from stored proc.
                    nXids = retval;
                    xidBytes = cs.getBytes(3);
                    break;
            }
        }
        catch (SQLException se)
        {
            sqlEx = se;
        }
        finally
        {
            if (sqlEx != null)
            {
                String errorString = sqlEx.getMessage();
                XAException xae = new javax.transaction.xa.XAException(errorString);
                int retIndex = errorString.indexOf("returns");
                if (retIndex ==-1)
                {
                    xae.errorCode = javax.transaction.xa.XAException.XAER_RMERR;
                }
                else
                {
                    xae.errorCode = Integer.parseInt(errorString.substring(retIndex + 8));
                }
                throw xae;
            }
        }

        // Careful here. verifyReturnCode throws an exception if return code is < 0,
        // otherwise it simply returns.
        verifyReturnCode("", retval);
        return retval;
    }

    private final void verifyReturnCode(String message, int rc) throws javax.transaction.xa.XAException
    {
        if (rc >= 0)
            return;

        // Server error
        XAException xae = new javax.transaction.xa.XAException(message);
        xae.errorCode = rc;
        throw xae;
    }

    // Converts an Xid structure into a byte array suitable for
    // passing to xp_jdbc_ stored procedures.
    private byte[] getXidBytes(Xid xid)
    {
        int formatId = xid.getFormatId();
        byte[] gtrid = xid.getGlobalTransactionId();
        byte[] bqual = xid.getBranchQualifier();

        // Format of gtridLength is byte.  Format of bqualLength is byte.
        byte[] bytes = new byte[6 + gtrid.length + bqual.length];

        bytes[0] = (byte)(0xff & (formatId >>> 0));
        bytes[1] = (byte)(0xff & (formatId >>> 8));
        bytes[2] = (byte)(0xff & (formatId >>> 16));
        bytes[3] = (byte)(0xff & (formatId >>> 24));

        bytes[4] = (byte)(gtrid.length);
        bytes[5] = (byte)(bqual.length);

        int offset = 6;
        System.arraycopy(gtrid, 0, bytes, offset, gtrid.length);
        offset += gtrid.length;
        System.arraycopy(bqual, 0, bytes, offset, bqual.length);

        return bytes;
    }

    // Xaresource needs to enlist given cookie to this request
    void enlist() throws XAException
    {
        synchronized(connection)
        {
            if (enlisted)
                return;

            try
            {
                // Preserve transaction isolation on enlist
                int transactionIsolation = connection.getTransactionIsolation();

                // Send command
                request.sendBytes(cookie);

                if (transactionIsolation != Connection.TRANSACTION_SERIALIZABLE)
                {
                    connection.setTransactionIsolation(transactionIsolation);
                }

                enlisted = true;
                ((SQLServerImplConnection)connection.implConnection).notEnlisted = false;

                transactionDescriptor = ((SQLServerImplConnection)connection.implConnection).tdsConnection.transactionDescriptor;
            }
            catch (SQLException se)
            {
                XAException xae = new XAException(se.getMessage());
                xae.errorCode = XAException.XAER_RMERR;
                throw xae;
            }
        }
    }

    void unenlist() throws XAException
    {
        synchronized(connection)
        {
            try
            {
                request.transactionHandle.setTransactionDescriptor(transactionDescriptor);
                request.sendEmpty();
                enlisted = false;
                transactionDescriptor = 0;

                ((SQLServerImplConnection)connection.implConnection).notEnlisted = true;
            }
            catch (SQLException se)
            {
                XAException xae = new XAException(se.getMessage());
                xae.errorCode = XAException.XAER_RMERR;
                throw xae;
            }
        }
    }
}
