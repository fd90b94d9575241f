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

    protected int resultSetType;
    protected int resultSetConcurrency;
    protected int resultSetHoldability;

    private ConnectionInfo warnings;
    private boolean closed;

    /** The implementation statement (TdsMessage) that runs the SQL. */
    protected BaseStatement implStatement;

    /** The current result: a result set, or an update count (-1: none). */
    protected CursorResultSet resultSet;
    protected int updateCount = -1;

    /** The keys of the last INSERT run with generated keys; the SQL of Statement.addBatch. */
    protected CursorResultSet generatedKeys;
    private final java.util.ArrayList<String> batch = new java.util.ArrayList<String>();

    // set by the timer when the query timeout ended the running statement
    private volatile boolean timedOut;
    private static java.util.Timer timeoutTimer;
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
        implStatement = connection.implConnection.createImplStatement(resultSetType, resultSetConcurrency);
        implStatement.owner = this;
        implStatement.implConnection = connection.implConnection;
        implStatement.warnings = warnings;
    }

    /**
     * Runs the SQL (and parameter rows) handed to the implementation statement
     * and moves to its first result; true when that is a result set. A locked
     * connection runs queries only.
     */
    protected boolean executeImpl() throws SQLException
    {
        synchronized (connection) {
            closeResults();
            checkLock(implStatement.sqlStatement);
            return runImpl();
        }
    }

    /** Refuses (6202) a statement that is not a query when the connection is locked. */
    protected void checkLock(SqlStatement sql) throws SQLException
    {
        if (connection.lockedForWrites && isWrite(sql)) {
            throw exceptions.getException(6202);
        }
    }

    /** executeImpl below the lock check: runs the implementation statement, moves to its first result. */
    protected boolean runImpl() throws SQLException
    {
        synchronized (connection) {
            closeResults();
            implStatement.maxFieldSize = maxFieldSize;
            implStatement.rowCountLimit = maxRows;
            implStatement.fetchSize = fetchSize;
            java.util.TimerTask timer = startTimer();
            try {
                implStatement.execute();
                return nextResult();
            }
            catch (SQLException e) {
                throw timedOut ? exceptions.getException(6049) : e;
            }
            finally {
                if (timer != null) {
                    timer.cancel();
                }
                if (timedOut) {
                    timedOut = false;
                    closeResults();
                    throw exceptions.getException(6049);
                }
            }
        }
    }

    // True unless each statement is a query (SELECT, WITH) or a wait, with no word that writes data or schema,
    // runs code, touches a transaction or acts on the server.
    private static boolean isWrite(SqlStatement sql)
    {
        // the driver's own Always Encrypted describe call only reads (one statement, that procedure alone)
        if (sql.getProcessedSql().trim().toLowerCase().matches("exec(ute)?\\s+(sys\\.)?sp_describe_parameter_encryption\\b[^;]*")) {
            return false;
        }
        SqlTokenizer tokens = new SqlTokenizer();
        tokens.tokenize(sql.getProcessedSql(), '\'', '"');
        String previous = ";";
        for (SqlToken t = tokens.nextToken(); t.type != 6; t = tokens.nextToken()) {
            if (t.type == 15) {
                previous = ";";
            }
            if (t.type != 9) {
                continue;
            }
            String word = t.value.toLowerCase();
            // a statement begins with a query word or waits (DELAY, TIME); (SELECT ... FOR UPDATE reads)
            if (previous.equals(";") && !word.equals("select") && !word.equals("with") && !word.equals("waitfor")
                || previous.equals("waitfor") && !word.equals("delay") && !word.equals("time")
                || WRITE_WORDS.contains(word) && !(word.equals("update") && previous.equals("for"))) {
                return true;
            }
            previous = word;
        }
        return false;
    }

    private static final java.util.Set<String> WRITE_WORDS = new java.util.HashSet<String>(java.util.Arrays.asList(
        "insert", "update", "delete", "merge", "into", "create", "alter", "drop", "truncate", "exec", "execute",
        "grant", "revoke", "deny", "begin", "commit", "rollback", "save", "dbcc", "bulk", "set", "writetext",
        "updatetext", "sp_executesql", "backup", "restore", "kill", "shutdown", "reconfigure", "checkpoint"));

    // With a query timeout, a timer cancels the running statement once it has passed.
    private java.util.TimerTask startTimer()
    {
        if (queryTimeout <= 0) {
            return null;
        }
        synchronized (BaseStatement2.class) {
            if (timeoutTimer == null) {
                timeoutTimer = new java.util.Timer("query timeout", true);
            }
        }
        java.util.TimerTask task = new java.util.TimerTask() {
            @Override
            public void run()
            {
                timedOut = true;
                try {
                    implStatement.cancelWithStatus(1);
                }
                catch (SQLException e) {
                    // the statement ends on its own
                }
            }
        };
        timeoutTimer.schedule(task, queryTimeout * 1000L);
        return task;
    }

    /** Moves to the next result of the implementation statement; true when it is a result set. */
    protected boolean nextResult() throws SQLException
    {
        resultSet = null;
        updateCount = -1;
        int type = implStatement.getNextResultType();
        if (type == 2) {
            ColumnDescriptors columns = implStatement.describeColumns(null);
            CachedResult rows = implStatement.getNextResultSet();
            rows.setStatement(implStatement);
            resultSet = ConnectionFactory.classCreator.newResultSet(this, columns, rows);
            return true;
        }
        if (type == 3) {
            updateCount = implStatement.getNextRowsAffectedCount();
        }
        return false;
    }

    // Closes the current result set and forgets the current result.
    private void closeResults() throws SQLException
    {
        CursorResultSet rs = resultSet;
        resultSet = null;
        updateCount = -1;
        if (rs != null) {
            rs.close();
        }
    }

    private SqlStatement parse(String sql) throws SQLException
    {
        return new SqlStatement(sql, escapeProcessing ? connection.implConnection.getEscapeTranslator() : null,
            exceptions);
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

    /** The connection's metadata cache (BaseDatabaseMetaData passes it): its catalogue queries need none of it. */
    public void setMetaData(DatabaseMetaDataCache metaData)
    {
    }

    /**
     * Runs a catalogue query (sql, or the rows of cache when sql is null)
     * and returns its rows in the given columns and order.
     */
    public ResultSet executeMetaDataQuery(String sql, ColumnDescriptors columns, int metadataType,
        ParameterSet values, ColumnOrder order, CachedResult cache) throws SQLException
    {
        validate();
        synchronized (connection) {
            closeResults();
            this.metadataType = metadataType;
            this.metadataValues = values;
            if (cache == null) {
                // the driver's own catalogue query only reads, so it runs below the licence lock;
                // its rows come through the metadata cursor (result type 1), which gives them the JDBC shape
                implStatement.setSQL(new SqlStatement(sql, null, exceptions));
                implStatement.execute();
                int type = implStatement.getNextResultType();
                while (type == 3) {
                    implStatement.getNextRowsAffectedCount();
                    type = implStatement.getNextResultType();
                }
                if (type == 2) {
                    implStatement.describeColumns(null);
                    cache = implStatement.getNextResultSet(1);
                }
                else {
                    cache = new EmptyCachedResult();
                }
            }
            cache.setStatement(implStatement);
            resultSet = ConnectionFactory.classCreator.newResultSet(this, columns, cache);
            return resultSet;
        }
    }

    public void removeResultSet(CursorResultSet resultSet) throws SQLException
    {
        if (this.resultSet == resultSet) {
            this.resultSet = null;
        }
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        boolean rows = execute(sql);
        while (!rows && updateCount != -1) {
            rows = getMoreResults();
        }
        if (!rows) {
            throw exceptions.getException(6200);
        }
        return resultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        if (execute(sql)) {
            closeResults();
            throw exceptions.getException(6201);
        }
        return updateCount == -1 ? 0 : updateCount;
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        validate();
        synchronized (connection) {
            closeResults();
            implStatement.setSQL(parse(sql));
            return executeImpl();
        }
    }

    @Override
    public void close() throws SQLException
    {
        if (closed) {
            return;
        }
        synchronized (connection) {
            try {
                if (!connection.isClosed()) {
                    closeResults();
                    implStatement.close();
                }
            }
            finally {
                closed = true;
                resultSet = null;
            }
        }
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
        validate();
        implStatement.cancelWithStatus(0);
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
        // positioned updates by cursor name are not supported: the name is not used
        validate();
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        validate();
        return resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        validate();
        return updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        validate();
        synchronized (connection) {
            closeResults();
            return nextResult();
        }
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
        validate();
        batch.add(sql);
    }

    @Override
    public void clearBatch() throws SQLException
    {
        validate();
        batch.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        validate();
        java.util.ArrayList<String> rows = new java.util.ArrayList<String>(batch);
        batch.clear();
        for (String sql : rows) {
            checkLock(parse(sql));
        }
        return runBatch(rows);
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
        if (current != CLOSE_CURRENT_RESULT && current != KEEP_CURRENT_RESULT && current != CLOSE_ALL_RESULTS) {
            throw exceptions.getException(6002, new String[] {"getMoreResults"});
        }
        // a forward-only result is read off the wire before the next one: it is closed
        return getMoreResults();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        validate();
        if (generatedKeys == null) {
            throw exceptions.getException(6607);
        }
        return generatedKeys;
    }

    /**
     * Runs the SQL of a batch in turn, below the lock check; the update counts, or a
     * BatchUpdateException with the counts of the statements before the one that failed.
     */
    protected int[] runBatch(java.util.List<String> rows) throws SQLException
    {
        synchronized (connection) {
            int[] counts = new int[rows.size()];
            for (int i = 0; i < counts.length; i++) {
                try {
                    implStatement.setSQL(parse(rows.get(i)));
                    if (runImpl()) {
                        closeResults();
                        throw exceptions.getException(6053);
                    }
                    counts[i] = updateCount == -1 ? SUCCESS_NO_INFO : updateCount;
                }
                catch (SQLException e) {
                    throw new BatchException(e, java.util.Arrays.copyOf(counts, i));
                }
            }
            closeResults();
            return counts;
        }
    }

    /**
     * After an INSERT run with generated keys: the keys (the result of the identity
     * select or OUTPUT clause sent with it) become the generated keys, the insert's
     * count the current result. False: no result set.
     */
    protected boolean readGeneratedKeys() throws SQLException
    {
        generatedKeys = null;
        int count = updateCount;
        if (resultSet != null) {
            // an RPC: the insert's count came before the keys, inside the procedure
            resultSet = null;
            count = implStatement.getNextRowsAffectedCount();
        }
        ColumnDescriptors columns = implStatement.describeAutoGeneratedKeyColumns();
        if (columns != null) {
            CachedResult rows = implStatement.getAutoGeneratedKeyResultSet();
            rows.setStatement(implStatement);
            generatedKeys = ConnectionFactory.classCreator.newResultSet(this, columns, rows);
            if (count == -1 && rows instanceof AutoKeysResultSet) {
                // INSERT ... OUTPUT: its rows are the keys, one an inserted row
                count = ((AutoKeysResultSet) rows).getRowCount();
            }
        }
        updateCount = count;
        return false;
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        execute(sql, autoGeneratedKeys);
        return updateCount == -1 ? 0 : updateCount;
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        throw exceptions.getException(6003, new String[] {"executeUpdate(String, int[])"});
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        execute(sql, columnNames);
        return updateCount == -1 ? 0 : updateCount;
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        if (autoGeneratedKeys != RETURN_GENERATED_KEYS) {
            return execute(sql);
        }
        validate();
        synchronized (connection) {
            closeResults();
            implStatement.setSQL(parse(sql));
            implStatement.returnGeneratedKeys = true;
            try {
                executeImpl();
                return readGeneratedKeys();
            }
            finally {
                implStatement.returnGeneratedKeys = false;
            }
        }
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        throw exceptions.getException(6003, new String[] {"execute(String, int[])"});
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        validate();
        synchronized (connection) {
            closeResults();
            implStatement.setSQL(parse(sql));
            implStatement.generatedKeyColumns = columnNames;
            try {
                executeImpl();
                return readGeneratedKeys();
            }
            finally {
                implStatement.generatedKeyColumns = null;
            }
        }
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
