package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The result of Statement.getGeneratedKeys: the rows of the result that
 * returned the keys, described by their own columns.
 */
public class AutoKeysResultSet extends CachedResult
{
    protected BaseConnection connection;
    protected ColumnDescriptors columns;
    protected CachedResult result;
    protected int currentRow;

    public AutoKeysResultSet(BaseConnection connection)
    {
        this.connection = connection;
    }

    public void setColumnDescriptors(ColumnDescriptors columns)
    {
        this.columns = columns;
    }

    public void setResultSet(CachedResult result)
    {
        this.result = result;
    }

    /** The row the keys are read at; -1 before the first. */
    public void setCurrentRow(int row)
    {
        this.currentRow = row;
    }

    @Override
    public boolean fetchAtPosition(int position) throws SQLException
    {
        return result.fetchAtPosition(position);
    }

    @Override
    public BaseData getData(int index, int dataType) throws SQLException
    {
        return result.getData(index, dataType);
    }

    @Override
    public void close() throws SQLException
    {
        result.close();
    }
}
