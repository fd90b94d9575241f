package macromedia.jdbc.sqlserverbase;

/**
 * A variable-length character value (VARCHAR): a char array value whose length varies by row.
 */
public abstract class CharValue extends CharArrayData
{
    protected CharValue(BaseConnection connection, int type, int maxLength)
    {
        super(connection, type, maxLength);
    }
}
