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

    /** Opens the connection to the server with the given options (the login). */
    public abstract void open(BaseConnection connection, BaseConnectionProperties properties) throws SQLException;

    public abstract void close() throws SQLException;

    public abstract void setAutoCommit(boolean autoCommit) throws SQLException;

    public abstract void commit() throws SQLException;

    public abstract void rollback() throws SQLException;

    public abstract void setTransactionIsolation(int level) throws SQLException;

    public abstract void setCatalog(String catalog) throws SQLException;

    /** Marks a savepoint of the given name in the transaction (one is begun if none is open). */
    public abstract void setSavepoint(String name) throws SQLException;

    public abstract void rollbackToSavepoint(String name) throws SQLException;

    /** The implementation statement a JDBC statement runs its SQL with. */
    public abstract BaseStatement createImplStatement(int resultSetType, int resultSetConcurrency)
        throws SQLException;

    public abstract String getDatabaseProductName() throws SQLException;

    public abstract String getDatabaseProductVersion() throws SQLException;

    private TraceLogger traceLogger;

    /**
     * The evaluation expiration in milliseconds; -2 tells LicenseChecker to
     * read it from connectjdbc.properties.
     */
    public long getEvaluationExpiration()
    {
        return -2L;
    }

    /** The connection the values made by createDataInstance belong to (BaseConnection.initialize sets it). */
    public BaseConnection dataConnection;

    /** A value of BaseData type code type, typed by typeInfo, holding value. */
    public BaseData createData(int type, ColumnMetadata typeInfo, Object value) throws SQLException
    {
        BaseData data = createDataInstance(type, typeInfo);
        data.setData(type, value);
        return data;
    }

    /** An empty value of BaseData type code type, typed by typeInfo. */
    public BaseData createDataInstance(int type, ColumnMetadata typeInfo)
    {
        BaseData data;
        switch (type)
        {
            case 2: data = new BinaryData(); break;
            case 3: data = new DecimalData(dataConnection); break;
            case 4: data = new ModifiableIntData(dataConnection); break;
            case 5: data = new ModifiableLongData(dataConnection); break;
            case 6: data = new ModifiableFloatData(dataConnection); break;
            case 7: data = new ModifiableDoubleData(dataConnection); break;
            case 8: data = new DecimalBaseData(); break;
            case 10: data = new StringData(); break;
            case 14: data = new StreamBaseData(); break;
            case 16: data = new StreamData(); break;
            case 18: data = new ReaderColumnData(); break;
            case 19: data = new BlobData(); break;
            case 20: data = new ClobColumnData(); break;
            case 21: data = new NumericData(); break;
            // boolean, dates and times, the other streams, arrays: held as the Java object they are set with
            default: data = new TypedData(dataConnection); data.type = type; break;
        }
        data.connection = dataConnection;
        return data;
    }

    /** A value of the type the Java object maps to. */
    public BaseData createDataFromObject(Object value, ColumnMetadata typeInfo) throws SQLException
    {
        return createData(createDataInstance(10, typeInfo).getTypeOf(value), typeInfo, value);
    }

    /** A value of the type of the given result column. */
    public BaseData createDataForColumn(Object value, ColumnInfo column) throws SQLException
    {
        if (value == null) {
            return createData(BaseData.mapSqlType(column.getType()), ErrorCodes.DEFAULT, null);
        }
        return createDataFromObject(value, ErrorCodes.DEFAULT);
    }

    /** A value reading the given stream (character or binary), typed by typeInfo. */
    public BaseData createStreamData(Object stream, ColumnMetadata typeInfo) throws SQLException
    {
        return createData(stream instanceof java.io.InputStream ? 14 : 18, typeInfo, stream);
    }

    /** The ResultSetMetaData of a result set. */
    public java.sql.ResultSetMetaData createMetaData(CursorResultSet resultSet, BaseExceptions exceptions)
        throws SQLException
    {
        return ConnectionFactory.classCreator.newResultSetMetaData(resultSet.metadata, exceptions);
    }

    /** A translator of the JDBC escapes into this database's SQL. */
    public EscapeTranslator getEscapeTranslator()
    {
        return new EscapeTranslator();
    }

    /** False when ResultSet.getUnicodeStream is refused. */
    public boolean supportsUnicodeStream()
    {
        return true;
    }

    /** True when the server describes each parameter row before the statement runs (its declared types are sent). */
    public boolean describeParametersEnabled()
    {
        return false;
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

    /** The bulkLoadOptions bits (2 keep identity, 4 table lock, 16 check constraints, 32 fire triggers, 64 keep nulls). */
    public int getBulkLoadOptions()
    {
        return Integer.parseInt(connectProperties.getProperty("bulkLoadOptions", "0"));
    }

    /** The socket to the server (its read timeout bounds a wait). */
    public abstract Socket getQueryTimeoutSocket() throws SQLException;

    public TraceLogger getTraceLogger()
    {
        if (traceLogger == null) {
            traceLogger = new TraceLogger(getClass().getName());
        }
        return traceLogger;
    }

    /** Reads the reply to a cancel that is still pending on the connection. */
    public void processPendingCancel() throws SQLException
    {
    }

    /** The encryption the server agreed to in PRELOGIN (2: none): no line reads it. */
    public void setEncryptionLevel(int level)
    {
    }
}
