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
}
