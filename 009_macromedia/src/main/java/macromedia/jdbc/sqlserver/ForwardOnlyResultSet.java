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

    public boolean fetchAtPosition(int position) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public BaseData getData(int ordinal, int dataType) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public void close() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /**
     * Reads and drops the rows not read yet.
     */
    void releaseResult() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /**
     * Forgets the command and the position.
     */
    public void reset() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    protected int getCursorPosition() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }
}
