package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.ConnectionInfo;
import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.ResultColumn;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.jdbc.sqlserver.ce.CryptoMetadata;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.ColumnDescriptors;
import macromedia.sqlserverutil.ByteCodec;

/**
 * Base of every TDS request: holds the connection, the packet writer the request is
 * written with and the reader of the reply, and reads the reply's tokens
 * (COLMETADATA, ROW, RETURNVALUE, RETURNSTATUS, DONE, ERROR, INFO, ENVCHANGE, ...).
 * The subclasses write the request (handleStatement) and handle the tokens of their own.
 */
public abstract class TdsTokenReader {

    private static String footprint = "$Revision$";

    public TdsConnection connection;
    public ConnectionInfo tokenStream;
    public PacketWriter transactionHandle;
    public int statementId;

    // parameters and values written with the request
    public TdsParameter tdsWriter;
    public String sqlText;

    // state of the reply
    public SQLException pendingException;
    public boolean doneFlag;
    public boolean pendingCancel;
    public boolean skipFlush;
    public boolean hasColumnMetadata;
    public int resultState;
    public int returnValue;
    public boolean returnValueSeen;
    public int rowsetDepth;
    public int rowsetMode;
    public int batchCount;

    // the current result's columns and row
    public ResultColumn[] columns;
    public int currentColumn;
    public int[] nullBitmap;

    /**
     * Constructs a request.
     *
     * @param connection the TDS connection
     * @param tokenStream the reader of the reply
     * @param transactionHandle the packet writer
     * @param packetType the TDS packet type of the request
     */
    public TdsTokenReader(TdsConnection connection, ConnectionInfo tokenStream,
            PacketWriter transactionHandle, int packetType) {
        this.connection = connection;
        this.tokenStream = tokenStream;
        this.transactionHandle = transactionHandle;
        this.statementId = packetType;
    }

    /** Writes the request and starts reading the reply. */
    public abstract void handleStatement(TdsMessage message) throws SQLException;

    /** Readies the writer and the reply state for a new request. */
    public void prepareForRequest() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Reads the next token type byte of the reply (-1 at its end). */
    public byte readToken() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Reads tokens until the given result state is reached. */
    public void readAllTokens(int state, macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Handles one token; false when the token is not known. */
    public boolean dispatchToken(byte tokenType, macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Handles an INFO message; true when it was consumed. */
    protected boolean handleInfo(int number, byte state, byte severity) {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Reads the next result (update count or result set) into counts; true when the reply is done. */
    public boolean readResult(int[] counts, macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Reads the next row; false when there is none. */
    public boolean readRow(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Reads the current row's columns up to the given one and returns it. */
    public ResultColumn readColumnsUpTo(int column, int dataType) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public ResultColumn getColumn(int column) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public void writeColumn(ResultColumn column, BaseData data, int dataType) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public ColumnDescriptors getCurrentRowSet() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public int getResultState() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public boolean canStreamRows() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    protected boolean supportsPartialRows() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public void setFlags(int operationType) {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Sends what is buffered and reads the reply. */
    public void flush(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Reads and drops the rest of the reply. */
    public void drainAll(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Reads the reply to an attention (cancel), up to its DONE with the ATTN flag. */
    public void drainResponse() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public void releaseStream() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public void resetConnection(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Creates the value object for a TDS type byte. */
    public BaseData createValue(byte tdsType, int size, int lengthType, BaseData value) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Name of a token type, for messages. */
    public String getTokenName(byte tokenType) {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Name of a TDS data type, for messages. */
    public String getTypeName(byte tdsType) {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public int getReturnStatus() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    public void onStatement(TdsMessage message, macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    public void sendOutputParams(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    public void setColumnValue(int column, Object value, byte tdsType, ByteCodec codec, int lengthType, int scale,
            boolean encrypted, int ordinal, boolean isColumnValue, Object cryptoInfo, int maxLength, boolean isDefault)
            throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    public void setLobValue(Object value, byte tdsType, ByteCodec codec, int lengthType, boolean isColumnValue,
            Object cryptoInfo, boolean encrypted) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    public void finishCursor(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public void processPendingRows(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public CryptoMetadata readEncryptedColumnInfo(ConnectionInfo reader, TdsConnection connection, Object columnInfo)
            throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }

    public byte[] encryptValue(BaseData value, CryptoMetadata metadata) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }

    public byte[] toBytes(Object value, byte nativeType, int jdbcType, String name, int precision) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }
}
