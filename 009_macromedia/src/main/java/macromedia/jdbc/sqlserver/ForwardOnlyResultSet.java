package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.CachedResult;

/**
 * Rows read from the TDS reply of the command that produced them, one after the other
 * (ForwardOnlyCursorData, ScrollableCursorData and CursorMetadataColumn refine it).
 */
public class ForwardOnlyResultSet extends CachedResult {

    private static String footprint = "$Revision$";

    // the command whose reply holds the rows
    TdsTokenReader reader;
    BaseExceptions exceptions;

    // 1 metadata, 2 server cursor, 3 in-order columns
    int type;
    boolean closed;
    int currentRow;
    int lastFetched;

    /**
     * Sets the command whose reply holds the rows.
     */
    public void setCommand(TdsTokenReader command) {
        reader = command;
        exceptions = command.connection.connection.getExceptions();
    }

    // true once the rows of the result are all read
    boolean exhausted;

    /**
     * Moves to the next row (rows are read forward only) and reads its columns.
     */
    public boolean fetchAtPosition(int position) throws SQLException {
        if (closed || exhausted || reader == null) {
            return false;
        }
        if (!reader.readRow(warnings)) {
            exhausted = true;
            return false;
        }
        if (getColumnAccess() == 0) {
            reader.readColumnsUpTo(reader.columns.length, -1);
        }
        currentRow++;
        return true;
    }

    public BaseData getData(int ordinal, int dataType) throws SQLException {
        ResultColumn res = reader.columns[ordinal - 1];
        if (res.hasMetaData()) {
            reader.writeColumn(res, res.valueHolder, dataType);
            return res.getMetaData().getBaseColumn().valueHolder;
        }
        return res.valueHolder;
    }

    public void close() throws SQLException {
        if (!closed && reader != null) {
            releaseResult();
        }
        closed = true;
    }

    /**
     * Reads and drops the rows not read yet.
     */
    void releaseResult() throws SQLException {
        while (!exhausted && reader.readRow(warnings)) {
        }
        exhausted = true;
    }

    /**
     * Forgets the command and the position.
     */
    public void reset() {
        reader = null;
        closed = false;
        exhausted = false;
        currentRow = 0;
    }

    /** The number of the current row (for the trace of a statement's close). */
    protected int getCursorPosition() throws SQLException {
        return currentRow;
    }
}
