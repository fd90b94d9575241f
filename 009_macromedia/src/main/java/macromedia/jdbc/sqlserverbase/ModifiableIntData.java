package macromedia.jdbc.sqlserverbase;

/**
 * A int value that is not tied to a column of the server: the copy a value hands out by createValueCopy.
 */
public class ModifiableIntData extends IntData
{
    public ModifiableIntData(BaseConnection connection)
    {
        super(connection, 4);
    }
}
