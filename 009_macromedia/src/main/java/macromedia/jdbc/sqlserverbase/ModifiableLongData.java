package macromedia.jdbc.sqlserverbase;

/**
 * A long value that is not tied to a column of the server: the copy a value hands out by createValueCopy.
 */
public class ModifiableLongData extends LongData
{
    public ModifiableLongData(BaseConnection connection)
    {
        super(connection, 5);
    }
}
