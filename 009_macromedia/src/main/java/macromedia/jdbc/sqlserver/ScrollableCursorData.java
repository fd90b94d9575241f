package macromedia.jdbc.sqlserver;

import java.sql.ResultSet;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.ServerCursorTds;
import macromedia.jdbc.sqlserverbase.BaseData;

/**
 * Result set data read through a server cursor.
 */
public final class ScrollableCursorData extends ForwardOnlyResultSet {

    private static String footprint = "$Revision$";

    // Server cursor that supplies the rows.
    ServerCursorTds cursorHandler;

    boolean positionValid;

    private BaseData pendingUpdates[] = null;

    private int pendingUpdateCount;

    private boolean insertRowMode;

    ScrollableCursorData() {
        type = 2;
    }

    // In addition to calling the base class reset, clears the cursorHandler
    // and any pending updates.
    public void reset() {
        super.reset();
        cursorHandler = null;
        positionValid = false;
        cancelUpdates();
    }

    // Helper method to set the handler.
    public void attach(ServerCursorTds handler) {
        super.setCommand(handler);
        cursorHandler = handler;
    }

    public void close() throws SQLException {
        if (!closed)
            releaseResult();
        reset();
    }

    // Reads what is left of the reply and closes the server cursor.
    void releaseResult() throws SQLException {
        cursorHandler.processPendingRows(warnings);
        exhausted = true;
    }

    // Disconnect the result set.
    public void closeForFailover() throws SQLException {
        reset();
    }

    public void setFetchSize(int fetchSize) {
        cursorHandler.setFetchSize(statement.getMaxRows(), fetchSize);
    }

    public int getConcurrency() {
        try {
            return cursorHandler.getConcurrency();
        }
        catch (SQLException sqle) {
            // reported as -1
        }
        return -1;
    }

    public int getScrollType() {
        try {
            return cursorHandler.getEffectiveCursorType();
        }
        catch (SQLException sqle) {
            // reported as -1
        }
        return -1;
    }

    public void prepareInsertRow() throws SQLException {
        cancelUpdates();
        insertRowMode = true;
    }

    /**
     * Retrieves the value of the specified column
     * 
     * @param ordinal
     * @param dataType
     * @return The BaseData representing the data at <I>index</I> 
     */
    public macromedia.jdbc.sqlserverbase.BaseData getData(int ordinal,
            int dataType) throws SQLException {

        // Return any pending data or if it's not pending, we'll get it
        // over the wire.
        if ((pendingUpdateCount != 0)
                && (pendingUpdates != null)
                && (ordinal <= pendingUpdates.length)
                && (pendingUpdates[ordinal - 1] != null)) {
            return pendingUpdates[ordinal - 1];
        }

        // In insertrow mode, if the column value was not explicitly
        // updated then an exception is thrown.
        if (insertRowMode) {
            String substitution[] = { Integer.toString(ordinal) };

            throw exceptions.getException(6102, substitution);
        }

        return super.getData(ordinal, dataType);
    }

    public boolean fetchAtPosition(int position) throws SQLException {
        if (closed)
            return false;

        int scrollType = getScrollType();

        if (scrollType == ResultSet.TYPE_FORWARD_ONLY) {
            return super.fetchAtPosition(position);
        }

        boolean fetchResult =
                ((ServerCursorTds) reader).fetchRelative(position, warnings);
        if (!fetchResult) {
            // Take the fetched count from the cursor when the fetch at the
            // last fetched position fails.
            if (position == lastFetched) {
                lastFetched = cursorHandler.getFetchedCount(warnings);
            }
        }
        return fetchResult;
    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected boolean isCursorPositionValid() throws SQLException {
        if (statement.getMaxRows() != 0)
            return super.isCursorPositionValid();

        return positionValid;
    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected boolean next() throws SQLException {
        if (statement.getMaxRows() != 0)
            return super.next();

        if (closed)
            return false;

        if (cursorHandler.fetchNext(warnings)) {
            positionValid = true;
            if (getScrollType() == ResultSet.TYPE_FORWARD_ONLY)
                currentRow++;
            return true;
        }
        else {
            if (getScrollType() == ResultSet.TYPE_FORWARD_ONLY)
                releaseResult();
            positionValid = false;
            return false;
        }
    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected boolean previous() throws SQLException {
        if (statement.getMaxRows() != 0)
            return super.previous();

        if (closed)
            return false;

        if (cursorHandler.fetchPrior(warnings)) {
            positionValid = true;
            return true;
        }
        else {
            positionValid = false;
            return false;
        }
    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected boolean first() throws SQLException {
        if (statement.getMaxRows() != 0)
            return super.first();

        if (closed)
            return false;

        if (cursorHandler.fetchFirst(warnings)) {
            positionValid = true;
            return true;
        }
        else {
            positionValid = false;
            return false;
        }
    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected boolean last() throws SQLException {
        if (statement.getMaxRows() != 0)
            return super.last();

        if (closed)
            return false;

        if (cursorHandler.fetchLast(warnings)) {
            positionValid = true;
            return true;
        }
        else {
            positionValid = false;
            return false;
        }
    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected void beforeFirst() throws SQLException {
        if (statement.getMaxRows() != 0) {
            super.beforeFirst();
        }
        else {
            if (closed)
                return;
            cursorHandler.scrollFirst(warnings);
            positionValid = false;
        }
    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected void afterLast() throws SQLException {
        if (statement.getMaxRows() != 0) {
            super.afterLast();
        }
        else {
            if (closed)
                return;
            cursorHandler.scrollLast(warnings);
            positionValid = false;
        }
    }

    protected boolean absolute(int row) throws SQLException {
        if (statement.getMaxRows() != 0)
            return super.absolute(row);

        if (closed)
            return false;

        if (cursorHandler.fetchAbsolute(row, warnings)) {
            positionValid = true;
            return true;
        }
        else {
            positionValid = false;
            return false;
        }
    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected boolean relative(int row) throws SQLException {
        if (statement.getMaxRows() != 0)
            return super.relative(row);

        if (closed)
            return false;

        if (!positionValid) {
            throw exceptions.getException(6042, "HY109");
        }

        if (cursorHandler.fetchRelative(row, warnings)) {
            positionValid = true;
            return true;
        }
        else {
            positionValid = false;
            return false;
        }
    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected int getRow() throws SQLException {
        if (statement.getMaxRows() != 0)
            return super.getRow();

        if (closed)
            return 0;

        // Forward only cursors count the rows locally.
        if (getScrollType() == ResultSet.TYPE_FORWARD_ONLY)
            return currentRow;
        else
            return cursorHandler.getRowCount(warnings);
    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected boolean isAfterLast() throws SQLException {
        if (statement.getMaxRows() != 0)
            return super.isAfterLast();

        if (getScrollType() == ResultSet.TYPE_FORWARD_ONLY) {
            if (currentRow == 0)
                return false;
            else if (positionValid)
                return false;
            else
                return true;
        }
        else {
            if (closed)
                return false;
            return cursorHandler.isAfterLast(warnings);
        }
    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected boolean isBeforeFirst() throws SQLException {
        if (statement.getMaxRows() != 0)
            return super.isBeforeFirst();

        if (getScrollType() == ResultSet.TYPE_FORWARD_ONLY) {
            if (currentRow == 0)
                return true;
            return false;
        }
        else {
            if (closed)
                return false;
            return cursorHandler.isBeforeFirst(warnings);
        }
    }

    protected boolean isFirst() throws SQLException {
        // Without maxRows, scrollable cursors ask the server; forward only
        // cursors and a set maxRows are handled outside the server.
        if ((statement.getMaxRows() == 0)
                && (getScrollType() != java.sql.ResultSet.TYPE_FORWARD_ONLY))
        {
            if (closed)
                return false;
            return cursorHandler.isOnFirstRow(warnings);
        }

        return super.isFirst();

    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected boolean isLast() throws SQLException {
        if (statement.getMaxRows() != 0)
            return super.isLast();

        if (closed)
            return false;

        return cursorHandler.isOnLastRow(warnings);
    }

    // If maxRows is set, handle things the old fashion way -- outside the
    // server.
    protected void refreshRow() throws SQLException {
        if (statement.getMaxRows() != 0)
            super.refreshRow();
        else
            relative(0);
    }

    public boolean onDeletedRow() throws SQLException {
        if (cursorHandler.isUpdatableCursor())
            return cursorHandler.onDeletedRow();
        if (getScrollType() != ResultSet.TYPE_SCROLL_SENSITIVE)
            return false;
        // A last column value of 2 marks a deleted row.
        Integer value =
                getData(cursorHandler.getColumnCount(), 4).getInteger(
                        exceptions);
        if (value == 2)
            return true;
        return false;
    }

    public void cancelUpdates() {
        if (pendingUpdates != null) {
            for (int i = 0; i < pendingUpdates.length; i++)
                pendingUpdates[i] = null;
        }
        pendingUpdateCount = 0;
        insertRowMode = false;

    }

    public void updateData(int index, BaseData data) throws SQLException {
        // Create the updated value array on the first update, and grow it
        // when the index lies past its end.
        if (pendingUpdates == null) {
            pendingUpdates = new BaseData[cursorHandler.columns.length];
        }
        else if (index > pendingUpdates.length) {
            BaseData again[] =
                    new BaseData[cursorHandler.columns.length];
            for (int i = 0; i < pendingUpdates.length; i++)
                again[i] = pendingUpdates[i];
            pendingUpdates = again;
        }

        pendingUpdates[index - 1] = data;
        pendingUpdateCount +=1;
    }

    public void updateRow() throws SQLException {
        // Only call the server if we have some changes to make.
        if (pendingUpdateCount > 0) {
            cursorHandler.openCursorWithArgs(
                    1, pendingUpdates,
                    warnings);
        }

    }

    public void deleteRow() throws SQLException {
        // Perform delete through the cursor
        cursorHandler.openCursorWithArgs(2,
                null, warnings);
    }

    public void insertRow() throws SQLException {

        if (pendingUpdateCount > 0) {
            cursorHandler.openCursorWithArgs(
                    4, pendingUpdates,
                    warnings);
        }
        else {
            cursorHandler.openCursorWithArgs(
                    4, null, warnings);
        }

    }

    protected int getCursorPosition() throws SQLException {
        return getRow();
    }
}
