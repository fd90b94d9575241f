package macromedia.jdbcx.sqlserverbase;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseExceptions;

/**
 * The XA resource of a connection: the driver's subclass (SQLServerImplXAResource) runs the XA operations on
 * the server; getXAResource() gives the javax.transaction.xa.XAResource a transaction manager uses, which opens
 * the subclass's link to the server on its first operation.
 */
public abstract class BaseXAResource
{
    /** The connection whose transactions are run. */
    protected BaseConnection connection;

    protected BaseExceptions exceptions;

    /** 0 until the resource is opened, 1 once it is (being) opened. */
    protected int openState;

    /** The XA connection of this resource (its login timeout). */
    protected XAConnection txnControl;

    private final XAResource resource = new Resource();

    /** Opens the link to the server's transaction manager (loginTimeout in seconds). */
    protected abstract void open(int loginTimeout) throws SQLException;

    protected abstract void close() throws SQLException;

    /** Starts work on behalf of the branch xid (flags TMNOFLAGS, TMJOIN or TMRESUME). */
    protected abstract void start(Xid xid, int flags) throws XAException;

    /** Ends the work of branch xid (TMSUCCESS, TMFAIL or TMSUSPEND). */
    protected abstract void end(Xid xid, int flags) throws XAException;

    /** Asks to prepare branch xid: XA_OK or XA_RDONLY. */
    protected abstract int prepare(Xid xid) throws XAException;

    protected abstract void commit(Xid xid, boolean onePhase) throws XAException;

    protected abstract void rollback(Xid xid) throws XAException;

    protected abstract void forget(Xid xid) throws XAException;

    /** The prepared (or heuristically completed) branches (TMSTARTRSCAN, TMENDRSCAN, TMNOFLAGS). */
    protected abstract Xid[] recover(int flags) throws XAException;

    protected abstract boolean setTransactionTimeout(int timeout) throws XAException;

    protected abstract int getTransactionTimeout() throws XAException;

    /** Names the resource manager: two resources with the same name are the same one. */
    protected abstract String getRmIdentification() throws XAException;

    /** True when recover(TMSTARTRSCAN) gives every branch, so that a scan's later calls give none. */
    protected boolean recoverReturnsAllXidsAtOnce()
    {
        return true;
    }

    /** The XAResource of the connection. */
    public XAResource getXAResource()
    {
        return resource;
    }

    /** Closes the link to the server if it was opened. */
    void closeResource() throws SQLException
    {
        if (openState != 0) {
            openState = 0;
            close();
        }
    }

    // A connection the licence check could not validate runs no transactions (6202); else opens the link once.
    private void ensureOpen() throws XAException
    {
        if (connection.lockedForWrites) {
            XAException xae = new XAException(exceptions.getException(6202).getMessage());
            xae.errorCode = XAException.XAER_RMERR;
            throw xae;
        }
        if (openState == 0) {
            try {
                open(txnControl.connectionInfo.loginTimeout);
            }
            catch (SQLException e) {
                openState = 0;
                XAException xae = new XAException(e.getMessage());
                xae.errorCode = XAException.XAER_RMFAIL;
                xae.initCause(e);
                throw xae;
            }
        }
    }

    // The XAResource of the transaction manager.
    private final class Resource implements XAResource
    {
        private BaseXAResource base()
        {
            return BaseXAResource.this;
        }

        public void start(Xid xid, int flags) throws XAException
        {
            ensureOpen();
            BaseXAResource.this.start(xid, flags);
        }

        public void end(Xid xid, int flags) throws XAException
        {
            ensureOpen();
            BaseXAResource.this.end(xid, flags);
        }

        public int prepare(Xid xid) throws XAException
        {
            ensureOpen();
            return BaseXAResource.this.prepare(xid);
        }

        public void commit(Xid xid, boolean onePhase) throws XAException
        {
            ensureOpen();
            BaseXAResource.this.commit(xid, onePhase);
        }

        public void rollback(Xid xid) throws XAException
        {
            ensureOpen();
            BaseXAResource.this.rollback(xid);
        }

        public void forget(Xid xid) throws XAException
        {
            ensureOpen();
            BaseXAResource.this.forget(xid);
        }

        public Xid[] recover(int flags) throws XAException
        {
            ensureOpen();
            if (recoverReturnsAllXidsAtOnce() && (flags & TMSTARTRSCAN) == 0) {
                return new Xid[0];
            }
            return BaseXAResource.this.recover(flags);
        }

        public boolean isSameRM(XAResource other) throws XAException
        {
            return other instanceof Resource
                && (other == this || getRmIdentification().equals(((Resource) other).base().getRmIdentification()));
        }

        public boolean setTransactionTimeout(int seconds) throws XAException
        {
            return BaseXAResource.this.setTransactionTimeout(seconds);
        }

        public int getTransactionTimeout() throws XAException
        {
            return BaseXAResource.this.getTransactionTimeout();
        }
    }
}
