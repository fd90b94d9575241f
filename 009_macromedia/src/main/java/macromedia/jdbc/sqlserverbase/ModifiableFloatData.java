package macromedia.jdbc.sqlserverbase;

/**
 * A float value that is not tied to a column of the server: the copy a value hands out by createValueCopy.
 */
public class ModifiableFloatData extends FloatData
{
    public ModifiableFloatData(BaseConnection connection)
    {
        super(connection, 6);
    }
}
