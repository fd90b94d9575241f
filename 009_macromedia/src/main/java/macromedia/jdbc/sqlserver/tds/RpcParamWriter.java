/*
 * Sends parameter definitions and one row of their values to the server as a COLMETADATA token, a
 * ROW token and a DONE token, all written to the inherited transactionHandle writer. A caller runs
 * writeParams, then buildParamValues, then sendDone; bytes land in the writer in call order, and
 * sendDone flushes them and reads the reply. The arrays params, paramOrdinals and paramValues are
 * parallel, and rowSource is read with the same index i, so parameter i's metadata, send flag,
 * staged value and source column share one index. writeParamHeader maps each native type code to
 * the type declared on the wire, and writeRowValue must emit the value layout that matches that
 * declaration. Between them, fetchParamValue converts each value and encrypts it when column
 * encryption metadata is present.
 */
package macromedia.jdbc.sqlserver.tds;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.sqlserver.ConnectionInfo;
import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.ResultColumn;
import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.jdbc.sqlserver.ce.CekTable;
import macromedia.jdbc.sqlserver.ce.CryptoMetadata;
import macromedia.jdbc.sqlserver.ce.EncryptionKeyInfo;
import macromedia.jdbc.sqlserver.ce.EncryptionUtil;
import macromedia.jdbc.sqlserverbase.BulkRows;
import macromedia.jdbc.sqlserverbase.TimestampValue;
import macromedia.sqlserverutil.ByteUtil;
import macromedia.sqlserverutil.UtilException;

/**
 * Writes parameter metadata and values to the server as a
 * COLMETADATA / ROW / DONE token stream.
 */
public final class RpcParamWriter extends TdsTokenReader {
    private static String footprint = "$Revision$";

    /**
     * Source of the values; column i here belongs to params[i], and isNull(i) decides null both
     * when values are fetched and when they are written.
     */
    private BulkRows rowSource;
    /**
     * Written as a string, prefixed by its character count, after the length in the IMAGE, TEXT
     * and NTEXT type declarations.
     */
    private String sqlText;
    /**
     * Per-parameter metadata; nativeTypeCode picks the branch in all three switch methods,
     * precisionValue is the declared length, and name is written into COLMETADATA.
     */
    private ResultColumn params[];
    /**
     * Must be at least as long as params; only the -1 test is made, so any other value means the
     * parameter is sent.
     */
    private int[] paramOrdinals; // -1 marks a parameter that is not sent
    /**
     * Receives warning 7027 with the parameter index when a value is truncated, and is handed to
     * readAllTokens when the reply is read.
     */
    private macromedia.jdbc.sqlserverbase.ConnectionInfo messageSink;
    /**
     * One staging slot per entry of params, filled by fetchParamValue and read by writeRowValue;
     * slots are overwritten, never cleared.
     */
    private ParamValue paramValues[];
    /**
     * Key table sent by writeParamTypes when the server supports column encryption; null sends an
     * empty table.
     */
    private CekTable paramList;
    protected boolean unicodeMode; // true if character data is sent as Unicode types

    /**
     * Stores the collaborators and allocates one ParamValue per parameter, including those marked
     * -1, so paramValues[i] exists for every index of params.
     */
    public RpcParamWriter(TdsConnection ttconn, ConnectionInfo mainConn, PacketWriter fw, BulkRows rowSource, String sqlText,
            ResultColumn params[], int[] paramOrdinals, macromedia.jdbc.sqlserverbase.ConnectionInfo messageSink, boolean unicodeMode, CekTable sqlList) throws SQLException {
        super(ttconn, mainConn, fw, 7);

        this.rowSource = rowSource;
        this.sqlText = sqlText; // to support TEXT/IMAGE params
        this.params = params;
        this.paramOrdinals = paramOrdinals;
        this.messageSink = messageSink;
        this.unicodeMode = unicodeMode;
        this.paramList = sqlList;

        this.paramValues = new ParamValue[this.params.length];
        for (int i = 0; i < this.params.length; i++)
            paramValues[i] = new ParamValue();
    }

    /**
     * Sets the stream timeout and sends the request.
     */
    @Override
    public void handleStatement(TdsMessage statement) throws SQLException {
        // Resets the writer for a request, applies the stream timeout, pushes the buffered tokens
        // to the server with flush, then reads the first reply packet; sendDone calls this with
        // null, and the body works only from the inherited connection, transactionHandle and
        // tokenStream.
        try {
            prepareForRequest();
            connection.setStreamTimeout(7);
            transactionHandle.flush();
            tokenStream.readPacket();
        } catch (UtilException utilex) {
            // Library errors are mapped through the connection's translateException here, while
            // the other methods use exceptions.toSQLException.
            throw connection.connection.translateException(connection.exceptions, utilex);
        }
    }

    /**
     * Writes the COLMETADATA token: the count of sent parameters, the encryption key table, then
     * for each sent parameter its user type, flags, type declaration, optional encryption details
     * and name. With no sent parameter it returns before writing any byte, so not even the token
     * byte 129 appears.
     */
    public void writeParams() throws SQLException {
        try {
            // Count the parameters that are sent
            int count = 0;
            // Only entries whose ordinal is not -1 are counted; the count must equal the number of
            // entries written by the second loop, which uses the same test.
            for (int i = 0; i < params.length; ++i) {
                if (paramOrdinals[i] != -1)
                    ++count;
            }

            if (count == 0)
                return;

            transactionHandle.writeByte(129); // COLMETADATA
            // The count is a 16-bit value, for example 3 when params holds five entries and two
            // ordinals are -1.
            transactionHandle.writeShort(count);

            // The key table must come between the count and the first column entry.
            writeParamTypes(transactionHandle);

            // Metadata is included if CE is supported
            boolean supportsEncryption = ((SQLServerImplConnection) connection.connection.implConnection).isColumnEncryptionSupported();
            // Encryption support is read once here and again in buildParamValues; both must agree
            // so the ciphertext written in the row matches the encryption metadata declared here.
            for (int i = 0; i < params.length; ++i) {
                if (paramOrdinals[i] != -1) {
                    // user type
                    if (connection.getTdsVersion() < 3) {
                        // Servers with TDS version below 3 get a 2-byte user type, others a 4-byte
                        // one; both are zero.
                        transactionHandle.writeShort(0);
                    } else {
                        transactionHandle.writeInt(0);
                    }

                    // flags
                    transactionHandle.writeShort(params[i].bufferLength);

                    // Declares the type the server sees; false means the unicodeMode mapping
                    // applies, so a BIGVARCHAR may be declared as NVARCHAR.
                    writeParamHeader(params[i], false);

                    // A null metadata object means the parameter is sent in plain form and no
                    // encryption block follows.
                    CryptoMetadata colEncMetadata = params[i].getMetaData();
                    // If CE is on and we have CE metadata, send the plaintext data type
                    // and the encryption details to the server.
                    if (supportsEncryption && null != colEncMetadata) {
                        // The ordinal comes before a zero 4-byte user type and the plaintext
                        // declaration of the base column, written with true so character and GUID
                        // types keep their own codes instead of the unicodeMode mapping.
                        transactionHandle.writeShort(colEncMetadata.getOrdinal());
                        transactionHandle.writeInt(0);
                        writeParamHeader(colEncMetadata.getBaseColumn(), true);
                        // Algorithm id, encryption type and normalization rule version are one
                        // byte each, in this order.
                        transactionHandle.writeByte(colEncMetadata.getCipherAlgorithmId());
                        transactionHandle.writeByte(colEncMetadata.getEncryptionType());
                        transactionHandle.writeByte(colEncMetadata.getNormalizationRuleVersion());
                    }
                    // The length byte is the name's character count, not a byte count.
                    transactionHandle.writeByte(params[i].name.length());
                    transactionHandle.writeString(params[i].name);
                }
            }
        } catch (UtilException utilex) {
            throw connection.exceptions.toSQLException(utilex);
        }
    }

    // Writes the TDS type code of a parameter followed by its length, precision, scale or collation.
    void writeParamHeader(ResultColumn param, boolean isCustPlainText_Param) throws SQLException {
        // Writes one type declaration: a type byte, then the length, precision, scale or trailing
        // bytes that type needs, taken from param.precisionValue, param.precision, param.scale,
        // param.rawValue, sqlText or the connection's raw buffer. The flag is true only for the
        // plaintext type of an encrypted parameter; it turns off the unicodeMode mapping of
        // character types, declares GUID natively and takes the time scale from the column instead
        // of 7.
        try {
            // Here precision is the length field, for example 8 for an 8-byte float, distinct from
            // param.precision, the digit count written for decimals.
            int precision = param.precisionValue;
            switch (param.nativeTypeCode) {
                case -91: // BIGVARBINARY
                    transactionHandle.writeByte(-91);
                    // Written as a 16-bit length; fetchParamValue cuts binary values to this many
                    // bytes before writeRowValue sends them.
                    transactionHandle.writeShort(precision);
                    break;
                case -89: // BIGVARCHAR
                    // In unicodeMode a varchar is declared as NVARCHAR so writeRowValue can send
                    // it with the Unicode writers; lengths double because each character takes two
                    // bytes.
                    if (unicodeMode && !isCustPlainText_Param) {
                        // 4000 characters double to 8000 bytes; 4001 or more is declared with
                        // length -1, the max form whose value writeRowValue sends as a PLP body
                        // under the same precisionValue > 4000 test.
                        if (precision > 4000) {
                            transactionHandle.writeByte(-25);
                            transactionHandle.writeShort(-1);
                            transactionHandle.writeBytes(param.rawValue);
                            break;
                        }
                        transactionHandle.writeByte(-25);
                        // For example precision 100 is declared as 200 bytes; param.rawValue
                        // follows the length as in the other character declarations.
                        transactionHandle.writeShort(precision * 2);
                        transactionHandle.writeBytes(param.rawValue);
                        break;
                    }
                    // Outside unicodeMode, or for a plaintext declaration, the varchar keeps its
                    // own code and character length.
                    transactionHandle.writeByte(-89);
                    transactionHandle.writeShort(precision);
                    transactionHandle.writeBytes(param.rawValue);
                    break;
                case -83: // BIGBINARY
                    transactionHandle.writeByte(-83);
                    transactionHandle.writeShort(precision);
                    break;
                case -81: // BIGCHAR
                    // Same mapping as BIGVARCHAR above, with the same 4000-character limit, so
                    // fixed-length char is declared as variable-length NVARCHAR.
                    if (unicodeMode && !isCustPlainText_Param) {
                        if (precision > 4000) {
                            transactionHandle.writeByte(-25);
                            transactionHandle.writeShort(-1);
                            transactionHandle.writeBytes(param.rawValue);
                            break;
                        }
                        transactionHandle.writeByte(-25);
                        transactionHandle.writeShort(precision * 2);
                        transactionHandle.writeBytes(param.rawValue);
                        break;
                    }
                    transactionHandle.writeByte(-81);
                    transactionHandle.writeShort(precision);
                    transactionHandle.writeBytes(param.rawValue);
                    break;
                case -25: // NVARCHAR
                    // Precision passes through unchanged because fetchParamValue already treats it
                    // as a byte count, two per character.
                    transactionHandle.writeByte(-25);
                    transactionHandle.writeShort(precision);
                    transactionHandle.writeBytes(param.rawValue);
                    break;
                case -17: // NCHAR
                    transactionHandle.writeByte(-17);
                    transactionHandle.writeShort(precision);
                    transactionHandle.writeBytes(param.rawValue);
                    break;
                case -15: // XML, sent as NVARCHAR(max)
                    // XML is declared as NVARCHAR with length -1 followed by five zero bytes; its
                    // value goes out as a PLP body in writeRowValue.
                    transactionHandle.writeByte(-25);
                    transactionHandle.writeShort(-1);
                    transactionHandle.writeInt(0);
                    transactionHandle.writeByte(0);
                    break;
                case 34: // IMAGE
                    // Precision 65535 selects the max form, declared as BIGVARBINARY of length -1;
                    // any other length keeps the IMAGE code with a 4-byte length and the sqlText
                    // string.
                    if (precision == 65535) {
                        transactionHandle.writeByte(-91);
                        transactionHandle.writeShort(-1);
                        break;
                    }
                    transactionHandle.writeByte(34);
                    transactionHandle.writeInt(precision);
                    // The sqlText length is its character count as a 16-bit value, followed by the
                    // string itself.
                    transactionHandle.writeShort(sqlText.length());
                    transactionHandle.writeString(sqlText);
                    break;
                case 35: // TEXT
                    // TEXT has four outcomes: in unicodeMode it becomes NVARCHAR(max) for
                    // precision 65535 or NTEXT otherwise, and without unicodeMode BIGVARCHAR(max)
                    // or TEXT. For example precision 1000 in unicodeMode gives code 99, a 4-byte
                    // length 1000, rawValue and sqlText.
                    if (unicodeMode && !isCustPlainText_Param) {
                        if (precision == 65535) {
                            transactionHandle.writeByte(-25);
                            transactionHandle.writeShort(-1);
                            transactionHandle.writeBytes(param.rawValue);
                            break;
                        }
                        transactionHandle.writeByte(99);
                        transactionHandle.writeInt(precision);
                        transactionHandle.writeBytes(param.rawValue);
                        transactionHandle.writeShort(sqlText.length());
                        transactionHandle.writeString(sqlText);
                        break;
                    }
                    if (precision == 65535) {
                        transactionHandle.writeByte(-89);
                        transactionHandle.writeShort(-1);
                        transactionHandle.writeBytes(param.rawValue);
                        break;
                    }
                    transactionHandle.writeByte(35);
                    transactionHandle.writeInt(precision);
                    transactionHandle.writeBytes(param.rawValue);
                    transactionHandle.writeShort(sqlText.length());
                    transactionHandle.writeString(sqlText);
                    break;
                case 36: // GUID
                    // A GUID is declared natively, 16 bytes long, only as the plaintext type of an
                    // encrypted parameter; otherwise it is declared as an 8000-byte BIGVARCHAR
                    // with the connection's raw buffer after the length, and its value is sent as
                    // a string.
                    if (isCustPlainText_Param) {
                        transactionHandle.writeByte(36);
                        transactionHandle.writeByte(16);
                        break;
                    }
                    transactionHandle.writeByte(-89);
                    transactionHandle.writeShort(8000);
                    transactionHandle.writeBytes(connection.getRawBuffer());
                    break;
                case 38: // INTN
                    // A nullable integer carries its byte size in the precision field.
                    transactionHandle.writeByte(38);
                    transactionHandle.writeByte(precision);
                    break;
                case 40: // DATE
                    // At TDS version 3 or lower the date and time types are declared as NVARCHAR,
                    // and fetchParamValue produces text values for those versions to match.
                    if (connection.getTdsVersion() <= 3) {
                        transactionHandle.writeByte(-25);
                        transactionHandle.writeShort(precision);
                        transactionHandle.writeBytes(param.rawValue);
                        break;
                    }
                    // A date declaration has no length field; writeRowValue writes length 3 with
                    // each value.
                    transactionHandle.writeByte(40);
                    break;
                case 41: // TIME
                    if (connection.getTdsVersion() <= 3) {
                        transactionHandle.writeByte(-25);
                        transactionHandle.writeShort(precision);
                        transactionHandle.writeBytes(param.rawValue);
                        break;
                    }
                    transactionHandle.writeByte(41);
                    // The plaintext declaration of an encrypted time uses the column's scale; the
                    // plain declaration says 7 because fetchParamValue encodes plain values at
                    // scale 7.
                    if (isCustPlainText_Param) {
                        transactionHandle.writeByte(param.scale);
                        break;
                    }
                    transactionHandle.writeByte(7);
                    break;
                case 42: // DATETIME2
                    if (connection.getTdsVersion() <= 3) {
                        transactionHandle.writeByte(-25);
                        transactionHandle.writeShort(precision);
                        transactionHandle.writeBytes(param.rawValue);
                        break;
                    }
                    // Same version and scale rules as TIME.
                    transactionHandle.writeByte(42);
                    if (isCustPlainText_Param) {
                        transactionHandle.writeByte(param.scale);
                        break;
                    }
                    transactionHandle.writeByte(7);
                    break;
                case 43: // DATETIMEOFFSET
                    if (connection.getTdsVersion() <= 3) {
                        transactionHandle.writeByte(-25);
                        transactionHandle.writeShort(precision);
                        transactionHandle.writeBytes(param.rawValue);
                        break;
                    }
                    // Same version and scale rules as TIME.
                    transactionHandle.writeByte(43);
                    if (isCustPlainText_Param) {
                        transactionHandle.writeByte(param.scale);
                        break;
                    }
                    transactionHandle.writeByte(7);
                    break;
                case 48: // INT1
                    // Fixed-width types are declared as their nullable counterparts with an
                    // explicit size, here INT1 as INTN of 1 byte, because writeRowValue prefixes
                    // each such value with a length byte and writes 0 for null.
                    transactionHandle.writeByte(38);
                    transactionHandle.writeByte(1);
                    break;
                case 50: // BIT
                    // BIT becomes BITN of length 1.
                    transactionHandle.writeByte(104);
                    transactionHandle.writeByte(1);
                    break;
                case 52: // INT2
                    transactionHandle.writeByte(38);
                    transactionHandle.writeByte(2);
                    break;
                case 56: // INT4
                    transactionHandle.writeByte(38);
                    transactionHandle.writeByte(4);
                    break;
                case 58: // SMALLDATETIME
                    // SMALLDATETIME becomes DATETIMN of 4 bytes and DATETIME below DATETIMN of 8;
                    // writeRowValue sends two shorts or two ints accordingly.
                    transactionHandle.writeByte(111);
                    transactionHandle.writeByte(4);
                    break;
                case 59: // REAL
                    // REAL and FLOAT become FLTN of 4 and 8 bytes.
                    transactionHandle.writeByte(109);
                    transactionHandle.writeByte(4);
                    break;
                case 60: // MONEY
                    // MONEY becomes MONEYN of 8 bytes and SMALLMONEY below MONEYN of 4.
                    transactionHandle.writeByte(110);
                    transactionHandle.writeByte(8);
                    break;
                case 61: // DATETIME
                    transactionHandle.writeByte(111);
                    transactionHandle.writeByte(8);
                    break;
                case 62: // FLOAT
                    transactionHandle.writeByte(109);
                    transactionHandle.writeByte(8);
                    break;
                case 98: // SQL_VARIANT
                    // SQL_VARIANT is declared like a non-plaintext GUID, as an 8000-byte
                    // BIGVARCHAR with the raw buffer, and its value is sent as a string.
                    transactionHandle.writeByte(-89);
                    transactionHandle.writeShort(8000);
                    transactionHandle.writeBytes(connection.getRawBuffer());
                    break;
                case 99: // NTEXT
                    // NTEXT with precision 65535 becomes NVARCHAR(max); other lengths keep the
                    // NTEXT code with a 4-byte length, rawValue and sqlText.
                    if (precision == 65535) {
                        transactionHandle.writeByte(-25);
                        transactionHandle.writeShort(-1);
                        transactionHandle.writeBytes(param.rawValue);
                        break;
                    }
                    transactionHandle.writeByte(99);
                    transactionHandle.writeInt(precision);
                    transactionHandle.writeBytes(param.rawValue);
                    transactionHandle.writeShort(sqlText.length());
                    transactionHandle.writeString(sqlText);
                    break;
                case 104: // BITN
                    transactionHandle.writeByte(104);
                    transactionHandle.writeByte(precision);
                    break;
                case 106: // DECIMALN
                case 108: // NUMERICN
                    // Both decimal codes are declared as NUMERICN: a length byte from
                    // precisionValue, then digit count and scale, so precisionValue 17, precision
                    // 18 and scale 2 give the bytes 17, 18, 2.
                    transactionHandle.writeByte(108);
                    transactionHandle.writeByte(precision);
                    transactionHandle.writeByte(param.precision);
                    transactionHandle.writeByte(param.scale);
                    break;
                case 109: // FLTN
                    transactionHandle.writeByte(109);
                    transactionHandle.writeByte(precision);
                    break;
                case 110: // MONEYN
                    transactionHandle.writeByte(110);
                    transactionHandle.writeByte(precision);
                    break;
                case 111: // DATETIMN
                    transactionHandle.writeByte(111);
                    transactionHandle.writeByte(precision);
                    break;
                case 122: // SMALLMONEY
                    transactionHandle.writeByte(110);
                    transactionHandle.writeByte(4);
                    break;
                case 127: // INT8
                    transactionHandle.writeByte(38);
                    transactionHandle.writeByte(8);
                    break;
                // Unlisted codes write no declaration at all.
                default:
                    break;
            }
        } catch (UtilException e) {
            throw connection.exceptions.toSQLException(e);
        }
    }

    /**
     * Produces the ROW token. Every sent value is fetched, converted and if needed encrypted
     * first, so an error such as an unreadable binary value, an out-of-range TINYINT, a decimal
     * over 16 bytes or a failed encryption is thrown before the ROW byte 209 is written. Values
     * are then written in params order, skipping ordinals of -1, matching the column order of
     * writeParams.
     */
    public void buildParamValues() throws SQLException {
        try {
            // Read all parameter values first, then write them in a ROW token
            boolean supportsEncryption = ((SQLServerImplConnection) connection.connection.implConnection).isColumnEncryptionSupported();
            for (int i = 0; i < params.length; i++) {
                if (paramOrdinals[i] != -1)
                    fetchParamValue(i, paramValues[i], supportsEncryption);
            }

            transactionHandle.writeByte(209); // ROW

            for (int i = 0; i < params.length; i++) {
                if (paramOrdinals[i] != -1)
                    writeRowValue(i);
            }
        } catch (UtilException utilex) {
            throw connection.exceptions.toSQLException(utilex);
        }
    }

    /**
     * Reads parameter i from rowSource and stores it in pv in the form writeRowValue expects for
     * its type: a String, a boxed number, a byte array with its length, or a short or int pair for
     * date-times. With encryption supported and crypto metadata present, the base column's
     * plaintext type drives the conversion and the result is encrypted at the end, replacing
     * pv.value and pv.length with the ciphertext. A null value leaves pv untouched.
     */
    private void fetchParamValue(int i, ParamValue pv, boolean supportsEncryption) throws SQLException {
        ResultColumn param = params[i];
        boolean isEncryptedValue = false;
        CryptoMetadata pmd = null;
        if (supportsEncryption) {
            pmd = param.getMetaData();
            if (null != pmd) {
                // From here param is the base column, so nativeTypeCode, precisionValue, scale and
                // codePage come from the plaintext type, while writeRowValue still works from
                // params[i].
                param = pmd.getBaseColumn(); // If this is present, the parameter is to be encrypted
                isEncryptedValue = true;
            }
        }
        // precision is local and may be reset below for encrypted values; it serves for truncation
        // and as the size argument of toBytes.
        int precision = param.precisionValue;

        switch (param.nativeTypeCode) {
            case -91:
            case -83:
                // Binary values are cut to the declared length with warning 7027; pv.value keeps
                // the whole array and pv.length the count writeRowValue sends, so 10 bytes with
                // precision 8 give pv.length 8.
                if (!rowSource.isNull(i)) {
                    byte[] data;
                    try {
                        data = rowSource.getBytes(i);
                    } catch (SQLException e) {
                        // For an encrypted parameter the original read error is propagated;
                        // otherwise it is replaced by error 7080.
                        if (isEncryptedValue)
                            throw e;
                        throw connection.exceptions.getException(7080);
                    }
                    int length = data.length;
                    if (length > precision) {
                        length = precision;
                        messageSink.add(7027, new String[] {String.valueOf(i)});
                    }
                    pv.length = length;
                    pv.value = data;
                }
                break;
            case -89:
            case -81:
                if (!rowSource.isNull(i)) {
                    String value;
                    int type = rowSource.getColumnType(i);
                    // Binary source data is decoded to text with the parameter's code page; any
                    // other source type is read as a string.
                    if (type == Types.LONGVARBINARY || type == Types.BINARY || type == Types.VARBINARY) {
                        byte[] data = rowSource.getBytes(i);
                        try {
                            value = param.codePage.decode(data, 0, data.length);
                        } catch (UtilException utilex) {
                            throw connection.exceptions.toSQLException(utilex);
                        }
                    } else
                        value = rowSource.getString(i);

                    // Varchar lengths count characters: a 12-character value with precision 10
                    // keeps its first 10 characters and adds warning 7027 naming index i.
                    if (value.length() > precision) {
                        value = value.substring(0, precision);
                        messageSink.add(7027, new String[] {String.valueOf(i)});
                    }
                    pv.value = value;
                }
                break;
            case -25:
            case -17:
                if (!rowSource.isNull(i)) {
                    String value;
                    int type = rowSource.getColumnType(i);
                    if (type == Types.LONGVARBINARY || type == Types.BINARY || type == Types.VARBINARY) {
                        byte[] data = rowSource.getBytes(i);
                        try {
                            value = param.codePage.decode(data, 0, data.length);
                        } catch (UtilException utilex) {
                            throw connection.exceptions.toSQLException(utilex);
                        }
                    } else
                        value = rowSource.getString(i);

                    // precision is in bytes, two per character
                    if (value.length() > (precision / 2)) {
                        // For example precision 20 allows 10 characters, so an 11-character value
                        // loses its last one.
                        value = value.substring(0, (precision / 2));
                        messageSink.add(7027, new String[] {String.valueOf(i)});
                    }
                    pv.value = value;
                }
                break;
            case -15:
                if (!rowSource.isNull(i)) {
                    // XML strings are not truncated here.
                    pv.value = rowSource.getString(i);
                }
                break;
            case 34:
                if (!rowSource.isNull(i)) {
                    // IMAGE bytes are kept whole; writeRowValue writes their full length.
                    pv.value = rowSource.getBytes(i);
                }
                break;
            case 35:
            case 99:
                if (!rowSource.isNull(i)) {
                    String value;
                    int type = rowSource.getColumnType(i);
                    // TEXT and NTEXT decode binary sources like the varchar case but are never
                    // truncated.
                    if (type == Types.LONGVARBINARY || type == Types.BINARY || type == Types.VARBINARY) {
                        byte[] data = rowSource.getBytes(i);
                        try {
                            value = param.codePage.decode(data, 0, data.length);
                        } catch (UtilException utilex) {
                            throw connection.exceptions.toSQLException(utilex);
                        }
                    } else
                        value = rowSource.getString(i);
                    pv.value = value;
                }
                break;
            case 36:
                if (!rowSource.isNull(i)) {
                    // The GUID is carried as its string form.
                    pv.value = rowSource.getString(i);
                }
                break;
            case 38:
            case 48:
            case 52:
            case 56:
            case 127:
                if (!rowSource.isNull(i)) {
                    // The branch follows the JDBC type, not the native code, and writeRowValue
                    // repeats the same switch; a JDBC type not listed leaves pv.value unset.
                    switch (param.getType()) {
                        case Types.TINYINT: {
                            short tiny = rowSource.getShort(i);
                            // TINYINT is unsigned: 0 to 255 is accepted, anything else, such as -1
                            // or 256, raises error 6104.
                            if (tiny >= 0 && tiny <= 255) {
                                pv.value = new Short(tiny);
                                break;
                            }
                            throw connection.exceptions.getException(6104);
                        }
                        case Types.BIGINT: {
                            long longInt = rowSource.getLong(i);
                            pv.value = new Long(longInt);
                            break;
                        }
                        case Types.INTEGER: {
                            int integer = rowSource.getInteger(i);
                            pv.value = new Integer(integer);
                            break;
                        }
                        case Types.SMALLINT: {
                            short small = rowSource.getShort(i);
                            pv.value = new Short(small);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 40: {
                // Null returns early; the encryption step at the end would be skipped anyway
                // because it also checks isNull.
                if (rowSource.isNull(i))
                    return;
                // Newer versions get the 3-byte day encoding the DATE declaration expects; older
                // ones get the java.sql.Date text in yyyy-mm-dd form for the NVARCHAR declaration.
                if (connection.getTdsVersion() > 3) {
                    TimestampValue ts = rowSource.getTimestampValue(i);
                    byte date[] = new byte[3];
                    TdsDateTimeCodec.writeDays(ts, false, date);
                    pv.value = date;
                    break;
                }
                TimestampValue ts = rowSource.getTimestampValue(i);
                pv.value = new Date(ts.getYear() - 1900, ts.getMonth(), ts.getDate()).toString();
                break;
            }
            case 41: {
                if (rowSource.isNull(i))
                    return;
                if (connection.getTdsVersion() > 3) {
                    TimestampValue ts = rowSource.getTimestampValue(i);
                    int scale = 7;
                    // Scale is fixed at 7, matching the 7 in the TIME declaration; the byte length
                    // comes from TdsConstants.PADDING_SIZES for that scale and is kept in
                    // pv.length for the row's length byte.
                    int len = TdsConstants.PADDING_SIZES[scale];
                    byte time[] = new byte[len];
                    TdsDateTimeCodec.writeTime(ts, scale, len, false, time);
                    pv.length = len;
                    pv.value = time;
                    break;
                }
                String s = rowSource.getTimestampValue(i).toString();
                // The text form is the timestamp string from its first space onward, so the date
                // part is dropped and the leading space kept.
                pv.value = s.substring(s.indexOf(' '));
                break;
            }
            case 42:
                if (rowSource.isNull(i))
                    return;
                if (connection.getTdsVersion() > 3) {
                    TimestampValue ts = rowSource.getTimestampValue(i);
                    // An encrypted DATETIME2 keeps the TimestampValue itself and uses the column
                    // scale as the size argument for toBytes.
                    if (isEncryptedValue) {
                        pv.value = ts;
                        precision = param.getScale();
                        break;
                    }
                    int scale = 7;
                    // Three date bytes are added to the scale-7 time length, and writeTimeThenDate
                    // fills the array time first, date after.
                    int len = 3 + TdsConstants.PADDING_SIZES[scale];
                    byte datetime2[] = new byte[len];
                    TdsDateTimeCodec.writeTimeThenDate(ts, scale, len, datetime2);
                    pv.length = len;
                    pv.value = datetime2;
                    break;
                }
                pv.value = rowSource.getTimestampValue(i).toString();
                break;
            case 43: {
                if (rowSource.isNull(i))
                    return;
                if (connection.getTdsVersion() > 3) {
                    // DATETIMEOFFSET is parsed from the trimmed string form rather than a
                    // TimestampValue; the plain encoding adds 5 bytes to the scale-7 time length.
                    String s = rowSource.getString(i).trim();
                    if (isEncryptedValue) {
                        pv.value = s;
                        precision = param.getScale();
                        break;
                    }
                    int scale = 7;
                    int len = 5 + TdsConstants.PADDING_SIZES[scale];
                    byte datetimeoffset[] = new byte[len];
                    TdsDateTimeCodec.writeTimeWithOffset(s, scale, len, datetimeoffset);
                    pv.length = len;
                    pv.value = datetimeoffset;
                    break;
                }
                rowSource.getTimestampValue(i);
                pv.value = rowSource.getString(i);
                break;
            }
            case 50:
            case 104:
                if (!rowSource.isNull(i)) {
                    boolean b = rowSource.getBoolean(i);
                    pv.value = new Boolean(b);
                }
                break;
            case 58:
                if (!rowSource.isNull(i)) {
                    // For plain values this yields the short pair that writeRowValue casts and
                    // writes; the encrypted flag is passed to the codec as well.
                    pv.value = TdsDateTimeCodec.toDaysAndMinutes(rowSource.getTimestampValue(i), isEncryptedValue);
                    // the encrypted value is sent with its storage size
                    if (isEncryptedValue)
                        precision = 4;
                }
                break;
            case 59:
                if (!rowSource.isNull(i)) {
                    float f = rowSource.getFloat(i);
                    pv.value = new Float(f);
                    if (isEncryptedValue)
                        precision = 4;
                }
                break;
            case 60:
                if (!rowSource.isNull(i)) {
                    // The amount is scaled to an integer count of units of param.scale, so 1.2345
                    // with scale 4 becomes 12345.
                    BigDecimal decimal = rowSource.getBigDecimal(i).movePointRight(param.scale);
                    if (isEncryptedValue) {
                        pv.value = decimal.toBigInteger().longValue();
                        precision = 8;
                        break;
                    }
                    // Plain money is split into bytes most significant first and then reversed
                    // into little-endian order: 12345 (0x3039) ends as 39 30 00 00 00 00 00 00,
                    // and writeRowValue sends bytes 4 to 7 then 0 to 3, giving 00 00 00 00 39 30
                    // 00 00.
                    long moneyValue = decimal.toBigInteger().longValue();
                    byte[] moneyValueBytes = new byte[8];
                    for (int n = 0; n < 8; n++)
                        moneyValueBytes[n] = (byte) (moneyValue >>> (56 - 8 * n));
                    ByteUtil.reverse(moneyValueBytes);
                    pv.value = moneyValueBytes;
                }
                break;
            case 61:
                if (!rowSource.isNull(i)) {
                    pv.value = TdsDateTimeCodec.toDaysAndTicks(rowSource.getTimestampValue(i));
                    if (isEncryptedValue)
                        precision = 8;
                }
                break;
            case 62:
                if (!rowSource.isNull(i)) {
                    double d = rowSource.getDouble(i);
                    pv.value = new Double(d);
                    if (isEncryptedValue)
                        precision = 8;
                }
                break;
            case 98:
                if (!rowSource.isNull(i)) {
                    pv.value = rowSource.getString(i);
                }
                break;
            case 106:
            case 108:
                if (!rowSource.isNull(i)) {
                    BigDecimal bigDecimal = rowSource.getBigDecimal(i);
                    // The scale of an encrypted value must match the scale of the column
                    if (isEncryptedValue) {
                        // An encrypted decimal is only rescaled to the column scale, rounding half
                        // up, and handed to toBytes as a BigDecimal.
                        pv.value = bigDecimal.setScale(param.scale, BigDecimal.ROUND_HALF_UP);
                        break;
                    }
                    // The magnitude is encoded apart from the sign, which goes into pv.sign.
                    BigDecimal value = bigDecimal.abs();
                    // Scale of keyed value must match scale of column
                    BigDecimal intVal = (param.scale >= value.scale()) ? value.movePointRight(param.scale)
                            : value.setScale(param.scale, BigDecimal.ROUND_HALF_UP).movePointRight(param.scale);
                    // Example with scale 2: -12.345 has magnitude 12.345, whose scale 3 exceeds 2,
                    // so it rounds half up to 12.35 and shifts to 1235 (0x04D3); toByteArray gives
                    // 04 D3, reversed to D3 04, then zero-padded to 16 bytes with pv.sign 0. A
                    // magnitude like 12.3, with scale at most the column's, shifts exactly to
                    // 1230.
                    byte[] nvalue = intVal.toBigInteger().toByteArray();
                    ByteUtil.reverse(nvalue);
                    // The limit counts any leading zero byte toByteArray adds to keep the value
                    // positive; anything longer raises error 7013 with the original value's text.
                    if (nvalue.length > 16) {
                        String[] msgArgs = {bigDecimal.toString()};
                        throw connection.exceptions.getException(7013, msgArgs);
                    }
                    byte[] tempValue = ByteUtil.newArray(16, 0);
                    System.arraycopy(nvalue, 0, tempValue, 0, nvalue.length);

                    // 1 marks zero or positive, 0 negative.
                    pv.sign = bigDecimal.signum() == -1 ? 0 : 1;
                    pv.value = tempValue;
                }
                break;
            case 109:
                if (!rowSource.isNull(i)) {
                    // FLTN size picks a float for 4 bytes or a double for 8; other sizes leave
                    // pv.value unset.
                    switch (precision) {
                        case 4: {
                            float f = rowSource.getFloat(i);
                            pv.value = new Float(f);
                            break;
                        }
                        case 8: {
                            double d = rowSource.getDouble(i);
                            pv.value = new Double(d);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 110:
                if (!rowSource.isNull(i)) {
                    BigDecimal bigDecimal = rowSource.getBigDecimal(i);
                    // MONEYN of 4 bytes becomes a scaled int; of 8 bytes a scaled long, split into
                    // bytes like MONEY when not encrypted.
                    switch (precision) {
                        case 4: {
                            // intValue keeps only the low 32 bits of the scaled integer part.
                            int intValue = bigDecimal.movePointRight(param.scale).intValue();
                            pv.value = new Integer(intValue);
                            break;
                        }
                        case 8: {
                            // Shift the scale to the right
                            long moneyValue = bigDecimal.movePointRight(param.scale).toBigInteger().longValue();
                            if (isEncryptedValue) {
                                pv.value = moneyValue;
                                break;
                            }
                            byte[] moneyValueBytes = new byte[8];
                            moneyValueBytes[0] = (byte) (moneyValue >>> 56);
                            moneyValueBytes[1] = (byte) (moneyValue >>> 48);
                            moneyValueBytes[2] = (byte) (moneyValue >>> 40);
                            moneyValueBytes[3] = (byte) (moneyValue >>> 32);
                            moneyValueBytes[4] = (byte) (moneyValue >>> 24);
                            moneyValueBytes[5] = (byte) (moneyValue >>> 16);
                            moneyValueBytes[6] = (byte) (moneyValue >>> 8);
                            moneyValueBytes[7] = (byte) (moneyValue);
                            ByteUtil.reverse(moneyValueBytes);
                            pv.value = moneyValueBytes;
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 111:
                if (!rowSource.isNull(i)) {
                    TimestampValue ts = rowSource.getTimestampValue(i);
                    // DATETIMN size 4 gives the day and minute pair, size 8 the day and tick pair.
                    switch (precision) {
                        case 4:
                            pv.value = TdsDateTimeCodec.toDaysAndMinutes(ts, isEncryptedValue);
                            break;
                        case 8:
                            pv.value = TdsDateTimeCodec.toDaysAndTicks(ts);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 122:
                if (!rowSource.isNull(i)) {
                    // SMALLMONEY is a scaled int, like MONEYN of 4 bytes.
                    int intValue = rowSource.getBigDecimal(i).movePointRight(param.scale).intValue();
                    pv.value = new Integer(intValue);
                    if (isEncryptedValue)
                        precision = 4;
                }
                break;
            default:
                break;
        }

        // if the column is encrypted then generate the ciphertext and use that for all further operations
        if (isEncryptedValue && !rowSource.isNull(i)) {
            // Encryption runs after conversion: toBytes turns the converted value into plaintext
            // bytes using the base column's codes, name and the possibly reset precision, and the
            // ciphertext then replaces the value, so writeRowValue sees a byte array with
            // pv.length as its size.
            byte[] cipherText = EncryptionUtil.encrypt(toBytes(pv.value, param.nativeTypeCode, param.getType(), param.name, precision), pmd, connection);
            pv.value = cipherText;
            pv.length = cipherText.length;
        }
    }

    /**
     * Writes parameter i's value into the ROW token in the layout of the type writeParamHeader
     * declared for params[i]. Nullness comes from rowSource.isNull(i), not from pv, and its marker
     * follows the layout: a short -1 for 2-byte lengths, a long -1 for PLP bodies, and a zero byte
     * for 1-byte-length and text-pointer types.
     */
    private void writeRowValue(int i) throws SQLException {
        try {
            ResultColumn param = params[i];
            int precision = param.precisionValue;
            ParamValue pv = paramValues[i];
            switch (param.nativeTypeCode) {
                case -91:
                case -83: {
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeShort(-1);
                        break;
                    }
                    // pv.length may be shorter than the array after truncation, so only that
                    // prefix is sent.
                    byte[] temp = (byte[]) pv.value;
                    int realLength = pv.length;
                    transactionHandle.writeShort(realLength);
                    transactionHandle.writeBytesRange(temp, 0, realLength);
                    break;
                }
                case -89:
                case -81: {
                    // Uses the same test as the BIGVARCHAR declaration, so a value declared as
                    // NVARCHAR(max) is sent as a PLP body, whose null marker is a long -1.
                    if (unicodeMode && param.precisionValue > 4000) {
                        if (rowSource.isNull(i)) {
                            transactionHandle.writeLong(-1L);
                            break;
                        }
                        String str = (String) pv.value;
                        transactionHandle.writePlpBody(str, str.length(), true);
                        break;
                    }
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeShort(-1);
                        break;
                    }
                    String str = (String) pv.value;
                    // In unicodeMode the value was declared as NVARCHAR and goes out through the
                    // Unicode writer with a 2-byte length.
                    if (unicodeMode) {
                        transactionHandle.writeShortLengthUnicode(str);
                        break;
                    }
                    // The writer's charConverter is shared state: it is set to the parameter's
                    // code page, or the connection's charset converter when that is null, for this
                    // one write and then set to connection.ucs2Converter.
                    if (param.codePage != null)
                        transactionHandle.charConverter = param.codePage;
                    else
                        transactionHandle.charConverter = connection.charsetConverter;
                    transactionHandle.writeShortLengthString(str);
                    transactionHandle.charConverter = connection.ucs2Converter;
                    break;
                }
                case -25:
                case -17: {
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeShort(-1);
                        break;
                    }
                    String value = (String) pv.value;
                    transactionHandle.writeShortLengthUnicode(value);
                    break;
                }
                case -15: {
                    // XML always goes out as a PLP body, as its declaration is NVARCHAR(max).
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeLong(-1L);
                        break;
                    }
                    String str = (String) pv.value;
                    transactionHandle.writePlpBody(str, str.length(), true);
                    break;
                }
                case 34: {
                    // Here the PLP form is selected by param.isNullValue, while the declaration's
                    // max form was selected by precision 65535.
                    if (param.isNullValue) {
                        if (rowSource.isNull(i)) {
                            transactionHandle.writeLong(-1L);
                            break;
                        }
                        byte[] temp = (byte[]) pv.value;
                        transactionHandle.writePlpBody(temp, temp.length, false);
                        break;
                    }
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    // text pointer length
                    transactionHandle.writeByte(16);
                    // text pointer and timestamp
                    for (int j = 0; j < 24; j++) {
                        transactionHandle.writeByte(0);
                    }
                    byte temp[] = (byte[]) pv.value;
                    // After the pointer length 16 and 24 zero bytes come a 4-byte length and the
                    // whole array.
                    transactionHandle.writeInt(temp.length);
                    transactionHandle.writeBytes(temp);
                    break;
                }
                case 35: {
                    // Same PLP selection as IMAGE; outside unicodeMode the string goes through the
                    // code page converter, which is then set back.
                    if (param.isNullValue) {
                        if (rowSource.isNull(i)) {
                            transactionHandle.writeLong(-1L);
                            break;
                        }
                        String str = (String) pv.value;
                        if (unicodeMode) {
                            transactionHandle.writePlpBody(str, str.length(), true);
                            break;
                        }
                        if (param.codePage != null)
                            transactionHandle.charConverter = param.codePage;
                        else
                            transactionHandle.charConverter = connection.charsetConverter;
                        transactionHandle.writePlpBody(str, str.length(), true);
                        transactionHandle.charConverter = connection.ucs2Converter;
                        break;
                    }
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    // text pointer length
                    transactionHandle.writeByte(16);
                    // text pointer and timestamp
                    for (int j = 0; j < 24; j++) {
                        transactionHandle.writeByte(0);
                    }
                    String str = (String) pv.value;
                    // Text-pointer form: in unicodeMode the text goes through the Unicode writer
                    // with a 4-byte length, matching the NTEXT declaration chosen for unicodeMode.
                    if (unicodeMode) {
                        transactionHandle.writeIntLengthUnicode(str);
                        break;
                    }
                    if (param.codePage != null)
                        transactionHandle.charConverter = param.codePage;
                    else
                        transactionHandle.charConverter = connection.charsetConverter;
                    transactionHandle.writeIntLengthString(str);
                    transactionHandle.charConverter = connection.ucs2Converter;
                    break;
                }
                case 36: {
                    // A null GUID is a single zero byte.
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    String szGUID = (String) pv.value;
                    if (param.codePage != null)
                        transactionHandle.charConverter = param.codePage;
                    else
                        transactionHandle.charConverter = connection.charsetConverter;
                    transactionHandle.writeShortLengthString(szGUID);
                    transactionHandle.charConverter = connection.ucs2Converter;
                    break;
                }
                case 38:
                case 48:
                case 52:
                case 56:
                case 127:
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    // Mirrors the JDBC-type switch in fetchParamValue: a length byte of 1, 8, 4 or
                    // 2 then the value; the INTEGER case writes the integer read from rowSource.
                    switch (param.getType()) {
                        case Types.TINYINT: {
                            short tiny = (Short) pv.value;
                            transactionHandle.writeByte(1);
                            transactionHandle.writeByte(tiny);
                            break;
                        }
                        case Types.BIGINT: {
                            long longInt = (Long) pv.value;
                            transactionHandle.writeByte(8);
                            transactionHandle.writeLong(longInt);
                            break;
                        }
                        case Types.INTEGER: {
                            int integer = rowSource.getInteger(i);
                            transactionHandle.writeByte(4);
                            transactionHandle.writeInt(integer);
                            break;
                        }
                        case Types.SMALLINT: {
                            short small = (Short) pv.value;
                            transactionHandle.writeByte(2);
                            transactionHandle.writeShort(small);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 40: {
                    // The version test matches writeParamHeader: newer versions send a length byte
                    // and the encoded bytes, older ones the text with a 2-byte length.
                    if (connection.getTdsVersion() > 3) {
                        if (rowSource.isNull(i)) {
                            transactionHandle.writeByte(0);
                            break;
                        }
                        byte date[] = (byte[]) pv.value;
                        // A date is always 3 bytes.
                        transactionHandle.writeByte(3);
                        transactionHandle.writeBytes(date);
                        break;
                    }
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeShort(-1);
                        break;
                    }
                    String value = (String) pv.value;
                    transactionHandle.writeShortLengthUnicode(value);
                    break;
                }
                case 41: {
                    if (connection.getTdsVersion() > 3) {
                        if (rowSource.isNull(i)) {
                            transactionHandle.writeByte(0);
                            break;
                        }
                        int len = pv.length;
                        byte time[] = (byte[]) pv.value;
                        // The length byte is the size fetchParamValue stored, the scale-7 time
                        // length.
                        transactionHandle.writeByte(len);
                        transactionHandle.writeBytes(time);
                        break;
                    }
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeShort(-1);
                        break;
                    }
                    String value = (String) pv.value;
                    transactionHandle.writeShortLengthUnicode(value);
                    break;
                }
                case 42: {
                    if (connection.getTdsVersion() > 3) {
                        if (rowSource.isNull(i)) {
                            transactionHandle.writeByte(0);
                            break;
                        }
                        int len = pv.length;
                        byte datetime[] = (byte[]) pv.value;
                        // The length byte covers the 3 date bytes plus the scale-7 time bytes.
                        transactionHandle.writeByte(len);
                        transactionHandle.writeBytes(datetime);
                        break;
                    }
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeShort(-1);
                        break;
                    }
                    String value = (String) pv.value;
                    transactionHandle.writeShortLengthUnicode(value);
                    break;
                }
                case 43: {
                    if (connection.getTdsVersion() > 3) {
                        if (rowSource.isNull(i)) {
                            transactionHandle.writeByte(0);
                            break;
                        }
                        int len = pv.length;
                        byte datetimeoffset[] = (byte[]) pv.value;
                        transactionHandle.writeByte(len);
                        transactionHandle.writeBytes(datetimeoffset);
                        break;
                    }
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeShort(-1);
                        break;
                    }
                    String value = (String) pv.value;
                    transactionHandle.writeShortLengthUnicode(value);
                    break;
                }
                case 50:
                case 104: {
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    boolean b = (Boolean) pv.value;
                    transactionHandle.writeByte(1);
                    // True is sent as 1 and false as 0, after length 1.
                    transactionHandle.writeByte(b ? 1 : 0);
                    break;
                }
                case 58: {
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    short smallDateTime[] = (short[]) pv.value;
                    // Two shorts follow length 4, in the order the codec produced them.
                    transactionHandle.writeByte(4);
                    transactionHandle.writeShort(smallDateTime[0]);
                    transactionHandle.writeShort(smallDateTime[1]);
                    break;
                }
                case 59: {
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    transactionHandle.writeByte(4);
                    float floatValue = (Float) pv.value;
                    transactionHandle.writeFloat(floatValue);
                    break;
                }
                case 60: {
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    byte moneyBytesTable[] = (byte[]) pv.value;
                    // The length byte is the parameter's precisionValue.
                    transactionHandle.writeByte(precision);
                    // high four bytes first
                    transactionHandle.writeBytesRange(moneyBytesTable, 4, 4);
                    transactionHandle.writeBytesRange(moneyBytesTable, 0, 4);
                    break;
                }
                case 61: {
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    int dateTime[] = (int[]) pv.value;
                    // DATETIME is length 8 and two ints.
                    transactionHandle.writeByte(8);
                    transactionHandle.writeInt(dateTime[0]);
                    transactionHandle.writeInt(dateTime[1]);
                    break;
                }
                case 62: {
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    transactionHandle.writeByte(8);
                    double doubleValue = (Double) pv.value;
                    transactionHandle.writeDouble(doubleValue);
                    break;
                }
                case 98: {
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    String str = (String) pv.value;
                    if (param.codePage != null)
                        transactionHandle.charConverter = param.codePage;
                    else
                        transactionHandle.charConverter = connection.charsetConverter;
                    // SQL_VARIANT text goes through the code page converter with a 2-byte length,
                    // matching its BIGVARCHAR declaration.
                    transactionHandle.writeShortLengthString(str);
                    transactionHandle.charConverter = connection.ucs2Converter;
                    break;
                }
                case 99: {
                    // NTEXT uses a PLP body when isNullValue is set, otherwise the text-pointer
                    // form with a Unicode string behind a 4-byte length.
                    if (param.isNullValue) {
                        if (rowSource.isNull(i)) {
                            transactionHandle.writeLong(-1L);
                            break;
                        }
                        String str = (String) pv.value;
                        transactionHandle.writePlpBody(str, str.length(), true);
                        break;
                    }
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    // text pointer length
                    transactionHandle.writeByte(16);
                    // text pointer and timestamp
                    for (int j = 0; j < 24; j++) {
                        transactionHandle.writeByte(0);
                    }
                    String str = (String) pv.value;
                    transactionHandle.writeIntLengthUnicode(str);
                    break;
                }
                case 106:
                case 108:
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    // Length byte from precisionValue, then the sign byte, then the 16
                    // little-endian magnitude bytes built in fetchParamValue.
                    transactionHandle.writeByte(precision);
                    transactionHandle.writeByte(pv.sign);
                    transactionHandle.writeBytes((byte[]) pv.value);
                    break;
                case 109:
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    // The length byte precedes the value; size 4 writes a float, 8 a double, and
                    // other sizes write only the length.
                    transactionHandle.writeByte(precision);
                    switch (precision) {
                        case 4: {
                            float floatValue = (Float) pv.value;
                            transactionHandle.writeFloat(floatValue);
                            break;
                        }
                        case 8: {
                            double doubleValue = (Double) pv.value;
                            transactionHandle.writeDouble(doubleValue);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 110:
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    // For MONEYN the length byte is written inside each case, so a size other than
                    // 4 or 8 writes nothing after the null check.
                    switch (precision) {
                        case 4: {
                            int intValue = (Integer) pv.value;
                            transactionHandle.writeByte(precision);
                            transactionHandle.writeInt(intValue);
                            break;
                        }
                        case 8: {
                            byte moneyBytesTable[] = (byte[]) pv.value;
                            transactionHandle.writeByte(precision);
                            // Same high-half-then-low-half order as MONEY.
                            transactionHandle.writeBytesRange(moneyBytesTable, 4, 4);
                            transactionHandle.writeBytesRange(moneyBytesTable, 0, 4);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 111:
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    // DATETIMN: length byte, then the short pair for 4 or the int pair for 8.
                    transactionHandle.writeByte(precision);
                    switch (precision) {
                        case 4: {
                            short smallDateTime[] = (short[]) pv.value;
                            transactionHandle.writeShort(smallDateTime[0]);
                            transactionHandle.writeShort(smallDateTime[1]);
                            break;
                        }
                        case 8: {
                            int dateTime[] = (int[]) pv.value;
                            transactionHandle.writeInt(dateTime[0]);
                            transactionHandle.writeInt(dateTime[1]);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 122: {
                    if (rowSource.isNull(i)) {
                        transactionHandle.writeByte(0);
                        break;
                    }
                    int intValue = (Integer) pv.value;
                    // SMALLMONEY: length byte from precisionValue, then the scaled int.
                    transactionHandle.writeByte(precision);
                    transactionHandle.writeInt(intValue);
                    break;
                }
                default:
                    break;
            }
        } catch (UtilException utilex) {
            throw connection.exceptions.toSQLException(utilex);
        }
    }

    /**
     * Sends the DONE token that ends the parameter list and reads the server's reply.
     */
    public void sendDone() throws SQLException {
        // Ends the request: the DONE token with zero status and count is appended after the ROW
        // token, handleStatement flushes everything and reads the first packet, and readAllTokens
        // consumes the reply with messageSink. Must come after writeParams and buildParamValues.
        try {
            transactionHandle.writeByte(253); // DONE
            transactionHandle.writeInt(0); // status
            transactionHandle.writeInt(0); // rows affected
            handleStatement(null);
            readAllTokens(5, messageSink);
        } catch (UtilException utilex) {
            throw connection.exceptions.toSQLException(utilex);
        }
    }

    /**
     * Staging record for one parameter between fetchParamValue and writeRowValue. The class of
     * value depends on the type code and becomes a byte array once encrypted; length is set only
     * for binary, time and encrypted values; sign is used only by decimals, 1 for non-negative and
     * 0 for negative.
     */
    private final class ParamValue {
        Object value;
        int length;
        int sign;
    }

    /**
     * Writes the key table at the head of COLMETADATA. With encryption supported it writes the
     * entry count and, per entry, database id, key id, key version, metadata version bytes and a
     * zero byte, or a count of 0 when paramList is null. Without support it writes a zero count
     * only when columnEncryptionSetting is 2, and nothing otherwise.
     */
    private void writeParamTypes(PacketWriter output) throws UtilException {
        // If the server supports encryption, send the encryption key table
        if (((SQLServerImplConnection) connection.connection.implConnection).isColumnEncryptionSupported()) {
            if (null != this.paramList) {
                output.writeShort(this.paramList.getSize());
                for (int i = 0; i < this.paramList.getSize(); i++) {
                    // Only element 0 of each entry's key values is sent.
                    EncryptionKeyInfo cekTableEntry = (EncryptionKeyInfo) this.paramList.getEntry(i).getColumnEncryptionKeyValues().get(0);
                    output.writeInt(cekTableEntry.getDatabaseId());
                    output.writeInt(cekTableEntry.getKeyId());
                    output.writeInt(cekTableEntry.getKeyVersion());
                    output.writeBytes(cekTableEntry.getMetadataVersion());
                    output.writeByte(0);
                }
            } else {
                output.writeShort(0);
            }
        } else if (((SQLServerImplConnection) connection.connection.implConnection).columnEncryptionSetting == 2) {
            // an empty key table
            output.writeShort(0);
        }
    }
}
