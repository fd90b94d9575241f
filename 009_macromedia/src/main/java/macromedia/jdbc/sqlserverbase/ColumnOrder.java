package macromedia.jdbc.sqlserverbase;

/**
 * The columns (numbers from 1) a catalogue result is sorted on, in order.
 */
public class ColumnOrder
{
    private final int[] columns;

    public ColumnOrder(int[] columns)
    {
        this.columns = columns;
    }

    /** The ORDER BY clause of a catalogue query sorted on these columns; "" when there are none. */
    public String getOrderByClause()
    {
        StringBuilder clause = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            clause.append(i == 0 ? " ORDER BY " : ", ").append(columns[i]);
        }
        return clause.toString();
    }
}
