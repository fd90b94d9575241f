package macromedia.jdbc.sqlserverbase;

/**
 * An array value handed to or from the application, backed by the array's data object.
 */
public class ArrayValue
{
    private final ArrayBaseData data;

    public ArrayValue(ArrayBaseData data)
    {
        this.data = data;
    }

    /** The data object holding the array. */
    public BaseData toData()
    {
        return data;
    }
}
