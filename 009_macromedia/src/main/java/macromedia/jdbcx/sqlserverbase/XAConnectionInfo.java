package macromedia.jdbcx.sqlserverbase;

/**
 * What an XA connection is made from (the data source's settings).
 */
public class XAConnectionInfo
{
}
