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
    // where the rows' own position stands (0 before the first row; -1 after the last, its number unknown)
    private int fetchedRow;
    // the number of rows (maxRows counted), once known; -1 before
    private int rowCount = -1;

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
        if (afterLast || (maxRows > 0 && row >= maxRows)) {
            rowCount = afterLast ? rowCount : maxRows;
            afterLast = true;
            return false;
        }
        if (!fetchAtPosition(1)) {
            rowCount = row;
            fetchedRow = -1;
            afterLast = true;
            return false;
        }
        row++;
        fetchedRow = row;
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

    // The scrolling below moves by relative fetches (fetchAtPosition) and counts the rows here,
    // within maxRows: a scrollable result that keeps its position on the server overrides it.

    // Moves to row target (from 1); false, before the first or after the last row, when there is none.
    private boolean moveTo(int target) throws SQLException
    {
        if (target >= 1 && (maxRows <= 0 || target <= maxRows) && (rowCount < 0 || target <= rowCount)) {
            if (fetchedRow < 0) {
                // back to before the first row, a position whose number is known
                fetchAtPosition(-Integer.MAX_VALUE / 2);
                fetchedRow = 0;
            }
            if (fetchAtPosition(target - fetchedRow)) {
                fetchedRow = row = target;
                afterLast = false;
                return true;
            }
            fetchedRow = target < fetchedRow ? 0 : -1;
        }
        if (target < 1) {
            row = 0;
            afterLast = false;
        }
        else {
            afterLast = true;
        }
        return false;
    }

    // Counts the rows when their number is not known yet.
    private void countRows() throws SQLException
    {
        if (rowCount < 0) {
            beforeFirst();
            while (next()) {
            }
        }
    }

    protected boolean isLast() throws SQLException
    {
        if (!isCursorPositionValid())
            return false;
        if (rowCount < 0 && (maxRows <= 0 || row < maxRows)) {
            int current = row;
            boolean more = fetchAtPosition(1);
            fetchedRow = more ? current + 1 : -1;
            if (!more)
                rowCount = current;
            moveTo(current);
        }
        return row == (rowCount >= 0 ? rowCount : maxRows);
    }

    protected boolean previous() throws SQLException
    {
        if (afterLast)
            return last();
        return moveTo(row - 1);
    }

    protected boolean first() throws SQLException
    {
        return moveTo(1);
    }

    protected boolean last() throws SQLException
    {
        countRows();
        return moveTo(rowCount);
    }

    protected boolean absolute(int row) throws SQLException
    {
        if (row < 0) {
            countRows();
            row = rowCount + 1 + row;
        }
        return moveTo(row);
    }

    protected boolean relative(int rows) throws SQLException
    {
        if (afterLast) {
            countRows();
            return moveTo(rowCount + 1 + rows);
        }
        return moveTo(row + rows);
    }

    protected void beforeFirst() throws SQLException
    {
        if (fetchedRow != 0) {
            fetchAtPosition(-Integer.MAX_VALUE / 2);
            fetchedRow = 0;
        }
        row = 0;
        afterLast = false;
    }

    protected void afterLast() throws SQLException
    {
        countRows();
        afterLast = rowCount > 0;
        row = rowCount;
    }

    protected void refreshRow() throws SQLException
    {
        if (isCursorPositionValid())
            moveTo(row);
    }

    /** Positioned updates by cursor name are not supported: no name. */
    public String getCursorName() throws SQLException
    {
        return null;
    }

    public void updateData(int index, BaseData data) throws SQLException
    {
        // rows that are not updatable (an updatable result overrides these)
        throw new BaseExceptions((String) null).getException(6054);
    }

    public void updateRow() throws SQLException
    {
        // rows that are not updatable (an updatable result overrides these)
        throw new BaseExceptions((String) null).getException(6054);
    }

    public void deleteRow() throws SQLException
    {
        // rows that are not updatable (an updatable result overrides these)
        throw new BaseExceptions((String) null).getException(6054);
    }

    public void insertRow() throws SQLException
    {
        // rows that are not updatable (an updatable result overrides these)
        throw new BaseExceptions((String) null).getException(6054);
    }

    public void prepareInsertRow() throws SQLException
    {
        // rows that are not updatable (an updatable result overrides these)
        throw new BaseExceptions((String) null).getException(6054);
    }

    /** Leaves the insert row: its values are dropped. */
    public void restoreCurrentRow() throws SQLException
    {
        cancelUpdates();
    }
}
