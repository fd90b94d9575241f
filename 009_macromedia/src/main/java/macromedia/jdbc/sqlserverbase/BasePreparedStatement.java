package macromedia.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import macromedia.sqlserverutil.ColumnSink;

/**
 * The driver's prepared statement: SQL given once, run with parameters. The
 * values set are kept in a ParameterMetaDataInfo (one row); addBatch keeps a
 * copy of the row. The implementation statement is prepared on the first
 * execution and reuses what it prepared on the next ones.
 */
public class BasePreparedStatement extends BaseStatement2 implements java.sql.PreparedStatement
{
    protected String sql;
    protected boolean calledFromCallStatement;
    protected ColumnDescriptors params;
    protected String[] generatedKeyColumns;

    /** The statement the application holds when this one runs for another (a call). */
    protected Statement outerStatement;

    /** The parsed SQL, its parameter values, and the rows added to the batch. */
    protected SqlStatement sqlStatement;
    protected ParameterMetaDataInfo parameters;
    protected ArrayList<ParameterMetaDataInfo> batchRows = new ArrayList<ParameterMetaDataInfo>();

    /** True when Statement.RETURN_GENERATED_KEYS was asked for. */
    public boolean returnGeneratedKeys;

    /** The rows the implementation statement binds; the same list for every execution. */
    private final ColumnSink parameterSets = new ColumnSink();
    private boolean implPrepared;
    private ParameterMetaDataInfo describedParameters;

    /** For the reflective class creator, which calls init afterwards. */
    public BasePreparedStatement()
    {
    }

    public BasePreparedStatement(BaseConnection connection, String sql, int resultSetType,
        int resultSetConcurrency, int resultSetHoldability, boolean calledFromCallStatement,
        ColumnDescriptors params, String[] generatedKeyColumns) throws SQLException
    {
        init(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability,
            calledFromCallStatement, params, generatedKeyColumns);
    }

    public void init(BaseConnection connection, String sql, int resultSetType,
        int resultSetConcurrency, int resultSetHoldability, boolean calledFromCallStatement,
        ColumnDescriptors params, String[] generatedKeyColumns) throws SQLException
    {
        init(connection, resultSetType, resultSetConcurrency, resultSetHoldability, false);
        this.sql = sql;
        this.calledFromCallStatement = calledFromCallStatement;
        this.params = params;
        this.generatedKeyColumns = generatedKeyColumns;
        this.outerStatement = this;
        sqlStatement = new SqlStatement(sql, connection.implConnection.getEscapeTranslator(), exceptions);
        parameters = new ParameterMetaDataInfo(sqlStatement.getParameterCount(), connection);
    }

    /** The statement ResultSet.getStatement reports. */
    public Statement getOuterStatement()
    {
        return outerStatement;
    }

    //------------------------------------------------------------------
    // Running

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        boolean rows = execute();
        while (!rows && updateCount != -1) {
            rows = getMoreResults();
        }
        if (!rows) {
            throw exceptions.getException(6200);
        }
        return resultSet;
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        if (execute()) {
            getMoreResults();
            throw exceptions.getException(6201);
        }
        return updateCount == -1 ? 0 : updateCount;
    }

    @Override
    public boolean execute() throws SQLException
    {
        validate();
        synchronized (connection) {
            bind(false);
            boolean rows = executeImpl();
            return keysAsked() ? readGeneratedKeys() : rows;
        }
    }

    // True when the keys of an INSERT were asked for.
    private boolean keysAsked()
    {
        return (returnGeneratedKeys || generatedKeyColumns != null) && sqlStatement.getType() == 4;
    }

    /**
     * Hands the parameter rows (the values set, or the batch rows) to the
     * implementation statement; the first time, its SQL too, and it prepares.
     */
    protected void bind(boolean batch) throws SQLException
    {
        parameterSets.clear();
        if (batch) {
            parameterSets.addAll(batchRows);
            batchRows.clear();
        } else {
            checkParametersSet(parameters);
            parameterSets.addElement(parameters);
        }
        if (!implPrepared) {
            implStatement.setSQL(sqlStatement);
            implStatement.parameterSets = parameterSets;
            implStatement.returnGeneratedKeys = returnGeneratedKeys && sqlStatement.getType() == 4;
            implStatement.generatedKeyColumns = generatedKeyColumns;
            implStatement.prepare();
            implPrepared = true;
        }
        if (connection.implConnection.describeParametersEnabled()) {
            // each row carries the server's types for its parameters, which the statement declares
            if (describedParameters == null) {
                describedParameters = describeParameters();
            }
            for (int i = 0; i < parameterSets.size(); i++) {
                ParameterMetaDataInfo row = (ParameterMetaDataInfo) parameterSets.elementAt(i);
                row.describeColumns = describedParameters.describeColumns;
                row.typeNames = describedParameters.typeNames;
                row.precisions = describedParameters.precisions;
            }
        }
    }

    /** Throws for the first parameter of row that is neither set nor an output parameter. */
    protected void checkParametersSet(ParameterMetaDataInfo row) throws SQLException
    {
        for (int i = 1; i <= row.count(); i++) {
            if (row.getColumn(i, 1) == null && row.getColumn(i, 2) == null) {
                throw exceptions.getException(6601, new String[] {String.valueOf(i)});
            }
        }
    }

    @Override
    public void addBatch() throws SQLException
    {
        validate();
        checkParametersSet(parameters);
        batchRows.add(new ParameterMetaDataInfo(parameters, connection));
    }

    @Override
    public void clearBatch() throws SQLException
    {
        validate();
        batchRows.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        validate();
        if (batchRows.isEmpty()) {
            return new int[0];
        }
        synchronized (connection) {
            bind(true);
            checkLock(sqlStatement);
            return runBatch();
        }
    }

    /** Runs the batch rows bound, below the lock check: their update counts (or a BatchUpdateException). */
    protected int[] runBatch() throws SQLException
    {
        implStatement.executeBatch();
        return implStatement.getBatchRowsAffectedCount();
    }

    @Override
    public void clearParameters() throws SQLException
    {
        validate();
        for (ColumnValue c : parameters.columns) {
            c.reset();
        }
    }

    @Override
    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException
    {
        validate();
        synchronized (connection) {
            if (describedParameters == null || parameters.statementType == 2) {
                // (a call's modes follow registerOutParameter)
                describedParameters = describeParameters();
            }
        }
        return ConnectionFactory.classCreator.newParameterMetaData(describedParameters);
    }

    /**
     * The parameters with the types the server infers for them
     * (sp_describe_undeclared_parameters, the markers named @P1, @P2, ...).
     */
    private ParameterMetaDataInfo describeParameters() throws SQLException
    {
        ParameterMetaDataInfo info = new ParameterMetaDataInfo(parameters, connection);
        int count = info.count();
        info.describeColumns = new ColumnValue[count];
        info.typeNames = new String[count];
        info.precisions = new int[count];
        if (count == 0 || parameters.statementType == 2) {
            // a procedure call is not described: its parameters' modes are known, their types not
            return info;
        }
        SqlStatement named = new SqlStatement(sql, connection.implConnection.getEscapeTranslator(), exceptions);
        for (int i = 0; i < count; i++) {
            named.setParameterText(i, "@P" + (i + 1));
        }
        BasePreparedStatement describe =
            (BasePreparedStatement) connection.prepareStatement("exec sp_describe_undeclared_parameters ?");
        try {
            describe.describedParameters = describe.parameters; // the description itself is not described
            describe.setNString(1, named.getProcessedSql());
            // the catalogue procedure only reads: it runs below the lock check
            describe.bind(false);
            if (!describe.runImpl()) {
                throw exceptions.getException(6200);
            }
            ResultSet rs = describe.resultSet;
            while (rs.next()) {
                int i = rs.getInt(1) - 1;
                if (i < 0 || i >= count) {
                    continue;
                }
                String typeName = rs.getString(4);
                int paren = typeName.indexOf('(');
                info.typeNames[i] = (paren < 0) ? typeName : typeName.substring(0, paren);
                // a character or binary type's precision is its length, which its name gives
                info.precisions[i] = typeName.matches(".*\\(\\d+\\)") && rs.getInt(6) == 0
                    ? Integer.parseInt(typeName.substring(paren + 1, typeName.length() - 1)) : rs.getInt(6);
                ColumnValue c = new ColumnValue(ParameterMetaData.sqlTypeOf(info.typeNames[i]), rs.getInt(7), connection);
                c.name = rs.getString(2);
                info.describeColumns[i] = c;
            }
        } finally {
            describe.close();
        }
        return info;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        validate();
        synchronized (connection) {
            // the columns of the statement's result, described by the server without running it
            if (!implPrepared) {
                implStatement.setSQL(sqlStatement);
            }
            ColumnDescriptors columns = implStatement.describeColumns(null);
            return columns == null ? null : ConnectionFactory.classCreator.newResultSetMetaData(columns, exceptions);
        }
    }

    // the Statement methods that take SQL are refused here
    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        throw exceptions.getException(6603, new String[] {"executeQuery(String)"});
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        throw exceptions.getException(6603, new String[] {"executeUpdate(String)"});
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        throw exceptions.getException(6603, new String[] {"execute(String)"});
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        throw exceptions.getException(6603, new String[] {"addBatch(String)"});
    }

    //------------------------------------------------------------------
    // Setting the parameters

    /** The value holder of parameter index (from 1), typed sqlType. */
    protected ColumnValue parameter(int index, int sqlType) throws SQLException
    {
        validate();
        if (index < 1 || index > parameters.count()) {
            throw exceptions.getException(6602, new String[] {String.valueOf(index)});
        }
        ColumnValue c = parameters.columns[index - 1];
        c.sqlType = sqlType;
        c.scale = -1;
        c.calendar = null;
        return c;
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        parameter(parameterIndex, sqlType).setData(null);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        setNull(parameterIndex, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        parameter(parameterIndex, Types.BIT).setBoolean(x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        parameter(parameterIndex, Types.TINYINT).setShort(x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException
    {
        parameter(parameterIndex, Types.SMALLINT).setShort(x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException
    {
        parameter(parameterIndex, Types.INTEGER).setInteger(x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException
    {
        parameter(parameterIndex, Types.BIGINT).setLong(x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        parameter(parameterIndex, Types.REAL).setFloat(x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        parameter(parameterIndex, Types.DOUBLE).setDouble(x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        ColumnValue c = parameter(parameterIndex, Types.DECIMAL);
        if (x == null) {
            c.setData(null);
        } else {
            c.setBigDecimal(x);
        }
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException
    {
        ColumnValue c = parameter(parameterIndex, Types.VARCHAR);
        if (x == null) {
            c.setData(null);
        } else {
            c.setString(x);
        }
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException
    {
        setString(parameterIndex, value);
        parameters.columns[parameterIndex - 1].sqlType = Types.NVARCHAR;
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        ColumnValue c = parameter(parameterIndex, Types.VARBINARY);
        if (x == null) {
            c.setData(null);
        } else {
            c.setBytes(x);
        }
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        parameter(parameterIndex, Types.DATE).setTypedData(11, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        setDate(parameterIndex, x);
        parameters.columns[parameterIndex - 1].calendar = cal;
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        parameter(parameterIndex, Types.TIME).setTypedData(12, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        setTime(parameterIndex, x);
        parameters.columns[parameterIndex - 1].calendar = cal;
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        parameter(parameterIndex, Types.TIMESTAMP).setTypedData(13, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
    {
        setTimestamp(parameterIndex, x);
        parameters.columns[parameterIndex - 1].calendar = cal;
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        if (x == null) {
            setNull(parameterIndex, Types.VARCHAR);
        } else if (x instanceof String) {
            setString(parameterIndex, (String) x);
        } else if (x instanceof BigDecimal) {
            setBigDecimal(parameterIndex, (BigDecimal) x);
        } else if (x instanceof Boolean) {
            setBoolean(parameterIndex, (Boolean) x);
        } else if (x instanceof Byte) {
            setByte(parameterIndex, (Byte) x);
        } else if (x instanceof Short) {
            setShort(parameterIndex, (Short) x);
        } else if (x instanceof Integer) {
            setInt(parameterIndex, (Integer) x);
        } else if (x instanceof Long) {
            setLong(parameterIndex, (Long) x);
        } else if (x instanceof Float) {
            setFloat(parameterIndex, (Float) x);
        } else if (x instanceof Double) {
            setDouble(parameterIndex, (Double) x);
        } else if (x instanceof byte[]) {
            setBytes(parameterIndex, (byte[]) x);
        } else if (x instanceof Date) {
            setDate(parameterIndex, (Date) x);
        } else if (x instanceof Time) {
            setTime(parameterIndex, (Time) x);
        } else if (x instanceof Timestamp) {
            setTimestamp(parameterIndex, (Timestamp) x);
        } else if (x instanceof java.util.Date) {
            setTimestamp(parameterIndex, new Timestamp(((java.util.Date) x).getTime()));
        } else if (x instanceof java.time.LocalDate) {
            setDate(parameterIndex, Date.valueOf((java.time.LocalDate) x));
        } else if (x instanceof java.time.LocalTime) {
            setTime(parameterIndex, Time.valueOf((java.time.LocalTime) x));
        } else if (x instanceof java.time.LocalDateTime) {
            setTimestamp(parameterIndex, Timestamp.valueOf((java.time.LocalDateTime) x));
        } else if (x instanceof java.util.UUID) {
            setString(parameterIndex, x.toString());
        } else {
            throw exceptions.getException(6185, new String[] {x.getClass().getName()});
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        setObject(parameterIndex, x);
        parameters.columns[parameterIndex - 1].sqlType = targetSqlType;
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
    {
        setObject(parameterIndex, x, targetSqlType);
        parameters.columns[parameterIndex - 1].scale = scaleOrLength;
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        setString(parameterIndex, x == null ? null : x.toString());
    }

    // streams and LOBs

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        setAsciiStream(parameterIndex, x, (long) length);
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        // UTF-16 (big-endian) bytes: length / 2 characters
        setNCharacterStream(parameterIndex, x == null ? null : new macromedia.sqlserverutil.StreamToReader(x), length / 2);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        setBinaryStream(parameterIndex, x, (long) length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, (long) length);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        throw exceptions.getException(6003, new String[] {"setRef"});
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        parameter(parameterIndex, Types.BLOB).setTypedData(19, x);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        parameter(parameterIndex, Types.CLOB).setTypedData(20, x);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        throw exceptions.getException(6003, new String[] {"setArray"});
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        throw exceptions.getException(6003, new String[] {"setRowId"});
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
    {
        setCharacterStream(parameterIndex, value, length);
        parameters.columns[parameterIndex - 1].sqlType = Types.LONGNVARCHAR;
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException
    {
        setClob(parameterIndex, value);
        parameters.columns[parameterIndex - 1].sqlType = Types.NCLOB;
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, length);
        parameters.columns[parameterIndex - 1].sqlType = Types.CLOB;
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
    {
        setBinaryStream(parameterIndex, inputStream, length);
        parameters.columns[parameterIndex - 1].sqlType = Types.BLOB;
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, length);
        parameters.columns[parameterIndex - 1].sqlType = Types.NCLOB;
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
    {
        setCharacterStream(parameterIndex, xmlObject == null ? null
            : xmlObject instanceof SQLXMLImpl ? ((SQLXMLImpl) xmlObject).getInternalReader() : xmlObject.getCharacterStream());
        parameters.columns[parameterIndex - 1].sqlType = Types.SQLXML;
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        // one character a byte
        setCharacterStream(parameterIndex, x == null ? null
            : new java.io.InputStreamReader(x, java.nio.charset.StandardCharsets.ISO_8859_1), length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        ColumnValue c = parameter(parameterIndex, Types.LONGVARBINARY);
        if (x == null) {
            c.setData(null);
        } else {
            c.setBinaryStream(new BinaryStreamValue2(x, length, connection, exceptions));
        }
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
    {
        ColumnValue c = parameter(parameterIndex, Types.LONGVARCHAR);
        if (reader == null) {
            c.setData(null);
        } else {
            c.setCharacterStream(new LengthLimitedReader(reader, length, connection, exceptions));
        }
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        setAsciiStream(parameterIndex, x, -1L);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        setBinaryStream(parameterIndex, x, -1L);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
    {
        setNCharacterStream(parameterIndex, value, -1L);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException
    {
        setClob(parameterIndex, reader, -1L);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
    {
        setBlob(parameterIndex, inputStream, -1L);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException
    {
        setNClob(parameterIndex, reader, -1L);
    }
}
