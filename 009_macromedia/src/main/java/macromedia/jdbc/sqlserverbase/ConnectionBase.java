package macromedia.jdbc.sqlserverbase;

import java.net.Socket;
import java.sql.SQLException;

import macromedia.sqlserverutil.logging.TraceLogger;

/**
 * The implementation connection behind a BaseConnection: the driver-specific
 * class (SQLServerImplConnection) extends it. It holds the connection state
 * and creates the value objects of its data types.
 */
public abstract class ConnectionBase
{
    /** 1 once the connection is closed or lost. */
    public int connectionState;

    public BaseConnectionProperties connectProperties;

    public BaseExceptions exceptions;

    /** True when the connection reads the server's answer to a cancel itself. */
    public boolean handlesCancelResponses;

    public boolean updatableResultSetsSupported;

    /**
     * The evaluation expiration in milliseconds; -2 tells LicenseChecker to
     * read it from connectjdbc.properties.
     */
    public long getEvaluationExpiration()
    {
        return -2L;
    }

    /** A value of BaseData type code type, typed by typeInfo, holding value. */
    public BaseData createData(int type, ColumnMetadata typeInfo, Object value) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** An empty value of BaseData type code type, typed by typeInfo. */
    public BaseData createDataInstance(int type, ColumnMetadata typeInfo)
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** A value of the type the Java object maps to. */
    public BaseData createDataFromObject(Object value, ColumnMetadata typeInfo) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    /** A value of the type of the given result column. */
    public BaseData createDataForColumn(Object value, ColumnInfo column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    /** A value reading the given stream (character or binary), typed by typeInfo. */
    public BaseData createStreamData(Object stream, ColumnMetadata typeInfo) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    /** The ResultSetMetaData of a result set. */
    public java.sql.ResultSetMetaData createMetaData(CursorResultSet resultSet, BaseExceptions exceptions)
        throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** False when ResultSet.getUnicodeStream is refused. */
    public boolean supportsUnicodeStream()
    {
        return true;
    }

    /** True when the database has SQL arrays (ResultSet.getArray). */
    public boolean supportsArrays()
    {
        return false;
    }

    /** True when LONGVARBINARY / LONGVARCHAR columns are read as Blob / Clob. */
    public boolean enableXlobOnLongVarX()
    {
        return false;
    }

    /** True when streams of this connection's LOBs are buffered. */
    public boolean useBufferedStreams()
    {
        return false;
    }

    public boolean emulatesScrollSensitive()
    {
        return false;
    }

    public int getResultSetHoldability()
    {
        return java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public boolean supportsResultSetHoldability(int holdability)
    {
        return holdability == getResultSetHoldability();
    }

    public int getBulkLoadOptions()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public Socket getQueryTimeoutSocket() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public TraceLogger getTraceLogger()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public void processPendingCancel() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public void setEncryptionLevel(int level)
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }
}
