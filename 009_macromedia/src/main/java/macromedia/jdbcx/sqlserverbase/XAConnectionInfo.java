package macromedia.jdbcx.sqlserverbase;

/**
 * What an XA connection is made from: the driver's XA resource for its connection and the data source's login
 * timeout (seconds) its link to the transaction manager opens with.
 */
public class XAConnectionInfo
{
    public BaseXAResource xaResource;
    public int loginTimeout;
}
