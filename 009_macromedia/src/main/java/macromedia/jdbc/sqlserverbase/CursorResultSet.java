/*
 * Exposes the rows of a CachedResult cursor through the JDBC ResultSet interface, exchanging
 * column values as BaseData objects and checking types and writability against ColumnDescriptors.
 * An instance works only after initFromStatement or initFromConnection has set cursor, metadata,
 * connection and lock; synchronized methods lock on the owning connection. Column getters check
 * that the set is open and the index is in range, guard read order and cursor position, close
 * earlier streams, then fetch a BaseData and record its null flag. Updates pass a BaseData to
 * cursor.updateData; insertRow or updateRow applies it, and cursor moves cancel pending updates.
 */
package macromedia.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Implements the java.sql.ResultSet interface on top of a cursor that holds the rows
 * and column values of the result.
 */
public class CursorResultSet
    implements ResultSet
{
    private static String footprint = "$Revision: #5 $";
    /**
     * Shared with the cursor: both init methods adopt the cursor's existing warnings object or
     * create one and store it back on the cursor, so warnings raised by the cursor appear in
     * getWarnings. checkOpen clears it before each cursor move.
     */
    ConnectionInfo warnings;
    /**
     * Builds the SQLExceptions thrown here from message numbers; taken from the statement or the
     * connection that created this result set.
     */
    protected BaseExceptions exceptions;
    /**
     * Null when the result set was built by initFromConnection. close() and next() only attempt a
     * reconnect when it is non-null, and getStatement returns it or its outer statement.
     */
    BaseStatement2 statement;
    /**
     * Owning connection; its implConnection being null or having connectionState 1 is treated by
     * the open checks as a closed result set.
     */
    BaseConnection connection;
    /**
     * Read only by getStatement, which returns null while this is true.
     */
    boolean closed = false;

    /**
     * Copied from the cursor during initialization. TYPE_FORWARD_ONLY makes the positioning
     * methods throw through checkNotScrollInsensitive and makes isBeforeFirst peek ahead with
     * cursor.next().
     */
    private int scrollType;
    /**
     * Copied from the cursor; checkColumnWritable requires CONCUR_UPDATABLE, and
     * cancelPendingUpdates does nothing for any other value.
     */
    private int concurrency;

    // TRUE if the last value read on this result set is a SQL null value
    //
    protected boolean lastValueNull;

    // The metadata for the row set
    ColumnDescriptors metadata;

    // The number of columns in the result set.
    protected int columnCount;

    // The fetch size (in rows) for this set.
    private int fetchSize;

    // The fetch direction.
    private int fetchDirection = ResultSet.FETCH_UNKNOWN;

    /**
     * Holds the rows, position and pending updates. Set to null by a successful close(); the open
     * checks throw message 6009 whenever it is null.
     */
    CachedResult cursor;

    // The number of the last column read
    int lastColumnRead = -1;

    // Streams handed out by the getXxxStream methods; they are closed when the
    // cursor moves or the result set is closed.
    protected macromedia.sqlserverutil.ColumnSink openStreams;

    // The maximum data size of any column to be read.
    protected int maxFieldSize = Integer.MAX_VALUE;

    /**
     * Set to the connection by both init methods, so all synchronized blocks here exclude each
     * other and any other code that synchronizes on the same connection object.
     */
    protected Object lock;

    /** True if this ResultSet is a forward-only, read-only ResultSet */
    private boolean insensitiveReadOnly = false;

    /**
     * True when cursor.getColumnAccess() returned 1. In that mode columns of a row must be read in
     * increasing index order, and open streams are closed as soon as another column is read or
     * updated.
     */
    protected boolean columnAccessed;
    /**
     * Makes the getColumnAccess lookup happen once; cleared by the first getter call or by
     * closeStreams, whichever runs first.
     */
    protected boolean firstAccess = true;

    /**
     * When false, getters skip checkCursorPositionForRead. next() sets it to !result for
     * forward-only read-only sets: after a successful next the position check is skipped, and once
     * next returns false the check is back on, so a read past the end throws.
     */
    protected boolean checkPosition = true;

    /**
     * True after isBeforeFirst() has already moved a forward-only cursor onto the
     * first row. The next call to next() then only clears this flag, so the cursor
     * still appears to be before the first row until then.
     */
    private boolean prefetched;

    /**
     * Leaves every reference null; initFromStatement or initFromConnection must run before any
     * other method, since nearly all of them dereference lock, cursor or connection.
     */
    public CursorResultSet()
    {
    }

    /**
     * Builds a result set owned by a statement; see initFromStatement for the settings copied.
     */
    public CursorResultSet(BaseStatement2 baseStatement, ColumnDescriptors columnDescriptors, CachedResult cr) throws SQLException
    {
        initFromStatement(baseStatement, columnDescriptors, cr);
    }

    /**
     * Builds a result set that belongs to no statement, so statement stays null and no reconnect
     * is attempted on errors.
     */
    public CursorResultSet(BaseConnection baseConnection, ColumnDescriptors columnDescriptors, CachedResult cr) throws SQLException
    {
        initFromConnection(baseConnection, columnDescriptors, cr);
    }

    /**
     * Copies limits, fetch settings and cursor type from the statement, links warnings with the
     * cursor, and initializes the cursor last, after max rows has been pushed to it.
     */
    void initFromStatement(BaseStatement2 baseStatement, ColumnDescriptors columnDescriptors, CachedResult cr) throws SQLException
    {
        exceptions = baseStatement.exceptions;
        statement = baseStatement;
        metadata = columnDescriptors;
        // The column count bounds the index check in every getter and updater (valid range
        // 1..columnCount).
        columnCount = columnDescriptors.getColumnCount(1);
        // If the cursor has no warnings container yet, one is created and stored back on the
        // cursor so both objects report into the same list.
        if (cr.warnings == null)
        {
            warnings = new ConnectionInfo(exceptions.getMessages());
            cr.setWarnings(warnings);
        }
        else warnings = cr.warnings;
        cursor = cr;
        // Only a positive statement limit is applied; zero leaves the cursor without a row limit
        // from this code.
        if (baseStatement.maxRows > 0) cr.setMaxRows(baseStatement.maxRows);
        fetchSize = baseStatement.getFetchSize();
        scrollType = cr.getScrollType();
        concurrency = cr.getConcurrency();
        // Only the forward-only, read-only combination enables the checkPosition shortcut in
        // next().
        if (scrollType == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY) insensitiveReadOnly = true;
        fetchDirection = baseStatement.getFetchDirection();
        connection = baseStatement.connection;
        // Called after max rows and warnings have been handed to the cursor, so initialize runs
        // with those settings in place.
        cr.initialize();
        // Every synchronized block in this class uses this object, so methods of this result set
        // and other code locking the connection run one at a time.
        lock = connection;
        prefetched = false;
    }

    /**
     * Same setup as initFromStatement without a statement: fetch size 0, FETCH_UNKNOWN direction
     * and no max-rows limit.
     */
    void initFromConnection(BaseConnection baseConnection, ColumnDescriptors columnDescriptors, CachedResult cr) throws SQLException
    {
        exceptions = baseConnection.exceptions;
        statement = null;
        metadata = columnDescriptors;
        columnCount = columnDescriptors.getColumnCount(1);
        if (cr.warnings == null)
        {
            warnings = new ConnectionInfo(exceptions.getMessages());
            cr.setWarnings(warnings);
        }
        else warnings = cr.warnings;
        cursor = cr;
        fetchSize = 0;
        scrollType = cr.getScrollType();
        concurrency = cr.getConcurrency();
        if (scrollType == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY) insensitiveReadOnly = true;
        fetchDirection = ResultSet.FETCH_UNKNOWN;
        connection = baseConnection;
        cr.initialize();
        lock = connection;
        prefetched = false;
    }

    /**
     * Computed from current state rather than a flag: true when the cursor has been released, the
     * connection has no implConnection, or its state is 1.
     */
    public boolean isClosed() throws SQLException
    {
        boolean bool;
        synchronized (lock)
        {
            bool = cursor == null || connection.implConnection == null || connection.implConnection.connectionState == 1;
        }
        return bool;
    }

    // Use this method to ensure that methods not supported with
    // TYPE_FORWARD_ONLY throw an appropriate exception
    void checkNotScrollInsensitive(String methodName) throws SQLException
    {
        // Forward-only sets reject scrolling and related calls with message 6003, which names the
        // rejected method.
        if (scrollType == ResultSet.TYPE_FORWARD_ONLY)
        {
            String[] params = new String[1];
            params[0] = methodName;
            throw connection.exceptions.getException(6003, params);
        }
    }

    /** Verifies that the parameter is not a read-only column */
    void checkColumnWritable(int column) throws SQLException
    {
        //Verify this Result Set is Updatable
        if (concurrency != ResultSet.CONCUR_UPDATABLE) throw connection.exceptions.getException(6054);
        //If not inserting a row, make sure this column is updatable
        if (column != -1 && !metadata.getColumn(column).getIsWritable()) throw connection.exceptions.getException(6055);
    }

    /**
     * Order: close open streams, close the cursor while the connection is live, then detach from
     * the statement and drop its pending results.
     */
    public void close() throws SQLException
    {
        synchronized (lock)
        {
            //Close any open streams.
            if (openStreams != null) closeStreams(false);

            // Close the result set if the connection is still open.
            if (cursor != null && connection.implConnection != null && connection.implConnection.connectionState != 1)
            {
                // A recoverable error with an owning statement triggers a reconnect, and the
                // cursor reference is still dropped. Any other error is rethrown before cursor is
                // cleared and before the statement is detached.
                try
                {
                    cursor.close();
                }
                catch (SQLException e)
                {
                    // Reconnect the statement if the connection reports a recoverable error
                    if (statement != null && connection.isRecoverableError(e))
                    {
                        connection.reconnect(statement);
                    }
                    else
                    {
                        throw e;
                    }
                }

                cursor = null;
            }

            //Remove the reference from the statement.
            if (statement != null)
            {
                // Removes this result set from the statement's list; if the statement holds
                // pending results from its execution, they are cleared too.
                statement.removeResultSet(this);
                if (statement.executeState != null && statement.executeState.pendingResults != null)
                {
                    statement.executeState.pendingResults.clear();
                }
            }
        }
    }

    /**
     * Close any open streams opened by getXxxStream methods
     */
    protected void closeStreams(boolean closeImmediate)
    {

        if (openStreams == null) return;

        // If it is the first access, determine if we will need
        // to close the streams
        if (firstAccess)
        {
            firstAccess = false;
            columnAccessed = cursor.getColumnAccess() == 1;
        }

        // Streams are only closed early if columnAccessed is true.
        if (closeImmediate && !columnAccessed) return;

        // Each stream is closed separately and IOExceptions are ignored, so one failing stream
        // does not stop the rest; the list is then dropped, and the next stream getter creates a
        // fresh one.
        int numStreams = openStreams.size();
        // Try to close all streams here, but don't complain if there's an
        // exception.
        for (int i = 0; i < numStreams; i++)
        {
            Object openStream = openStreams.elementAt(i);
            try
            {
                if (openStream instanceof InputStream)
                    ((InputStream) openStream).close();
                else ((Reader) openStream).close();
            }
            // Squash this exception, as there's not much we can do
            // about it anyway.
            catch (IOException e)
            {
            }
        }
        openStreams = null;
    }

    // Checks that the result set is open and resets the per-row state before the cursor moves.
    private void checkOpen() throws SQLException
    {
        // Same closed test as isClosed; message 6009 is the closed-result-set error used
        // throughout.
        if (cursor == null || connection.implConnection == null || connection.implConnection.connectionState == 1) throw exceptions.getException(6009);

        warnings.clear();

        // Close any streams open on the previous row.
        if (openStreams != null) closeStreams(false);

        // set this to something outside the array of columns
        lastColumnRead = 0;
    }

    /** Cancels any updates to the current row or cached insert row. */
    public void cancelPendingUpdates() throws SQLException
    {
        if (concurrency == ResultSet.CONCUR_UPDATABLE)
        {
            cursor.cancelUpdates();
            if (onInsertRow) moveToCurrentRow();
        }
    }

    /**
     * Returns the flag left by the most recent getter; a getter that throws before reaching
     * getData leaves the previous value in place.
     */
    public boolean wasNull() throws SQLException
    {
        boolean bool;
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null ||  connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }
            bool = lastValueNull;
        }
        return bool;
    }

    /** Verifies that the current position is a row that permits reading column values */
    void checkCursorPositionForRead() throws SQLException
    {
        // If on insert row, then obviously current position is a row
        // that permits column updates and reads.
        // Otherwise, we need to check.
        if (!onInsertRow)
        {
            //Throw if Cursor Position is not valid
            //This means Cursor is 'Before First' or 'After Last'
            //Prefetched means at 'Before First'
            if (!cursor.isCursorPositionValid() || prefetched) throw exceptions.getException(6004, "24000");
            // A row the cursor reports as deleted cannot be read; message 6089 with the same
            // SQLState as the position error.
            if (cursor.onDeletedRow()) throw exceptions.getException(6089, "24000");
        }
    }

    /** Verifies that the current position is a row that permits updating column values */
    void checkCursorPosition() throws SQLException
    {
        // If on insert row, then obviously current position is a row
        // that permits column updates and reads.
        // Otherwise, we need to check.
        if (!onInsertRow)
        {
            //Throw if Cursor Position is not valid
            //This means Cursor is 'Before First' or 'After Last'
            if (!cursor.isCursorPositionValid()) throw exceptions.getException(6004, "24000");
            if (cursor.onDeletedRow()) throw exceptions.getException(6089, "24000");
        }
    }

    /** Verifies that the current position is not on the cached insert row. */
    void checkNotInsertRow() throws SQLException
    {
        if (onInsertRow) throw exceptions.getException(6058);
    }

    /**
     * Looks up the index of the column identified by the parameter.
     * 
     * @param columnName
     *            the name of the column
     *            
     * @return the column index
     */
    int columnIndexOf(String columnName) throws SQLException
    {
        int columnIndex;
        columnIndex = metadata.findColumn(columnName);
        if (columnIndex == 0)
        {
            String[] params = {columnName};
            throw exceptions.getException(6005, params, "42S22");
        }
        return columnIndex;
    }

    /** Throws an exception if the parameter is not a valid column index. */
    protected void throwInvalidColumnIndex(int column) throws SQLException
    {
        Integer columnNum = new Integer(column);
        String[] params = {columnNum.toString()};
        throw exceptions.getException(6006, params, "42S22");
    }

    /** Throws an exception if the client code is attempting to re-read a previously read column. */
    protected void throwColumnReread(int column) throws SQLException
    {
        Integer columnNum = new Integer(column);
        String[] params = {columnNum.toString()};
        throw exceptions.getException(6007, params, "HY010");
    }

    /**
     * Template for the column getters. Example with columnAccessed true: after getString(3),
     * lastColumnRead is 3, so getString(2) or getString(3) throws, while getString(4) works;
     * next() resets lastColumnRead to 0.
     */
    public String getString(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            // Column access mode is asked of the cursor on first use only and kept for the life of
            // the result set.
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            // The column is recorded before the position check, so a read that fails on position
            // still counts as read for the ordering guard.
            lastColumnRead = column;
            // Skipped for forward-only read-only sets while positioned on a row, see
            // checkPosition.
            if (checkPosition) checkCursorPositionForRead();

            // Passing true closes earlier streams only in strict column order mode, where reading
            // another column invalidates them.
            if (openStreams != null) closeStreams(true);

            // Requests the value with code 10, the same code updateString uses to build its data;
            // maxFieldSize, set through setMaxFieldSize, goes along with the conversion.
            BaseData d = cursor.getData(column, 10);
            lastValueNull = d.isNull();
            return d.getString(maxFieldSize, exceptions);
        }
    }

    public String getString(String columnName) throws SQLException
    {
        return getString(columnIndexOf(columnName));
    }

    /**
     * Same sequence as getString; code 9 is the code updateBoolean uses when it builds a value.
     */
    public boolean getBoolean(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 9);
            lastValueNull = d.isNull();
            return d.getBoolean(exceptions);
        }
    }

    public boolean getBoolean(String columnName) throws SQLException
    {
        return getBoolean(columnIndexOf(columnName));
    }

    /**
     * Same sequence as getString; code 1 matches the code updateByte uses.
     */
    public byte getByte(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 1);
            lastValueNull = d.isNull();
            return d.getByte(exceptions);
        }
    }

    public byte getByte(String columnName) throws SQLException
    {
        return getByte(columnIndexOf(columnName));
    }

    /**
     * Same sequence as getString; code 3 matches the code updateShort uses.
     */
    public short getShort(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 3);
            lastValueNull = d.isNull();
            return d.getShort(exceptions);
        }
    }

    public short getShort(String columnName) throws SQLException
    {
        return getShort(columnIndexOf(columnName));
    }

    /**
     * Same sequence as getString; code 4 matches the code updateInt uses.
     */
    public int getInt(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 4);
            lastValueNull = d.isNull();
            return d.getInteger(exceptions);
        }
    }

    public int getInt(String columnName) throws SQLException
    {
        return getInt(columnIndexOf(columnName));
    }

    /**
     * Same sequence as getString; code 5 matches the code updateLong uses.
     */
    public long getLong(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 5);
            lastValueNull = d.isNull();
            return d.getLong(exceptions);
        }
    }

    public long getLong(String columnName) throws SQLException
    {
        return getLong(columnIndexOf(columnName));
    }

    /**
     * Same sequence as getString; code 6 matches the code updateFloat uses.
     */
    public float getFloat(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 6);
            lastValueNull = d.isNull();
            return d.getFloat(exceptions);
        }
    }

    public float getFloat(String columnName) throws SQLException
    {
        return getFloat(columnIndexOf(columnName));
    }

    /**
     * Same sequence as getString; code 7 matches the code updateDouble uses.
     */
    public double getDouble(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 7);
            lastValueNull = d.isNull();
            return d.getDouble(exceptions);
        }
    }

    public double getDouble(String columnName) throws SQLException
    {
        return getDouble(columnIndexOf(columnName));
    }

    /**
     * Same sequence as getString; code 8 is also the code updateBigDecimal creates and the data
     * type updateObject rescales.
     */
    public BigDecimal getBigDecimal(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 8);
            lastValueNull = d.isNull();
            return d.getBigDecimal(exceptions);
        }
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException
    {
        return getBigDecimal(columnIndexOf(columnName));
    }

    /**
     * Fetches with code 8 like getBigDecimal(int) and converts to the requested scale through
     * getScaledBigDecimal, the conversion updateObject also uses.
     */
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 8);
            lastValueNull = d.isNull();
            return d.getScaledBigDecimal(scale, exceptions);
        }
    }

    /**
     * Code 2 matches updateBytes; the column's transliterator for the connection's character set
     * and maxFieldSize are passed to the byte conversion.
     */
    public byte[] getBytes(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 2);
            lastValueNull = d.isNull();
            return d.getBytes(
                maxFieldSize,
                metadata.getColumn(column).getTransliterator(connection.getCharsetInfo()),
                exceptions);
        }
    }

    public byte[] getBytes(String columnName) throws SQLException
    {
        return getBytes(columnIndexOf(columnName));
    }

    /**
     * Code 11 matches updateDate; the calendar-free conversion is used here, while getDate(int,
     * Calendar) passes a calendar.
     */
    public java.sql.Date getDate(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 11);
            lastValueNull = d.isNull();
            return d.getDate(-9999, exceptions);
        }
    }

    /**
     * Code 12 matches updateTime.
     */
    public java.sql.Time getTime(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 12);
            lastValueNull = d.isNull();
            return d.getTime(-9999, exceptions);
        }
    }

    /**
     * Code 13 matches updateTimestamp, which wraps its value in a TimestampValue.
     */
    public java.sql.Timestamp getTimestamp(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 13);
            lastValueNull = d.isNull();
            return d.getTimestampValue(exceptions);
        }
    }

    /**
     * Stream getters set the null flag from the returned stream: null means SQL null, and a
     * non-null stream is registered so a later move, close or strict-order read can close it.
     */
    public InputStream getAsciiStream(int column) throws SQLException
    {
        InputStream v = null;

        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            // Code 15 matches updateAsciiStream.
            BaseData d = cursor.getData(column, 15);
            v = d.getAsciiStream(maxFieldSize, connection, exceptions, true);
            if (v != null)
            {
                // The stream list is created lazily on the first stream of a row, since
                // closeStreams sets it back to null.
                if (openStreams == null) openStreams = new macromedia.sqlserverutil.ColumnSink();
                openStreams.addElement(v);
                lastValueNull = false;
            }
            else lastValueNull = true;
        }
        return v;
    }

    /** @deprecated */
    public InputStream getUnicodeStream(int column) throws SQLException
    {
        InputStream v = null;

        synchronized (lock)
        {

            // The support test runs before the closed test, and only when implConnection exists;
            // without one the call falls through to message 6009.
            if (connection.implConnection != null && !connection.implConnection.supportsUnicodeStream())
            {
                String[] params = {"ResultSet.getUnicodeStream"};
                throw connection.exceptions.getException(6003, params);
            }
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            // Code 17 is used only by this getter.
            BaseData d = cursor.getData(column, 17);
            v = d.getUnicodeStream(maxFieldSize, connection, exceptions);
            if (v != null)
            {
                if (openStreams == null) openStreams = new macromedia.sqlserverutil.ColumnSink();
                openStreams.addElement(v);
                lastValueNull = false;
            }
            else lastValueNull = true;
        }
        return v;
    }

    /**
     * Same registration rules as getAsciiStream; code 14 matches updateBinaryStream.
     */
    public InputStream getBinaryStream(int column) throws SQLException
    {
        InputStream v = null;

        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 14);
            v = d.getBinaryStream(maxFieldSize, connection, exceptions, true);
            if (v != null)
            {
                if (openStreams == null) openStreams =
                    new macromedia.sqlserverutil.ColumnSink();
                openStreams.addElement(v);
                lastValueNull = false;
            }
            else lastValueNull = true;
        }
        return v;
    }

    // ResultSet methods supplied as interface for backward compatibility
    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException
    {
        return getBigDecimal(columnIndexOf(columnName), scale);
    }

    public java.sql.Date getDate(String columnName) throws SQLException
    {
        return getDate(columnIndexOf(columnName));
    }

    public java.sql.Time getTime(String columnName) throws SQLException
    {
        return getTime(columnIndexOf(columnName));
    }

    public java.sql.Timestamp getTimestamp(String columnName) throws SQLException
    {
        return getTimestamp(columnIndexOf(columnName));
    }

    public InputStream getAsciiStream(String columnName) throws SQLException
    {
        return getAsciiStream(columnIndexOf(columnName));
    }

    /** @deprecated */
    public InputStream getUnicodeStream(String columnName) throws SQLException
    {
        return getUnicodeStream(columnIndexOf(columnName));
    }

    public InputStream getBinaryStream(String columnName) throws SQLException
    {
        return getBinaryStream(columnIndexOf(columnName));
    }

    /**
     * Returns the shared warnings container's current chain; warnings are cleared by clearWarnings
     * and before each cursor move.
     */
    public SQLWarning getWarnings() throws SQLException
    {
        SQLWarning sqlWarning;
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }
            sqlWarning = warnings.lo();
        }
        return sqlWarning;
    }

    public void clearWarnings() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)throw exceptions.getException(6009);

            warnings.clear();
        }
    }

    /**
     * The cursor name is supplied by the cursor itself.
     */
    public String getCursorName() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }
            return cursor.getCursorName();
        }
    }

    /**
     * A new metadata object is built by the implementation connection from this result set on each
     * call.
     */
    public ResultSetMetaData getMetaData() throws SQLException
    {
        synchronized (lock)
        {
            //  check for closed/reset connection
            if (cursor == null || connection.implConnection == null)throw exceptions.getException(6009);
            return connection.implConnection.createMetaData(this, exceptions);
        }
    }

    /**
     * XML and NCLOB columns are handled first because they are converted through LobConverter;
     * other types are fetched with the code mapSqlType gives for the column's SQL type. A SQL null
     * yields null without a conversion.
     */
    public Object getObject(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            //handle XML and NCLOB columns first
            int typeID = metadata.getColumn(column).getType();
            // Both branches request code 20, the code getClob and updateClob use, and differ only
            // in the LobConverter call.
            if (typeID == java.sql.Types.SQLXML)
            {
                BaseData d = cursor.getData(column, 20);
                lastValueNull = d.isNull();
                return lastValueNull == true ? null : LobConverter.toSQLXML(d, connection, exceptions);
            }
            else if (typeID == java.sql.Types.NCLOB)
            {
                BaseData d = cursor.getData(column, 20);
                lastValueNull = d.isNull();
                return lastValueNull == true ? null : LobConverter.toNClob(d, connection, exceptions);
            }

            // Example: an INTEGER column is fetched with whatever code mapSqlType returns for
            // Types.INTEGER, and getObject receives that same code so the result matches the
            // column type.
            int dataTypeToReturn = BaseData.mapSqlType(metadata.getColumn(column).getType());

            BaseData d = cursor.getData(column, dataTypeToReturn);
            lastValueNull = d.isNull();
            return lastValueNull == true ? null : d.getObject(dataTypeToReturn, maxFieldSize, -9999, connection, exceptions);
        }
    }

    public Object getObject(String columnName) throws SQLException
    {
        return getObject(columnIndexOf(columnName));
    }

    /**
     * Unlike columnIndexOf, this checks that the result set is open and raises message 6005
     * without the column name as a parameter.
     */
    public int findColumn(String columnName) throws SQLException
    {
        int columnIndex;
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);

            columnIndex = metadata.findColumn(columnName);
            if (columnIndex == 0) throw exceptions.getException(6005, "42S22");
        }
        return columnIndex;
    }

    /**
     * Code 18 matches updateCharacterStream and updateSQLXML; the returned reader is registered
     * like the other streams.
     */
    public java.io.Reader getCharacterStream(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 18);
            Reader v = d.getCharacterStreamReader(maxFieldSize, connection, exceptions, true);

            if (v != null)
            {
                lastValueNull = false;
                if (openStreams == null) openStreams = new macromedia.sqlserverutil.ColumnSink();
                openStreams.addElement(v);
            }
            else lastValueNull = true;

            return v;
        }
    }

    public java.io.Reader getCharacterStream(String columnName) throws SQLException
    {
        return getCharacterStream(columnIndexOf(columnName));
    }

    /**
     * Runs checkOpen and cancelPendingUpdates before anything else, so even a prefetched step
     * resets warnings, streams and the read-order counter.
     */
    public boolean next() throws SQLException
    {
        synchronized (lock)
        {
            checkOpen();
            cancelPendingUpdates();

            boolean result = false;

            // isBeforeFirst already advanced a forward-only cursor to row 1; this call only
            // consumes that step. Example: isBeforeFirst() true, then next() returns true without
            // moving, and getRow() changes from 0 to the cursor's row.
            if (prefetched)
            {
                prefetched = false;
                return true;
            }

            // A recoverable connection error with an owning statement causes one reconnect and one
            // more cursor.next(); an error on the second attempt propagates.
            try
            {
                result = cursor.next();
            }
            catch (SQLException e)
            {
                // On a recoverable connection error, reconnect and try once more
                if (statement != null && connection.isRecoverableError(e))
                {
                    connection.reconnect(statement);
                    result = cursor.next();
                }
                else
                {
                    throw e;
                }
            }

            // For forward-only read-only sets, a true result disables the read position check for
            // this row and a false result re-enables it.
            if (insensitiveReadOnly) checkPosition = (!result);
            return result;
        }
    }

    /**
     * Scrolling methods reject forward-only sets before testing whether the set is open, then
     * reset per-row state and discard pending updates before delegating to the cursor.
     */
    public boolean previous() throws SQLException
    {
        synchronized (lock)
        {
            checkNotScrollInsensitive("ResultSet.previous");
            checkOpen();
            cancelPendingUpdates();

            boolean result = cursor.previous();
            return result;
        }
    }

    /**
     * Interpretation of the row number, including negative values, is left to cursor.absolute.
     */
    public boolean absolute(int row) throws SQLException
    {
        synchronized (lock)
        {
            checkNotScrollInsensitive("ResultSet.absolute");
            checkOpen();
            cancelPendingUpdates();

            boolean result = cursor.absolute(row);
            return result;
        }
    }

    /**
     * The offset is passed unchanged to cursor.relative.
     */
    public boolean relative(int row) throws SQLException
    {
        synchronized (lock)
        {
            checkNotScrollInsensitive("ResultSet.relative");
            checkOpen();
            cancelPendingUpdates();

            boolean result = cursor.relative(row);
            return result;
        }
    }

    public boolean first() throws SQLException
    {
        synchronized (lock)
        {
            checkNotScrollInsensitive("ResultSet.first");
            checkOpen();
            cancelPendingUpdates();

            boolean result = cursor.first();
            return result;
        }
    }

    public boolean last() throws SQLException
    {
        synchronized (lock)
        {
            checkNotScrollInsensitive("ResultSet.last");
            checkOpen();
            cancelPendingUpdates();

            boolean result = cursor.last();
            return result;
        }
    }

    /**
     * Unlike the other moves, beforeFirst and afterLast do not call cancelPendingUpdates;
     * checkOpen still closes streams and resets the read counter.
     */
    public void beforeFirst() throws SQLException
    {
        synchronized (lock)
        {
            checkNotScrollInsensitive("ResultSet.beforeFirst");
            checkOpen();

            cursor.beforeFirst();
        }
    }

    public void afterLast() throws SQLException
    {
        synchronized (lock)
        {
            checkNotScrollInsensitive("ResultSet.afterLast");
            checkOpen();

            cursor.afterLast();
        }
    }

    /**
     * A prefetched cursor is on row 1 physically but logically before it, so the answer is false;
     * allowed on forward-only sets.
     */
    public boolean isFirst() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (prefetched) return false;
            return cursor.isFirst();
        }
    }

    /**
     * Tests openness first, then rejects forward-only sets.
     */
    public boolean isLast() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            checkNotScrollInsensitive("ResultSet.isLast");
            return cursor.isLast();
        }
    }

    /**
     * On a forward-only set the cursor is advanced to answer the question. Example: an empty
     * result gives cursor.next() false, prefetched stays false and the method returns false; with
     * rows, prefetched becomes true and later calls return true until next() consumes it.
     */
    public boolean isBeforeFirst() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (prefetched) return true;

            boolean result = cursor.isBeforeFirst();
            if (result)
            {
                if (scrollType == ResultSet.TYPE_FORWARD_ONLY)
                {
                    prefetched = cursor.next();
                    return prefetched;
                }
                return true;
            }
            return false;
        }
    }

    public boolean isAfterLast() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }
            return cursor.isAfterLast();
        }
    }

    /**
     * Reports 0 while prefetched so the position looks before-first even though the cursor sits on
     * row 1.
     */
    public int getRow() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }
            else if (prefetched)
            {
                return 0;
            }
            return cursor.getRow();
        }
    }

    /**
     * Zero means no limit and is stored as Integer.MAX_VALUE; any other value is stored as given
     * and passed to later value conversions.
     */
    void setMaxFieldSize(int size) throws SQLException
    {
        synchronized (lock)
        {
            if (size == 0) maxFieldSize = Integer.MAX_VALUE;
            else maxFieldSize = size;
        }
    }

    /**
     * Rejected on forward-only sets; the direction is only stored here and returned by
     * getFetchDirection.
     */
    public void setFetchDirection(int direction) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }
            checkNotScrollInsensitive("ResultSet.setFetchDirection");
            fetchDirection = direction;
        }
    }

    public int getFetchDirection() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }
            return fetchDirection;
        }
    }

    /**
     * Rejects negative sizes and sizes above a positive statement max rows with message 6002.
     * Example: maxRows 100 rejects 150 but accepts 100 or 0; without a statement or with maxRows
     * 0, any non-negative size passes.
     */
    public void setFetchSize(int fetchSize) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }
            else if (
                fetchSize < 0
                    || (statement != null
                        && statement.maxRows > 0
                        && fetchSize > statement.maxRows))
            {
                String[] params = new String[1];
                params[0] = "setFetchSize";
                throw exceptions.getException(6002, params);
            }
            this.fetchSize = fetchSize;
            // The accepted size is also pushed to the cursor, so it affects how the cursor fetches
            // rows.
            cursor.setFetchSize(fetchSize);
        }
    }

    public int getFetchSize() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            return fetchSize;
        }
    }

    /**
     * Returns the cursor's scroll type without an open check, so it still answers after close().
     */
    public int getType() throws SQLException
    {
        synchronized (lock)
        {
            return scrollType;
        }
    }

    public int getConcurrency() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);

            return concurrency;
        }
    }

    /**
     * Reports false without consulting the cursor; rowInserted does the same.
     */
    public boolean rowUpdated() throws SQLException
    {
        synchronized (lock)
        {
        }
        return false;
    }

    public boolean rowInserted() throws SQLException
    {
        synchronized (lock)
        {
        }
        return false;
    }

    /**
     * Asks the cursor directly, without the open check the other methods perform.
     */
    public boolean rowDeleted() throws SQLException
    {
        boolean bool;
        synchronized (lock)
        {
            bool = cursor.onDeletedRow();
        }
        return bool;
    }

    /**
     * Builds a null value typed by mapSqlType of the column's own SQL type, so the null keeps the
     * column's type.
     */
    public void updateNull(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);
            BaseData data =
                connection.implConnection.createData(
                    BaseData.mapSqlType(metadata.getColumn(column).getType()),
                    ErrorCodes.DEFAULT,
                    null);
            cursor.updateData(column, data);
        }
    }

    /**
     * Template for the typed updaters: open check, index range, updatability and column
     * writability, position (on the current row or the insert row), streams closed in strict mode,
     * then a BaseData passed to cursor.updateData. It is applied by updateRow or insertRow, or
     * discarded by cancelRowUpdates or a cursor move.
     */
    public void updateBoolean(int column, boolean x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);

            // Code 9 is also the code getBoolean reads with.
            BaseData data = connection.implConnection.createDataInstance(9, ErrorCodes.DEFAULT);
            data.setBoolean(x);
            cursor.updateData(column, data);
        }
    }

    public void updateByte(int column, byte x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);
            // Code 1 is also the code getByte reads with.
            BaseData data =
                connection.implConnection.createDataInstance(1, ErrorCodes.DEFAULT);
            data.setByte(x);
            cursor.updateData(column, data);
        }
    }

    public void updateShort(int column, short x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);

            // Code 3 is also the code getShort reads with.
            BaseData data =
                connection.implConnection.createDataInstance(3, ErrorCodes.DEFAULT);
            data.setShort(x);
            cursor.updateData(column, data);
        }
    }

    public void updateInt(int column, int x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);

            // Code 4 is also the code getInt reads with.
            BaseData data =
                connection.implConnection.createDataInstance(4, ErrorCodes.DEFAULT);
            data.setIntValue(x);
            cursor.updateData(column, data);
        }
    }

    public void updateLong(int column, long x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);
            // Code 5 is also the code getLong reads with.
            BaseData data =
                connection.implConnection.createDataInstance(5, ErrorCodes.DEFAULT);
            data.setLongValue(x);
            cursor.updateData(column, data);
        }
    }

    public void updateFloat(int column, float x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);

            // Code 6 is also the code getFloat reads with.
            BaseData data =
                connection.implConnection.createDataInstance(6, ErrorCodes.DEFAULT);
            data.setFloatValue(x);
            cursor.updateData(column, data);
        }
    }

    public void updateDouble(int column, double x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);

            // Code 7 is also the code getDouble reads with.
            BaseData data =
                connection.implConnection.createDataInstance(7, ErrorCodes.DEFAULT);
            data.setDouble(x);
            cursor.updateData(column, data);
        }
    }

    public void updateBigDecimal(int column, BigDecimal x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);

            // The value goes to createData directly, including null, rather than through a setter
            // as the primitive updaters do.
            BaseData data =
                connection.implConnection.createData(8, ErrorCodes.DEFAULT, x);
            cursor.updateData(column, data);
        }
    }

    public void updateString(int column, String x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);

            // Code 10 is also the code getString reads with; updateNString reaches this method
            // too.
            BaseData data =
                connection.implConnection.createData(10, ErrorCodes.DEFAULT, x);
            cursor.updateData(column, data);
        }
    }

    public void updateBytes(int column, byte x[]) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);

            // Code 2 is also the code getBytes reads with.
            BaseData data =
                connection.implConnection.createData(2, ErrorCodes.DEFAULT, x);
            cursor.updateData(column, data);
        }
    }

    public void updateDate(int column, java.sql.Date x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);
            // Code 11 is also the code the getDate variants read with.
            BaseData data =
                connection.implConnection.createData(11, ErrorCodes.DEFAULT, x);
            cursor.updateData(column, data);
        }
    }

    public void updateTime(int column, Time x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);
            // Code 12 is also the code the getTime variants read with.
            BaseData data =
                connection.implConnection.createData(12, ErrorCodes.DEFAULT, x);
            cursor.updateData(column, data);
        }
    }

    public void updateTimestamp(int column, java.sql.Timestamp x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);

            // A non-null Timestamp is wrapped in a TimestampValue with a null second argument; a
            // null argument is passed straight through as a null value.
            BaseData data;
            if (x == null) data =
                 connection.implConnection.createData(13, ErrorCodes.DEFAULT, null);
            else data =
                 connection.implConnection.createData(
                     13,
                     ErrorCodes.DEFAULT,
                     new TimestampValue(x, null));

            cursor.updateData(column, data);
        }
    }

    /**
     * The int-length stream updaters widen the length to long and delegate to the long overloads.
     */
    public void updateAsciiStream(int column, InputStream x, int length) throws SQLException
    {
        synchronized (lock)
        {
            updateAsciiStream(column, x, (long) length);
        }
    }

    public void updateBinaryStream(int column, InputStream x, int length) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(column, x, (long) length);
        }
    }

    public void updateCharacterStream(int column, java.io.Reader x, int length) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(column, x, (long) length);
        }
    }

    /**
     * NClob and SQLXML values become stream data read from their character content; other values
     * go through wrapStreamArgument and createDataForColumn, which chooses the data for the
     * column.
     */
    public void updateObject(int column, Object x, int scale) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);

            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);

            if (x != null && x instanceof NClob)
            {
                //Support updateObject method for NClob
                Reader ncharReader = ((NClob) x).getCharacterStream();
                // The NClob's character stream is consumed as the new column value.
                BaseData data = connection.implConnection.createStreamData(ncharReader, ErrorCodes.DEFAULT);
                cursor.updateData(column, data);
            }
            else if (x != null && x instanceof SQLXML)
            {
                // The driver's own SQLXML implementation supplies its internal reader; other
                // implementations supply their public character stream.
                Reader xmlStream = null;
                if (x instanceof SQLXMLImpl)
                {
                    xmlStream = ((SQLXMLImpl) x).getInternalReader();
                }
                else
                {
                    xmlStream = ((SQLXML) x).getCharacterStream();
                }

                LengthLimitedReader lengthLimitedStream = null;
                // Only a non-null reader is wrapped; a null reader leads to stream data built from
                // null.
                if (xmlStream != null)
                {
                    lengthLimitedStream =
                        new LengthLimitedReader(xmlStream, -1L, connection, exceptions); //2nd parameter: unlimited length
                    lengthLimitedStream.disableChecks();
                }
                BaseData data = connection.implConnection.createStreamData(lengthLimitedStream, ErrorCodes.DEFAULT);
                cursor.updateData(column, data);
            }
            else //x is not NClob and not SQLXML - proceeding as usual
            {

                // For stream values the scale argument is the length given to wrapStreamArgument.
                Object xWrapper = wrapStreamArgument(x, scale);

                BaseData data = connection.implConnection.createDataForColumn(xWrapper, metadata.getColumn(column));

                // When createDataForColumn produced data of type 8, the code getBigDecimal reads
                // with, the value is rescaled. Example: 1.5 with scale 3 is stored as
                // getScaledBigDecimal(3) of that value.
                if (data.type == 8)
                {
                    // Force to the correct scaling.
                    data.setBigDecimal(data.getScaledBigDecimal(scale, exceptions));
                }
                cursor.updateData(column, data);
            }
        }
    }

    /**
     * Same NClob and SQLXML handling as the scale overload; otherwise the column's SQL type
     * decides whether STRUCT or ARRAY conversion is needed before the generic path.
     */
    public void updateObject(int column, Object x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);

            checkColumnWritable(column);
            checkCursorPosition();

            if (openStreams != null) closeStreams(true);

            if (x != null && x instanceof NClob)
            {
                //Support updateObject method for NClob
                Reader ncharReader = ((NClob) x).getCharacterStream();
                BaseData data = connection.implConnection.createStreamData(ncharReader, ErrorCodes.DEFAULT);
                cursor.updateData(column, data);
            }
            else if (x != null && x instanceof SQLXML)
            {
                Reader xmlStream = null;
                if (x instanceof SQLXMLImpl)
                {
                    xmlStream = ((SQLXMLImpl) x).getInternalReader();
                }
                else
                {
                    xmlStream = ((SQLXML) x).getCharacterStream();
                }

                LengthLimitedReader lengthLimitedStream = null;
                if (xmlStream != null)
                {
                    lengthLimitedStream =
                        new LengthLimitedReader(xmlStream, -1L, connection, exceptions); //2nd parameter: unlimited length
                    lengthLimitedStream.disableChecks();
                }
                BaseData data = connection.implConnection.createStreamData(lengthLimitedStream, ErrorCodes.DEFAULT);
                cursor.updateData(column, data);

            }
            else //x is not NClob and not SQLXML - proceeding as usual
            {
                ColumnInfo colMetaData = metadata.getColumn(column);
                // Decided by the column's SQL type, not by the class of x.
                int updateValueType = colMetaData.getSqlType();

                BaseData data = null;

                //If it is STRUCT, then wrapStreamArgument should not be called at all 
                if (updateValueType == java.sql.Types.STRUCT)
                {
                    // A STRUCT column needs a StructValue, and an ARRAY column needs an
                    // ArrayValue; any other non-null object fails with message 6185. A null x
                    // leaves data null and falls through to the generic path as a null value.
                    if (x != null)
                    {
                        if (x instanceof StructValue) data = ((StructValue) x).toData();
                        else
                        {
                            String[] params = {"java.sql.Types.STRUCT"};
                            throw exceptions.getException(6185, params);
                        }
                    }
                }
                else
                {
                    //If it is Array, then wrapStreamArgument should not be called at all
                    if (updateValueType == java.sql.Types.ARRAY)
                    {
                        if (x != null)
                        {
                            if (x instanceof ArrayValue) data = ((ArrayValue) x).toData();
                            else
                            {
                                String[] params = {"java.sql.Types.ARRAY"};
                                throw exceptions.getException(6185, params);
                            }
                        }
                    }
                }

                //If x is neither of type ARRAY, nor it is of type STRUCT
                if (data == null)
                {
                    // -1L is the length used for streams given without one; createDataForColumn
                    // then converts the wrapped value for the column.
                    Object xWrapper = wrapStreamArgument(x, -1L);
                    data = connection.implConnection.createDataForColumn(xWrapper, colMetaData);
                    cursor.updateData(column, data);
                }
                else
                    cursor.updateData(column, data);
            }
        }
    }

    public void updateNull(String columnName) throws SQLException
    {
        updateNull(columnIndexOf(columnName));
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException
    {
        updateBoolean(columnIndexOf(columnName), x);
    }

    public void updateByte(String columnName, byte x) throws SQLException
    {
        updateByte(columnIndexOf(columnName), x);
    }

    public void updateShort(String columnName, short x) throws SQLException
    {
        updateShort(columnIndexOf(columnName), x);
    }

    public void updateInt(String columnName, int x) throws SQLException
    {
        updateInt(columnIndexOf(columnName), x);
    }

    public void updateLong(String columnName, long x) throws SQLException
    {
        updateLong(columnIndexOf(columnName), x);
    }

    public void updateFloat(String columnName, float x) throws SQLException
    {
        updateFloat(columnIndexOf(columnName), x);
    }

    public void updateDouble(String columnName, double x) throws SQLException
    {
        updateDouble(columnIndexOf(columnName), x);
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException
    {
        updateBigDecimal(columnIndexOf(columnName), x);
    }

    public void updateString(String columnName, String x) throws SQLException
    {
        updateString(columnIndexOf(columnName), x);
    }

    public void updateBytes(String columnName, byte x[]) throws SQLException
    {
        updateBytes(columnIndexOf(columnName), x);
    }

    public void updateDate(String columnName, java.sql.Date x) throws SQLException
    {
        updateDate(columnIndexOf(columnName), x);
    }

    public void updateTime(String columnName, Time x) throws SQLException
    {
        updateTime(columnIndexOf(columnName), x);
    }

    public void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException
    {
        updateTimestamp(columnIndexOf(columnName), x);
    }

    /**
     * Name-based stream updaters resolve the label inside the lock and delegate to the index-based
     * long overloads.
     */
    public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException
    {
        synchronized (lock)
        {
            updateAsciiStream(columnIndexOf(columnName), x, (long) length);
        }
    }

    public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(columnIndexOf(columnName), x, (long) length);
        }
    }

    public void updateCharacterStream(String columnName, java.io.Reader x, int length) throws SQLException
    {
        synchronized (lock)
        {
            // The int length selects the int overload, which widens it to long.
            updateCharacterStream(columnIndexOf(columnName), x, length);
        }
    }

    public void updateObject(String columnName, Object x, int scale) throws SQLException
    {
        updateObject(columnIndexOf(columnName), x, scale);
    }

    public void updateObject(String columnName, Object x) throws SQLException
    {
        updateObject(columnIndexOf(columnName), x);
    }

    /**
     * Checks run in order: open, updatable, on the insert row (else message 6061), connection not
     * locked for writes (else message 6202); the cursor then inserts the values set on the insert
     * row.
     */
    public void insertRow() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);

            checkColumnWritable(-1);

            if (!onInsertRow) throw exceptions.getException(6061);

            if (connection.lockedForWrites) throw exceptions.getException(6202);
            cursor.insertRow();
        }
    }

    public void updateRow() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);

            checkColumnWritable(-1);
            // Updating is refused on the insert row, and checkCursorPositionForRead also refuses a
            // prefetched or invalid position.
            checkNotInsertRow();

            //If it is not able to update the current row
            checkCursorPositionForRead();

            // Close any open streams.
            if (openStreams != null) closeStreams(true);

            if (connection.lockedForWrites) throw exceptions.getException(6202);
            cursor.updateRow();
        }
    }

    /**
     * The updatability check runs before the open check, so a non-updatable set reports message
     * 6054 even when closed.
     */
    public void deleteRow() throws SQLException
    {
        synchronized (lock)
        {
            checkColumnWritable(-1);

            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);

            checkNotInsertRow();

            if (connection.lockedForWrites) throw exceptions.getException(6202);
            cursor.deleteRow();
        }
    }

    /**
     * Refused on the insert row and on forward-only sets; a position before the first or after the
     * last row gives message 6004.
     */
    public void refreshRow() throws SQLException
    {
        synchronized (lock)
        {
            checkNotInsertRow();
            checkNotScrollInsensitive("ResultSet.refreshRow");

            if (cursor.isBeforeFirst() || cursor.isAfterLast()) throw exceptions.getException(6004);

            cursor.refreshRow();
        }
    }

    /**
     * Discards values set on the current row through cursor.cancelUpdates; requires an updatable
     * set and a valid position unless on the insert row.
     */
    public void cancelRowUpdates() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);

            checkColumnWritable(-1);
            checkCursorPosition();

            cursor.cancelUpdates();
        }
    }

    /**
     * Set by moveToInsertRow and cleared by moveToCurrentRow. While set, position checks pass,
     * updateRow, deleteRow and refreshRow refuse, and a cursor move returns to the current row
     * through cancelPendingUpdates.
     */
    private boolean onInsertRow = false;

    /**
     * Does not check updatability; the cursor prepares an insert row whose values the updaters
     * fill and insertRow applies.
     */
    public void moveToInsertRow() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);

            onInsertRow = true;
            cursor.prepareInsertRow();
        }
    }

    /**
     * The cursor restores the row that was current before moveToInsertRow; no open check is made
     * here.
     */
    public void moveToCurrentRow() throws SQLException
    {
        synchronized (lock)
        {
            onInsertRow = false;
            cursor.restoreCurrentRow();
        }
    }

    /**
     * Prepared statements are reported through their outer statement object. A result set built
     * from a connection has no statement, so null is returned.
     */
    public Statement getStatement() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);

            if (closed == false)
            {
                if (statement instanceof BasePreparedStatement)
                {
                    return ((BasePreparedStatement) statement).getOuterStatement();
                }
                return statement;
            }
            return null;
        }
    }

    /**
     * The map is consulted only for character columns: a BYTESFORNCHAR or BYTESFORCHAR entry equal
     * to byte[].class switches the fetch to code -999. Example: a VARCHAR column with BYTESFORCHAR
     * mapped to byte[].class is fetched and converted with -999; any other mapping uses the
     * column's own type.
     */
    public Object getObject(int column, Map map) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            int bytesForNonBinary = -1; //-1 is used to indicate that
            // the data is retrieved using the column's own type

            int obType = metadata.getColumn(column).getType();

            // The type map may request character columns as byte arrays
            Object o = null;
            // NCHAR, NVARCHAR and type -8 share the BYTESFORNCHAR key; CHAR and VARCHAR use
            // BYTESFORCHAR.
            switch (obType)
            {
                case java.sql.Types.NCHAR :
                case java.sql.Types.NVARCHAR :
                case -8 :
                    o = map.get("BYTESFORNCHAR");
                    break;
                case java.sql.Types.CHAR :
                case java.sql.Types.VARCHAR :
                    o = map.get("BYTESFORCHAR");
                    break;
            }

            // The entry must be the byte[] class object itself; any other value leaves the
            // column's own type in use.
            if (o != null && o == byte[].class)
            {
                bytesForNonBinary = -999;
            }

            int getType =
                bytesForNonBinary == -999
                    ? -999
                    : BaseData.mapSqlType(obType);

            BaseData d = cursor.getData(column, getType);
            lastValueNull = d.isNull();

            return lastValueNull == true
                ? null
                : d.getObject(getType,
                    maxFieldSize,
                    -9999,
                    connection,
                    exceptions);
        }
    }

    /**
     * Refs are not supported; message 6003 names the method.
     */
    public Ref getRef(int column) throws SQLException
    {
        synchronized (lock)
        {
            String[] params = {"ResultSet.getRef"};
            throw connection.exceptions.getException(6003, params);
        }
    }

    /**
     * Allowed for BLOB columns, and for LONGVARBINARY when the implementation connection enables
     * LOB access on long types; other types get message 6008.
     */
    public Blob getBlob(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            int typeID = metadata.getColumn(column).getType();
            if (typeID == java.sql.Types.BLOB
                || ((typeID == java.sql.Types.LONGVARBINARY)
                    && connection.implConnection.enableXlobOnLongVarX()))
            {
                //get the internal representation of the blob
                BaseData d = cursor.getData(column, 19);
                lastValueNull = d.isNull() == true ? true : false;
                return d.getBlob(connection, exceptions);
            }
            else throw exceptions.getException(6008);
        }
    }

    public Clob getClob(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            int typeID = metadata.getColumn(column).getType();
            // CLOB and NCLOB always qualify; LONGVARCHAR and LONGNVARCHAR only when the
            // implementation connection enables LOB access on long types. getNClob applies the
            // same rule.
            if (typeID == java.sql.Types.CLOB
                || typeID == java.sql.Types.NCLOB
                || ((typeID == java.sql.Types.LONGVARCHAR
                    || typeID == java.sql.Types.LONGNVARCHAR)
                    && connection.implConnection.enableXlobOnLongVarX()))
            {
                //get the internal representation of the clob
                BaseData d = cursor.getData(column, 20);
                lastValueNull = d.isNull() == true ? true : false;
                return d.getClob(connection, exceptions);
            }
            else throw exceptions.getException(6008);
        }
    }

    public Array getArray(int column) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);

            // Array support is tested after the index check and before the read-order guard, so an
            // unsupported call does not count as a column read.
            if (!connection.implConnection.supportsArrays())
            {
                String[] params = {"ResultSet.getArray"};
                throw connection.exceptions.getException(6003, params);
            }

            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            //Following always returns a ArrayValue
            BaseData data = cursor.getData(column, 22);
            lastValueNull = data.isNull();
            return data.getArray(-9999, exceptions);
        }
    }

    public Object getObject(String columnName, Map map) throws SQLException
    {
        synchronized (lock)
        {
            return getObject(columnIndexOf(columnName), map);
        }
    }

    public Ref getRef(String columnName) throws SQLException
    {
        synchronized (lock)
        {
            String[] params = {"ResultSet.getRef"};
            throw this.connection.exceptions.getException(6003, params);
        }
    }

    public Blob getBlob(String columnName) throws SQLException
    {
        return getBlob(columnIndexOf(columnName));
    }

    public Clob getClob(String columnName) throws SQLException
    {
        return getClob(columnIndexOf(columnName));
    }

    public Array getArray(String columnName) throws SQLException
    {
        return getArray(columnIndexOf(columnName));
    }

    /**
     * Same sequence as getDate(int) with the caller's calendar passed to the conversion.
     */
    public java.sql.Date getDate(int column, Calendar cal) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);

            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 11);
            lastValueNull = d.isNull();
            java.sql.Date v = d.getDate(-9999, cal, exceptions);
            return v;
        }
    }

    public java.sql.Date getDate(String columnName, Calendar cal) throws SQLException
    {
        return getDate(columnIndexOf(columnName), cal);
    }

    /**
     * Same sequence as getTime(int) with the caller's calendar passed to the conversion.
     */
    public java.sql.Time getTime(int column, Calendar cal) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 12);
            lastValueNull = d.isNull();
            java.sql.Time v = d.getTime(-9999, cal, exceptions);
            return v;
        }
    }

    public java.sql.Time getTime(String columnName, Calendar cal) throws SQLException
    {
        return getTime(columnIndexOf(columnName), cal);
    }

    /**
     * Code 13 as in getTimestamp(int), but converted by getTimestamp with the caller's calendar
     * instead of getTimestampValue.
     */
    public java.sql.Timestamp getTimestamp(int column, Calendar cal) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (column <= lastColumnRead && columnAccessed) throwColumnReread(column);
            lastColumnRead = column;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            BaseData d = cursor.getData(column, 13);
            lastValueNull = d.isNull();
            java.sql.Timestamp v = d.getTimestamp(cal, exceptions);
            return v;

        }
    }

    public java.sql.Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException
    {
        return getTimestamp(columnIndexOf(columnName), cal);
    }

    /**
     * URL values are not supported; message 6003 names the method. updateRef and updateArray
     * follow the same pattern.
     */
    public URL getURL(int column) throws SQLException
    {
        String[] params = {"ResultSet.getURL"};
        throw exceptions.getException(6003, params);
    }

    public URL getURL(String columnName) throws SQLException
    {
        String[] params = {"ResultSet.getURL"};
        throw exceptions.getException(6003, params);
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException
    {
        String[] params = {"ResultSet.updateRef"};
        throw exceptions.getException(6003, params);
    }

    public void updateRef(String columnName, Ref x) throws SQLException
    {
        String[] params = {"ResultSet.updateRef"};
        throw exceptions.getException(6003, params);
    }

    /**
     * Code 19 is also the code getBlob reads with; the Blob is handed to createData unchanged.
     */
    public void updateBlob(int column, Blob x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);

            checkColumnWritable(column);
            checkCursorPosition();

            if (openStreams != null) closeStreams(true);

            BaseData data = connection.implConnection.createData(19, ErrorCodes.DEFAULT, x);
            cursor.updateData(column, data);
        }
    }

    public void updateBlob(String columnName, Blob x) throws SQLException
    {
        updateBlob(columnIndexOf(columnName), x);
    }

    /**
     * Code 20 is also the code getClob reads with; updateNClob(int, NClob) delegates here.
     */
    public void updateClob(int column, Clob x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null)
            {
                throw exceptions.getException(6009);
            }

            if (column <= 0 || column > columnCount) throwInvalidColumnIndex(column);

            checkColumnWritable(column);
            checkCursorPosition();
            if (openStreams != null) closeStreams(true);

            BaseData data = connection.implConnection.createData(20, ErrorCodes.DEFAULT, x);
            cursor.updateData(column, data);
        }
    }

    public void updateClob(String columnName, Clob x) throws SQLException
    {
        updateClob(columnIndexOf(columnName), x);
    }

    public void updateArray(int columnIndex, Array x) throws SQLException
    {
        String[] params = {"ResultSet.updateArray"};
        throw exceptions.getException(6003, params);
    }

    public void updateArray(String columnName, Array x) throws SQLException
    {
        String[] params = {"ResultSet.updateArray"};
        throw exceptions.getException(6003, params);
    }

    /**
     * Delegates straight to the cursor without a lock or an open check.
     */
    public int getHoldability() throws SQLException
    {
        return cursor.getHoldability();
    }

    /**
     * National-character variants delegate to the plain reader and string methods; the nested
     * synchronized on the same lock is allowed because Java monitors are reentrant.
     */
    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        synchronized (lock)
        {
            return getCharacterStream(columnIndex);
        }
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException
    {
        synchronized (lock)
        {
            return getCharacterStream(columnLabel);
        }
    }

    public String getNString(int columnIndex) throws SQLException
    {
        synchronized (lock)
        {
            return getString(columnIndex);
        }
    }

    public String getNString(String columnLabel) throws SQLException
    {
        synchronized (lock)
        {
            return getString(columnLabel);
        }
    }

    /**
     * Streams given without a length are passed on with -1L as the length.
     */
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
    {
        synchronized (lock)
        {
            updateAsciiStream(columnIndex, x, -1L);
        }
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
    {
        synchronized (lock)
        {
            updateAsciiStream(columnIndexOf(columnLabel), x, -1L);
        }
    }

    /**
     * The stream is wrapped in a BinaryStreamValue2 with the given length and stored with code 15,
     * which getAsciiStream also reads with; unlike wrapStreamArgument, checks on the wrapper are
     * left enabled.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (columnIndex <= 0 || columnIndex > columnCount) throwInvalidColumnIndex(columnIndex);

            checkColumnWritable(columnIndex);
            checkCursorPosition();

            if (openStreams != null) closeStreams(true);

            BaseData data =
                connection.implConnection.createData(
                    15,
                    ErrorCodes.DEFAULT,
                    new BinaryStreamValue2(x, length, connection, exceptions));
            cursor.updateData(columnIndex, data);
        }
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateAsciiStream(columnIndexOf(columnLabel), x, length);
        }
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(columnIndex, x, -1L);
        }
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(columnIndexOf(columnLabel), x, -1L);
        }
    }

    /**
     * Same as updateAsciiStream but with code 14, which getBinaryStream reads with; the updateBlob
     * stream variants also land here.
     */
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
            if (columnIndex <= 0 || columnIndex > columnCount) throwInvalidColumnIndex(columnIndex);

            checkColumnWritable(columnIndex);
            checkCursorPosition();

            if (openStreams != null) closeStreams(true);

            BaseData data =
                connection.implConnection.createData(
                    14,
                    ErrorCodes.DEFAULT,
                    new BinaryStreamValue2(x, length, connection, exceptions));
            cursor.updateData(columnIndex, data);
        }
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(columnIndexOf(columnLabel), x, length);
        }
    }

    /**
     * Blob updates from a stream go through updateBinaryStream, so they use code 14 rather than
     * the code 19 that updateBlob(int, Blob) uses.
     */
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(columnIndex, inputStream);
        }
    }

    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(columnLabel, inputStream);
        }
    }

    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(columnIndex, inputStream, length);
        }
    }

    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(columnLabel, inputStream, length);
        }
    }

    /**
     * Readers without a length use -1L, which LengthLimitedReader takes as an unlimited length
     * according to the comment in updateObject.
     */
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(columnIndex, x, -1L);
        }
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(columnIndexOf(columnLabel), x, -1L);
        }
    }

    /**
     * Every reader-based updater ends here: the reader is wrapped in a LengthLimitedReader with
     * the given length and stored with code 18, the code getCharacterStream reads with.
     */
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {

        if (cursor == null || connection.implConnection == null) throw exceptions.getException(6009);
        if (columnIndex <= 0 || columnIndex > columnCount) throwInvalidColumnIndex(columnIndex);

        checkColumnWritable(columnIndex);
        checkCursorPosition();

        if (openStreams != null) closeStreams(true);

        BaseData data =
            connection.implConnection.createData(
                18,
                ErrorCodes.DEFAULT,
                new LengthLimitedReader(x, length, connection, exceptions));
        cursor.updateData(columnIndex, data);
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
    {

        synchronized (lock)
        {
            updateCharacterStream(columnIndexOf(columnLabel), x, length);
        }

    }

    /**
     * Clob updates from a reader use the character stream path, so they are stored with code 18
     * rather than 20.
     */
    public void updateClob(int columnIndex, Reader reader) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(columnIndex, reader, -1L);
        }
    }

    public void updateClob(String columnLabel, Reader reader) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(columnLabel, reader, -1L);
        }
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(columnIndex, reader, length);
        }
    }

    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(columnLabel, reader, length);
        }
    }

    /**
     * National-character stream and NClob reader updates chain down to updateCharacterStream; no
     * separate national-character handling exists on this path.
     */
    public void updateNCharacterStream(int columnIndex, Reader x)
        throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(columnIndex, x, -1L);
        }
    }

    public void updateNCharacterStream(String columnLabel, Reader reader)
        throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(columnLabel, reader, -1L);
        }
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(columnIndex, x, length);
        }
    }

    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(columnIndexOf(columnLabel), reader, length);
        }
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(columnIndex, reader, -1L);
        }
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(columnLabel, reader, -1L);
        }
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(columnIndex, reader, length);
        }
    }

    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(columnLabel, reader, length);
        }
    }

    /**
     * Delegates to updateString, so national strings are stored with code 10.
     */
    public void updateNString(int columnIndex, String nString) throws SQLException
    {
        synchronized (lock)
        {
            updateString(columnIndex, nString);
        }
    }

    public void updateNString(String columnLabel, String nString)
        throws SQLException
    {
        synchronized (lock)
        {
            updateString(columnLabel, nString);
        }
    }

    /**
     * Used by the updateObject overloads: InputStreams become BinaryStreamValue2 and Readers
     * become LengthLimitedReader, both with the given length and with checks disabled; any other
     * value, including null, is returned unchanged.
     */
    final Object wrapStreamArgument(Object value, long streamLength)
    {
        if (value instanceof InputStream)
        {
            //the value is an InputStream, wrap it with a BinaryStreamValue2 object.
            BinaryStreamValue2 streamValue =
                new BinaryStreamValue2((InputStream) value, streamLength, connection, exceptions);
            streamValue.disableChecks();
            return streamValue;
        }
        else if (value instanceof Reader)
        {
            //We have a stream representing unicode data, lets wrap it inside a LengthLimitedReader
            LengthLimitedReader lengthLimitedStream =
                new LengthLimitedReader((Reader) value, streamLength, connection, exceptions);
            lengthLimitedStream.disableChecks();
            return lengthLimitedStream;
        }
        else
        {
            return value;
        }
    }

    /**
     * Applies the same column type rule as getClob, then converts the code-20 data through
     * LobConverter.toNClob; unlike getObject, a SQL null value is still passed to the converter.
     */
    public NClob getNClob(int columnIndex) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null
                || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }

            if (columnIndex <= 0 || columnIndex > columnCount)
                throwInvalidColumnIndex(columnIndex);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (columnIndex <= lastColumnRead && columnAccessed)
                throwColumnReread(columnIndex);
            lastColumnRead = columnIndex;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            int typeID = metadata.getColumn(columnIndex).getType();
            if (typeID == java.sql.Types.CLOB
                || typeID == java.sql.Types.NCLOB
                || ((typeID == java.sql.Types.LONGVARCHAR
                    || typeID == java.sql.Types.LONGNVARCHAR)
                    && connection.implConnection.enableXlobOnLongVarX()))
            {
                //get the internal representation of the clob
                BaseData d = cursor.getData(columnIndex, 20);
                lastValueNull = d.isNull() == true ? true : false;
                return LobConverter.toNClob(d, connection, exceptions);
            }
            else throw exceptions.getException(6008);
        }
    }

    public NClob getNClob(String columnLabel) throws SQLException
    {
        return getNClob(columnIndexOf(columnLabel));
    }

    /**
     * RowId is reported with message 6137 rather than 6003, as is the typed getObject.
     */
    public RowId getRowId(int columnIndex) throws SQLException
    {
        String[] params = {"ResultSet.getRowId(int columnIndex)"};
        throw exceptions.getException(6137, params);
    }

    public RowId getRowId(String columnLabel) throws SQLException
    {
        String[] params = {"ResultSet.getRowId(String columnLabel)"};
        throw exceptions.getException(6137, params);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        String[] params = {"ResultSet.getObject(int columnIndex, Class type)"};
        throw exceptions.getException(6137, params);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
        String[] params = {"ResultSet.getObject(String columnLabel, Class type)"};
        throw exceptions.getException(6137, params);
    }

    /**
     * Reads any column type with code 20 and converts it through LobConverter.toSQLXML; the null
     * flag is recorded but the conversion runs in either case.
     */
    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null
                || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }

            if (columnIndex <= 0 || columnIndex > columnCount)
                throwInvalidColumnIndex(columnIndex);
            if (firstAccess)
            {
                firstAccess = false;
                columnAccessed = (cursor.getColumnAccess() == 1);
            }
            if (columnIndex <= lastColumnRead && columnAccessed)
                throwColumnReread(columnIndex);
            lastColumnRead = columnIndex;
            if (checkPosition) checkCursorPositionForRead();

            if (openStreams != null) closeStreams(true);

            metadata.getColumn(columnIndex).getType();
            BaseData d = cursor.getData(columnIndex, 20);
            lastValueNull = d.isNull() == true ? true : false;
            return LobConverter.toSQLXML(d, connection, exceptions);
        }
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException
    {
        return getSQLXML(columnIndexOf(columnLabel));
    }

    public void updateNClob(int columnIndex, NClob nClob) throws SQLException
    {
        // NClob extends Clob, so the value is stored through updateClob with code 20.
        updateClob(columnIndex, nClob);
    }

    public void updateNClob(String columnLabel, NClob nClob) throws SQLException
    {
        updateNClob(columnIndexOf(columnLabel), nClob);
    }

    /**
     * RowId updates are rejected with message 6137, naming the method.
     */
    public void updateRowId(String columnLabel, RowId x) throws SQLException
    {
        String[] params =
            {"ResultSet.updateRowId(String columnLabel, RowId x)"};
        throw exceptions.getException(6137, params);
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException
    {
        String[] params = {"ResultSet.updateRowId(int columnIndex, RowId x"};
        throw exceptions.getException(6137, params);
    }

    /**
     * Takes the XML content as a reader, from the driver's own implementation or the public
     * character stream, and stores it unwrapped with code 18, unlike updateObject, which wraps XML
     * readers in LengthLimitedReader.
     */
    public void updateSQLXML(int columnIndex, SQLXML xmlObject)
        throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.implConnection == null
                || connection.implConnection.connectionState == 1)
            {
                throw exceptions.getException(6009);
            }
            if (columnIndex <= 0 || columnIndex > columnCount)
                throwInvalidColumnIndex(columnIndex);

            checkColumnWritable(columnIndex);
            checkCursorPosition();

            if (openStreams != null) closeStreams(true);

            Reader xmlStream = null;
            if (xmlObject instanceof SQLXMLImpl)
            {
                xmlStream = ((SQLXMLImpl) xmlObject).getInternalReader();
            }
            else
            {
                xmlStream = xmlObject.getCharacterStream();
            }

            BaseData data = connection.implConnection.createData(18, ErrorCodes.DEFAULT, xmlStream);
            cursor.updateData(columnIndex, data);
        }
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject)
        throws SQLException
    {
        updateSQLXML(columnIndexOf(columnLabel), xmlObject);
    }

    /**
     * Returns whether this object implements or wraps the given interface.
     */
    public boolean isWrapperFor(Class<?> iface) {
        // Delegates the interface test to WrapperSupport with this object as the candidate.
        return WrapperSupport.isWrapperFor(iface, this);
    }

    /**
     * Returns an object that implements the given interface.
     * 
     * @param iface A Class defining an interface that the result must implement.
     * @return an object implementing iface
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        Object o = WrapperSupport.unwrap(iface, this);
        // WrapperSupport returns null when this object cannot serve as the requested interface,
        // which becomes an SQLException with SQLState HY000 naming the class.
        if (o == null) {
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
        }
        return (T) o;
    }
}
