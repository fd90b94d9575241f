package macromedia.jdbc.sqlserverbase;

/**
 * A double value that is not tied to a column of the server: the copy a value hands out by createValueCopy.
 */
public class ModifiableDoubleData extends DoubleData
{
    public ModifiableDoubleData(BaseConnection connection)
    {
        super(connection, 7);
    }
}
