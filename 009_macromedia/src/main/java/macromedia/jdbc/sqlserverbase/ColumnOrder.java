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

    /**
     * Compares two rows (column values as text, null first) on the columns in
     * order; numbers compare as numbers, text without case.
     */
    public int compare(String[] a, String[] b)
    {
        for (int column : columns) {
            String x = a[column - 1], y = b[column - 1];
            int c;
            if (x == null || y == null) {
                c = x == null ? (y == null ? 0 : -1) : 1;
            }
            else {
                try {
                    c = new java.math.BigDecimal(x).compareTo(new java.math.BigDecimal(y));
                }
                catch (NumberFormatException e) {
                    c = x.compareToIgnoreCase(y);
                }
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
