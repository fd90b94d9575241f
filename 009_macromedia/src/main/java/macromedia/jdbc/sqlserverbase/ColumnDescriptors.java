package macromedia.jdbc.sqlserverbase;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a result, numbered from 1.
 */
public class ColumnDescriptors
{
    private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

    public void addColumn(ColumnInfo column)
    {
        columns.add(column);
    }

    public ColumnInfo getColumn(int index)
    {
        return columns.get(index - 1);
    }

    /**
     * The number of columns (which: 0 all of them, 1 those the application
     * sees, the hidden ones left out).
     */
    public int getColumnCount(int which)
    {
        int count = columns.size();
        if (which == 1)
        {
            for (ColumnInfo column : columns)
            {
                if (column.isHidden)
                    count--;
            }
        }
        return count;
    }

    /**
     * The number (from 1) of the column with the given label or name, case
     * ignored; 0 when there is none.
     */
    public int findColumn(String name)
    {
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo c = columns.get(i);
            if (name.equalsIgnoreCase(c.label) || name.equalsIgnoreCase(c.name)) {
                return i + 1;
            }
        }
        return 0;
    }
}
