package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The result of Statement.getGeneratedKeys for key columns (the OUTPUT clause
 * of an INSERT): the rows of the result that returned the keys, read into
 * memory when it is set (the statement reads on past them), described by
 * their own columns.
 */
public class AutoKeysResultSet extends CachedResult
{
    protected BaseConnection connection;
    protected ColumnDescriptors columns;
    protected CachedResult result;
    protected int currentRow;
    private final ArrayList<Object[]> rows = new ArrayList<Object[]>();

    public AutoKeysResultSet(BaseConnection connection)
    {
        this.connection = connection;
    }

    public void setColumnDescriptors(ColumnDescriptors columns)
    {
        this.columns = columns;
    }

    /** Reads the rows of result (each value as its Java object) and closes it. */
    public void setResultSet(CachedResult result) throws SQLException
    {
        this.result = result;
        int count = columns.getColumnCount(0);
        while (result.fetchAtPosition(1)) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++) {
                BaseData d = result.getData(i + 1, -1);
                row[i] = (d == null || d.isNull()) ? null : d.getObject();
            }
            rows.add(row);
        }
        result.close();
    }

    /** The row the keys are read at; -1 before the first. */
    public void setCurrentRow(int row)
    {
        this.currentRow = row;
    }

    /** The number of rows of keys. */
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public boolean fetchAtPosition(int position) throws SQLException
    {
        currentRow = Math.max(-1, Math.min(rows.size(), currentRow + position));
        return currentRow >= 0 && currentRow < rows.size();
    }

    @Override
    public BaseData getData(int index, int dataType) throws SQLException
    {
        if (currentRow < 0 || currentRow >= rows.size()) {
            throw connection.exceptions.getException(6004);
        }
        Object value = rows.get(currentRow)[index - 1];
        if (value == null) {
            BaseData d = connection.implConnection.createDataInstance(10, ErrorCodes.DEFAULT);
            d.setNull();
            return d;
        }
        return connection.implConnection.createDataFromObject(value, ErrorCodes.DEFAULT);
    }

    @Override
    public void close() throws SQLException
    {
        rows.clear();
    }
}
