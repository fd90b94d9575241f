package macromedia.jdbc.sqlserverbase;

/**
 * The parameters of a statement: their descriptions (columns, from 0) and,
 * for a procedure call, the input and output parameters (from 1).
 */
public class ParameterMetaDataInfo
{
    /** The kind of statement the parameters are for. */
    public int statementType;
    public int kind;
    /** 1 when parameters are bound by name. */
    public int namedParameterMode;

    public ColumnValue[] columns;
    public ColumnValue[] inputColumns;
    public ColumnValue[] outputColumns;

    public int count()
    {
        return columns == null ? 0 : columns.length;
    }

    /**
     * Parameter index (from 1) as input (direction 1) or output (direction 2);
     * null when there is none.
     */
    public ColumnValue getColumn(int index, int direction)
    {
        ColumnValue[] c = (direction == 1) ? inputColumns : outputColumns;
        return (c == null || index < 1 || index > c.length) ? null : c[index - 1];
    }

    /** The server's description of parameter index (from 0). */
    public ColumnInfo getServerMetadata(int index)
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    /** The encryption description of parameter index (from 1). */
    public ColumnValue getEncryptionColumn(int index)
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }

    /** The described type of parameter index (from 1). */
    public ColumnValue getDescribeColumn(int index)
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }
}
