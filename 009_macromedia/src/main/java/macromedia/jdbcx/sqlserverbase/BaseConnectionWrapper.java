package macromedia.jdbcx.sqlserverbase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * The logical connection a pooled connection hands to the application: a java.sql.Connection that runs on the
 * physical connection until it is closed (which tells the pooled connection and leaves the physical one open).
 */
public class BaseConnectionWrapper implements InvocationHandler
{
    protected BasePooledConnection pooledConnection;
    protected macromedia.jdbc.sqlserverbase.BaseExceptions exceptions;
    private boolean closed;

    /** For the reflective class creator, which calls init afterwards. */
    public BaseConnectionWrapper()
    {
    }

    public BaseConnectionWrapper(BasePooledConnection pooledConnection, macromedia.jdbc.sqlserverbase.BaseExceptions exceptions)
    {
        init(pooledConnection, exceptions);
    }

    public void init(BasePooledConnection pooledConnection, macromedia.jdbc.sqlserverbase.BaseExceptions exceptions)
    {
        this.pooledConnection = pooledConnection;
        this.exceptions = exceptions;
    }

    /** The java.sql.Connection the application uses. */
    public Connection getConnection()
    {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, this);
    }

    /** The handle is no longer the pooled connection's current one: it acts as closed. */
    void invalidate()
    {
        closed = true;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        if (name.equals("isClosed")) {
            return closed || pooledConnection.connection.isClosed();
        }
        if (name.equals("close")) {
            if (!closed) {
                closed = true;
                pooledConnection.closed(this);
            }
            return null;
        }
        if (name.equals("equals")) {
            return proxy == args[0];
        }
        if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
        }
        if (closed && method.getDeclaringClass() != Object.class) {
            throw exceptions.getException(6009);
        }
        try {
            return method.invoke(pooledConnection.connection, args);
        }
        catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
