package macromedia.jdbc.sqlserverbase;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows behind a CursorResultSet. A subclass fetches rows
 * (fetchAtPosition, relative to the current one) and hands out column values
 * (getData); this class keeps the position of a forward-only, read-only
 * result. Scrolling and updating subclasses override the rest.
 */
public abstract class CachedResult
{
    /** The warnings of the result set (CursorResultSet shares them). */
    public ConnectionInfo warnings;

    /** The statement that produced the rows. */
    protected BaseStatement statement;

    protected int maxRows;

    private int row;
    private boolean afterLast;

    /**
     * Moves by position rows; false when there is no row there.
     */
    public abstract boolean fetchAtPosition(int position) throws SQLException;

    /**
     * The value of column index (from 1) of the current row, read as
     * BaseData type code dataType.
     */
    public abstract BaseData getData(int index, int dataType) throws SQLException;

    public abstract void close() throws SQLException;

    public void setStatement(BaseStatement statement)
    {
        this.statement = statement;
    }

    public void setWarnings(ConnectionInfo warnings)
    {
        this.warnings = warnings;
    }

    /** Called once the result set is built on these rows. */
    public void initialize() throws SQLException
    {
    }

    /** 0 stops after that many rows. */
    public void setMaxRows(int maxRows)
    {
        this.maxRows = maxRows;
    }

    public void setFetchSize(int fetchSize)
    {
    }

    protected boolean next() throws SQLException
    {
        if (afterLast || (maxRows > 0 && row >= maxRows) || !fetchAtPosition(1)) {
            afterLast = true;
            return false;
        }
        row++;
        return true;
    }

    /** The number of the current row from 1; 0 when there is none. */
    protected int getRow() throws SQLException
    {
        return afterLast ? 0 : row;
    }

    protected boolean isBeforeFirst() throws SQLException
    {
        return row == 0 && !afterLast;
    }

    protected boolean isAfterLast() throws SQLException
    {
        return afterLast && row > 0;
    }

    protected boolean isFirst() throws SQLException
    {
        return row == 1 && !afterLast;
    }

    protected boolean isCursorPositionValid() throws SQLException
    {
        return row > 0 && !afterLast;
    }

    /** 0: the columns of a row may be read in any order; 1: in order only. */
    public int getColumnAccess()
    {
        return 0;
    }

    public int getScrollType()
    {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getConcurrency()
    {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getHoldability()
    {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public boolean onDeletedRow() throws SQLException
    {
        return false;
    }

    public void cancelUpdates()
    {
    }

    protected boolean isLast() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    protected boolean previous() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    protected boolean first() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    protected boolean last() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    protected boolean absolute(int row) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    protected boolean relative(int rows) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    protected void beforeFirst() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    protected void afterLast() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    protected void refreshRow() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public String getCursorName() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public void updateData(int index, BaseData data) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public void updateRow() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public void deleteRow() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public void insertRow() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public void prepareInsertRow() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public void restoreCurrentRow() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }
}
