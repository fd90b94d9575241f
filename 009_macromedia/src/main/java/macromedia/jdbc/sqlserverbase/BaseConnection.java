/*
 * Implements java.sql.Connection on top of implConnection, which must be assigned before
 * initialize() because initialize opens it and then runs the licence check. The connection counts
 * as closed when implConnection is null or its connectionState is 1. Most methods call checkOpen
 * first, and the transaction calls also call checkUnlocked, which refuses them while
 * lockedForWrites holds. Statements and metadata come from ConnectionFactory.classCreator.
 * Auto-commit, read-only, isolation, the type map and client info are kept in fields and answered
 * from them, while savepoints are numbered per connection and sent to the server by a generated
 * name.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import macromedia.sqlserverutil.Checks;
import macromedia.sqlserverutil.UtilException;

/**
 * The driver's java.sql.Connection: the connection options, the licence
 * flags LicenseChecker sets, and the implementation connection
 * (implConnection) that talks to the server.
 */
public class BaseConnection implements java.sql.Connection {

    /** The implementation connection (ConnectionFactory sets it). */
    public ConnectionBase implConnection;

    /** The driver name taken from the driver's class ("SQLServer"). */
    public String driverName;

    /**
     * Null until initialize runs; the option getters below fall back to defaults when it is null.
     */
    public BaseConnectionProperties connectionProperties;

    public BaseExceptions exceptions;

    /** The warnings of the connection (Connection.getWarnings). */
    public ConnectionInfo warnings;

    /** A calendar the connection's values reuse for date arithmetic (DateTime2Data). */
    public java.util.Calendar sharedCalendar = new java.util.GregorianCalendar();

    // licence state, set by LicenseChecker
    public boolean cpuLicensed;
    public boolean evaluationLicensed;
    public boolean applicationKeyLicensed;
    public boolean termLicensed;
    public long termExpiration;

    // options
    public int failoverMode;
    public boolean legacyMetaDataMode;
    public boolean localTransaction;
    public int nullBehavior;
    public boolean standardDoubleToString;
    public int timestampFormat;
    public int timestampStyle;

    /**
     * Changed only by updateCatalog, so setCatalog does not alter what getCatalog reports; it
     * stays null until updateCatalog is first called.
     */
    private String catalog;

    /** True while LicenseChecker could not validate the driver: no writes, no transactions (unlock). */
    public boolean lockedForWrites;

    /** The facts getMetaData reports (product name and version filled at the first call). */
    public DatabaseMetaDataCache metaDataCache;

    /**
     * Starts true; setAutoCommit contacts the server only when the requested mode differs from
     * this value.
     */
    private boolean autoCommit = true;
    private boolean readOnly;
    /**
     * Reported from this field, not read from the server; setTransactionIsolation updates it only
     * after the server call returns.
     */
    private int transactionIsolation = java.sql.Connection.TRANSACTION_READ_COMMITTED;
    /**
     * setTypeMap stores the caller's map itself and getTypeMap returns that same object, so later
     * changes the caller makes to it are visible here.
     */
    private Map<String, Class<?>> typeMap = new java.util.HashMap<String, Class<?>>();
    // the client information the application gives (setClientInfo), kept by the driver
    private final Properties clientInfo = new Properties();

    /**
     * Does nothing; the creator must assign implConnection and then call initialize before the
     * connection can be used.
     */
    public BaseConnection() {
    }

    /**
     * Takes the connection options and the exception generator; opening the
     * connection waits for the connect job.
     */
    public void initialize(BaseConnectionProperties properties, BaseExceptions exceptions, Checks checks)
        throws SQLException {
        this.connectionProperties = properties;
        this.exceptions = exceptions;
        // The warnings object needs the message source of exceptions, so exceptions has to be
        // assigned first.
        this.warnings = new ConnectionInfo(exceptions.getMessages());
        // The back-reference is set before open so that the implementation can reach this
        // connection while it connects.
        implConnection.dataConnection = this;
        implConnection.open(this, properties);
        try {
            // The result of the licence check becomes the write lock. When the check throws, the
            // link opened just above is closed before rethrowing, so a failed initialize does not
            // leave a server connection open.
            lockedForWrites = LicenseChecker.checkLicense(this);
        }
        catch (SQLException e) {
            implConnection.close();
            throw e;
        }
    }

    /**
     * Unlocks writes and transactions when the application key is the one the
     * driver is licensed with; true when the connection is unlocked.
     */
    public boolean unlock(String applicationKey) throws SQLException {
        // A rejected key leaves the flag as it was, so the result is also true when the connection
        // was never locked, whatever key is passed.
        if (LicenseChecker.unlock(applicationKey)) {
            lockedForWrites = false;
        }
        return !lockedForWrites;
    }

    // Throws while the connection is locked for transactions.
    private void checkUnlocked() throws SQLException {
        if (lockedForWrites) {
            throw exceptions.getException(6202);
        }
    }

    // Throws when the result set type or concurrency is none of JDBC's.
    private void checkResultSetOptions(int resultSetType, int resultSetConcurrency, String method) throws SQLException {
        // && binds tighter than ||, so this throws when the type is none of the three or the
        // concurrency is none of the two; for example TYPE_FORWARD_ONLY with concurrency 0 fails.
        if (resultSetType != java.sql.ResultSet.TYPE_FORWARD_ONLY && resultSetType != java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE
            && resultSetType != java.sql.ResultSet.TYPE_SCROLL_SENSITIVE
            || resultSetConcurrency != java.sql.ResultSet.CONCUR_READ_ONLY && resultSetConcurrency != java.sql.ResultSet.CONCUR_UPDATABLE) {
            throw exceptions.getException(6002, new String[] {method});
        }
    }

    // Throws when the connection is closed.
    private void checkOpen() throws SQLException {
        if (isClosed()) {
            throw exceptions.getException(6009);
        }
    }

    public BaseExceptions getExceptions() {
        return exceptions;
    }

    public BaseConnectionProperties getConnectionProperties() {
        return connectionProperties;
    }

    /**
     * The SQLException for a utility-layer failure of this connection.
     */
    public SQLException translateException(BaseExceptions exceptions, UtilException e) {
        // Ids 1018 and 1002 mark the implementation connection as closed (state 1), so isClosed
        // turns true, and they carry SQLState 08S01, which isConnectionLost recognises.
        if (e.getId() == 1018 || e.getId() == 1002) {
            // the link to the server is broken: the connection is unusable
            if (implConnection != null) {
                implConnection.connectionState = 1;
            }
            return exceptions.toSQLException(e, "08S01");
        }
        return exceptions.toSQLException(e);
    }

    /**
     * True when the exception means the link to the server is gone.
     */
    public boolean isConnectionLost(SQLException e) {
        String state = e.getSQLState();
        // A null SQLState counts as not lost.
        return state != null && (state.equals("08S01") || state.equals("08003") || state.equals("08006"));
    }

    /**
     * True when failover can reconnect after the exception.
     */
    public boolean isRecoverableError(SQLException e) {
        // With failoverMode 0 no error is recoverable, whatever its SQLState.
        return failoverMode != 0 && isConnectionLost(e);
    }

    /** Failover reconnects after a lost link; with no failover (failoverMode 0) the link stays lost. */
    public void reconnect(BaseStatement2 statement) throws SQLException {
        throw exceptions.getException(6150);
    }

    /** Cleans up after the link to the server was lost: the connection is closed. */
    public void resetStatement(BaseStatement2 statement) throws SQLException {
        // Closes only when the state is not already 1; a failure while closing is ignored because
        // the link is already unusable.
        if (implConnection != null && implConnection.connectionState != 1) {
            try {
                implConnection.close();
            }
            catch (SQLException e) {
                // the link is gone already
            }
        }
    }

    /** The catalog the server switched to (ENVCHANGE). */
    public void updateCatalog(String catalog) {
        this.catalog = catalog;
    }

    /** The character set options (codePage and the like) of this connection. */
    public Properties getCharsetInfo() {
        // Returns the live options object of connectionProperties, so changes to it change the
        // connection's options; a fresh empty set is returned when there are none.
        return connectionProperties == null ? new Properties() : connectionProperties.getProperties();
    }

    public String getLoadLibraryPath() {
        return connectionProperties == null ? null : connectionProperties.get("loadLibraryPath");
    }

    /** The memory buffer size for long data (option longDataCacheSize); -1 when not set. */
    public int getLongDataCacheSize() {
        String size = connectionProperties == null ? null : connectionProperties.get("longDataCacheSize");
        // The value must be a plain integer: "4096" gives 4096, while a non-numeric value makes
        // parseInt throw NumberFormatException.
        return size == null ? -1 : Integer.parseInt(size);
    }

    /** major.minor.servicePack, from the driver's properties file (base.properties). */
    public String getDriverVersion() {
        // Three integer properties joined with dots: 5, 1 and 4 give "5.1.4".
        return BaseDatabaseMetaData.readIntProperty("driverMajorVersion", this) + "."
            + BaseDatabaseMetaData.readIntProperty("driverMinorVersion", this) + "."
            + BaseDatabaseMetaData.readIntProperty("servicePackNumber", this);
    }

    /** True when the server has the (max) types (varchar(max) and the like): SQL Server 2005 (9) and later. */
    public boolean supportsMaxTypes() {
        try {
            // Goes through getMetaData, which may query the server for the product version on
            // first use; any SQLException, a closed connection included, yields false.
            return getMetaData().getDatabaseMajorVersion() >= 9;
        }
        catch (SQLException e) {
            return false;
        }
    }

    /**
     * The JDBC behaviour the connection was asked for (option JDBCBehavior):
     * 0 that of JDBC 4, 1 (the default) that of JDBC 3.
     */
    public int getJDBCBehavior() {
        String behavior = connectionProperties == null ? null : connectionProperties.get("JDBCBehavior");
        // When the option is absent the default is 1, and a non-numeric value makes parseInt
        // throw.
        return behavior == null ? 1 : Integer.parseInt(behavior);
    }

    // empty values of the BaseData type codes 9 (boolean), 4 (int), 3 (short), 10 (string)

    public BaseData newBooleanValue() {
        return implConnection.createDataInstance(9, ErrorCodes.DEFAULT);
    }

    public BaseData newIntValue() {
        return implConnection.createDataInstance(4, ErrorCodes.DEFAULT);
    }

    public BaseData newShortValue() {
        return implConnection.createDataInstance(3, ErrorCodes.DEFAULT);
    }

    public BaseData newStringValue() {
        return implConnection.createDataInstance(10, ErrorCodes.DEFAULT);
    }

    // java.sql.Connection

    @Override
    public Statement createStatement() throws SQLException {
        checkOpen();
        // No checkResultSetOptions here, because the fixed constants passed are always valid.
        return ConnectionFactory.classCreator.newStatement(this, java.sql.ResultSet.TYPE_FORWARD_ONLY,
            java.sql.ResultSet.CONCUR_READ_ONLY, implConnection.getResultSetHoldability());
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        return ConnectionFactory.classCreator.newPreparedStatement(this, sql, java.sql.ResultSet.TYPE_FORWARD_ONLY,
            java.sql.ResultSet.CONCUR_READ_ONLY, implConnection.getResultSetHoldability(), false, null, null);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        checkOpen();
        return ConnectionFactory.classCreator.newCallableStatement(this, sql, java.sql.ResultSet.TYPE_FORWARD_ONLY,
            java.sql.ResultSet.CONCUR_READ_ONLY, implConnection.getResultSetHoldability());
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        checkOpen();
        return new SqlStatement(sql, implConnection.getEscapeTranslator(), exceptions).getProcessedSql();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        // Returning before checkUnlocked lets a locked connection set the mode it already has
        // without an error.
        if (autoCommit == this.autoCommit) {
            return;
        }
        checkUnlocked();
        // The field changes only after the server call succeeds, so a failure leaves getAutoCommit
        // reporting the old mode.
        implConnection.setAutoCommit(autoCommit);
        this.autoCommit = autoCommit;
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return autoCommit;
    }

    @Override
    public void commit() throws SQLException {
        checkOpen();
        checkUnlocked();
        implConnection.commit();
    }

    @Override
    public void rollback() throws SQLException {
        checkOpen();
        checkUnlocked();
        implConnection.rollback();
    }

    @Override
    public void close() throws SQLException {
        // A connection already in state 1 is not closed again, so repeated close calls and a close
        // after abort do nothing.
        if (implConnection != null && implConnection.connectionState != 1) {
            implConnection.close();
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return implConnection == null || implConnection.connectionState == 1;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        // The cache is created once per connection. Product name and version are fetched while the
        // version is still null, which normally means only on the first call.
        if (metaDataCache == null) {
            metaDataCache = new DatabaseMetaDataCache(this);
        }
        if (metaDataCache.databaseProductVersion == null) {
            metaDataCache.databaseProductName = implConnection.getDatabaseProductName();
            metaDataCache.databaseProductVersion = implConnection.getDatabaseProductVersion();
        }
        return ConnectionFactory.classCreator.newDatabaseMetaData(this, metaDataCache);
    }

    /** A hint only: SQL Server connections are not made read-only. */
    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOpen();
        // Only stored and reported back; nothing is sent to the server.
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        checkOpen();
        return readOnly;
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
        implConnection.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        // No open check, so the last catalog reported through updateCatalog can still be read
        // after close.
        return catalog;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        implConnection.setTransactionIsolation(level);
        transactionIsolation = level;
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        checkOpen();
        return transactionIsolation;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return warnings.lo();
    }

    @Override
    public void clearWarnings() throws SQLException {
        warnings.clear();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        // Delegates to the three-option version, so the options are validated and checkOpen runs
        // there.
        return createStatement(resultSetType, resultSetConcurrency, implConnection.getResultSetHoldability());
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency, implConnection.getResultSetHoldability());
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException {
        return prepareCall(sql, resultSetType, resultSetConcurrency, implConnection.getResultSetHoldability());
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        checkOpen();
        return typeMap;
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        checkOpen();
        typeMap = map;
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        checkOpen();
        // The value is only validated and never stored; getHoldability always reports the
        // implementation connection's holdability.
        if (!implConnection.supportsResultSetHoldability(holdability)) {
            throw exceptions.getException(6002, new String[] {"setHoldability"});
        }
    }

    @Override
    public int getHoldability() throws SQLException {
        checkOpen();
        return implConnection.getResultSetHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return setSavepoint(null);
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        checkOpen();
        checkUnlocked();
        // Savepoints need a transaction, so they are refused while auto-commit is on.
        if (autoCommit) {
            throw exceptions.getException(6002, new String[] {"setSavepoint"});
        }
        // Every savepoint, named or not, gets the next number: the third savepoint of a connection
        // has id 3 and server name "[jdbc_sp3]". The application's name is never sent to the
        // server.
        SavepointImpl savepoint = new SavepointImpl(++savepointCount, name);
        implConnection.setSavepoint(savepoint.serverName());
        return savepoint;
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        checkOpen();
        checkUnlocked();
        // Only savepoints of this driver's type are accepted, and one already released is refused.
        if (!(savepoint instanceof SavepointImpl) || ((SavepointImpl) savepoint).released) {
            throw exceptions.getException(6002, new String[] {"rollback"});
        }
        implConnection.rollbackToSavepoint(((SavepointImpl) savepoint).serverName());
    }

    /** SQL Server keeps a savepoint until the transaction ends: it is only forgotten here. */
    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        // Not subject to the lock and nothing is sent to the server; the flag only makes a later
        // rollback to this savepoint fail.
        checkOpen();
        if (!(savepoint instanceof SavepointImpl)) {
            throw exceptions.getException(6002, new String[] {"releaseSavepoint"});
        }
        ((SavepointImpl) savepoint).released = true;
    }

    /**
     * Never reset, so ids keep growing across transactions for the life of the connection.
     */
    private int savepointCount;

    /** A savepoint: named by the application, or numbered. */
    private final class SavepointImpl implements Savepoint {
        final int id;
        final String name;
        boolean released;

        SavepointImpl(int id, String name) {
            this.id = id;
            this.name = name;
        }

        // The name the server knows it by (a transaction name: 32 characters at most).
        String serverName() {
            // For id 12 this gives "[jdbc_sp12]", 11 characters; the brackets make the number part
            // of one quoted identifier.
            return "[jdbc_sp" + id + "]";
        }

        public int getSavepointId() throws SQLException {
            // Following JDBC, an unnamed savepoint answers only getSavepointId and a named one
            // only getSavepointName; the other call throws 6002.
            if (name != null) {
                throw exceptions.getException(6002, new String[] {"getSavepointId"});
            }
            return id;
        }

        public String getSavepointName() throws SQLException {
            if (name == null) {
                throw exceptions.getException(6002, new String[] {"getSavepointName"});
            }
            return name;
        }
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException {
        checkOpen();
        checkResultSetOptions(resultSetType, resultSetConcurrency, "createStatement");
        return ConnectionFactory.classCreator.newStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
        int resultSetHoldability) throws SQLException {
        checkOpen();
        checkResultSetOptions(resultSetType, resultSetConcurrency, "prepareStatement");
        return ConnectionFactory.classCreator.newPreparedStatement(this, sql, resultSetType, resultSetConcurrency,
            resultSetHoldability, false, null, null);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
        int resultSetHoldability) throws SQLException {
        checkOpen();
        checkResultSetOptions(resultSetType, resultSetConcurrency, "prepareCall");
        return ConnectionFactory.classCreator.newCallableStatement(this, sql, resultSetType, resultSetConcurrency,
            resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        // Only the two JDBC constants are accepted, so a value such as 5 throws before any
        // statement is made.
        if (autoGeneratedKeys != Statement.RETURN_GENERATED_KEYS && autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
            throw exceptions.getException(6002, new String[] {"prepareStatement"});
        }
        // The one-argument prepareStatement does the open check; the flag is set on the statement
        // it returns.
        BasePreparedStatement ps = (BasePreparedStatement) prepareStatement(sql);
        ps.returnGeneratedKeys = autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS;
        return ps;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        // Always unsupported, and it throws before any open check.
        throw exceptions.getException(6003, new String[] {"prepareStatement(String, int[])"});
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        checkOpen();
        return ConnectionFactory.classCreator.newPreparedStatement(this, sql, java.sql.ResultSet.TYPE_FORWARD_ONLY,
            java.sql.ResultSet.CONCUR_READ_ONLY, implConnection.getResultSetHoldability(), false, null, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        checkOpen();
        // Each call builds a new value object bound to this connection and its exception
        // generator; nothing is sent to the server.
        return new ClobAdapter(new CharStorage(2048, exceptions), this, exceptions);
    }

    @Override
    public Blob createBlob() throws SQLException {
        checkOpen();
        return new BaseBlob(new BinaryStreamWrapper(exceptions, new macromedia.sqlserverutil.ByteBuffer2(2048)), this, false,
            exceptions);
    }

    @Override
    public NClob createNClob() throws SQLException {
        checkOpen();
        return new NClobValue(new CharStorage(2048, exceptions), this, exceptions);
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        checkOpen();
        return new SQLXMLImpl(exceptions);
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // A negative timeout is an error; 0 reaches setQueryTimeout, where JDBC takes it as no
        // limit.
        if (timeout < 0) {
            throw exceptions.getException(6002, new String[] {"isValid"});
        }
        // A closed connection answers false without a round trip; otherwise any SQLException from
        // the test query also gives false, and the statement is closed in every case.
        if (isClosed()) {
            return false;
        }
        Statement s = createStatement();
        try {
            s.setQueryTimeout(timeout);
            s.executeQuery("SELECT 1").close();
            return true;
        }
        catch (SQLException e) {
            return false;
        }
        finally {
            s.close();
        }
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Client info lives only in this Properties object; a null value removes the name.
        if (value == null) {
            clientInfo.remove(name);
        }
        else {
            clientInfo.setProperty(name, value);
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // Replaces the whole set rather than merging into it.
        clientInfo.clear();
        clientInfo.putAll(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        checkOpen();
        return clientInfo.getProperty(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        checkOpen();
        // Returns a copy, so the caller's changes do not reach the stored client info.
        Properties copy = new Properties();
        copy.putAll(clientInfo);
        return copy;
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw exceptions.getException(6003, new String[] {"Connection.createArrayOf"});
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw exceptions.getException(6003, new String[] {"Connection.createStruct"});
    }

    @Override
    /** SQL Server has no current schema to set for a session: ignored, as JDBC allows. */
    public void setSchema(String schema) throws SQLException {
        checkOpen();
    }

    @Override
    public String getSchema() throws SQLException {
        checkOpen();
        Statement s = createStatement();
        try {
            // Asks the server on every call; null when the query returns no row. Closing the
            // statement in finally also closes its result set.
            java.sql.ResultSet rs = s.executeQuery("SELECT SCHEMA_NAME()");
            return rs.next() ? rs.getString(1) : null;
        }
        finally {
            s.close();
        }
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        if (executor == null) {
            throw exceptions.getException(6002, new String[] {"abort"});
        }
        // Setting state 1 at once makes isClosed true and every open check fail straight away; the
        // socket is then closed on the caller's executor, and any failure there is ignored. A
        // second abort finds state 1 and does nothing.
        if (implConnection.connectionState != 1) {
            implConnection.connectionState = 1;
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        implConnection.getQueryTimeoutSocket().close();
                    }
                    catch (Exception e) {
                        // closed already
                    }
                }
            });
        }
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        checkOpen();
        // The executor is not used; the value becomes the SO_TIMEOUT of the query timeout socket,
        // where 0 means wait without limit.
        if (milliseconds < 0) {
            throw exceptions.getException(6002, new String[] {"setNetworkTimeout"});
        }
        try {
            implConnection.getQueryTimeoutSocket().setSoTimeout(milliseconds);
        }
        catch (java.net.SocketException e) {
            throw exceptions.toSQLException(e);
        }
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        checkOpen();
        try {
            return implConnection.getQueryTimeoutSocket().getSoTimeout();
        }
        catch (java.net.SocketException e) {
            throw exceptions.toSQLException(e);
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Succeeds only for this class or a type it implements; any other interface gets error
        // 6003.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.getException(6003, new String[] {"Connection.unwrap"});
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
