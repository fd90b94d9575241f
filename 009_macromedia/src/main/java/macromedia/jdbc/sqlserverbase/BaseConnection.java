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

    private String catalog;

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
        this.warnings = new ConnectionInfo(exceptions.getMessages());
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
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
        return exceptions.toSQLException(e);
    }

    /**
     * True when the exception means the link to the server is gone.
     */
    public boolean isConnectionLost(SQLException e) {
        String state = e.getSQLState();
        return state != null && (state.equals("08S01") || state.equals("08003") || state.equals("08006"));
    }

    /**
     * True when failover can reconnect after the exception.
     */
    public boolean isRecoverableError(SQLException e) {
        return failoverMode != 0 && isConnectionLost(e);
    }

    public void reconnect(BaseStatement2 statement) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public void resetStatement(BaseStatement2 statement) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** The catalog the server switched to (ENVCHANGE). */
    public void updateCatalog(String catalog) {
        this.catalog = catalog;
    }

    /** The character set options (codePage and the like) of this connection. */
    public Properties getCharsetInfo() {
        return connectionProperties == null ? new Properties() : connectionProperties.getProperties();
    }

    public String getLoadLibraryPath() {
        return connectionProperties == null ? null : connectionProperties.get("loadLibraryPath");
    }

    /** The memory buffer size for long data (option longDataCacheSize); -1 when not set. */
    public int getLongDataCacheSize() {
        String size = connectionProperties == null ? null : connectionProperties.get("longDataCacheSize");
        return size == null ? -1 : Integer.parseInt(size);
    }

    /** major.minor.servicePack, from the driver's properties file (base.properties). */
    public String getDriverVersion() {
        return BaseDatabaseMetaData.readIntProperty("driverMajorVersion", this) + "."
            + BaseDatabaseMetaData.readIntProperty("driverMinorVersion", this) + "."
            + BaseDatabaseMetaData.readIntProperty("servicePackNumber", this);
    }

    /** True when the server has the (max) types (varchar(max) and the like). */
    public boolean supportsMaxTypes() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    /** The JDBC behaviour the connection was asked for (option JDBCBehavior). */
    public int getJDBCBehavior() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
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
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void commit() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void rollback() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void close() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public boolean isClosed() throws SQLException {
        return implConnection == null || implConnection.connectionState == 1;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public String getCatalog() throws SQLException {
        return catalog;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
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
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    @Override
    public int getHoldability() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
        int resultSetHoldability) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
        int resultSetHoldability) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    @Override
    public Clob createClob() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new SQLClientInfoException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)", null);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)", null);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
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
    public void setSchema(String schema) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public String getSchema() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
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
