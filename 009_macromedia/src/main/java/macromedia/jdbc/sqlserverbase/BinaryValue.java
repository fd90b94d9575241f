package macromedia.jdbc.sqlserverbase;

/**
 * A variable-length binary value (VARBINARY): a byte array value whose length varies by row.
 */
public abstract class BinaryValue extends ByteArrayData
{
    protected BinaryValue(BaseConnection connection, int type, int maxLength)
    {
        super(connection, type, maxLength);
    }
}
