package macromedia.jdbc.sqlserverbase;

/**
 * A structured value handed to or from the application, backed by the value's data object.
 */
public class StructValue
{
    private final CompositeData data;

    public StructValue(CompositeData data)
    {
        this.data = data;
    }

    /** The data object holding the fields. */
    public BaseData toData()
    {
        return data;
    }
}
