package macromedia.jdbc.sqlserverbase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * The driver's java.sql.Statement: the options the application sets, and the
 * running of its SQL through the connection's implementation statement.
 */
public class BaseStatement2 implements java.sql.Statement
{
    public BaseConnection connection;

    public BaseExceptions exceptions;

    /** The state of the current execution (results not read yet). */
    public StatementContext executeState;

    public int maxRows;

    /** The catalogue query a metadata result set was made by, and its arguments. */
    public int metadataType;
    public ParameterSet metadataValues;

    protected DatabaseMetaDataCache metaData;
    protected int resultSetType;
    protected int resultSetConcurrency;
    protected int resultSetHoldability;

    private ConnectionInfo warnings;
    private boolean closed;
    private int maxFieldSize;
    private int queryTimeout;
    private int fetchSize;
    private int fetchDirection = ResultSet.FETCH_FORWARD;
    private boolean escapeProcessing = true;
    private boolean poolable;
    private boolean closeOnCompletion;

    /** For the reflective class creator, which calls init afterwards. */
    public BaseStatement2()
    {
    }

    public BaseStatement2(BaseConnection connection, int resultSetType, int resultSetConcurrency,
        int resultSetHoldability) throws SQLException
    {
        init(connection, resultSetType, resultSetConcurrency, resultSetHoldability, false);
    }

    public void init(BaseConnection connection, int resultSetType, int resultSetConcurrency,
        int resultSetHoldability, boolean forFailover) throws SQLException
    {
        this.connection = connection;
        this.exceptions = connection.exceptions;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
        this.warnings = new ConnectionInfo(exceptions.getMessages());
    }

    /**
     * Throws when the statement or its connection is closed.
     */
    public void validate() throws SQLException
    {
        if (closed || connection.isClosed()) {
            throw exceptions.getException(6009);
        }
    }

    public void setMetaData(DatabaseMetaDataCache metaData)
    {
        this.metaData = metaData;
    }

    /**
     * Runs a catalogue query (sql, or the rows of cache when sql is null)
     * and returns its rows in the given columns and order.
     */
    public ResultSet executeMetaDataQuery(String sql, ColumnDescriptors columns, int metadataType,
        ParameterSet values, ColumnOrder order, CachedResult cache) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public void removeResultSet(CursorResultSet resultSet) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void close() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        validate();
        return maxFieldSize;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException
    {
        validate();
        if (max < 0) {
            throw exceptions.getException(6002, new String[] {"setMaxFieldSize"});
        }
        maxFieldSize = max;
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        validate();
        return maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException
    {
        validate();
        if (max < 0) {
            throw exceptions.getException(6002, new String[] {"setMaxRows"});
        }
        maxRows = max;
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        validate();
        escapeProcessing = enable;
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        validate();
        return queryTimeout;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException
    {
        validate();
        if (seconds < 0) {
            throw exceptions.getException(6002, new String[] {"setQueryTimeout"});
        }
        queryTimeout = seconds;
    }

    @Override
    public void cancel() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        validate();
        return warnings.lo();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        validate();
        warnings.clear();
    }

    @Override
    public void setCursorName(String name) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        validate();
        if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE
            && direction != ResultSet.FETCH_UNKNOWN) {
            throw exceptions.getException(6002, new String[] {"setFetchDirection"});
        }
        fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        return fetchDirection;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        validate();
        if (rows < 0 || (maxRows > 0 && rows > maxRows)) {
            throw exceptions.getException(6002, new String[] {"setFetchSize"});
        }
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        return fetchSize;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        validate();
        return resultSetConcurrency;
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        validate();
        return resultSetType;
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public void clearBatch() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        validate();
        return connection;
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        validate();
        return resultSetHoldability;
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException
    {
        validate();
        this.poolable = poolable;
    }

    @Override
    public boolean isPoolable() throws SQLException
    {
        validate();
        return poolable;
    }

    @Override
    public void closeOnCompletion() throws SQLException
    {
        validate();
        closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException
    {
        validate();
        return closeOnCompletion;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.getException(6003, new String[] {"Statement.unwrap"});
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }
}
