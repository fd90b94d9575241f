package macromedia.jdbcx.sqlserverbase;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseExceptions;

/**
 * The XA resource of a connection: the driver's subclass
 * (SQLServerImplXAResource) runs the XA operations on the server.
 */
public abstract class BaseXAResource
{
    /** The connection whose transactions are run. */
    protected BaseConnection connection;

    protected BaseExceptions exceptions;

    /** 1 while the resource is being opened. */
    protected int openState;

    /** The XA connection that records whether the connection is enlisted. */
    protected XAConnection txnControl;
}
