package macromedia.jdbcx.sqlserverbase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;

import macromedia.jdbc.sqlserverbase.ConnectionFactory;

/**
 * The pooled connection of a physical connection (javax.sql.PooledConnection): it hands out one logical
 * connection at a time (a new one closes the last) and tells its listeners when the application closes it.
 */
public class BasePooledConnection implements javax.sql.PooledConnection
{
    protected macromedia.jdbc.sqlserverbase.BaseConnection connection;

    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();
    private final List<StatementEventListener> statementListeners = new CopyOnWriteArrayList<StatementEventListener>();
    private BaseConnectionWrapper handle;
    private boolean closed;

    /** For the reflective class creator, which calls init afterwards. */
    public BasePooledConnection()
    {
    }

    public BasePooledConnection(macromedia.jdbc.sqlserverbase.BaseConnection connection)
    {
        init(connection);
    }

    public void init(macromedia.jdbc.sqlserverbase.BaseConnection connection)
    {
        this.connection = connection;
    }

    protected void checkOpen() throws SQLException
    {
        if (closed) {
            throw connection.exceptions.getException(6009);
        }
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        checkOpen();
        if (handle != null) {
            handle.invalidate();
        }
        handle = ConnectionFactory.classCreator.newConnectionWrapper(this, connection.exceptions);
        return handle.getConnection();
    }

    @Override
    public void close() throws SQLException
    {
        if (!closed) {
            closed = true;
            if (handle != null) {
                handle.invalidate();
            }
            connection.close();
        }
    }

    /** The application closed the logical connection handle. */
    void closed(BaseConnectionWrapper closedHandle)
    {
        if (closedHandle == handle) {
            handle = null;
        }
        ConnectionEvent event = new ConnectionEvent(this);
        for (ConnectionEventListener l : listeners) {
            l.connectionClosed(event);
        }
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener)
    {
        statementListeners.add(listener);
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener)
    {
        statementListeners.remove(listener);
    }
}
