package macromedia.jdbc.sqlserverbase;

/**
 * The arguments of a catalogue query: each has an id (the place it takes in
 * the query), a value, and whether it is a string (of which surrounding double
 * quotes are dropped when the database asks for it).
 */
public class ParameterSet
{
    private final int[] ids;
    private final Object[] values;

    public ParameterSet(int[] ids, Object[] values, boolean[] stringArgs, boolean stripDoubleQuotes)
    {
        this.ids = ids;
        this.values = values.clone();
        for (int i = 0; i < values.length; i++) {
            if (stripDoubleQuotes && stringArgs[i] && values[i] instanceof String) {
                String s = (String) values[i];
                if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
                    this.values[i] = s.substring(1, s.length() - 1);
                }
            }
        }
    }

    /** The value of the argument with the given id, or null. */
    public Object getValue(int id)
    {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * True when the result leaves out the table's catalog, schema and name
     * columns (the driver adds them otherwise). SQL Server's catalogue
     * procedures name one table, so their results go without them.
     */
    public boolean omitsTableColumns()
    {
        return true;
    }
}
