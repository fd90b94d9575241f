package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * One row of parameter values of a statement (a batch has one per row): the
 * value set for each parameter (columns, from 0) and, for a procedure call,
 * the output parameters registered (from 1).
 */
public class ParameterMetaDataInfo
{
    /** The kind of statement the parameters are for: 2 for a procedure call. */
    public int statementType;
    /** 2 when the parameters are bound by position (the return status, if any, first). */
    public int kind;
    /** 1 when parameters are bound by name. */
    public int namedParameterMode;

    /** The value of each parameter, from 0 (inputColumns: the same array). */
    public ColumnValue[] columns;
    public ColumnValue[] inputColumns;
    public ColumnValue[] outputColumns;

    /** The types the server described for the parameters (getParameterMetaData), from 0. */
    public ColumnValue[] describeColumns;
    public String[] typeNames;
    public int[] precisions;

    public ParameterMetaDataInfo(int count, BaseConnection connection)
    {
        columns = new ColumnValue[count];
        outputColumns = new ColumnValue[count];
        for (int i = 0; i < count; i++) {
            columns[i] = new ColumnValue(connection);
        }
        inputColumns = columns;
    }

    /** A copy of the values of row (a batch row), sharing no value object with it. */
    public ParameterMetaDataInfo(ParameterMetaDataInfo row, BaseConnection connection) throws SQLException
    {
        this(0, connection);
        statementType = row.statementType;
        kind = row.kind;
        namedParameterMode = row.namedParameterMode;
        columns = new ColumnValue[row.columns.length];
        outputColumns = row.outputColumns.clone();
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new ColumnValue(connection);
            if (row.columns[i].isDataSet()) {
                columns[i].copyFrom(row.columns[i], connection);
            }
        }
        inputColumns = columns;
    }

    public int count()
    {
        return columns == null ? 0 : columns.length;
    }

    /**
     * Parameter index (from 1) as input (direction 1: its value, once set)
     * or output (direction 2); null when there is none.
     */
    public ColumnValue getColumn(int index, int direction)
    {
        if (index < 1 || index > count()) {
            return null;
        }
        if (direction == 1) {
            return columns[index - 1].isDataSet() ? columns[index - 1] : null;
        }
        return outputColumns[index - 1];
    }

    /** The server's description of parameter index (from 0). */
    public ColumnInfo getServerMetadata(int index)
    {
        ColumnValue described = describeColumns[index];
        ColumnInfo info = new ColumnInfo(described.sqlType);
        info.typeName = typeNames[index];
        info.precision = precisions[index];
        info.scale = described.scale;
        info.transliterator = described.transliterator;
        return info;
    }

    /** The encryption description of parameter index (from 1). */
    public ColumnValue getEncryptionColumn(int index)
    {
        // the value bound: its type decides whether the parameter is one of the encryptable type groups
        return getColumn(index, 1);
    }

    /** The described type of parameter index (from 1); null when not described. */
    public ColumnValue getDescribeColumn(int index)
    {
        return (describeColumns == null || index < 1 || index > describeColumns.length) ? null : describeColumns[index - 1];
    }
}
