package macromedia.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

import macromedia.sqlserverutil.ColumnSink;

/**
 * The rows a bulk load sends: the parameter sets of a batch, read column by
 * column (from 1) as the type the server column takes.
 */
public class BulkRows
{
    protected ColumnSink rows;
    protected BaseExceptions exceptions;

    protected BulkRows(ColumnSink rows, BaseExceptions exceptions)
    {
        this.rows = rows;
        this.exceptions = exceptions;
    }

    public static BulkRows create(ColumnSink rows, BaseExceptions exceptions)
    {
        return new BulkRows(rows, exceptions);
    }

    public int getColumnType(int column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public boolean isNull(int column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public boolean getBoolean(int column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public short getShort(int column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public int getInteger(int column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public long getLong(int column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public float getFloat(int column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public double getDouble(int column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public BigDecimal getBigDecimal(int column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public String getString(int column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public byte[] getBytes(int column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public TimestampValue getTimestampValue(int column) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }
}
