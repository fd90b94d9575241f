package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.BinaryData;
import macromedia.jdbc.sqlserver.BinaryValue4;
import macromedia.jdbc.sqlserver.BinaryValueSkip;
import macromedia.jdbc.sqlserver.BitData;
import macromedia.jdbc.sqlserver.CharData;
import macromedia.jdbc.sqlserver.CharStreamValue;
import macromedia.jdbc.sqlserver.ColumnValueConverter;
import macromedia.jdbc.sqlserver.ConnectionInfo;
import macromedia.jdbc.sqlserver.DateTimeOffsetValue;
import macromedia.jdbc.sqlserver.DateTimeValue;
import macromedia.jdbc.sqlserver.DateValue;
import macromedia.jdbc.sqlserver.DoubleValue;
import macromedia.jdbc.sqlserver.FloatValue;
import macromedia.jdbc.sqlserver.GuidData;
import macromedia.jdbc.sqlserver.IntValue;
import macromedia.jdbc.sqlserver.ImageValue;
import macromedia.jdbc.sqlserver.LongBinaryData;
import macromedia.jdbc.sqlserver.MoneyData;
import macromedia.jdbc.sqlserver.MoneyValue;
import macromedia.jdbc.sqlserver.NullableBinaryValue;
import macromedia.jdbc.sqlserver.NumericValue;
import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.RealValue;
import macromedia.jdbc.sqlserver.ResultColumn;
import macromedia.jdbc.sqlserver.SmallIntData;
import macromedia.jdbc.sqlserver.SqlVariantData;
import macromedia.jdbc.sqlserver.StreamedCharData;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.jdbc.sqlserver.TimeValue;
import macromedia.jdbc.sqlserver.TimeValue2;
import macromedia.jdbc.sqlserver.TinyIntValue;
import macromedia.jdbc.sqlserver.UniqueIdData;
import macromedia.jdbc.sqlserver.ValueEncoder;
import macromedia.jdbc.sqlserver.VarBinaryData;
import macromedia.jdbc.sqlserver.VarBinaryValue;
import macromedia.jdbc.sqlserver.VarCharData;
import macromedia.jdbc.sqlserver.VariableIntValue;
import macromedia.jdbc.sqlserver.VariantData;
import macromedia.jdbc.sqlserver.VariantValue;
import macromedia.jdbc.sqlserver.ce.CekTable;
import macromedia.jdbc.sqlserver.ce.CryptoMetadata;
import macromedia.jdbc.sqlserver.ce.EncryptionKeyInfo;
import macromedia.jdbc.sqlserver.ce.EncryptionUtil;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.ColumnDescriptors;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.UtilException;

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

    // token types (MS-TDS 2.2.7)
    static final byte TOKEN_RETURNSTATUS = 0x79;
    static final byte TOKEN_COLMETADATA = (byte) 0x81;
    static final byte TOKEN_TABNAME = (byte) 0xA4;
    static final byte TOKEN_COLINFO = (byte) 0xA5;
    static final byte TOKEN_ORDER = (byte) 0xA9;
    static final byte TOKEN_ERROR = (byte) 0xAA;
    static final byte TOKEN_INFO = (byte) 0xAB;
    static final byte TOKEN_RETURNVALUE = (byte) 0xAC;
    static final byte TOKEN_LOGINACK = (byte) 0xAD;
    static final byte TOKEN_FEATUREEXTACK = (byte) 0xAE;
    static final byte TOKEN_ROW = (byte) 0xD1;
    static final byte TOKEN_NBCROW = (byte) 0xD2;
    static final byte TOKEN_ENVCHANGE = (byte) 0xE3;
    static final byte TOKEN_SESSIONSTATE = (byte) 0xE4;
    static final byte TOKEN_SSPI = (byte) 0xED;
    static final byte TOKEN_FEDAUTHINFO = (byte) 0xEE;
    static final byte TOKEN_DONE = (byte) 0xFD;
    static final byte TOKEN_DONEPROC = (byte) 0xFE;
    static final byte TOKEN_DONEINPROC = (byte) 0xFF;

    // DONE status bits
    static final int DONE_MORE = 0x1;
    static final int DONE_ERROR = 0x2;
    static final int DONE_COUNT = 0x10;
    static final int DONE_ATTN = 0x20;

    /*
     * Result states (getResultState): 0 nothing read yet, 1 the end of the reply
     * (output parameters are there), 2 a result set, 3 an update count.
     * readAllTokens modes: 1 up to the next result, 3 to the end of the reply,
     * 4 to the end of the procedure call (DONEPROC), 5 up to the next result
     * leaving out the counts of statements run inside (triggers, DONEINPROC).
     */

    // a result set was described and its rows (up to its DONE) are not all read
    protected boolean rowsPending;
    // a row was started and not all of its columns are read
    protected boolean rowOpen;
    // the row count of the last DONE that carried one, and whether the last DONE did
    public long updateCount = -1;
    protected boolean lastDoneCounted;
    // an RPC statement's count passed over in mode 5, reported at the DONEPROC; in mode 5 a count with more
    // results after it (the identity select sent with an INSERT) is passed over too
    private boolean procCountPending;
    private boolean lastDoneMore;
    // the operation type of the statement (setFlags)
    protected int operationType;
    // the described columns, as ColumnDescriptors
    private ColumnDescriptors rowSet;

    /** Readies the writer and the reply state for a new request. */
    public void prepareForRequest() {
        TdsMessage cancelled = connection.getSqlConnectionImpl();
        if (cancelled != null && cancelled.command != this) {
            // a cancel's acknowledgement is still on the wire: read it first
            try {
                cancelled.processCancelResponse();
            } catch (SQLException e) {
                // the acknowledgement is gone with the connection
            }
        }
        TdsTokenReader active = connection.rpcState;
        if (active != null && active != this && active.tokenStream != null && !active.tokenStream.atEnd()) {
            // the wire is still busy with the reply of another request: another statement's
            // reply is kept in memory for it, one of this reader is read off
            try {
                if (active.tokenStream != tokenStream) {
                    active.tokenStream.bufferRest();
                } else {
                    active.drainAll(null);
                }
            } catch (Exception e) {
                // its reader is done with it
            }
        }
        connection.rpcState = this;
        if (transactionHandle.packetBytes == 0) {
            // (a request that has written part of itself already keeps it: bulk load rows)
            transactionHandle.reset();
            transactionHandle.packetType = statementId;
        }
        pendingException = null;
        resultState = 0;
        rowsPending = false;
        rowOpen = false;
        updateCount = -1;
    }

    /** Reads the next token type byte of the reply (-1 at its end). */
    public byte readToken() throws SQLException {
        try {
            return tokenStream.readByte();
        } catch (UtilException e) {
            throw connection.connection.translateException(connection.exceptions, e);
        }
    }

    /** Reads tokens until the given result state is reached. */
    public void readAllTokens(int state, macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        try {
            finishRow();
            if (state != 3) {
                resultState = 0;
            }
            while (!tokenStream.atEnd()) {
                byte token = readToken();
                boolean resultRows = rowsPending;
                if (token == TOKEN_ROW || token == TOKEN_NBCROW) {
                    startRow(token);
                    finishRow();
                    continue;
                }
                if (!dispatchToken(token, warnings)) {
                    String[] args = {getTokenName(token)};
                    throw connection.exceptions.getException(7004, args, "08S01");
                }
                if (token == TOKEN_COLMETADATA && columns != null && state != 3 && state != 4) {
                    resultState = 2;
                    return;
                }
                if (token == TOKEN_DONE || token == TOKEN_DONEPROC || token == TOKEN_DONEINPROC) {
                    throwPending(state);
                    if (state == 4 && token == TOKEN_DONEPROC) {
                        return;
                    }
                    if (!resultRows && lastDoneCounted
                            && (state == 1 || (state == 5 && token != TOKEN_DONEINPROC && !lastDoneMore))) {
                        procCountPending = false;
                        resultState = 3;
                        return;
                    }
                    // mode 5 in an RPC: the statement's count, passed over in its DONEINPROC, is the result at the DONEPROC
                    if (state == 5 && !resultRows && token == TOKEN_DONEINPROC && lastDoneCounted) {
                        procCountPending = true;
                    } else if (token == TOKEN_DONEPROC && procCountPending) {
                        procCountPending = false;
                        if (state == 5) {
                            resultState = 3;
                            return;
                        }
                    }
                }
            }
            resultState = 1;
            throwPending(0);
        } catch (UtilException e) {
            throw connection.connection.translateException(connection.exceptions, e);
        }
    }

    // Throws the errors the server sent (in mode 3 only once the reply is read).
    private void throwPending(int state) throws SQLException {
        if (pendingException != null && state != 3) {
            SQLException e = pendingException;
            pendingException = null;
            throw e;
        }
    }

    /** Handles one token; false when the token is not known. */
    public boolean dispatchToken(byte tokenType, macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        try {
            switch (tokenType) {
                case TOKEN_COLMETADATA:
                    readColumnMetadata();
                    return true;
                case TOKEN_DONE:
                case TOKEN_DONEPROC:
                case TOKEN_DONEINPROC: {
                    int status = tokenStream.readUnsignedShort();
                    tokenStream.readUnsignedShort();
                    long count = connection.getTdsVersion() > 2 ? tokenStream.readLong()
                            : tokenStream.readInt() & 0xFFFFFFFFL;
                    if ((status & DONE_ATTN) != 0) {
                        // the server acknowledged the attention
                        connection.setSqlConnectionImpl(null);
                    }
                    lastDoneCounted = false;
                    lastDoneMore = (status & DONE_MORE) != 0;
                    if (rowsPending) {
                        // the end of a result set: its count is no update count
                        rowsPending = false;
                    } else if ((status & DONE_COUNT) != 0) {
                        updateCount = count;
                        lastDoneCounted = true;
                    }
                    return true;
                }
                case TOKEN_ERROR:
                case TOKEN_INFO:
                    readMessage(tokenType == TOKEN_ERROR, warnings);
                    return true;
                case TOKEN_ENVCHANGE:
                    readEnvChange();
                    return true;
                case TOKEN_RETURNSTATUS:
                    returnValue = tokenStream.readInt();
                    returnValueSeen = true;
                    return true;
                case TOKEN_COLINFO:
                    // per column: its number, its table's number, its status (0x10 hidden, 0x20 a name follows)
                    for (int left = tokenStream.readUnsignedShort(); left > 0; left -= 3) {
                        ResultColumn col = columns[tokenStream.readUnsignedByte() - 1];
                        tokenStream.skip(1);
                        int status = tokenStream.readUnsignedByte();
                        col.isHidden = (status & 0x10) != 0;
                        if ((status & 0x20) != 0) {
                            int n = tokenStream.readUnsignedByte();
                            tokenStream.skip(n * 2);
                            left -= 1 + n * 2;
                        }
                    }
                    return true;
                case TOKEN_ORDER:
                case TOKEN_TABNAME:
                case TOKEN_LOGINACK:
                case TOKEN_SSPI:
                    tokenStream.skip(tokenStream.readUnsignedShort());
                    return true;
                case TOKEN_SESSIONSTATE:
                case TOKEN_FEDAUTHINFO:
                    tokenStream.skip(tokenStream.readInt());
                    return true;
                default:
                    return false;
            }
        } catch (UtilException e) {
            throw connection.connection.translateException(connection.exceptions, e);
        }
    }

    // ERROR and INFO: an error is kept for the caller, a message goes to the warnings.
    private void readMessage(boolean error, macromedia.jdbc.sqlserverbase.ConnectionInfo warnings)
            throws UtilException {
        tokenStream.readUnsignedShort();
        int number = tokenStream.readInt();
        byte state = tokenStream.readByte();
        byte severity = tokenStream.readByte();
        String text = tokenStream.readString(tokenStream.readUnsignedShort() * 2);
        tokenStream.readString(tokenStream.readUnsignedByte() * 2);
        tokenStream.readString(tokenStream.readUnsignedByte() * 2);
        if (connection.getTdsVersion() > 2) {
            tokenStream.readInt();
        } else {
            tokenStream.readUnsignedShort();
        }
        String message = macromedia.jdbc.sqlserverbase.BaseMessages.PREFIX + "[SQLServer]" + text;
        if (error || severity > 10) {
            SQLException e = new SQLException(message, sqlState(number, severity), number);
            if (pendingException == null) {
                pendingException = e;
            } else {
                pendingException.setNextException(e);
            }
        } else if (handleInfo(number, state, severity) && warnings != null) {
            warnings.add(new java.sql.SQLWarning(message, "01000", number));
        }
    }

    // The SQL state of a server error number.
    static String sqlState(int number, int severity) {
        switch (number) {
            case 208: case 3701: return "42S02";
            case 207: return "42S22";
            case 2714: return "42S01";
            case 102: case 105: case 156: case 170: case 229: case 230: case 262: case 2812: return "42000";
            case 515: case 547: case 2601: case 2627: return "23000";
            case 8134: return "22012";
            case 245: case 8114: return "22018";
            case 8115: case 220: case 232: return "22003";
            case 241: case 242: case 517: return "22007";
            case 2628: case 8152: return "22001";
            case 1205: return "40001";
            case 18456: case 18452: case 18486: case 18487: case 18488: return "28000";
            case 4060: return "08004";
            default: return severity >= 20 ? "08S01" : "S0001";
        }
    }

    // ENVCHANGE: database, packet size, collation, transaction begin/commit/rollback.
    private void readEnvChange() throws UtilException, SQLException {
        int length = tokenStream.readUnsignedShort();
        byte[] b = new byte[length];
        tokenStream.readBytes(b, 0, length);
        int type = b[0];
        switch (type) {
            case 1:
                connection.setCatalog(new String(b, 2, (b[1] & 0xFF) * 2, java.nio.charset.StandardCharsets.UTF_16LE));
                break;
            case 4:
                connection.setPacketSize(Integer.parseInt(
                        new String(b, 2, (b[1] & 0xFF) * 2, java.nio.charset.StandardCharsets.UTF_16LE)));
                break;
            case 7:
                if (b[1] == 5) {
                    byte[] collation = new byte[5];
                    System.arraycopy(b, 2, collation, 0, 5);
                    connection.setRawBuffer(collation);
                    connection.applyCodePage(collation);
                }
                break;
            case 8:
            case 11: {
                long descriptor = 0;
                for (int i = 0; i < 8 && i < (b[1] & 0xFF); i++) {
                    descriptor |= (long) (b[2 + i] & 0xFF) << (8 * i);
                }
                connection.transactionDescriptor = descriptor;
                connection.inTransaction = true;
                connection.packetWriter.setTransactionDescriptor(descriptor);
                break;
            }
            case 9:
            case 10:
            case 12:
            case 17:
                connection.transactionDescriptor = 0;
                connection.inTransaction = false;
                connection.packetWriter.setTransactionDescriptor(0);
                break;
            default:
                break;
        }
    }

    // COLMETADATA: the columns of the result that follows.
    private void readColumnMetadata() throws UtilException, SQLException {
        int count = tokenStream.readUnsignedShort();
        if (count == 0xFFFF) {
            // no metadata: the rows have the columns described before
            rowsPending = columns != null;
            return;
        }
        ResultColumn[] cols = new ResultColumn[count];
        // Always Encrypted: the column encryption keys of the result (w2-14)
        CekTable cekTable = connection.columnEncryptionAcknowledged ? readCekTable() : null;
        for (int i = 0; i < count; i++) {
            ResultColumn col = new ResultColumn(connection.connection);
            if (connection.getTdsVersion() > 2) {
                tokenStream.readInt();
            } else {
                tokenStream.readUnsignedShort();
            }
            int flags = tokenStream.readUnsignedShort();
            col.bufferLength = flags;
            col.isNullable = (flags & 0x1) != 0 ? java.sql.ResultSetMetaData.columnNullable
                    : java.sql.ResultSetMetaData.columnNoNulls;
            col.isCaseSensitive = (flags & 0x2) != 0;
            col.isWritable = (flags & 0xC) != 0;
            col.isDefinitelyWritable = (flags & 0xC) == 0x4;
            col.isReadOnly = (flags & 0xC) == 0;
            col.isAutoIncrement = (flags & 0x10) != 0;
            col.isSearchable = java.sql.DatabaseMetaData.typeSearchable;
            readColumnInfo(col);
            if ((flags & 0x0800) != 0 && cekTable != null) {
                col.setMetaData(readEncryptedColumnInfo(tokenStream, connection, cekTable));
            }
            col.name = tokenStream.readString(tokenStream.readUnsignedByte() * 2);
            col.label = col.name;
            cols[i] = col;
        }
        columns = cols;
        nullBitmap = new int[(count + 7) / 8];
        currentColumn = count;
        rowSet = null;
        hasColumnMetadata = true;
        rowsPending = true;
        rowOpen = false;
    }

    /**
     * Reads a column's TYPE_INFO and gives the column its type, sizes and value.
     */
    protected void readColumnInfo(ResultColumn col) throws UtilException, SQLException {
        byte tdsType = tokenStream.readByte();
        int size = 0;
        int lengthType = 0;
        col.nativeTypeCode = tdsType;
        switch (tdsType & 0xFF) {
            case 0x30: size = 1; break;
            case 0x32: size = 1; break;
            case 0x34: size = 2; break;
            case 0x38: case 0x3A: case 0x3B: case 0x7A: size = 4; break;
            case 0x3C: case 0x3D: case 0x3E: case 0x7F: size = 8; break;
            case 0x24: case 0x26: case 0x68: case 0x6D: case 0x6E: case 0x6F:
            case 0x25: case 0x27: case 0x2D: case 0x2F:
                size = tokenStream.readUnsignedByte();
                break;
            case 0x37: case 0x3F: case 0x6A: case 0x6C:
                size = tokenStream.readUnsignedByte();
                lengthType = tokenStream.readUnsignedByte();
                col.precision = lengthType;
                col.scale = tokenStream.readUnsignedByte();
                break;
            case 0x28: size = 3; break;
            case 0x29: case 0x2A: case 0x2B:
                col.scale = tokenStream.readUnsignedByte();
                break;
            case 0xA5: case 0xAD:
                size = lengthType = tokenStream.readUnsignedShort();
                break;
            case 0xA7: case 0xAF: case 0xE7: case 0xEF:
                size = lengthType = tokenStream.readUnsignedShort();
                readCollation(col, (tdsType & 0xFF) >= 0xE7);
                break;
            case 0x22: case 0x23: case 0x63:
                size = lengthType = tokenStream.readInt();
                if ((tdsType & 0xFF) != 0x22) {
                    readCollation(col, (tdsType & 0xFF) == 0x63);
                }
                if (connection.getTdsVersion() > 2) {
                    for (int parts = tokenStream.readUnsignedByte(); parts > 0; parts--) {
                        tokenStream.skip(tokenStream.readUnsignedShort() * 2);
                    }
                } else {
                    tokenStream.skip(tokenStream.readUnsignedShort() * 2);
                }
                break;
            case 0x62:
                size = lengthType = tokenStream.readInt();
                break;
            case 0xF1:
                if (tokenStream.readByte() == 1) {
                    tokenStream.skip(tokenStream.readUnsignedByte() * 2);
                    tokenStream.skip(tokenStream.readUnsignedByte() * 2);
                    tokenStream.skip(tokenStream.readUnsignedShort() * 2);
                }
                size = lengthType = 0xFFFF;
                break;
            default: {
                String[] args = {getTypeName(tdsType)};
                throw connection.exceptions.getException(7005, args);
            }
        }
        col.precisionValue = size;
        describeColumn(col, tdsType, size);
        BaseData value = createValue(tdsType, size, lengthType, col.scale, col.codePage);
        col.valueHolder = value;
        col.handler = (ValueEncoder) value;
        // long values are read by their converter in the type asked for
        if (value instanceof ColumnValueConverter) {
            col.writer = (ColumnValueConverter) value;
        }
    }

    // The 5 collation bytes of a character column: its codec (UCS-2 for the N types).
    private void readCollation(ResultColumn col, boolean unicode) throws UtilException, SQLException {
        byte[] collation = new byte[5];
        tokenStream.readBytes(collation, 0, 5);
        col.rawValue = collation;
        col.codePage = unicode ? connection.ucs2Converter
                : connection.getConverter(connection.resolveCodePage(collation));
        col.transliterator = col.codePage;
    }

    /** The JDBC type, type name and sizes of a column of the given TDS type. */
    protected void describeColumn(ResultColumn col, byte tdsType, int size) {
        // the nullable types (INTN, BITN, FLTN, MONEYN, DATETIMN) as the fixed type of their length
        int t = tdsType & 0xFF;
        switch (t) {
            case 0x26: t = size == 1 ? 0x30 : size == 2 ? 0x34 : size == 4 ? 0x38 : 0x7F; break;
            case 0x68: t = 0x32; break;
            case 0x6D: t = size == 4 ? 0x3B : 0x3E; break;
            case 0x6E: t = size == 4 ? 0x7A : 0x3C; break;
            case 0x6F: t = size == 4 ? 0x3A : 0x3D; break;
            default: break;
        }
        col.typeName = getTypeName((byte) t);
        int fraction = col.scale > 0 ? col.scale + 1 : 0;
        // a PLP (max) column's size: all a Java string or array holds (half of it in UCS-2 characters)
        boolean plp = size == 0xFFFF;
        switch (t) {
            case 0x30: describe(col, java.sql.Types.TINYINT, 3, 3); break;
            case 0x34: describe(col, java.sql.Types.SMALLINT, 5, 6); break;
            case 0x38: describe(col, java.sql.Types.INTEGER, 10, 11); break;
            case 0x7F: describe(col, java.sql.Types.BIGINT, 19, 20); break;
            case 0x32: describe(col, java.sql.Types.BIT, 1, 1); break;
            case 0x3B: describe(col, java.sql.Types.REAL, 24, 14); break;
            case 0x3E: describe(col, java.sql.Types.FLOAT, 53, 24); break;
            case 0x37: case 0x6A: describe(col, java.sql.Types.DECIMAL, col.precision, col.precision + 2); break;
            case 0x3F: case 0x6C: describe(col, java.sql.Types.NUMERIC, col.precision, col.precision + 2); break;
            case 0x3C: col.scale = 4; describe(col, java.sql.Types.DECIMAL, 19, 21); col.isCurrency = true; break;
            case 0x7A: col.scale = 4; describe(col, java.sql.Types.DECIMAL, 10, 12); col.isCurrency = true; break;
            case 0x24: describe(col, java.sql.Types.CHAR, 36, 36); break;
            case 0x28: describe(col, java.sql.Types.DATE, 10, 10); break;
            case 0x29: describe(col, java.sql.Types.TIME, 8 + fraction, 8 + fraction); break;
            case 0x2A: describe(col, java.sql.Types.TIMESTAMP, 19 + fraction, 19 + fraction); break;
            // with its offset as text: "yyyy-mm-dd hh:mm:ss[.fffffff] +hh:mm"
            case 0x2B: describe(col, java.sql.Types.VARCHAR, 26 + fraction, 26 + fraction); break;
            case 0x3D: col.scale = 3; describe(col, java.sql.Types.TIMESTAMP, 23, 23); break;
            case 0x3A: describe(col, java.sql.Types.TIMESTAMP, 16, 16); break;
            case 0xAF: case 0x2F: describe(col, java.sql.Types.CHAR, size, size); break;
            case 0xA7: case 0x27:
                describe(col, plp ? java.sql.Types.LONGVARCHAR : java.sql.Types.VARCHAR, plp ? Integer.MAX_VALUE : size, plp ? Integer.MAX_VALUE : size);
                break;
            case 0xEF: describe(col, java.sql.Types.NCHAR, size / 2, size / 2); break;
            case 0xE7: describe(col, plp ? java.sql.Types.LONGNVARCHAR : java.sql.Types.NVARCHAR, plp ? 1073741823 : size / 2, plp ? 1073741823 : size / 2); break;
            case 0xAD: case 0x2D: describe(col, java.sql.Types.BINARY, size, size * 2); break;
            case 0xA5: case 0x25:
                describe(col, plp ? java.sql.Types.LONGVARBINARY : java.sql.Types.VARBINARY, plp ? Integer.MAX_VALUE : size, plp ? Integer.MAX_VALUE : size * 2);
                break;
            case 0x23: describe(col, java.sql.Types.LONGVARCHAR, Integer.MAX_VALUE, Integer.MAX_VALUE); break;
            case 0x63: describe(col, java.sql.Types.LONGNVARCHAR, 1073741823, 1073741823); break;
            case 0x22: describe(col, java.sql.Types.LONGVARBINARY, Integer.MAX_VALUE, Integer.MAX_VALUE); break;
            case 0xF1: describe(col, java.sql.Types.SQLXML, 1073741823, 1073741823); break;
            default: describe(col, java.sql.Types.OTHER, size, size); break;
        }
        switch (col.type) {
            case java.sql.Types.SMALLINT: case java.sql.Types.INTEGER: case java.sql.Types.BIGINT:
            case java.sql.Types.REAL: case java.sql.Types.FLOAT: case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC:
                col.isSigned = true;
                break;
            default:
                col.isSigned = false;
                break;
        }
    }

    private static void describe(ResultColumn col, int type, int precision, int displaySize) {
        col.type = type;
        col.precision = precision;
        col.displaySize = displaySize;
    }

    // Starts a ROW or NBCROW: its null bitmap.
    private void startRow(byte token) throws UtilException {
        for (int i = 0; i < nullBitmap.length; i++) {
            nullBitmap[i] = token == TOKEN_NBCROW ? tokenStream.readUnsignedByte() : 0;
        }
        currentColumn = 0;
        rowOpen = true;
    }

    // Reads past the columns of the open row that were not read.
    private void finishRow() throws SQLException {
        if (!rowOpen) {
            return;
        }
        while (currentColumn < columns.length) {
            if (!isNullColumn(currentColumn)) {
                columns[currentColumn].handler.encodeValue(this);
            }
            currentColumn++;
        }
        rowOpen = false;
    }

    private boolean isNullColumn(int index) {
        return (nullBitmap[index >> 3] & (1 << (index & 7))) != 0;
    }

    /** Handles an INFO message; true when it goes to the warnings. */
    protected boolean handleInfo(int number, byte state, byte severity) {
        return true;
    }

    /** Reads the next result (update count or result set) into counts; true when the reply is done. */
    public boolean readResult(int[] counts, macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        readAllTokens(1, warnings);
        if (resultState == 3 && counts != null && counts.length > 0) {
            counts[0] = (int) updateCount;
        }
        return resultState == 1;
    }

    /** Reads the next row; false when there is none. */
    public boolean readRow(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        try {
            finishRow();
            // (a reply no result of which was reached yet, as ProcedureParamLoader reads one: up to its first rows)
            boolean fresh = resultState == 0 && columns == null;
            while ((rowsPending || fresh && columns == null) && !tokenStream.atEnd()) {
                byte token = readToken();
                if (token == TOKEN_ROW || token == TOKEN_NBCROW) {
                    startRow(token);
                    return true;
                }
                if (!dispatchToken(token, warnings)) {
                    String[] args = {getTokenName(token)};
                    throw connection.exceptions.getException(7004, args, "08S01");
                }
                if (token == TOKEN_DONE || token == TOKEN_DONEPROC || token == TOKEN_DONEINPROC) {
                    throwPending(1);
                }
            }
            rowsPending = false;
            throwPending(1);
            return false;
        } catch (UtilException e) {
            throw connection.connection.translateException(connection.exceptions, e);
        }
    }

    /** Reads the current row's columns up to the given one and returns it. */
    public ResultColumn readColumnsUpTo(int column, int dataType) throws SQLException {
        while (rowOpen && currentColumn < column) {
            ResultColumn col = columns[currentColumn];
            if (isNullColumn(currentColumn)) {
                col.valueHolder.setNull();
            } else {
                col.handler.encode(this);
            }
            currentColumn++;
        }
        return columns[column - 1];
    }

    public ResultColumn getColumn(int column) throws SQLException {
        if (!rowOpen && currentColumn >= column) {
            readRow(null);
        }
        return readColumnsUpTo(column, -1);
    }

    /**
     * Decrypts an encrypted column's value (data, the ciphertext) into the value of its base column,
     * as the base type holds it.
     */
    public void writeColumn(ResultColumn column, BaseData data, int dataType) throws SQLException {
        ResultColumn base = column.getMetaData().getBaseColumn();
        base.valueHolder = plainValue(data.isNull() ? null
            : EncryptionUtil.decrypt(data.getBytesNoConvert(), column.getMetaData(), connection),
            base.nativeTypeCode, base.precisionValue, base.precision, base.scale, base.codePage);
    }

    /**
     * A decrypted value (plain, null for NULL) as a value of its base type (tdsType, TYPE_INFO length size,
     * precision and scale, character codec codec).
     */
    private BaseData plainValue(byte[] plain, byte tdsType, int size, int precision, int scale, ByteCodec codec)
            throws SQLException {
        int t = tdsType & 0xFF;
        int valueType = t == 0xA7 || t == 0xAF || t == 0xE7 || t == 0xEF ? 10 : t == 0xA5 || t == 0xAD ? 2
            : t == 0x68 ? 9 : t == 0x6D ? (size == 4 ? 6 : 7)
            : t == 0x26 ? (size == 8 ? 5 : size == 4 ? 4 : 3) : -1;
        if (valueType == -1) {
            // the other types' plain bytes are their TDS value: the type's decoder takes them
            BaseData value = createValue(tdsType, size, precision, scale, codec);
            ((ValueEncoder) value).encodeBytes(this, plain);
            return value;
        }
        BaseData value = connection.connection.implConnection.createDataInstance(valueType, null);
        if (plain == null) {
            value.setNull();
        } else {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(plain).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            try {
                switch (valueType) {
                    case 10: value.setString(t >= 0xE7 ? new String(plain, "UTF-16LE")
                        : (codec == null ? connection.charsetConverter : codec).decode(plain, 0, plain.length)); break;
                    case 2: value.setBytes(plain); break;
                    case 9: value.setBoolean(b.getLong() != 0); break;
                    case 6: value.setFloatValue(b.getFloat()); break;
                    case 7: value.setDouble(b.getDouble()); break;
                    case 5: value.setLongValue(b.getLong()); break;
                    case 4: value.setIntValue((int) b.getLong()); break;
                    default: value.setShort((short) b.getLong()); break;
                }
            } catch (UtilException | java.io.UnsupportedEncodingException e) {
                throw connection.exceptions.toSQLException(e);
            }
        }
        return value;
    }

    public ColumnDescriptors getCurrentRowSet() throws SQLException {
        if (rowSet == null && columns != null) {
            rowSet = new ColumnDescriptors();
            for (ResultColumn c : columns) {
                rowSet.addColumn(c);
            }
        }
        return rowSet;
    }

    public int getResultState() {
        return resultState;
    }

    /** True when the rows are handed out as they are read (columns in order only). */
    public boolean canStreamRows() {
        return false;
    }

    protected boolean supportsPartialRows() {
        return false;
    }

    public void setFlags(int operationType) {
        this.operationType = operationType;
    }

    /** Sends what is buffered and reads the reply. */
    public void flush(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        drainAll(warnings);
    }

    /** Reads and drops the rest of the reply. */
    public void drainAll(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        if (tokenStream.atEnd() && !rowOpen) {
            return;
        }
        readAllTokens(3, warnings);
        if (pendingException != null) {
            if (warnings != null) {
                warnings.add(pendingException);
            }
            pendingException = null;
        }
    }

    /** Reads the reply to an attention (cancel), up to its DONE with the ATTN flag. */
    public void drainResponse() throws SQLException {
        try {
            while (connection.getSqlConnectionImpl() != null) {
                if (tokenStream.atEnd()) {
                    tokenStream.readPacket();
                }
                drainAll(null);
            }
        } catch (UtilException e) {
            connection.setSqlConnectionImpl(null);
            throw connection.connection.translateException(connection.exceptions, e);
        }
    }

    public void releaseStream() {
        if (connection.rpcState == this) {
            connection.rpcState = null;
        }
    }

    /** The session is reset by the server with the next request; nothing is read here. */
    public void resetConnection(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
    }

    /** Creates the value object for a TDS type byte (no scale; character data in the connection's code page). */
    public BaseData createValue(byte tdsType, int size, int lengthType, BaseData value) throws SQLException {
        return createValue(tdsType, size, lengthType, 0, connection.charsetConverter);
    }

    /**
     * Creates the value object that reads values of a TDS type from the reply.
     *
     * @param size the length of the TYPE_INFO (0xFFFF: a PLP value)
     * @param lengthType the precision of a decimal
     * @param scale the scale of a decimal, time, datetime2 or datetimeoffset
     * @param codec the code page of char, varchar and text (null: the connection's)
     */
    public BaseData createValue(byte tdsType, int size, int lengthType, int scale, ByteCodec codec) throws SQLException {
        BaseConnection conn = connection.connection;
        if (codec == null) {
            codec = connection.charsetConverter;
        }
        switch (tdsType & 0xFF) {
            case 0x30: return new TinyIntValue(conn);
            case 0x34: return new SmallIntData(conn);
            case 0x38: return new IntValue(conn);
            case 0x7F: return new MoneyData(conn);
            case 0x26: return size == 8 ? new VariantData(conn) : new VariableIntValue(conn);
            case 0x32: return new BitData(conn);
            case 0x68: return new UniqueIdData(conn);
            case 0x3B: return new RealValue(conn);
            case 0x3E: return new DoubleValue(conn, true);
            case 0x6D: return size == 4 ? new FloatValue(conn) : new DoubleValue(conn, false);
            case 0x7A: return new BinaryValueSkip(conn);
            case 0x3C: return new MoneyValue(conn, true);
            case 0x6E: return size == 4 ? new NullableBinaryValue(conn) : new MoneyValue(conn, false);
            case 0x3A: return new BinaryValue4(conn);
            case 0x3D: return new DateTimeValue(conn);
            case 0x6F: return size == 4 ? new VarBinaryValue(conn) : new VariantValue(conn);
            case 0x37: case 0x3F: case 0x6A: case 0x6C: return new NumericValue(conn, size, lengthType, scale);
            case 0x24: return new GuidData(conn);
            case 0x28: return new DateValue(conn);
            case 0x29: return new TimeValue(conn, 160, scale, 5, false);
            case 0x2A: return new TimeValue2(conn, scale, 8, false);
            case 0x2B: return new DateTimeOffsetValue(conn, 168, scale, 10, false);
            case 0xAF: return new CharData(conn, size, codec);
            case 0xEF: return new CharData(conn, size / 2, connection.ucs2Converter);
            case 0xA7: return size == 0xFFFF ? new StreamedCharData(conn, codec) : new VarCharData(conn, size, codec);
            case 0xE7:
                return size == 0xFFFF ? new StreamedCharData(conn, connection.ucs2Converter)
                        : new VarCharData(conn, size, connection.ucs2Converter);
            case 0xF1: return new StreamedCharData(conn, connection.ucs2Converter);
            case 0x23: return new CharStreamValue(conn, codec);
            case 0x63: return new CharStreamValue(conn, connection.ucs2Converter);
            case 0xAD: return new BinaryData(conn, size);
            case 0xA5: return size == 0xFFFF ? new LongBinaryData(conn, 19) : new VarBinaryData(conn, size);
            case 0x22: return new ImageValue(conn);
            case 0x62: return new SqlVariantData(conn);
            default: {
                String[] args = {getTypeName(tdsType)};
                throw connection.exceptions.getException(7005, args);
            }
        }
    }

    /** Name of a token type, for messages. */
    public String getTokenName(byte tokenType) {
        switch (tokenType) {
            case TOKEN_RETURNSTATUS: return "RETURNSTATUS";
            case TOKEN_COLMETADATA: return "COLMETADATA";
            case TOKEN_TABNAME: return "TABNAME";
            case TOKEN_COLINFO: return "COLINFO";
            case TOKEN_ORDER: return "ORDER";
            case TOKEN_ERROR: return "ERROR";
            case TOKEN_INFO: return "INFO";
            case TOKEN_RETURNVALUE: return "RETURNVALUE";
            case TOKEN_LOGINACK: return "LOGINACK";
            case TOKEN_FEATUREEXTACK: return "FEATUREEXTACK";
            case TOKEN_ROW: return "ROW";
            case TOKEN_NBCROW: return "NBCROW";
            case TOKEN_ENVCHANGE: return "ENVCHANGE";
            case TOKEN_SESSIONSTATE: return "SESSIONSTATE";
            case TOKEN_SSPI: return "SSPI";
            case TOKEN_FEDAUTHINFO: return "FEDAUTHINFO";
            case TOKEN_DONE: return "DONE";
            case TOKEN_DONEPROC: return "DONEPROC";
            case TOKEN_DONEINPROC: return "DONEINPROC";
            default: return "0x" + Integer.toHexString(tokenType & 0xFF);
        }
    }

    /** Name of a TDS data type, for messages. */
    public String getTypeName(byte tdsType) {
        switch (tdsType & 0xFF) {
            case 0x1F: return "null";
            case 0x22: return "image";
            case 0x23: return "text";
            case 0x24: return "uniqueidentifier";
            case 0x26: case 0x38: return "int";
            case 0x30: return "tinyint";
            case 0x34: return "smallint";
            case 0x7F: return "bigint";
            case 0x28: return "date";
            case 0x29: return "time";
            case 0x2A: return "datetime2";
            case 0x2B: return "datetimeoffset";
            case 0x32: case 0x68: return "bit";
            case 0x3A: return "smalldatetime";
            case 0x3B: return "real";
            case 0x3C: case 0x6E: return "money";
            case 0x3D: case 0x6F: return "datetime";
            case 0x3E: case 0x6D: return "float";
            case 0x62: return "sql_variant";
            case 0x63: return "ntext";
            case 0x6A: case 0x37: return "decimal";
            case 0x6C: case 0x3F: return "numeric";
            case 0x7A: return "smallmoney";
            case 0xA5: case 0x25: return "varbinary";
            case 0xA7: case 0x27: return "varchar";
            case 0xAD: case 0x2D: return "binary";
            case 0xAF: case 0x2F: return "char";
            case 0xE7: return "nvarchar";
            case 0xEF: return "nchar";
            case 0xF0: return "udt";
            case 0xF1: return "xml";
            default: return "0x" + Integer.toHexString(tdsType & 0xFF);
        }
    }

    /** The update count of the current result (the count of its DONE). */
    public int getReturnStatus() {
        return (int) updateCount;
    }

    /** Sends the request of a statement (the RPC requests override it). */
    public void onStatement(TdsMessage message, macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        handleStatement(message);
    }

    /** Releases what the request keeps on the server for its output (a prepared handle); none here. */
    public void sendOutputParams(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
    }

    /**
     * Reads the value of a RETURNVALUE token (an output parameter) from the reply: into value, a BaseData made
     * by createValue, or, when isColumnValue, into the ColumnValue of the output parameter (a value of the type
     * read: TYPE_INFO length maxLength, precision lengthType, scale).
     */
    public void setColumnValue(int column, Object value, byte tdsType, ByteCodec codec, int lengthType, int scale,
            boolean encrypted, int ordinal, boolean isColumnValue, Object cryptoInfo, int maxLength, boolean isDefault)
            throws SQLException {
        if (encrypted) {
            // an encrypted output parameter (RpcRequest2.bindValue): cryptoInfo holds its decrypted value (encryptValue)
            // and value its holder of the base type (tdsType)
            BaseData plain = plainValue((byte[]) cryptoInfo, tdsType, maxLength, lengthType, scale, codec);
            if (isColumnValue) {
                ((macromedia.jdbc.sqlserverbase.ColumnValue) value).setDataInstance(plain);
            } else if (plain.isNull()) {
                ((BaseData) value).setNull();
            } else {
                ((BaseData) value).setData(plain.getType(), plain.getObject());
            }
            return;
        }
        BaseData data = isColumnValue ? createValue(tdsType, maxLength, lengthType, scale, codec) : (BaseData) value;
        ((ValueEncoder) data).encode(this);
        if (isColumnValue) {
            ((macromedia.jdbc.sqlserverbase.ColumnValue) value).setDataInstance(data);
        }
    }

    public void setLobValue(Object value, byte tdsType, ByteCodec codec, int lengthType, boolean isColumnValue,
            Object cryptoInfo, boolean encrypted) throws SQLException {
        // a PLP value (the (max) types, xml): read at once, as setColumnValue reads the others
        setColumnValue(-1, value, tdsType, codec, lengthType, 0, encrypted, -1, isColumnValue, cryptoInfo, 0xFFFF, true);
    }

    /** Reads the rest of the reply; a server cursor (ServerCursorTds) also lets its handle go. */
    public void finishCursor(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        drainAll(warnings);
    }

    /** Reads and drops the rows left in the reply; a server cursor (ServerCursorTds) then closes. */
    public void processPendingRows(macromedia.jdbc.sqlserverbase.ConnectionInfo warnings) throws SQLException {
        drainAll(warnings);
    }

    /**
     * Reads the CryptoMetaData of an encrypted column or output parameter: its CEK table ordinal,
     * user type, base TYPE_INFO, algorithm (and name), encryption type and normalization version.
     * columnInfo is the result's CekTable (null for an output parameter).
     */
    public CryptoMetadata readEncryptedColumnInfo(ConnectionInfo reader, TdsConnection connection, Object columnInfo)
            throws SQLException {
        try {
            int ordinal = reader.readUnsignedShort();
            if (connection.getTdsVersion() > 2) {
                reader.readInt();
            } else {
                reader.readUnsignedShort();
            }
            ResultColumn base = new ResultColumn(connection.connection);
            readColumnInfo(base);
            byte algorithm = reader.readByte();
            String algorithmName = algorithm == 0 ? reader.readString(reader.readUnsignedByte() * 2) : null;
            byte type = reader.readByte();
            byte normalization = reader.readByte();
            CryptoMetadata metadata = new CryptoMetadata(columnInfo instanceof CekTable
                ? ((CekTable) columnInfo).getEntry(ordinal) : null, (short) ordinal, algorithm, algorithmName, type,
                normalization);
            metadata.setBaseColumn(base);
            return metadata;
        } catch (UtilException e) {
            throw connection.exceptions.toSQLException(e);
        }
    }

    public byte[] encryptValue(BaseData value, CryptoMetadata metadata) throws SQLException {
        // an encrypted output parameter's value as it came (the ciphertext), decrypted for setColumnValue/setLobValue
        return value.isNull() ? null : EncryptionUtil.decrypt(value.getBytesNoConvert(), metadata, connection);
    }

    // The CEK table that starts COLMETADATA when column encryption was acknowledged at login.
    private CekTable readCekTable() throws UtilException {
        EncryptionKeyInfo[] entries = new EncryptionKeyInfo[tokenStream.readUnsignedShort()];
        for (int i = 0; i < entries.length; i++) {
            int databaseId = tokenStream.readInt();
            int keyId = tokenStream.readInt();
            int keyVersion = tokenStream.readInt();
            byte[] metadataVersion = new byte[8];
            tokenStream.readBytes(metadataVersion, 0, 8);
            entries[i] = new EncryptionKeyInfo(keyId);
            for (int n = tokenStream.readUnsignedByte(); n > 0; n--) {
                byte[] key = new byte[tokenStream.readUnsignedShort()];
                tokenStream.readBytes(key, 0, key.length);
                String keyStore = tokenStream.readString(tokenStream.readUnsignedByte() * 2);
                String keyPath = tokenStream.readString(tokenStream.readUnsignedShort() * 2);
                String algorithm = tokenStream.readString(tokenStream.readUnsignedByte() * 2);
                entries[i].addKeyValue(key, databaseId, keyId, keyVersion, metadataVersion, keyPath, keyStore, algorithm);
            }
        }
        return new CekTable(entries);
    }


    /**
     * The plain bytes of a bulk-load value of an encrypted column (value as RpcParamWriter prepared it for the
     * column's type nativeType), normalized as TdsParameter.toBytes does for a parameter: integers and bit in
     * 8 bytes, smallmoney in 4, money high half first, decimals as sign and magnitude.
     */
    public byte[] toBytes(Object value, byte nativeType, int jdbcType, String name, int precision) throws SQLException {
        boolean four = value instanceof Float || value instanceof Integer && (nativeType == 122 || nativeType == 110);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(four ? 4 : 8).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        try {
            if (value instanceof byte[]) {
                return (byte[]) value;
            } else if (value instanceof int[]) {
                return TdsDateTimeCodec.encodeDatetime((int[]) value);
            } else if (value instanceof short[]) {
                return TdsDateTimeCodec.encodeSmallDatetime((short[]) value);
            } else if (value instanceof macromedia.jdbc.sqlserverbase.TimestampValue) {
                return TdsDateTimeCodec.encodeTime((macromedia.jdbc.sqlserverbase.TimestampValue) value, precision);
            } else if (value instanceof java.math.BigDecimal) {
                byte[] encoded = TdsParameter.encodeDecimal((java.math.BigDecimal) value, ((java.math.BigDecimal) value).scale());
                return java.util.Arrays.copyOfRange(encoded, 2, encoded.length);
            } else if (value instanceof String) {
                String s = (String) value;
                switch (nativeType) {
                    case 36: return TdsParameter.uuidToBytes(java.util.UUID.fromString(s));
                    case 43: return TdsDateTimeCodec.encodeTimeString(s, precision);
                    case -25: case -17: case -15: case 99: return s.getBytes("UTF-16LE");
                    default: return connection.charsetConverter.encode(s);
                }
            } else if (value instanceof Float) {
                return b.putFloat((Float) value).array();
            } else if (value instanceof Double) {
                return b.putDouble((Double) value).array();
            } else if (value instanceof Boolean) {
                return b.putLong((Boolean) value ? 1 : 0).array();
            } else if (value instanceof Long && (nativeType == 60 || nativeType == 110)) {
                long money = (Long) value;
                return b.putInt((int) (money >> 32)).putInt((int) money).array();
            } else if (value instanceof Integer && (nativeType == 122 || nativeType == 110)) {
                return b.putInt((Integer) value).array();
            } else if (value instanceof Number) {
                return b.putLong(((Number) value).longValue()).array();
            }
        } catch (UtilException | java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            String[] args = {name, value.getClass().getSimpleName(), getTypeName(nativeType)};
            throw connection.connection.getExceptions().getException(7076, args);
        }
        String[] args = {"base type " + getTypeName(nativeType) + " is not supported"};
        throw connection.connection.getExceptions().getException(7090, args);
    }
}
