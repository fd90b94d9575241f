/*
 * Declares one factory method for each JDBC object the driver builds: connections and statements,
 * metadata, result sets, the pooled-connection wrappers and the exception generators. Callers do
 * not construct these classes directly but go through the implementation held in
 * ConnectionFactory.classCreator. BaseConnection, for one, creates its statements, callable
 * statements, prepared statements and database metadata that way, passing either the result set
 * type, concurrency and holdability it was given or its own defaults.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import macromedia.jdbcx.sqlserverbase.BaseConnectionWrapper;
import macromedia.jdbcx.sqlserverbase.BasePooledConnection;

/**
 * Creates the driver's JDBC objects, so that a driver build can choose the
 * classes behind them (see ConnectionFactory.classCreator).
 */
public interface BaseClassCreator {

    BaseConnection newConnection();

    macromedia.jdbcx.sqlserverbase.XAConnection newXAConnection(
        macromedia.jdbcx.sqlserverbase.XAConnectionInfo connectionInfo,
        BaseConnection connection) throws SQLException;

    /**
     * BaseConnection.prepareCall passes the whole SQL text it received as procedureName, after
     * checking the type and concurrency against JDBC's constants when they were given.
     */
    BaseCallableStatement newCallableStatement(BaseConnection connection, String procedureName,
        int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException;

    PoolableCallableStatement newPoolableCallableStatement(BaseCallableStatement bcs, ParameterBinding binding);

    ConnectionStatement newConnectionStatement(Connection connection);

    /**
     * BaseConnection.getMetaData asks for a new object on every call but always hands over the
     * same cache, whose product name and version it has already filled.
     */
    BaseDatabaseMetaData newDatabaseMetaData(BaseConnection connection, DatabaseMetaDataCache metaDataCache)
        throws SQLException;

    ParameterMetaData newParameterMetaData(ParameterMetaDataInfo info);

    /**
     * BaseConnection always passes calledFromCallStatement false and params null;
     * strArrayForGeneratedKeys carries the column names given to prepareStatement(String,
     * String[]) and is null otherwise.
     */
    BasePreparedStatement newPreparedStatement(BaseConnection bc, String sql, int resultSetType,
        int resultSetConcurrency, int resultSetHoldability, boolean calledFromCallStatement,
        ColumnDescriptors params, String[] strArrayForGeneratedKeys) throws SQLException;

    PoolablePreparedStatement newPoolablePreparedStatement(BasePreparedStatement bps, ParameterBinding binding);

    CursorResultSet newResultSet(BaseStatement2 statement, ColumnDescriptors columnDescriptors,
        CachedResult result) throws SQLException;

    BaseResultSetMetaData newResultSetMetaData(Object olf, BaseExceptions exceptions);

    /**
     * When the caller gives no options, BaseConnection asks for a forward-only, read-only
     * statement with the implementation connection's holdability.
     */
    BaseStatement2 newStatement(BaseConnection bc, int resultSetType, int resultSetConcurrency,
        int resultSetHoldability) throws SQLException;

    macromedia.jdbcx.sqlserverbase.CallableStatementWrapper newCallableStatementWrapper(
        BaseConnectionWrapper bc, CallableStatement cs);

    BaseConnectionWrapper newConnectionWrapper(BasePooledConnection pc, BaseExceptions exceptions);

    macromedia.jdbcx.sqlserverbase.DatabaseMetaDataWrapper newDatabaseMetaDataWrapper(
        DatabaseMetaData dmd, BaseConnectionWrapper bc);

    BasePooledConnection newPooledConnection(BaseConnection bc);

    macromedia.jdbcx.sqlserverbase.PreparedStatementWrapper newPreparedStatementWrapper(
        BaseConnectionWrapper bc, PreparedStatement ps);

    macromedia.jdbcx.sqlserverbase.ResultSetWrapper newResultSetWrapper(
        macromedia.jdbcx.sqlserverbase.StatementWrapper sw, ResultSet rs, BaseConnectionWrapper bc)
        throws SQLException;

    macromedia.jdbcx.sqlserverbase.ResultSetWrapper newBasicResultSetWrapper(ResultSet rs,
        BaseConnectionWrapper bc) throws SQLException;

    macromedia.jdbcx.sqlserverbase.StatementWrapper newStatementWrapper(BaseConnectionWrapper bc, Statement s);

    BaseExceptions newExceptions(String messageLanguages) throws SQLException;

    BaseExceptions newExceptionsFromMessages(BaseMessages baseMessages, boolean inServerSide)
        throws SQLException;
}
