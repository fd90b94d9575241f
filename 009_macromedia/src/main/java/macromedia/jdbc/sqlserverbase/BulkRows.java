package macromedia.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.sqlserverutil.ColumnSink;

/**
 * The rows a bulk load sends: the parameter sets of a batch (ParameterMetaDataInfo, one a row), walked with
 * next() and read column by column (from 0, the order of the load's columns) as the type the server column takes.
 */
public class BulkRows
{
    protected ColumnSink rows;
    protected BaseExceptions exceptions;
    private int row = -1;

    protected BulkRows(ColumnSink rows, BaseExceptions exceptions)
    {
        this.rows = rows;
        this.exceptions = exceptions;
    }

    public static BulkRows create(ColumnSink rows, BaseExceptions exceptions)
    {
        return new BulkRows(rows, exceptions);
    }

    /** The number of rows. */
    public int size()
    {
        return rows == null ? 0 : rows.size();
    }

    /** Moves to the next row; false after the last. */
    public boolean next()
    {
        return ++row < size();
    }

    private BaseData value(int column)
    {
        ColumnValue[] values = ((ParameterMetaDataInfo) rows.elementAt(row)).columns;
        return column < values.length && values[column].isDataSet() ? values[column].getDataInstance() : null;
    }

    /** The JDBC type of the value (only binary against the rest matters to the writer). */
    public int getColumnType(int column) throws SQLException
    {
        BaseData v = value(column);
        switch (v == null ? 0 : v.getType())
        {
            case 2: return Types.VARBINARY;
            case 14: return Types.LONGVARBINARY;
            case 19: return Types.BLOB;
            default: return Types.VARCHAR;
        }
    }

    public boolean isNull(int column) throws SQLException
    {
        BaseData v = value(column);
        return v == null || v.isNull();
    }

    public boolean getBoolean(int column) throws SQLException
    {
        return value(column).getBoolean(exceptions);
    }

    public short getShort(int column) throws SQLException
    {
        return value(column).getShort(exceptions);
    }

    public int getInteger(int column) throws SQLException
    {
        return value(column).getInteger(exceptions);
    }

    public long getLong(int column) throws SQLException
    {
        return value(column).getLong(exceptions);
    }

    public float getFloat(int column) throws SQLException
    {
        return value(column).getFloat(exceptions);
    }

    public double getDouble(int column) throws SQLException
    {
        return value(column).getDouble(exceptions);
    }

    public BigDecimal getBigDecimal(int column) throws SQLException
    {
        return value(column).getBigDecimal(exceptions);
    }

    public String getString(int column) throws SQLException
    {
        return value(column).getString(-1, exceptions);
    }

    public byte[] getBytes(int column) throws SQLException
    {
        return value(column).getBytes(-1, exceptions);
    }

    public TimestampValue getTimestampValue(int column) throws SQLException
    {
        return value(column).getTimestamp(-1, exceptions);
    }
}
