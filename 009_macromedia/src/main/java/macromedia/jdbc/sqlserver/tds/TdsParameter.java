/*
 * Models one parameter of a TDS RPC request. It picks a wire type, a declared length and a value
 * holder from a JDBC type code plus the supplied value, then writes the name, status, type info
 * and value into a PacketWriter. setValue and setColumnValue run resolveTdsType, and when column
 * encryption is on they also run resolveSqlTypeName. Both fill the shared fields tdsType,
 * tdsTypeIndex, length, actualLength, scale and value, which writeParameter later reads for a
 * plain send. For an encrypted send, toBytes must run before writeEncryptedValue, because only
 * toBytes fills valueLength, and the base type info depends on it.
 */
package macromedia.jdbc.sqlserver.tds;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.UUID;

import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.BinaryStreamValue2;
import macromedia.jdbc.sqlserverbase.ColumnInfo;
import macromedia.jdbc.sqlserverbase.ColumnValue;
import macromedia.jdbc.sqlserverbase.LengthLimitedReader;
import macromedia.jdbc.sqlserverbase.ParameterMetaDataInfo;
import macromedia.jdbc.sqlserverbase.TimestampValue;
import macromedia.sqlserverutil.ByteUtil;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.Checks;
import macromedia.sqlserverutil.EncodingUtil;
import macromedia.sqlserverutil.UtilException;

/**
 * This class represents one of the parameters in an RPC request. Several pieces
 * of information are stored here, including metadata, and the value itself. Any
 * conversion needed is also done at the parameter level.
 */
public final class TdsParameter {

    private static String footprint = "$Revision$";

    /**
     * Written as the declared length of image parameters (tdsType 34, typeNames index 11).
     * writeEncryptedData also uses it as the int length header when a ciphertext fits neither the
     * 8000-byte form nor the PLP form.
     */
    private int maxImageLength = Integer.MAX_VALUE; // remote IMAGE param < 2GB.

    /**
     * Declared length given to text parameters (tdsType 35, index 8). toBytes also uses it as the
     * upper bound for encrypted byte arrays, raising 7075 past it.
     */
    private int maxTextLength = Integer.MAX_VALUE; // remote TEXT param < 2GB.

    /**
     * Declared length for ntext parameters (tdsType 99, index 9). writeEncryptedData uses it as
     * the upper limit of the PLP form. writeBaseTypeInfo casts it to short, which keeps the low 16
     * bits 0xFFFF.
     */
    private int maxNTextLength = Integer.MAX_VALUE; // remote NTEXT param < 2GB.

    /**
     * Cast to short in writeBaseTypeInfo. 1073741823 is 0x3FFFFFFF, whose low 16 bits are all
     * ones, so the length word actually written is 0xFFFF.
     */
    private int maxLobLength = 1073741823; // < 1GB

    private static final int MAX_VARCHAR_LENGTH = 8000;

    /**
     * The code compares length with the literal 65535 rather than this constant. That value is
     * paired throughout with the (max) entries of typeNames (indexes 150 to 152) and with PLP
     * value encoding.
     */
    private static final int MAX_LENGTH_MARKER = 65535;

    /**
     * Error factory taken from the connection in the constructor. Error numbers such as 6022,
     * 6024, 7013 and 7075 are turned into SQLExceptions through it.
     */
    private BaseExceptions exceptions;

    /**
     * Captured once at construction. Branches compare it with 2, 3 and 4 to fall back to older
     * forms: longs as varchar text below 2, text/ntext/image below 3, and non-native temporal
     * handling at 3 or lower.
     */
    private int tdsVersion;

    protected String paramName;

    /**
     * Wire type byte written first in the type info. writeParameter, writeLength and the encrypted
     * helpers all dispatch on it, so every resolver branch must leave it consistent with length
     * and actualLength.
     */
    protected byte tdsType;

    /**
     * Declaration text copied from typeNames in setValue, plus " OUTPUT" for output parameters.
     * writeBaseTypeInfo upper-cases it for codes -1 and 12, so it must be set before an encrypted
     * send of those codes.
     */
    protected String typeName;

    // Transliteration hint for this parameter. If there is no hint, the
    // connection charset converter is used.
    protected ByteCodec transliterator = null;

    /**
     * Source of the TDS version, the charset and UCS-2 converters, the raw buffer bytes and the
     * driver settings. The code reaches the settings through connection.connection.implConnection
     * and casts that object to SQLServerImplConnection throughout.
     */
    private TdsConnection connection;

    /**
     * In setValue this is true only when the input column has data set. Inside resolveTdsType a
     * false value therefore means there is no input value at all (an output-only parameter), not
     * that SQL NULL is forbidden.
     */
    protected boolean nullable;

    /**
     * Adds 1 to the status byte in writeParameter and selects 9 instead of 8 in
     * writeEncryptedValue. It also gates the sqlTypeHint handling for character and binary types.
     */
    protected boolean isOutput;

    protected boolean hasValue;

    protected int lastOrdinal;

    /**
     * Declared length, emitted by writeLength. resolveTdsType reads the previous value in several
     * branches before it overwrites it, so a 65535 left over from an earlier call keeps a reused
     * parameter on the (max) form.
     */
    public int length;

    /**
     * Size of the current value in the unit the chosen wire form needs. It is the byte count after
     * charset encoding for varchar, the character count for strings still held as text, and the
     * fixed width for numbers and temporal values. -1 or 0 marks NULL, depending on the type
     * family.
     */
    protected int actualLength;

    protected int precision;

    protected int scale; // only used for decimal/numeric and fractional seconds

    /**
     * Holder whose getType() code records which setter filled it: 10 after setString, 2 after
     * setBytes, 13 after setTimestamp, 14/15/18 after the stream setters. writeParameter and
     * toBytes branch on that code.
     */
    public BaseData value;

    /**
     * Index into typeNames. setValue copies typeNames[tdsTypeIndex] into typeName after both
     * resolvers have run.
     */
    private int tdsTypeIndex;

    /**
     * Replaces the metadata's maximum length in setValue when smallDatetimeSupported and
     * nullOnUnknown are both true and no structured type is attached.
     */
    private int fallbackLength;

    /**
     * Snapshot taken by saveTypeIndex and compared by isTypeIndexChanged.
     */
    private int lastTdsTypeIndex;

    // Boolean representing if we have an explicit name for this parameter
    public boolean hasExplicitName;

    /**
     * Set by setValue from the metadata's namedParameterMode. Together with hasExplicitName, it
     * decides whether writeParamName sends the name or just a zero length byte.
     */
    public boolean useNamedParam;

    /**
     * Caller-supplied type name. The resolvers upper-case it in place, so later comparisons are
     * case-sensitive against upper-case literals. It overrides the type derived from the JDBC code
     * for output parameters in modes 1, 2 and 5, and for NULL temporal values.
     */
    public String sqlTypeHint;

    // Indexes into typeNames; the decimal and numeric entries run
    // from (p,0) to (p,p) for p = 28 and p = 38
    static final int BIT_INDEX = 0;

    static final int TINYINT_INDEX = 1;

    static final int SMALLINT_INDEX = 2;

    static final int INT_INDEX = 3;

    static final int BIGINT_INDEX = 4;

    static final int DATETIME_INDEX = 5;

    static final int VARCHAR_INDEX = 6;

    static final int NVARCHAR_INDEX = 7;

    static final int TEXT_INDEX = 8;

    static final int NTEXT_INDEX = 9;

    static final int VARBINARY_INDEX = 10;

    static final int IMAGE_INDEX = 11;

    static final int REAL_INDEX = 12;

    static final int FLOAT_INDEX = 13;

    static final int DECIMAL_28_0_INDEX = 14;

    static final int DECIMAL_38_0_INDEX = 43;

    static final int NUMERIC_28_0_INDEX = 82;

    static final int NUMERIC_38_0_INDEX = 111;

    static final int VARBINARY_MAX_INDEX = 150;

    static final int VARCHAR_MAX_INDEX = 151;

    static final int NVARCHAR_MAX_INDEX = 152;

    static final int XML_INDEX = 153;

    static final int DATE_INDEX = 154;

    static final int TIME_INDEX = 155;

    static final int DATETIME2_INDEX = 156;

    static final int DATETIMEOFFSET_INDEX = 157;

    /**
     * Lookup is base index plus scale. The 29 decimal(28,s) entries start at 14, the 39
     * decimal(38,s) entries start at 43, and the numeric blocks repeat at 82 and 111. For example,
     * DECIMAL_38_0_INDEX 43 plus scale 2 gives 45, "decimal(38,2)", and 150 onward are the (max)
     * and temporal names.
     */
    static final String typeNames[] = {"bit", "tinyint", "smallint", "int",
            "bigint", "datetime", "varchar(8000)", "nvarchar(4000)", "text",
            "ntext", "varbinary(8000)", "image", "real", "float",
            "decimal(28,0)", "decimal(28,1)", "decimal(28,2)", "decimal(28,3)",
            "decimal(28,4)", "decimal(28,5)", "decimal(28,6)", "decimal(28,7)",
            "decimal(28,8)", "decimal(28,9)", "decimal(28,10)", "decimal(28,11)",
            "decimal(28,12)", "decimal(28,13)", "decimal(28,14)",
            "decimal(28,15)", "decimal(28,16)", "decimal(28,17)", "decimal(28,18)",
            "decimal(28,19)", "decimal(28,20)", "decimal(28,21)", "decimal(28,22)",
            "decimal(28,23)", "decimal(28,24)", "decimal(28,25)", "decimal(28,26)",
            "decimal(28,27)", "decimal(28,28)", "decimal(38,0)", "decimal(38,1)",
            "decimal(38,2)", "decimal(38,3)", "decimal(38,4)", "decimal(38,5)",
            "decimal(38,6)", "decimal(38,7)", "decimal(38,8)", "decimal(38,9)",
            "decimal(38,10)", "decimal(38,11)", "decimal(38,12)", "decimal(38,13)",
            "decimal(38,14)", "decimal(38,15)", "decimal(38,16)", "decimal(38,17)",
            "decimal(38,18)", "decimal(38,19)", "decimal(38,20)", "decimal(38,21)",
            "decimal(38,22)", "decimal(38,23)", "decimal(38,24)", "decimal(38,25)",
            "decimal(38,26)", "decimal(38,27)", "decimal(38,28)", "decimal(38,29)",
            "decimal(38,30)", "decimal(38,31)", "decimal(38,32)", "decimal(38,33)",
            "decimal(38,34)", "decimal(38,35)", "decimal(38,36)", "decimal(38,37)",
            "decimal(38,38)",

            "numeric(28,0)", "numeric(28,1)", "numeric(28,2)", "numeric(28,3)",
            "numeric(28,4)", "numeric(28,5)", "numeric(28,6)", "numeric(28,7)",
            "numeric(28,8)", "numeric(28,9)", "numeric(28,10)", "numeric(28,11)",
            "numeric(28,12)", "numeric(28,13)", "numeric(28,14)", "numeric(28,15)",
            "numeric(28,16)", "numeric(28,17)", "numeric(28,18)", "numeric(28,19)",
            "numeric(28,20)", "numeric(28,21)", "numeric(28,22)", "numeric(28,23)",
            "numeric(28,24)", "numeric(28,25)", "numeric(28,26)", "numeric(28,27)",
            "numeric(28,28)", "numeric(38,0)", "numeric(38,1)", "numeric(38,2)",
            "numeric(38,3)", "numeric(38,4)", "numeric(38,5)", "numeric(38,6)",
            "numeric(38,7)", "numeric(38,8)", "numeric(38,9)", "numeric(38,10)",
            "numeric(38,11)", "numeric(38,12)", "numeric(38,13)", "numeric(38,14)",
            "numeric(38,15)", "numeric(38,16)", "numeric(38,17)", "numeric(38,18)",
            "numeric(38,19)", "numeric(38,20)", "numeric(38,21)", "numeric(38,22)",
            "numeric(38,23)", "numeric(38,24)", "numeric(38,25)", "numeric(38,26)",
            "numeric(38,27)", "numeric(38,28)", "numeric(38,29)", "numeric(38,30)",
            "numeric(38,31)", "numeric(38,32)", "numeric(38,33)", "numeric(38,34)",
            "numeric(38,35)", "numeric(38,36)", "numeric(38,37)", "numeric(38,38)",

            "varbinary(max)", "varchar(max)", "nvarchar(max)", "xml", "date",
            "time", "datetime2", "datetimeoffset"};

    static final String[] paramNames = {"@P1", "@P2", "@P3", "@P4", "@P5", "@P6",
            "@P7", "@P8", "@P9", "@P10", "@P11", "@P12", "@P13", "@P14", "@P15",
            "@P16", "@P17", "@P18", "@P19", "@P20"};

    /**
     * Borrowed from the connection in the constructor, so all parameters of one connection use the
     * same builder. formatDecimal clears it on every use and returns a new String copied from it.
     */
    StringBuilder decimalBuffer;

    /**
     * JDBC type code recorded by resolveSqlTypeName. writeBaseTypeInfo dispatches on it to
     * describe the plaintext type after an encrypted value.
     */
    private int sqlType;

    /**
     * Value size computed by toBytes or readStreamBytes: characters for strings, digits for
     * decimals, bytes for arrays and streams. The encrypted write path sends 0 as 1 and doubles it
     * for N types.
     */
    private int valueLength;

    /**
     * Declared scale supplied by the caller. resolveSqlTypeName embeds it in names such as TIME(n)
     * and DECIMAL(p,s), and toBytes rounds decimals to it.
     */
    private int declaredScale;

    /**
     * Declared length or precision supplied by the caller. It feeds names such as VARCHAR(n), the
     * length words in writeBaseTypeInfo and the 7075 length check in toBytes. resolveSqlTypeName
     * stores 18 here when a decimal arrives with 0.
     */
    private int declaredLength;

    /**
     * Full SQL declaration text, built only when column encryption is enabled. setValue appends "
     * OUTPUT" to it for output parameters.
     */
    private String sqlTypeName = null;

    /**
     * Encryption metadata for the parameter. When present, resolveSqlTypeName keeps native forms
     * such as uniqueidentifier (36) and smalldatetime (58) instead of string or datetimeoffset
     * forms. writeStructuredTypeInfo writes its key details, and toBytes names its column in
     * errors.
     */
    private macromedia.jdbc.sqlserver.ce.CryptoMetadata structuredType;

    /**
     * Together with nullOnUnknown and a null structured type, makes setValue use fallbackLength.
     * It also lets a SMALLDATETIME choice keep tdsType 58 when encryption metadata exists.
     */
    private boolean smallDatetimeSupported;

    private boolean nullOnUnknown;

    // set once sp_describe_parameter_encryption has described this parameter
    private boolean encryptionDescribed;

    public static final String TYPE_TINYINT = "TINYINT";

    public static final String TYPE_BIT = "BIT";

    public static final String TYPE_SMALLINT = "SMALLINT";

    public static final String TYPE_INT = "INT";

    public static final String TYPE_BIGINT = "BIGINT";

    public static final String TYPE_REAL = "REAL";

    public static final String TYPE_FLOAT = "FLOAT";

    public static final String TYPE_MONEY = "MONEY";

    public static final String TYPE_SMALLMONEY = "SMALLMONEY";

    public static final String TYPE_VARCHAR_MAX = "VARCHAR(MAX)";

    public static final String TYPE_NVARCHAR_MAX = "NVARCHAR(MAX)";

    public static final String TYPE_VARBINARY_MAX = "VARBINARY(MAX)";

    public static final String TYPE_NTEXT = "NTEXT";

    public static final String TYPE_TEXT = "TEXT";

    public static final String TYPE_NVARCHAR = "NVARCHAR";

    public static final String TYPE_VARCHAR = "VARCHAR";

    public static final String TYPE_UNIQUEIDENTIFIER = "UNIQUEIDENTIFIER";

    public static final String TYPE_VARBINARY = "VARBINARY";

    public static final String TYPE_DATE = "DATE";

    public static final String TYPE_DATETIME = "DATETIME";

    public static final String TYPE_SMALLDATETIME = "SMALLDATETIME";

    public static final String TYPE_TIME = "TIME";

    public static final String TYPE_IMAGE = "IMAGE";

    public static final String TYPE_DATETIME2 = "DATETIME2";

    public static final String TYPE_DATETIMEOFFSET = "DATETIMEOFFSET";

    public static final String TYPE_DECIMAL = "DECIMAL";

    public static final String TYPE_NUMERIC = "NUMERIC";

    public static final String TYPE_BINARY = "BINARY";

    public static final String TYPE_SQL_VARIANT = "SQL_VARIANT";

    public static final String TYPE_XML = "XML";

    public static final String TYPE_CHAR = "CHAR";

    public static final String TYPE_NCHAR = "NCHAR";

    public static final int DEFAULT_DECIMAL_PRECISION = 18;

    public static final int MAX_NVARCHAR_LENGTH = 4000;

    public static final int MAX_BINARY_LENGTH = 8000;

    /**
     * The connection's implConnection must be a SQLServerImplConnection, or the cast for
     * decimalBuffer fails with ClassCastException. No value is held until setValue, setColumnValue
     * or one of the setOutputAttributes methods runs.
     */
    public TdsParameter(TdsConnection connection, int precision) {
        this.connection = connection;
        // Determine the TDS protocol version at the time parameter created to save effort later.
        this.tdsVersion = this.connection.getTdsVersion();
        this.precision = precision;
        exceptions = this.connection.exceptions;
        hasValue = false;
        lastOrdinal = -1;
        this.decimalBuffer = ((SQLServerImplConnection) this.connection.connection.implConnection).decimalBuffer;
    }

    /**
     * Sets up an output parameter.
     *
     * @throws SQLException
     */
    public final void setOutputAttributes(byte tdsType, boolean nullable,
            boolean isOutput, int length, int actualLength, int scale, String value)
            throws SQLException {

        // Fills the type fields straight from a wire type code rather than from JDBC metadata.
        // tdsType 38 gets an integer holder, marked NULL when no text is given. Any other type
        // stores the text in a string holder. Clearing typeName, paramName and hasExplicitName
        // makes writeParamName send an empty name unless useNamedParam is still true from an
        // earlier setValue.
        this.tdsType = tdsType;
        this.nullable = nullable;
        this.isOutput = isOutput;
        this.length = length;
        this.actualLength = actualLength;
        this.scale = scale;

        if (tdsType == 38) {
            this.value = getDataInstance(4);
            if (value == null) {
                this.value.setNull(4);
            }
        }
        else {
            this.value = getDataInstance(10);
            this.value.setString(value);
        }

        this.typeName = null;
        this.paramName = null;
        hasExplicitName = false;
    }

    /**
     * Sets up an output parameter, setting the integer value as well.
     *
     * @throws SQLException
     */
    public final void setOutputAttributesWithValue(byte tdsType, boolean nullable,
            boolean isOutput, int length, int actualLength, int scale,
            int value) throws SQLException {
        // Same as setOutputAttributes, but it always stores the given int. For tdsType 38,
        // writeParameter emits that int with the width named by actualLength: 1, 2, 4 or 8 bytes.
        this.tdsType = tdsType;
        this.nullable = nullable;
        this.isOutput = isOutput;
        this.length = length;
        this.actualLength = actualLength;
        this.scale = scale;
        this.value = getDataInstance(4);
        this.value.setIntValue(value);

        this.typeName = null;
        this.paramName = null;
        hasExplicitName = false;
    }

    /**
     * Sets the value of a parameter from the parameter metadata.
     *
     * @param ordinal
     *                     Index for the parameter specified
     * @param pmd
     *                     parameter meta data object, containing metadata for
     *                     all parameters
     * @throws SQLException
     */
    public final void setValue(int ordinal, ParameterMetaDataInfo pmd,
            boolean rawTimestamp, int scale, int mode) throws SQLException {
        // Column 1 of the metadata is the input side and column 2 the output side; either may be
        // null. The output column wins for type code and length. Only the input branch adopts the
        // column's transliterator, so an output parameter keeps whatever transliterator it already
        // had.
        int sqlType = 0;
        int oldLength = 0;
        ColumnValue sv = pmd.getColumn(ordinal, 1);
        ColumnValue ov = pmd.getColumn(ordinal, 2);
        nullable = sv != null && sv.isDataSet();
        isOutput = ov != null;

        // the output column overrides the input column
        if (isOutput) {
            sqlType = ov.sqlType;
            oldLength = ov.maxLength;
        }
        else if (nullable) {
            sqlType = sv.sqlType;
            oldLength = sv.maxLength;
            this.transliterator = sv.transliterator;
        }

        // With both flags set and no encryption metadata, the stored fallback length replaces the
        // metadata's maximum length before type resolution sees it.
        if (smallDatetimeSupported && nullOnUnknown
                && getStructuredType() == null) {
            oldLength = fallbackLength;
        }

        if (pmd.namedParameterMode == 1) {
            // use named parameters
            useNamedParam = true;
            if (ov != null) {
                paramName = ov.name;
            }
            else if (sv != null) {
                paramName = sv.name;
            }
            // A one-character name is left as it is. A longer name without a leading @ gets one,
            // so "id" becomes "@id", which is the form writeParamName sends.
            if (paramName != null && paramName.length() > 1
                    && paramName.charAt(0) != '@') {
                paramName = '@' + paramName; // add missing @ prefix
            }
        }
        else { // positional parameter
            useNamedParam = false;

            // Ordinal numbers are not zero based
            if (ordinal > paramNames.length) {
                StringBuilder nameBuffer = new StringBuilder("@P");
                nameBuffer.append(ordinal);
                paramName = nameBuffer.toString();
            }
            else {
                paramName = paramNames[ordinal - 1];
            }
        }

        // The value always comes from the input column. With no input column it is null, which
        // both resolvers treat as NULL.
        BaseData value = (sv == null) ? null : sv.getDataInstance();

        // resolveTdsType always runs. resolveSqlTypeName runs after it only with column encryption
        // and can overwrite tdsType, tdsTypeIndex and length, so swapping the two calls would
        // change what is sent.
        resolveTdsType(sqlType, oldLength, nullable, value, isOutput,
                isOutput ? ov.scale : 0, rawTimestamp, scale, mode, true);
        if (((SQLServerImplConnection) connection.connection.implConnection).isColumnEncryptionEnabled()) {
            resolveSqlTypeName(sqlType, oldLength, nullable, value, isOutput,
                    isOutput ? ov.scale : 0, rawTimestamp, scale, mode, true);

            if (isOutput) {
                this.sqlTypeName = this.sqlTypeName + " OUTPUT";
            }
        }

        // typeName is read only after both resolvers have finished, so it reflects their final
        // index. For example, index 7 on an output parameter yields "nvarchar(4000) OUTPUT".
        this.typeName = typeNames[tdsTypeIndex];
        if (isOutput) {
            this.typeName = this.typeName + " OUTPUT";
        }

        hasExplicitName = false;
    }

    /**
     * Sets the column attributes and value of a named parameter.
     *
     * @param column
     *                     the ColumnInfo structure holding the meta data info
     * @param value
     *                     the value to be used
     * @throws SQLException
     */
    public final void setColumnValue(ColumnInfo column, BaseData value) throws SQLException {
        // The column's type code is passed as the JDBC type. nullable is true so the value is
        // always examined, rawTimestamp is true so string values and NULLs go out as nvarchar, and
        // the direction is input. The name becomes @ plus the column name, and hasExplicitName
        // makes writeParamName send it regardless of useNamedParam.
        resolveTdsType(column.getType(), 0, true, value,
                false, 0, true, 0, 0, false);
        if (((SQLServerImplConnection) connection.connection.implConnection).isColumnEncryptionEnabled()) {
            resolveSqlTypeName(column.getType(), 0, true, value,
                    false, 0, true, 0, 0, false);
        }
        paramName = "@" + column.name;
        hasExplicitName = true;
    }

    /**
     * Deduces the TDS type, type index, lengths and value holder for a
     * parameter from its JDBC type and value.
     *
     * @throws SQLException
     */
    private void resolveTdsType(int sqlType, int type,
            boolean nullable, BaseData value, boolean isOutput,
            int lengthOrScale, boolean rawTimestamp, int mode, int ordinal,
            boolean browsable) throws SQLException {
        // Each branch leaves tdsType, tdsTypeIndex, length, actualLength and value consistent for
        // writeParameter. isNull covers both a null holder and a holder flagged NULL. The type
        // argument is matched against the same codes used for tdsType, so a match such as 35
        // (index 8, text) or 99 (index 9, ntext) forces that wire type.
        SQLServerImplConnection sicImpl = (SQLServerImplConnection) this.connection.connection.implConnection;
        boolean isNull = value == null || value.isNull();
        switch (sqlType) {
        case -16:
        case -15:
        case -9:
        case 2011:
            // These four codes switch rawTimestamp on and then fall through into the shared
            // character handling. As a result their string values and NULLs are sized as nvarchar
            // (index 7, 152 or 9) instead of varchar.
            rawTimestamp = true;
        case -1:
        case 1:
        case 12:
        case 2005:
        case 2009:
            // Code 2009 becomes xml (tdsType -15, index 153) only when the TDS version is at least
            // 3 and the server major version at least 9; otherwise it continues as ordinary
            // character data. Stream holders keep their stream kind, and any other value is turned
            // into a string.
            if (sqlType == 2009) {
                if (this.connection.tdsVersion >= 3) {
                    if (this.connection.getServerMajorVersion() >= 9) {
                        tdsType = -15;
                        tdsTypeIndex = 153;
                        if (nullable && !isNull) {
                            switch (value.getType()) {
                            case 14:
                                this.value = getDataInstance(14);
                                this.value.setBinaryStream(value.getBinaryStream(-1, this.connection.connection, exceptions));
                                break;
                            case 15:
                                this.value = getDataInstance(15);
                                this.value.setAsciiStream(value.getAsciiStream(-1, this.connection.connection, exceptions));
                                break;
                            case 18:
                                this.value = getDataInstance(18);
                                this.value.setCharacterStream(value.getCharacterStreamReader(-1, this.connection.connection, exceptions));
                                break;
                            default:
                                this.value = getDataInstance(10);
                                this.value.setString(value.getString(-1, exceptions));
                                break;
                            }
                            break;
                        }
                        // With no input value, or a NULL one, the xml parameter gets a string
                        // holder flagged NULL with actualLength 0. writeParameter sends that as a
                        // PLP null, since tdsType -15 always takes the PLP null path.
                        this.value = getDataInstance(10);
                        this.value.setNull(10);
                        actualLength = 0;
                        break;
                    }
                }
            }
            // Output parameters first pick a type the result can come back in, and input values
            // may refine it below. Hints count only in modes 1, 2 and 5. XML, DATE, TIME and
            // DATETIME2 select native types with scale 7. VARCHAR, CHAR and VARCHAR(MAX) select
            // index 151 when length is already 65535 and index 6 otherwise. DATETIME and
            // SMALLDATETIME select datetime with length 8. Any other hint leaves hinted false.
            if (isOutput) {
                boolean hinted = false;
                if (sqlTypeHint != null && (mode == 1 || mode == 2 || mode == 5)) {
                    sqlTypeHint = sqlTypeHint.toUpperCase();
                    if (sqlTypeHint.equals("XML")) {
                        tdsTypeIndex = 153;
                        tdsType = -15;
                        type = -15;
                        hinted = true;
                    }
                    else if (sqlTypeHint.equals("DATE")) {
                        tdsTypeIndex = 154;
                        tdsType = 40;
                        type = 40;
                        actualLength = 0;
                        this.scale = 7;
                        hinted = true;
                    }
                    else if (sqlTypeHint.equals("TIME")) {
                        tdsTypeIndex = 155;
                        tdsType = 41;
                        type = 41;
                        actualLength = 0;
                        this.scale = 7;
                        hinted = true;
                    }
                    else if (sqlTypeHint.equals("DATETIME2")) {
                        tdsTypeIndex = 156;
                        tdsType = 42;
                        type = 42;
                        actualLength = 0;
                        this.scale = 7;
                        hinted = true;
                    }
                    else if (!sqlTypeHint.equals("DATETIME") && !sqlTypeHint.equals("SMALLDATETIME")) {
                        if (sqlTypeHint.equals("VARCHAR") || sqlTypeHint.equals("CHAR") || sqlTypeHint.equals("VARCHAR(MAX)")) {
                            if (length == 65535) {
                                tdsTypeIndex = 151;
                                tdsType = -89;
                                type = -89;
                            }
                            else {
                                tdsTypeIndex = 6;
                                tdsType = -89;
                                type = -89;
                            }
                            hinted = true;
                        }
                    }
                    else {
                        tdsTypeIndex = 5;
                        tdsType = 111;
                        type = 111;
                        actualLength = 0;
                        length = 8;
                        hinted = true;
                    }
                }
                else if (sqlType == -1 || sqlType == -16) {
                    if (this.connection.getServerMajorVersion() > 8 && !sicImpl.useLegacyLongTypes()) {
                        length = 65535;
                    }
                }
                // An output-only parameter without a hint is declared varchar when ordinal is 1
                // and nvarchar otherwise. It uses the max form if length is 65535 and 8000
                // otherwise. actualLength -1 later makes writeParameter emit a NULL length for it.
                if (!hinted && !nullable) {
                    if (length == 65535) {
                        if (ordinal == 1) {
                            tdsTypeIndex = 151;
                            tdsType = -89;
                        }
                        else {
                            tdsTypeIndex = 152;
                            tdsType = -25;
                        }
                    }
                    else {
                        if (ordinal == 1) {
                            tdsTypeIndex = 6;
                            tdsType = -89;
                        }
                        else {
                            tdsTypeIndex = 7;
                            tdsType = -25;
                        }
                        length = 8000;
                    }
                    actualLength = -1;
                }
            }
            // For an input value, the holder kind picks the path: 15 is an ASCII stream, 18 a
            // character stream, 20 a stored Clob, and anything else is converted to text. Kinds
            // 14, 16 and 17 are rejected through Checks.check for character types.
            if (nullable && !isNull) {
                valueSwitch:
                switch (value.getType()) {
                case 14:
                case 16:
                case 17:
                    Checks.check("Unexpected input stream.", false);
                    break;
                case 15:
                    this.value = getDataInstance(15);
                    this.value.setAsciiStream(value.getAsciiStreamValue());
                    // The length is the stream's declared BinaryStreamValue2 length, not a count
                    // of bytes read. When the type code does not match, more than 8000 goes out as
                    // varchar(max) (index 151), or as text below TDS version 3. For example, 12000
                    // bytes on version 3 give index 151 with length 65535.
                    actualLength = getStreamLength(value.getAsciiStreamValue());
                    switch (type) {
                    case -89:
                    case 39:
                    case 47:
                        if (length == 65535) {
                            tdsTypeIndex = 151;
                            tdsType = -89;
                            break;
                        }
                        tdsTypeIndex = 6;
                        length = 8000;
                        tdsType = -89;
                        break;
                    case -25:
                    case -17:
                        if (length == 65535) {
                            tdsTypeIndex = 152;
                            tdsType = -25;
                            break;
                        }
                        tdsTypeIndex = 7;
                        length = 8000;
                        tdsType = -25;
                        break;
                    case 35:
                        tdsTypeIndex = 8;
                        length = maxTextLength;
                        tdsType = 35;
                        break;
                    case 99:
                        tdsTypeIndex = 9;
                        length = maxNTextLength;
                        tdsType = 99;
                        break;
                    default:
                        if (actualLength > 8000) {
                            if (this.tdsVersion < 3) {
                                tdsTypeIndex = 8;
                                length = maxTextLength;
                                tdsType = 35;
                                break;
                            }
                            tdsTypeIndex = 151;
                            length = 65535;
                            tdsType = -89;
                            break;
                        }
                        tdsTypeIndex = 6;
                        length = 8000;
                        tdsType = -89;
                        break;
                    }
                    break;
                case 18:
                    this.value = getDataInstance(18);
                    this.value.setCharacterStream(value.getCharacterStreamValue());
                    // Same selection as for ASCII streams, but the unmatched default has a
                    // 4000-character threshold and uses nvarchar. For example, 5000 characters
                    // give nvarchar(max) (index 152), or ntext below TDS version 3.
                    actualLength = getReaderLength(value.getCharacterStreamValue());
                    switch (type) {
                    case -89:
                    case 39:
                    case 47:
                        if (length == 65535) {
                            tdsTypeIndex = 151;
                            tdsType = -89;
                            break;
                        }
                        tdsTypeIndex = 6;
                        length = 8000;
                        tdsType = -89;
                        break;
                    case -25:
                    case -17:
                        if (length == 65535) {
                            tdsTypeIndex = 152;
                            tdsType = -25;
                            break;
                        }
                        tdsTypeIndex = 7;
                        length = 8000;
                        tdsType = -25;
                        break;
                    case 35:
                        tdsTypeIndex = 8;
                        length = maxTextLength;
                        tdsType = 35;
                        break;
                    case 99:
                        tdsTypeIndex = 9;
                        length = maxNTextLength;
                        tdsType = 99;
                        break;
                    default:
                        if (actualLength > 4000) {
                            if (this.tdsVersion < 3) {
                                tdsTypeIndex = 9;
                                length = maxNTextLength;
                                tdsType = 99;
                                break;
                            }
                            tdsTypeIndex = 152;
                            length = 65535;
                            tdsType = -25;
                            break;
                        }
                        tdsTypeIndex = 7;
                        length = 8000;
                        tdsType = -25;
                        break;
                    }
                    break;
                case 20: {
                    // A Clob is held as its character stream, with its long length narrowed to
                    // int. Without a type code match it is always sent as nvarchar(max), or ntext
                    // below TDS version 3, whatever its length.
                    Clob clob = value.getStoredClob();
                    long clobLength = clob.length();
                    if (clobLength > maxLobLength) {
                    }
                    actualLength = (int) clobLength;
                    this.value = getDataInstance(18);
                    this.value.setCharacterStream(clob.getCharacterStream());
                    switch (type) {
                    case -89:
                    case 39:
                    case 47:
                        if (length == 65535) {
                            tdsTypeIndex = 151;
                            tdsType = -89;
                            break;
                        }
                        tdsTypeIndex = 6;
                        length = 8000;
                        tdsType = -89;
                        break;
                    case -25:
                    case -17:
                        if (length == 65535) {
                            tdsTypeIndex = 152;
                            tdsType = -25;
                            break;
                        }
                        tdsTypeIndex = 7;
                        length = 8000;
                        tdsType = -25;
                        break;
                    case 35:
                        tdsTypeIndex = 8;
                        length = maxTextLength;
                        tdsType = 35;
                        break;
                    case 99:
                        tdsTypeIndex = 9;
                        length = maxNTextLength;
                        tdsType = 99;
                        break;
                    default:
                        if (this.tdsVersion < 3) {
                            tdsTypeIndex = 9;
                            tdsType = 99;
                            length = maxNTextLength;
                            break;
                        }
                        tdsTypeIndex = 152;
                        tdsType = -25;
                        length = 65535;
                        break;
                    }
                    break;
                }
                default: {
                    // BigDecimal holders (kind 8) go through formatDecimal so the text carries no
                    // exponent; for example, 1E+3 is sent as "1000". Other kinds use their own
                    // string conversion with no length limit (-1).
                    String valueAsString;
                    if (value.getType() == 8) {
                        valueAsString = formatDecimal((BigDecimal) value.getObject());
                    }
                    else {
                        valueAsString = value.getString(-1, exceptions);
                    }
                    this.value = getDataInstance(10);
                    this.value.setString(valueAsString);
                    actualLength = valueAsString.length();
                    switch (type) {
                    case -89:
                    case 39:
                    case 47:
                        if (length == 65535) {
                            tdsTypeIndex = 151;
                            tdsType = -89;
                            break valueSwitch;
                        }
                        tdsTypeIndex = 6;
                        length = 8000;
                        tdsType = -89;
                        break valueSwitch;
                    case -25:
                    case -17:
                        if (length == 65535) {
                            tdsTypeIndex = 152;
                            tdsType = -25;
                            break valueSwitch;
                        }
                        tdsTypeIndex = 7;
                        length = 8000;
                        tdsType = -25;
                        break valueSwitch;
                    case 35:
                        tdsTypeIndex = 8;
                        length = maxTextLength;
                        tdsType = 35;
                        break valueSwitch;
                    // For temporal type codes the text is parsed back into a timestamp holder and
                    // sent natively. The scale is the value's fractional digit count, and the byte
                    // length is TdsConstants.PADDING_SIZES[scale] plus 3 date bytes for 42 and
                    // nothing for 41. Code 43 keeps the string holder and only reads its scale
                    // from the text. If any conversion throws, the catch leaves the inner switch
                    // and the value falls through to the text sizing below.
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 111:
                        try {
                            if (type == 42) {
                                TimestampValue timestamp = value.getTimestamp(sqlType, exceptions);
                                this.value = getDataInstance(13);
                                this.value.setTimestamp(timestamp);
                                this.scale = TdsDateTimeCodec.countFractionDigits(timestamp);
                                actualLength = 3 + TdsConstants.PADDING_SIZES[this.scale];
                                tdsTypeIndex = 156;
                                tdsType = 42;
                                break valueSwitch;
                            }
                            if (type == 41) {
                                TimestampValue timestamp = value.getTimestamp(sqlType, exceptions);
                                this.value = getDataInstance(13);
                                this.value.setTimestamp(timestamp);
                                this.scale = TdsDateTimeCodec.countFractionDigits(timestamp);
                                actualLength = TdsConstants.PADDING_SIZES[this.scale];
                                tdsTypeIndex = 155;
                                tdsType = 41;
                                break valueSwitch;
                            }
                            if (type == 40) {
                                TimestampValue timestamp = value.getTimestamp(sqlType, exceptions);
                                this.value = getDataInstance(13);
                                this.value.setTimestamp(timestamp);
                                actualLength = 3;
                                tdsTypeIndex = 154;
                                tdsType = 40;
                                break valueSwitch;
                            }
                            if (type == 43) {
                                this.scale = TdsDateTimeCodec.getScaleFromString(value.getStringNoConvert());
                                actualLength = 5 + TdsConstants.PADDING_SIZES[this.scale];
                                tdsTypeIndex = 157;
                                tdsType = 43;
                                break valueSwitch;
                            }
                            TimestampValue timestamp = value.getTimestamp(sqlType, exceptions);
                            this.value = getDataInstance(13);
                            this.value.setTimestamp(timestamp);
                            actualLength = 8;
                            length = 8;
                            tdsTypeIndex = 5;
                            tdsType = 111;
                            break valueSwitch;
                        }
                        catch (Exception e) {
                            break;
                        }
                    case 99:
                        tdsTypeIndex = 9;
                        length = maxNTextLength;
                        tdsType = 99;
                        break valueSwitch;
                    default:
                        break;
                    }
                    // With rawTimestamp set, sizing is by character count. Up to 4000 characters
                    // uses nvarchar(4000) (index 7); more uses nvarchar(max), or ntext below TDS
                    // version 3.
                    if (rawTimestamp) {
                        if (actualLength > 4000) {
                            if (this.tdsVersion < 3) {
                                tdsTypeIndex = 9;
                                length = maxNTextLength;
                                tdsType = 99;
                                break;
                            }
                            tdsTypeIndex = 152;
                            tdsType = -25;
                            length = 65535;
                            break;
                        }
                        tdsTypeIndex = 7;
                        length = 8000;
                        tdsType = -25;
                        break;
                    }
                    // Non-Unicode text of 1 to 8000 characters is encoded now, so actualLength
                    // becomes the byte count and the holder becomes a byte array (kind 2). A
                    // 3000-character string that encodes to 9000 bytes therefore moves to
                    // varchar(max). Empty strings and strings over 8000 characters stay as text,
                    // and an encoding failure is ignored, leaving the character count in place.
                    try {
                        if (actualLength > 0 && actualLength <= 8000) {
                            byte[] bytes;
                            if (transliterator != null) {
                                bytes = transliterator.encode(this.value.getStringNoConvert());
                            }
                            else {
                                bytes = this.connection.charsetConverter.encode(this.value.getStringNoConvert());
                            }
                            actualLength = bytes.length;
                            this.value = getDataInstance(2);
                            this.value.setBytes(bytes);
                        }
                    }
                    catch (UtilException ignored) {
                    }
                    if (actualLength > 8000) {
                        if (this.tdsVersion < 3) {
                            tdsTypeIndex = 8;
                            length = maxTextLength;
                            tdsType = 35;
                            break;
                        }
                        tdsTypeIndex = 151;
                        tdsType = -89;
                        length = 65535;
                        break;
                    }
                    tdsTypeIndex = 6;
                    length = 8000;
                    tdsType = -89;
                    break;
                }
                }
            }
            else if (nullable && isNull) {
                this.value = getDataInstance(10);
                this.value.setNull(10);
                actualLength = -1;
                if (rawTimestamp) {
                    if (length == 65535) {
                        tdsTypeIndex = 152;
                        tdsType = -25;
                    }
                    else {
                        tdsTypeIndex = 7;
                        tdsType = -25;
                        length = 8000;
                    }
                }
                else if (length == 65535) {
                    tdsTypeIndex = 151;
                    tdsType = -89;
                }
                else {
                    tdsTypeIndex = 6;
                    tdsType = -89;
                    length = 8000;
                }
            }
            else {
                this.value = getDataInstance(10);
                this.value.setNull(10);
            }
            break;

        case -7:
        case 16:
            // Bit goes out as tdsType 104 with length 1. For NULL, actualLength 0 makes
            // writeParameter emit a single zero length byte instead of a value.
            this.value = getDataInstance(9);
            if (nullable && !isNull) {
                this.value.setBoolean(value.getBoolean(exceptions));
                actualLength = 1;
            }
            else {
                this.value.setNull(9);
                actualLength = 0;
            }
            tdsTypeIndex = BIT_INDEX;
            length = 1;
            tdsType = 104;
            break;

        case -6: // 1 byte, unsigned int
            this.value = getDataInstance(3);
            if (nullable && !isNull) {
                short shortValue = value.getShort(exceptions);
                // Values outside 0 to 255 raise error 6024 before they are stored, instead of
                // being cut down to one byte on the wire.
                if (shortValue < 0 || shortValue > 255) {
                    throw exceptions.getException(6024);
                }
                this.value.setShort(shortValue);
                actualLength = 1;
            }
            else {
                this.value.setNull(3);
                actualLength = 0;
            }
            tdsTypeIndex = TINYINT_INDEX;
            length = 1;
            tdsType = 38;
            break;

        case -5:
            // Below TDS version 2 a long travels as varchar text; for example, 1234567890123
            // becomes the 13-character string "1234567890123". Later versions use tdsType 38 with
            // 8 bytes, which writeParameter writes as a long.
            if (this.tdsVersion < 2) {
                // sent as a string
                this.value = getDataInstance(10);
                if (nullable && !isNull) {
                    String longAsString = String.valueOf(value.getLong(exceptions));
                    this.value.setString(longAsString);
                    actualLength = longAsString.length();
                }
                else {
                    this.value.setNull(10);
                    actualLength = -1;
                }
                tdsTypeIndex = VARCHAR_INDEX;
                length = 8000;
                tdsType = -89;
                break;
            }
            this.value = getDataInstance(5);
            if (nullable && !isNull) {
                this.value.setLongValue(value.getLong(exceptions));
                actualLength = 8;
            }
            else {
                this.value.setNull(5);
                actualLength = 0;
            }
            tdsTypeIndex = BIGINT_INDEX;
            tdsType = 38;
            length = 8;
            break;

        case -4:
        case -3:
        case -2:
        case 2004: {
            boolean hinted = false;
            // Output binary parameters default to varbinary(8000) (index 10). Only a
            // VARBINARY(MAX) hint in modes 1, 2 or 5 selects index 150 and sets hinted, which
            // stops input values from changing that choice below.
            if (isOutput) {
                if (sqlTypeHint != null && sqlTypeHint.toUpperCase().equals("VARBINARY(MAX)") && (mode == 1 || mode == 2 || mode == 5)) {
                    tdsTypeIndex = 150;
                    tdsType = -91;
                    length = 65535;
                    hinted = true;
                }
                else {
                    tdsTypeIndex = 10;
                    tdsType = -91;
                    length = 8000;
                }
                actualLength = -1;
            }
            if (nullable && !isNull) {
                switch (value.getType()) {
                case 14:
                case 15:
                    if (value.getType() == 14) {
                        this.value = getDataInstance(14);
                        this.value.setBinaryStream((BinaryStreamValue2) value.getObject());
                    }
                    else {
                        this.value = getDataInstance(15);
                        this.value.setAsciiStream((BinaryStreamValue2) value.getObject());
                    }
                    // Sizing uses the stream's declared length. More than 8000 bytes goes to
                    // varbinary(max) (index 150), or to image (index 11) below TDS version 3;
                    // anything else stays varbinary(8000).
                    if (!hinted) {
                        actualLength = (int) ((BinaryStreamValue2) value.getObject()).getLength();
                        if (actualLength > 8000) {
                            if (this.tdsVersion < 3) {
                                tdsTypeIndex = 11;
                                tdsType = 34;
                                length = maxImageLength;
                            }
                            else {
                                tdsTypeIndex = 150;
                                tdsType = -91;
                                length = 65535;
                            }
                        }
                        else {
                            tdsTypeIndex = 10;
                            tdsType = -91;
                            length = 8000;
                        }
                    }
                    break;
                case 16:
                case 17:
                    Checks.check("Unexpected input stream.", false);
                    break;
                case 18:
                    Checks.check("Unexpected input stream.", false);
                    break;
                case 19: {
                    // Blob values are always declared varbinary(max), or image below TDS version
                    // 3, whatever their length. The holder keeps the Blob's binary stream rather
                    // than copying its bytes.
                    Blob blob = value.getBlob((BaseConnection) null, (BaseExceptions) null);
                    long blobLength = blob.length();
                    if (blobLength > maxImageLength) {
                    }
                    actualLength = (int) blobLength;
                    this.value = getDataInstance(14);
                    this.value.setBinaryStream(blob.getBinaryStream());
                    if (!hinted) {
                        if (this.tdsVersion < 3) {
                            tdsTypeIndex = 11;
                            tdsType = 34;
                            length = maxImageLength;
                        }
                        else {
                            tdsTypeIndex = 150;
                            tdsType = -91;
                            length = 65535;
                        }
                    }
                    break;
                }
                default: {
                    // Other kinds are materialised as a byte array, so actualLength is the exact
                    // byte count. For example, 9000 bytes on TDS version 3 give index 150 with
                    // length 65535.
                    byte[] bytes = value.getBytes(-1, exceptions);
                    this.value = getDataInstance(2);
                    this.value.setBytes(bytes);
                    actualLength = bytes.length;
                    if (!hinted) {
                        if (actualLength > 8000) {
                            if (this.tdsVersion < 3) {
                                tdsTypeIndex = 11;
                                tdsType = 34;
                                length = maxImageLength;
                            }
                            else {
                                tdsTypeIndex = 150;
                                tdsType = -91;
                                length = 65535;
                            }
                        }
                        else {
                            tdsTypeIndex = 10;
                            tdsType = -91;
                            length = 8000;
                        }
                    }
                    break;
                }
                }
                break;
            }
            // A NULL input keeps a hinted max type. An unhinted one is declared varbinary(8000)
            // with actualLength -1. With no input value, the choice made in the output block
            // stands.
            if (nullable && isNull) {
                this.value = getDataInstance(2);
                this.value.setNull(2);
                if (!hinted) {
                    tdsTypeIndex = 10;
                    tdsType = -91;
                    length = 8000;
                    actualLength = -1;
                }
                break;
            }
            this.value = getDataInstance(2);
            this.value.setNull(2);
            break;
        }

        case 2:
        case 3:
            // actualLength 17 is what writeParameter emits as the length byte: one sign byte plus
            // a 16-byte magnitude. The scale is the larger of the requested scale and the value's
            // own, so 1.5 with requested scale 3 is rescaled to 1.500 and declared with scale 3.
            this.value = getDataInstance(8);
            if (nullable && !isNull) {
                actualLength = 17;
                this.value.setBigDecimal(value.getBigDecimal(exceptions));
                int valueScale = value.getBigDecimal(exceptions).scale();
                if (lengthOrScale > valueScale) {
                    this.scale = lengthOrScale;
                    this.value.setBigDecimal(value.getBigDecimal(exceptions).setScale(this.scale));
                }
                else {
                    this.scale = valueScale;
                }
            }
            else {
                // For NULL the requested scale is used, or the connection's defaultScale when the
                // requested one is negative. A scale above 38 is clamped to 38 when precision is
                // 38 and to 28 otherwise.
                this.value.setNull(8);
                actualLength = 0;
                if (lengthOrScale < 0) {
                    this.scale = sicImpl.defaultScale;
                }
                else {
                    this.scale = lengthOrScale;
                }
                if (this.scale > 38) {
                    if (precision == 38) {
                        this.scale = 38;
                    }
                    else {
                        this.scale = 28;
                    }
                }
            }

            // Only a non-NULL value can still be above 38 here, and it raises error 7013 carrying
            // the value's text.
            if (this.scale > 38) {
                String[] errValues = {value.getBigDecimal(exceptions).toString()};
                throw exceptions.getException(7013, errValues);
            }

            // Precision 28 picks the (28, s) block of typeNames, and any other precision picks the
            // (38, s) block. The scale is added as an offset, so code 2 with precision 28 and
            // scale 4 gives 82 + 4 = 86, "numeric(28,4)".
            if (sqlType == 2) {
                tdsType = 108;
                tdsTypeIndex = precision == 28 ? NUMERIC_28_0_INDEX : NUMERIC_38_0_INDEX;
            }
            else {
                tdsType = 106;
                tdsTypeIndex = precision == 28 ? DECIMAL_28_0_INDEX : DECIMAL_38_0_INDEX;
            }
            tdsTypeIndex += this.scale;
            length = 17;
            break;

        case 4:
            this.value = getDataInstance(4);
            if (nullable && !isNull) {
                // Integers use tdsType 38 with 4 bytes. writeParameter reads the integer width
                // back from actualLength, so 4 here means writeInt.
                this.value.setIntValue(value.getInteger(exceptions));
                actualLength = 4;
            }
            else {
                this.value.setNull(4);
                actualLength = 0;
            }
            tdsTypeIndex = INT_INDEX;
            length = 4;
            tdsType = 38;
            break;

        case 5:
            this.value = getDataInstance(3);
            if (nullable && !isNull) {
                // Small integers share tdsType 38 but with width 2, which writeParameter emits
                // with writeShort.
                this.value.setShort(value.getShort(exceptions));
                actualLength = 2;
            }
            else {
                this.value.setNull(3);
                actualLength = 0;
            }
            tdsTypeIndex = SMALLINT_INDEX;
            length = 2;
            tdsType = 38;
            break;

        case 6:
        case 8:
            // Both codes go out as 8-byte floats (tdsType 109, index 13), while code 7 below uses
            // the same tdsType with 4 bytes. writeParameter chooses writeFloat or writeDouble by
            // actualLength.
            this.value = getDataInstance(7);
            if (nullable && !isNull) {
                this.value.setDouble(value.getDouble(exceptions));
                actualLength = 8;
            }
            else {
                this.value.setNull(7);
                actualLength = 0;
            }
            tdsTypeIndex = FLOAT_INDEX;
            length = 8;
            tdsType = 109;
            break;

        case 7:
            this.value = getDataInstance(6);
            if (nullable && !isNull) {
                this.value.setFloatValue(value.getFloat(exceptions));
                actualLength = 4;
            }
            else {
                this.value.setNull(6);
                actualLength = 0;
            }
            tdsTypeIndex = REAL_INDEX;
            length = 4;
            tdsType = 109;
            break;

        case 91:
        case 92:
        case 93:
            // From TDS version 4 up, temporal values use native types. A matching type code wins.
            // Otherwise dateTimeInputType 1 forces datetime and 2 forces datetimeoffset; failing
            // both, code 91 gives date, 92 gives time, and anything else gives datetimeoffset.
            if (this.tdsVersion > 3) {
                if (nullable && !isNull) {
                    switch (type) {
                    case 40:
                        tdsTypeIndex = 154;
                        tdsType = 40;
                        break;
                    case 41:
                        tdsTypeIndex = 155;
                        tdsType = 41;
                        break;
                    case 42:
                        tdsTypeIndex = 156;
                        tdsType = 42;
                        break;
                    case 43:
                        tdsTypeIndex = 157;
                        tdsType = 43;
                        break;
                    case 111:
                        tdsTypeIndex = 5;
                        tdsType = 111;
                        break;
                    default:
                        if (sicImpl.dateTimeInputType == 1) {
                            tdsTypeIndex = 5;
                            tdsType = 111;
                            break;
                        }
                        if (sicImpl.dateTimeInputType == 2) {
                            tdsTypeIndex = 157;
                            tdsType = 43;
                            break;
                        }
                        if (sqlType == 91) {
                            tdsTypeIndex = 154;
                            tdsType = 40;
                            break;
                        }
                        if (sqlType == 92) {
                            tdsTypeIndex = 155;
                            tdsType = 41;
                            break;
                        }
                        tdsTypeIndex = 157;
                        tdsType = 43;
                        break;
                    }
                    // The byte length follows the chosen type: 3 for date, PADDING_SIZES[scale]
                    // for time, 3 more for datetime2, 5 more for datetimeoffset, and a fixed 8 for
                    // datetime. The scale is the timestamp's own fractional digit count.
                    try {
                        TimestampValue timestamp = value.getTimestamp(sqlType, exceptions);
                        this.value = getDataInstance(13);
                        this.value.setTimestamp(timestamp);
                        this.scale = TdsDateTimeCodec.countFractionDigits(timestamp);
                        if (tdsType == 40) {
                            actualLength = 3;
                        }
                        else if (tdsType == 41) {
                            actualLength = TdsConstants.PADDING_SIZES[this.scale];
                        }
                        else if (tdsType == 42) {
                            actualLength = 3 + TdsConstants.PADDING_SIZES[this.scale];
                        }
                        else if (tdsType == 43) {
                            actualLength = 5 + TdsConstants.PADDING_SIZES[this.scale];
                        }
                        else {
                            actualLength = 8;
                            length = 8;
                        }
                    }
                    catch (Exception e) {
                        // If the value cannot become a timestamp, its text is tried as a
                        // datetimeoffset by reading a scale from it. If that also fails,
                        // actualLength -1 and the type code choose a character type, with
                        // rawTimestamp deciding between nvarchar and varchar.
                        String valueAsString = value.getString(-1, exceptions);
                        this.value = getDataInstance(10);
                        this.value.setString(valueAsString);
                        try {
                            this.scale = TdsDateTimeCodec.getScaleFromString(valueAsString);
                            tdsTypeIndex = 157;
                            tdsType = 43;
                            actualLength = 5 + TdsConstants.PADDING_SIZES[this.scale];
                        }
                        catch (Exception e2) {
                            actualLength = -1;
                            switch (type) {
                            case -25:
                            case -17:
                                if (length == 65535) {
                                    tdsTypeIndex = 152;
                                    tdsType = -25;
                                    break;
                                }
                                tdsTypeIndex = 7;
                                length = 8000;
                                tdsType = -25;
                                break;
                            case 35:
                                tdsTypeIndex = 8;
                                length = maxTextLength;
                                tdsType = 35;
                                break;
                            case 39:
                            case 47:
                                if (length == 65535) {
                                    tdsTypeIndex = 151;
                                    tdsType = -89;
                                    break;
                                }
                                tdsTypeIndex = 6;
                                length = 8000;
                                tdsType = -89;
                                break;
                            case 99:
                                tdsTypeIndex = 9;
                                length = maxNTextLength;
                                tdsType = 99;
                                break;
                            default:
                                if (rawTimestamp) {
                                    tdsTypeIndex = 7;
                                    length = 8000;
                                    tdsType = -25;
                                    break;
                                }
                                tdsTypeIndex = 6;
                                length = 8000;
                                tdsType = -89;
                                break;
                            }
                        }
                    }
                    // Range checks run only when a timestamp holder was kept. Datetime gets the
                    // year check; datetime2, date and datetimeoffset get the milliseconds check;
                    // time gets neither.
                    if (this.value.getType() != 13) {
                        break;
                    }
                    if (tdsType == 111) {
                        TdsDateTimeCodec.checkYearRange(exceptions, value.getTimestamp(sqlType, exceptions));
                        break;
                    }
                    if (tdsType != 42 && tdsType != 40 && tdsType != 43) {
                        break;
                    }
                    TdsDateTimeCodec.checkMillisRange(exceptions, value.getTimestamp(sqlType, exceptions));
                    break;
                }
                // NULL temporal values carry scale 7 and actualLength 0. A hint picks the type
                // directly, and any hint other than DATE, TIME, DATETIME2, DATETIME or
                // SMALLDATETIME yields datetimeoffset. Without a hint, dateTimeNullInputType
                // decides the same way dateTimeInputType does for values.
                this.value = getDataInstance(13);
                this.value.setNull();
                actualLength = 0;
                this.scale = 7;
                if (sqlTypeHint != null) {
                    sqlTypeHint = sqlTypeHint.toUpperCase();
                    if (sqlTypeHint.equals("DATE")) {
                        tdsTypeIndex = 154;
                        tdsType = 40;
                        break;
                    }
                    if (sqlTypeHint.equals("TIME")) {
                        tdsTypeIndex = 155;
                        tdsType = 41;
                        break;
                    }
                    if (sqlTypeHint.equals("DATETIME2")) {
                        tdsTypeIndex = 156;
                        tdsType = 42;
                        break;
                    }
                    if (!sqlTypeHint.equals("DATETIME") && !sqlTypeHint.equals("SMALLDATETIME")) {
                        tdsTypeIndex = 157;
                        tdsType = 43;
                        break;
                    }
                    tdsTypeIndex = 5;
                    tdsType = 111;
                    length = 8;
                    break;
                }
                if (sicImpl.dateTimeNullInputType == 1) {
                    tdsTypeIndex = 5;
                    tdsType = 111;
                    length = 8;
                    break;
                }
                if (sicImpl.dateTimeNullInputType == 2) {
                    tdsTypeIndex = 157;
                    tdsType = 43;
                    break;
                }
                if (sqlType == 91) {
                    tdsTypeIndex = 154;
                    tdsType = 40;
                    break;
                }
                if (sqlType == 92) {
                    tdsTypeIndex = 155;
                    tdsType = 41;
                    break;
                }
                tdsTypeIndex = 157;
                tdsType = 43;
                break;
            }
            if (this.tdsVersion <= 3) {
                // On TDS version 3 or lower with a server of major version 10 or later, two cases
                // are declared nvarchar(4000) and usually carry the value as text: input
                // parameters, and output parameters hinted as date, time, datetime2 or
                // datetimeoffset. Values that fit datetime are switched back to datetime with 8
                // bytes below.
                if (this.connection.getServerMajorVersion() >= 10 && (!isOutput || sqlTypeHint != null && (sqlTypeHint.equalsIgnoreCase("date")
                        || sqlTypeHint.equalsIgnoreCase("time") || sqlTypeHint.equalsIgnoreCase("DATETIME2")
                        || sqlTypeHint.equalsIgnoreCase("DATETIMEOFFSET")))) {
                    // send and receive as NVARCHAR
                    tdsTypeIndex = 7;
                    length = 8000;
                    tdsType = -25;
                    if (nullable && !isNull) {
                        if (!isOutput) {
                            switch (type) {
                            case 40:
                            case 41:
                            case 42:
                            case 43:
                                this.value = getDataInstance(10);
                                this.value.setString(value.getString(-1, exceptions));
                                break;
                            case 61:
                            case 111: {
                                TimestampValue timestamp = null;
                                try {
                                    // For type codes 61 and 111, the value is converted with the
                                    // JDBC code only when browsable is true, and with -9999
                                    // otherwise; setColumnValue passes false. Success sends native
                                    // datetime and runs the year check. Failure keeps nvarchar and
                                    // sends the text.
                                    timestamp = value.getTimestamp(browsable ? sqlType : -9999, exceptions);
                                    this.value = getDataInstance(13);
                                    this.value.setTimestamp(timestamp);
                                    actualLength = 8;
                                    tdsTypeIndex = 5;
                                    length = 8;
                                    tdsType = 111;
                                }
                                catch (SQLException e) {
                                    this.value = getDataInstance(10);
                                    this.value.setString(value.getString(-1, exceptions));
                                }
                                if (tdsType == 111) {
                                    TdsDateTimeCodec.checkYearRange(exceptions, timestamp);
                                }
                                break;
                            }
                            default:
                                try {
                                    TimestampValue timestamp = value.getTimestamp(sqlType, exceptions);
                                    TdsDateTimeCodec.checkYearRange(exceptions, timestamp);
                                    // Nanos are judged by their decimal digit count. 0 has one
                                    // digit and stays datetime. 5000000 has seven, so it is sent
                                    // as text unless truncateFractionalSeconds is on, in which
                                    // case warning 7008 is recorded and datetime is used. An
                                    // SQLException from the conversion or the year check also
                                    // falls back to text.
                                    String nanos = Integer.toString(timestamp.getNanos());
                                    if (nanos.length() > 3 && sicImpl.truncateFractionalSeconds) {
                                        nanos = nanos.substring(0, 3);
                                        this.connection.connection.warnings.add(7008);
                                    }
                                    if (nanos.length() <= 3) {
                                        this.value = getDataInstance(13);
                                        this.value.setTimestamp(timestamp);
                                        actualLength = 8;
                                        tdsTypeIndex = 5;
                                        length = 8;
                                        tdsType = 111;
                                        break;
                                    }
                                    this.value = getDataInstance(10);
                                    this.value.setString(value.getString(-1, exceptions));
                                    break;
                                }
                                catch (SQLException e) {
                                    this.value = getDataInstance(10);
                                    this.value.setString(value.getString(-1, exceptions));
                                    break;
                                }
                            }
                            break;
                        }
                        // In this nvarchar mode, output parameters with a value always send the
                        // text form. A NULL value, or no input value, sends NULL with actualLength
                        // -1.
                        this.value = getDataInstance(10);
                        this.value.setString(value.getString(-1, exceptions));
                        break;
                    }
                    this.value = getDataInstance(10);
                    this.value.setNull();
                    actualLength = -1;
                    break;
                }
            }
            // The remaining cases use datetime with 8 bytes: TDS version 3 or lower outside the
            // nvarchar mode. A value that cannot become a timestamp is sent as the text from
            // getString(23, ...) and typed by the type code. The year check applies only if
            // datetime was kept.
            tdsTypeIndex = 5;
            length = 8;
            tdsType = 111;
            if (nullable && !isNull) {
                try {
                    this.value = getDataInstance(13);
                    this.value.setTimestamp(value.getTimestamp(sqlType, exceptions));
                    actualLength = 8;
                }
                catch (SQLException e) {
                    // use the string and let the server do the conversion
                    this.value = getDataInstance(10);
                    this.value.setString(value.getString(23, exceptions));
                    actualLength = -1;
                    switch (type) {
                    case -25:
                    case -17:
                        if (length == 65535) {
                            tdsTypeIndex = 152;
                            tdsType = -25;
                            break;
                        }
                        tdsTypeIndex = 7;
                        length = 8000;
                        tdsType = -25;
                        break;
                    case 35:
                        tdsTypeIndex = 8;
                        length = maxTextLength;
                        tdsType = 35;
                        break;
                    case 39:
                    case 47:
                        if (length == 65535) {
                            tdsTypeIndex = 151;
                            tdsType = -89;
                            break;
                        }
                        tdsTypeIndex = 6;
                        length = 8000;
                        tdsType = -89;
                        break;
                    case 99:
                        tdsTypeIndex = 9;
                        length = maxNTextLength;
                        tdsType = 99;
                        break;
                    default:
                        if (rawTimestamp) {
                            tdsTypeIndex = 7;
                            length = 8000;
                            tdsType = -25;
                            break;
                        }
                        tdsTypeIndex = 6;
                        length = 8000;
                        tdsType = -89;
                        break;
                    }
                }
                if (tdsType == 111) {
                    TdsDateTimeCodec.checkYearRange(exceptions, value.getTimestamp(sqlType, exceptions));
                }
                break;
            }
            this.value = getDataInstance(13);
            this.value.setNull();
            actualLength = 0;
            break;

        default:
            // Any other JDBC type code is unsupported and raises error 6022.
            throw exceptions.getException(6022);
        }
    }

    /**
     * Writes the parameter (name, status, type info and value) to the packet.
     */
    final void writeParameter(PacketWriter p) throws UtilException, SQLException {
        // Writes in a fixed order: name, status byte (1 for output), type byte, declared length,
        // precision and scale where the type has them, then the raw buffer bytes for character
        // types, then the value or a NULL marker. Everything comes from fields set by an earlier
        // setValue, setColumnValue or setOutputAttributes call.
        writeParamName(p);
        int status = 0;
        if (isOutput) {
            status |= 1;
        }
        p.writeByte(status);
        byte[] encodedBytes = null;
        // A non-max varchar still held as a string is encoded before the type info is written,
        // because the byte count may pass 8000 and move the declaration to varchar(max) or text.
        // For example, 5000 characters that encode to 10000 bytes switch length to 65535 before
        // writeLength runs. An encoding failure leaves the earlier lengths and encodedBytes null.
        if (tdsType == -89 && value != null && value.getType() == 10 && length != 65535) {
            try {
                if (actualLength > 0) {
                    int[] encodedLength = new int[1];
                    if (transliterator != null) {
                        encodedBytes = transliterator.encode(value.getStringNoConvert(), encodedLength);
                    }
                    else {
                        encodedBytes = connection.charsetConverter.encode(value.getStringNoConvert(), encodedLength);
                    }
                    actualLength = encodedLength[0];
                    if (actualLength > 8000) {
                        if (tdsVersion < 3) {
                            tdsTypeIndex = 8;
                            length = maxTextLength;
                            tdsType = 35;
                        }
                        else {
                            tdsTypeIndex = 151;
                            length = 65535;
                            tdsType = -89;
                        }
                    }
                }
            }
            catch (UtilException ignored) {
            }
        }
        p.writeByte(tdsType);
        writeLength(p, length);
        // Decimal and numeric declare precision and then scale. Time, datetime2 and datetimeoffset
        // declare only scale, and date declares nothing beyond its type byte.
        if (tdsType == 106 || tdsType == 108) {
            p.writeByte(precision);
            p.writeByte(scale);
        }
        if (tdsType == 42 || tdsType == 41 || tdsType == 43) {
            p.writeByte(scale);
        }
        // On TDS version 2 and later, the connection's raw buffer bytes follow the declaration of
        // every character tdsType, including -81, -17 and 35.
        if (connection.getTdsVersion() >= 2 && (tdsType == -81 || tdsType == -89 || tdsType == 35 || tdsType == -17
                || tdsType == -25 || tdsType == 99)) {
            p.writeBytes(connection.getRawBuffer());
        }
        // Value bodies use four forms. (max) types use PLP through writePlpBody. Short-length
        // types write a 2-byte length; text, image and ntext write a 4-byte length. The nullable
        // fixed-width families write a 1-byte length before their bytes.
        if (hasNonNullValue()) {
            switch (tdsType) {
            case -91:
            case -83:
                // Binary streams are copied using their declared stream length rather than being
                // buffered first. Byte arrays use actualLength.
                if (length == 65535) {
                    if (value.getType() == 14) {
                        p.writePlpBody(value.getBinaryStreamNoConvert(), getStreamLength(value.getBinaryStreamNoConvert()), false);
                        break;
                    }
                    p.writePlpBody(value.getBytesNoConvert(), actualLength, false);
                    break;
                }
                if (value.getType() == 14) {
                    p.writeStream(value.getBinaryStreamNoConvert(), getStreamLength(value.getBinaryStreamNoConvert()));
                    break;
                }
                // Short binary values write the 2-byte actualLength and then the whole byte array.
                p.writeShort(actualLength);
                p.writeBytes(value.getBytesNoConvert());
                break;
            case -89:
                if (length == 65535) {
                    // For varchar(max), pre-encoded bytes or a byte holder go out as one PLP body
                    // of actualLength bytes. Strings and streams are encoded while being written,
                    // and strings pass -1 as their length.
                    if (encodedBytes != null) {
                        p.writePlpBody(encodedBytes, actualLength, false);
                        break;
                    }
                    if (value.getType() == 2) {
                        p.writePlpBody(value.getBytesNoConvert(), actualLength, false);
                        break;
                    }
                    // Text still held as characters is encoded during the write. The writer's
                    // charConverter is switched to the parameter's transliterator or the
                    // connection charset, then put back to the connection's UCS-2 converter so it
                    // does not carry over to later writes.
                    if (transliterator != null) {
                        p.charConverter = transliterator;
                    }
                    else {
                        p.charConverter = connection.charsetConverter;
                    }
                    if (value.getType() == 10) {
                        p.writePlpBody(value.getStringNoConvert(), -1, true);
                    }
                    else if (value.getType() == 18) {
                        p.writePlpBody(value.getCharacterStreamValue(), getReaderLength(value.getCharacterStreamValue()), true);
                    }
                    else {
                        p.writePlpBody(value.getAsciiStreamValue(), getStreamLength(value.getAsciiStreamValue()), true);
                    }
                    p.charConverter = connection.ucs2Converter;
                    break;
                }
                // Pre-encoded bytes are written with their byte count. A string that encoded to
                // 6000 bytes sends 6000 as its length even though it has fewer characters.
                if (encodedBytes != null) {
                    p.writeShort(actualLength);
                    p.writeBytesRange(encodedBytes, 0, actualLength);
                    break;
                }
                if (value.getType() == 2) {
                    p.writeShort(actualLength);
                    p.writeBytesRange(value.getBytesNoConvert(), 0, actualLength);
                    break;
                }
                if (transliterator != null) {
                    p.charConverter = transliterator;
                }
                else {
                    p.charConverter = connection.charsetConverter;
                }
                if (value.getType() == 10) {
                    p.writeShortLengthString(value.getStringNoConvert());
                }
                else if (value.getType() == 18) {
                    p.writeReader(value.getCharacterStreamValue(), getReaderLength(value.getCharacterStreamValue()));
                }
                else {
                    p.writeLargeStream(value.getAsciiStreamValue(), getStreamLength(value.getAsciiStreamValue()));
                }
                p.charConverter = connection.ucs2Converter;
                break;
            case -25:
                // Nvarchar values always go through the UCS-2 converter: as PLP for the max form,
                // otherwise as a short-length Unicode string or a stream with its declared length.
                if (length == 65535) {
                    p.charConverter = connection.ucs2Converter;
                    if (value.getType() == 10) {
                        p.writePlpBody(value.getStringNoConvert(), -1, true);
                        break;
                    }
                    if (value.getType() == 15) {
                        p.writePlpBody(value.getAsciiStreamValue(), getStreamLength(value.getAsciiStreamValue()), true);
                        break;
                    }
                    p.writePlpBody(value.getCharacterStreamValue(), getReaderLength(value.getCharacterStreamValue()), true);
                    break;
                }
                if (value.getType() == 10) {
                    p.writeShortLengthUnicode(value.getStringNoConvert());
                    break;
                }
                if (value.getType() == 15) {
                    p.writeLargeStream(value.getAsciiStreamValue(), getStreamLength(value.getAsciiStreamValue()));
                    break;
                }
                p.writeReader(value.getCharacterStreamValue(), getReaderLength(value.getCharacterStreamValue()));
                break;
            case -15: {
                // XML always uses PLP. ASCII streams, character streams and strings are converted
                // with UCS-2, while a binary stream is sent as raw bytes.
                p.charConverter = connection.ucs2Converter;
                if (value.getType() == 15) {
                    p.writePlpBody(value.getAsciiStreamValue(), getStreamLength(value.getAsciiStreamValue()), true);
                    break;
                }
                if (value.getType() == 14) {
                    p.writePlpBody(value.getBinaryStreamNoConvert(), getStreamLength(value.getBinaryStreamNoConvert()), false);
                    break;
                }
                if (value.getType() == 18) {
                    p.writePlpBody(value.getCharacterStreamValue(), getReaderLength(value.getCharacterStreamValue()), true);
                    break;
                }
                String stringNoConvert = value.getStringNoConvert();
                p.writePlpBody(stringNoConvert, stringNoConvert.length(), true);
                break;
            }
            case 34:
                // Image values carry a 4-byte length. Streams use writeStreamIntLength with their
                // declared length, and arrays use actualLength.
                if (value.getType() == 14) {
                    p.writeStreamIntLength(value.getBinaryStreamNoConvert(), getStreamLength(value.getBinaryStreamNoConvert()));
                    break;
                }
                p.writeInt(actualLength);
                p.writeBytes(value.getBytesNoConvert());
                break;
            case 35:
                // Text follows the short varchar logic above but with 4-byte lengths: pre-encoded
                // bytes and byte holders are written directly, and other holders are encoded with
                // the parameter's converter.
                if (encodedBytes != null) {
                    p.writeInt(actualLength);
                    p.writeBytesRange(encodedBytes, 0, actualLength);
                    break;
                }
                if (value.getType() == 2) {
                    p.writeInt(actualLength);
                    p.writeBytesRange(value.getBytesNoConvert(), 0, actualLength);
                    break;
                }
                if (transliterator != null) {
                    p.charConverter = transliterator;
                }
                else {
                    p.charConverter = connection.charsetConverter;
                }
                if (value.getType() == 10) {
                    p.writeIntLengthString(value.getStringNoConvert());
                }
                else if (value.getType() == 18) {
                    p.writeReaderIntLength(value.getCharacterStreamValue(), getReaderLength(value.getCharacterStreamValue()));
                }
                else {
                    p.writeLargeStreamIntLength(value.getAsciiStreamValue(), getStreamLength(value.getAsciiStreamValue()));
                }
                p.charConverter = connection.ucs2Converter;
                break;
            case 38:
                // The length byte doubles as the integer width: 1 writes the low byte, 2 a short,
                // 4 an int and 8 a long. 0 writes nothing more, and any other width fails
                // Checks.check.
                p.writeByte(actualLength);
                if (actualLength == 1) {
                    p.writeByte((byte) value.getShortValue());
                    break;
                }
                if (actualLength == 2) {
                    p.writeShort(value.getShortValue());
                    break;
                }
                if (actualLength == 4) {
                    p.writeInt(value.getIntValue());
                    break;
                }
                if (actualLength == 8) {
                    p.writeLong(value.getLongValue());
                    break;
                }
                Checks.check("Unexpected TDS_INTN actualLength defined", actualLength == 0);
                break;
            case 40: {
                // Date is a fixed 3-byte day count. Time, datetime2 and datetimeoffset buffers are
                // sized by actualLength, which resolveTdsType derived from the scale.
                byte[] dateBytes = new byte[3];
                TdsDateTimeCodec.writeDays(value.getTimestampNoConvert(), false, dateBytes);
                p.writeByte(3);
                p.writeBytes(dateBytes);
                break;
            }
            case 41: {
                byte[] timeBytes = new byte[actualLength];
                TdsDateTimeCodec.writeTime(value.getTimestampNoConvert(), scale, actualLength, false, timeBytes);
                p.writeByte(actualLength);
                p.writeBytes(timeBytes);
                break;
            }
            case 42: {
                byte[] dateTimeBytes = new byte[actualLength];
                TdsDateTimeCodec.writeTimeThenDate(value.getTimestampNoConvert(), scale, actualLength, dateTimeBytes);
                p.writeByte(actualLength);
                p.writeBytes(dateTimeBytes);
                break;
            }
            case 43: {
                byte[] offsetBytes = new byte[actualLength];
                // Datetimeoffset is encoded from the value's text, so a string holder carrying the
                // original offset is all that is needed here.
                TdsDateTimeCodec.writeTimeWithOffset(value.getString(-1, exceptions), scale, actualLength, offsetBytes);
                p.writeByte(actualLength);
                p.writeBytes(offsetBytes);
                break;
            }
            case 48:
                // Fixed-width types 48, 52, 56, 62 and 127 carry no length byte. They write the
                // value at 1, 2, 4, 8 and 8 bytes respectively.
                p.writeByte(value.getByte(exceptions));
                break;
            case 52:
                p.writeShort(value.getShortValue());
                break;
            case 56:
                p.writeInt(value.getIntValue());
                break;
            case 62:
                p.writeDouble(value.getDoubleValue());
                break;
            case 99:
                if (value.getType() == 10) {
                    p.writeIntLengthUnicode(value.getStringNoConvert());
                    break;
                }
                if (value.getType() == 15) {
                    p.writeLargeStreamIntLength(value.getAsciiStreamValue(), getStreamLength(value.getAsciiStreamValue()));
                    break;
                }
                p.writeReaderIntLength(value.getCharacterStreamValue(), getReaderLength(value.getCharacterStreamValue()));
                break;
            case 104:
                // Bit always writes a length byte of 1 followed by 1 or 0.
                p.writeByte(1);
                p.writeByte(value.getBooleanValue() ? 1 : 0);
                break;
            case 106:
            case 108: {
                // Writes a length byte of 17, a sign byte (0 for negative, 1 otherwise), then the
                // unscaled magnitude reversed to little endian and zero-padded to 16 bytes. For
                // -12.34 the unscaled 1234 is 0x04D2, so the output is 17, 0, D2, 04 and fourteen
                // zeros. A magnitude needing more than 16 bytes raises 7013.
                BigDecimal decimal = value.getBigDecimalNoConvert();
                p.writeByte(actualLength);
                p.writeByte(decimal.signum() == -1 ? 0 : 1);
                BigDecimal absolute = decimal.abs();
                // unscaled magnitude, little endian, padded to 16 bytes
                byte[] magnitude = absolute.movePointRight(absolute.scale()).toBigInteger().toByteArray();
                ByteUtil.reverse(magnitude);
                if (magnitude.length > 16) {
                    String[] errValues = {decimal.toString()};
                    throw exceptions.getException(7013, errValues);
                }
                byte[] padded = ByteUtil.newArray(16, 0);
                System.arraycopy(magnitude, 0, padded, 0, magnitude.length);
                p.writeBytes(padded);
                break;
            }
            case 109:
                p.writeByte(actualLength);
                if (actualLength == 4) {
                    p.writeFloat(value.getFloatValue());
                    break;
                }
                if (actualLength == 8) {
                    p.writeDouble(value.getDoubleValue());
                    break;
                }
                Checks.check("Unexpected TDS_FLTN actualLength defined", false);
                break;
            case 111: {
                // Datetime is 8 bytes: the day count and then the tick count from toDaysAndTicks,
                // each written as an int.
                int[] dateTimeParts = TdsDateTimeCodec.toDaysAndTicks(value.getTimestampNoConvert());
                p.writeByte(actualLength);
                p.writeInt(dateTimeParts[0]);
                p.writeInt(dateTimeParts[1]);
                break;
            }
            case 127:
                p.writeLong(value.getLongValue());
                break;
            default:
                Checks.check("Unexpected tdsType", false);
                break;
            }
        }
        else if (length == 65535 && (tdsType == -89 || tdsType == -25 || tdsType == -91) || tdsType == -15) {
            // PLP null
            p.writeLong(-1L);
        }
        else if (tdsType != 42 && tdsType != 40 && tdsType != 41 && tdsType != 43) {
            // Other NULLs write actualLength in the type's own length width. -1 becomes 0xFFFF for
            // the short-length types, and 0 becomes one byte for the nullable fixed families. The
            // date and time types write their single length byte in the branch below.
            writeLength(p, actualLength);
        }
        else {
            p.writeByte(actualLength);
        }
    }

    private void writeLength(PacketWriter p, int len) throws UtilException {
        // The width of the length field depends on tdsType. The short-length binary and character
        // types use 2 bytes; text, image and ntext use 4. The nullable fixed families use 1,
        // temporal and fixed-width types use none, and xml writes a single zero byte. An unknown
        // tdsType fails Checks.check.
        switch (tdsType) {
        case -91:
        case -89:
        case -83:
            p.writeShort(len);
            break;
        case -25:
            p.writeShort(len);
            break;
        case -15:
            p.writeByte(0);
            break;
        case 34:
        case 35:
            p.writeInt(len);
            break;
        case 38:
        case 104:
        case 106:
        case 108:
        case 109:
        case 111:
            p.writeByte(len);
            break;
        case 40:
        case 41:
        case 42:
        case 43:
        case 48:
        case 50:
        case 52:
        case 56:
        case 61:
        case 62:
        case 127:
            break;
        case 99:
            p.writeInt(len);
            break;
        default:
            Checks.check("Unexpected tdsType", false);
            break;
        }
    }

    final boolean isTypeIndexChanged() {
        // True when tdsTypeIndex differs from the snapshot taken by the last saveTypeIndex,
        // meaning the declaration taken from typeNames would change. Before any save the snapshot
        // is 0, so every index except bit reports a change.
        if (lastTdsTypeIndex != tdsTypeIndex) {
            return true;
        }
        return false;
    }

    final void saveTypeIndex() {
        lastTdsTypeIndex = tdsTypeIndex;
    }

    private int getStreamLength(InputStream binaryStream) throws SQLException {
        // Every stream held here must be a BinaryStreamValue2, or the cast fails with
        // ClassCastException. The declared long length is narrowed to int.
        return (int) ((BinaryStreamValue2) binaryStream).getLength();
    }

    private int getReaderLength(Reader charReader) throws SQLException {
        // Character streams must be LengthLimitedReader instances. The declared long length is
        // narrowed to int.
        return (int) ((LengthLimitedReader) charReader).getLength();
    }

    /**
     * Formats a numeric value without "E" notation, which is not accepted by
     * the server.
     *
     * @param value
     *                     The BigDecimal value to format
     */
    final String formatDecimal(BigDecimal value) {

        // Output of plain toString is returned as it is when it has no 'E'. Otherwise the digits
        // are rebuilt: a negative scale is first removed (1E+3 becomes 1000, returned from the
        // scale-0 branch), and for a positive scale the point goes offset = digit count - scale
        // positions from the left.
        String str = value.toString();
        if (str.indexOf('E') == -1) {
            return str;
        }
        if (value.scale() < 0) {
            value = value.setScale(0);
        }
        if (value.scale() == 0) {
            return value.unscaledValue().toString();
        }
        String unscaled = value.unscaledValue().abs().toString();
        int signum = value.signum();
        int offset = unscaled.length() - value.scale();
        if (offset == 0) {
            return (signum < 0 ? "-0." : "0.") + unscaled;
        }
        if (offset > 0) {
            decimalBuffer.setLength(0);
            decimalBuffer.append(unscaled);
            decimalBuffer.insert(offset, '.');
            if (signum < 0) {
                decimalBuffer.insert(0, '-');
            }
            return decimalBuffer.toString();
        }
        // When the point falls left of every digit, -offset zeros follow "0.". For example,
        // 1.23E-7 has unscaled 123 and scale 9, so offset is -6 and the result is 0.000000123.
        decimalBuffer.setLength(0);
        decimalBuffer.ensureCapacity(3 - offset + unscaled.length());
        decimalBuffer.append((signum < 0 ? "-0." : "0."));
        for (int i = 0; i < -offset; i++) {
            decimalBuffer.append('0');
        }
        decimalBuffer.append(unscaled);
        return decimalBuffer.toString();
    }

    /**
     * Creates a new data holder for the type, reusing the current one if
     * possible.
     */
    private BaseData getDataInstance(int type) {
        // The current holder is reused only when its kind matches, so the setter call that follows
        // overwrites the previous value in place. Otherwise the connection creates a fresh holder
        // of the requested kind.
        if (value == null || value.getType() != type) {
            return connection.connection.implConnection.createDataInstance(type, macromedia.jdbc.sqlserverbase.ErrorCodes.DEFAULT);
        }
        return value;
    }

    public void setDeclaredScale(int declaredScale) {
        this.declaredScale = declaredScale;
    }

    public int getDeclaredScale() {
        return declaredScale;
    }

    public void setDeclaredLength(int declaredLength) {
        // Must be set before setValue when encryption is on. resolveSqlTypeName reads it to build
        // names like VARCHAR(50), and writeBaseTypeInfo writes it as a length.
        this.declaredLength = declaredLength;
    }

    public int getDeclaredLength() {
        return declaredLength;
    }

    public String getSqlTypeName() {
        return sqlTypeName;
    }

    public String getParamName() {
        return paramName;
    }

    public void setStructuredType(macromedia.jdbc.sqlserver.ce.CryptoMetadata structuredType) {
        // Attaching metadata before setValue changes name and type choices in resolveSqlTypeName.
        // toBytes and the encrypted write path read its column name and key details.
        this.structuredType = structuredType;
    }

    public macromedia.jdbc.sqlserver.ce.CryptoMetadata getStructuredType() {
        return structuredType;
    }

    private void writeStructuredTypeInfo(PacketWriter p)
            throws UtilException {
        // Writes the encryption metadata after the base type: cipher algorithm id and encryption
        // type; then database id, key id, key version and metadata version from the first column
        // encryption key entry; then the normalization rule version. Nothing is written when no
        // structured type is attached.
        if (structuredType != null) {
            p.writeByte(structuredType.getCipherAlgorithmId());
            p.writeByte(structuredType.getEncryptionType());
            p.writeInt(((macromedia.jdbc.sqlserver.ce.EncryptionKeyInfo) structuredType
                    .getCekTableEntry().getColumnEncryptionKeyValues().get(0)).getDatabaseId());
            p.writeInt(((macromedia.jdbc.sqlserver.ce.EncryptionKeyInfo) structuredType
                    .getCekTableEntry().getColumnEncryptionKeyValues().get(0)).getKeyId());
            p.writeInt(((macromedia.jdbc.sqlserver.ce.EncryptionKeyInfo) structuredType
                    .getCekTableEntry().getColumnEncryptionKeyValues().get(0)).getKeyVersion());
            p.writeBytes(((macromedia.jdbc.sqlserver.ce.EncryptionKeyInfo) structuredType
                    .getCekTableEntry().getColumnEncryptionKeyValues().get(0)).getMetadataVersion());
            p.writeByte(structuredType.getNormalizationRuleVersion());
        }
    }

    /**
     * Writes the parameter with its value encrypted, followed by the base type
     * information and the encryption metadata.
     */
    public void writeEncryptedValue(byte[] bytes, PacketWriter p) throws UtilException, SQLException {
        // An encrypted parameter is declared as type -91 with status 8, or 9 for output. It is
        // followed by the ciphertext, the plaintext base type and the encryption metadata. The
        // bytes come from toBytes, which must already have set valueLength. If encryption fails,
        // p.reset() runs before the exception is rethrown. Null bytes write a NULL body and the
        // null form of the base type.
        writeParamName(p);
        p.writeByte(isOutput ? 9 : 8);
        p.writeByte(-91);
        if (bytes != null) {
            try {
                byte[] encrypted = macromedia.jdbc.sqlserver.ce.EncryptionUtil.encrypt(bytes, structuredType, connection);
                actualLength = encrypted.length;
                writeEncryptedData(encrypted, p);
                writeBaseTypeInfo(p, false);
            }
            catch (SQLException e) {
                p.reset();
                throw e;
            }
        }
        else {
            writeEncryptedData(null, p);
            writeBaseTypeInfo(p, true);
        }
        writeStructuredTypeInfo(p);
    }

    private void writeParamName(PacketWriter p) throws UtilException {
        // Positional parameters without an explicit name send a zero length byte. Otherwise a
        // length byte holding the character count of paramName precedes the name text.
        if (!this.hasExplicitName && !useNamedParam) {
            p.writeByte(0);
        }
        else {
            p.writeByte(this.paramName.length());
            p.writeString(this.paramName);
        }
    }

    private void writeEncryptedData(byte[] value, PacketWriter p)
            throws UtilException {
        // There are three length forms. Up to 8000 bytes writes a maximum of 8000 and a 2-byte
        // actual length, so 100 bytes give 8000, 100 and then the bytes. Longer values use PLP:
        // 0xFFFF, an 8-byte total, one chunk and a terminating zero chunk. The int form with
        // maxImageLength applies only past maxNTextLength, which no byte array exceeds while that
        // field holds Integer.MAX_VALUE.
        long length = value == null ? 0L : value.length;

        boolean regularVarchar = length <= 8000L;
        boolean maxVarchar = !regularVarchar && length <= this.maxNTextLength;

        if (sqlTypeHint != null) {
            sqlTypeHint = sqlTypeHint.toUpperCase();
        }

        // hinted MAX types and long output parameters are sent as PLP
        if (regularVarchar && this.isOutput
                && sqlTypeHint != null
                && (sqlTypeHint.equals("VARCHAR(MAX)")
                        || sqlTypeHint.equals("VARBINARY(MAX)")
                        || sqlTypeHint.equals("NVARCHAR(MAX)")
                        || (sqlTypeHint.equals("NVARCHAR") || sqlTypeHint.equals("NCHAR"))
                                && declaredLength > 3900
                        || (sqlTypeHint.equals("CHAR") || sqlTypeHint.equals("VARCHAR")
                                || sqlTypeHint.equals("BINARY") || sqlTypeHint.equals("VARBINARY"))
                                && declaredLength > 7900)) {
            // The 3900 and 7900 limits test declaredLength, not the ciphertext size. A 200-byte
            // ciphertext for an output NVARCHAR declared as 4000 therefore still takes the PLP
            // form.
            regularVarchar = false;
            maxVarchar = true;
        }
        if (regularVarchar) {
            p.writeShort(8000);
        }
        else if (maxVarchar) {
            p.writeShort(-1);
        }
        else {
            p.writeInt(this.maxImageLength);
        }

        // For NULL, an output parameter in the PLP form writes a zero total and a terminating
        // chunk. Every other NULL writes a 2-byte -1.
        if (value == null) {
            if (maxVarchar && isOutput) {
                p.writeLong(length);
                p.writeInt(0);
            }
            else {
                p.writeShort(-1);
            }
        }
        else {
            if (regularVarchar) {
                p.writeShort((int) length);
            }
            else if (maxVarchar) {
                p.writeLong(length);
            }
            else {
                p.writeInt((int) length);
            }
            if (length != 0L) {
                if (maxVarchar) {
                    // chunk length
                    p.writeInt((int) length);
                }
                p.writeBytes(value);
            }

            if (maxVarchar) {
                // terminating chunk
                p.writeInt(0);
            }
        }
    }

    /**
     * Writes the type information of the unencrypted base type.
     *
     * @throws SQLException
     * @throws UtilException
     */
    private void writeBaseTypeInfo(PacketWriter p, boolean isNull)
            throws SQLException, UtilException {
        // Describes the plaintext type after the ciphertext, dispatching on the JDBC code kept by
        // resolveSqlTypeName. N types write doubled character counts, so valueLength 10 gives 20,
        // and a zero valueLength is sent as 1. The short casts of maxLobLength and maxNTextLength
        // both leave only low bits of all ones, so those lengths go out as 0xFFFF.
        switch (sqlType) {
        case -16:
        case -9:
            p.writeByte(-25);
            if (isNull) {
                if (isOutput) {
                    if (length == 65535) {
                        p.writeShort((short) maxLobLength);
                    }
                    else {
                        p.writeShort((short) (declaredLength * 2));
                    }
                }
                else {
                    p.writeShort((short) (valueLength != 0 ? valueLength * 2 : 1));
                }
            }
            else if (valueLength > 8000) {
                p.writeShort((short) maxLobLength);
            }
            else {
                writeValueLength(p);
            }
            // Character base types end with the connection's raw buffer bytes, as in
            // writeParameter.
            p.writeBytes(connection.getRawBuffer());
            break;
        case -15:
            p.writeByte(-17);
            if (isNull) {
                if (isOutput) {
                    p.writeShort((short) (declaredLength * 2));
                }
                else {
                    p.writeShort((short) (0 != valueLength ? valueLength * 2 : 1));
                }
            }
            else if (valueLength > 8000) {
                p.writeShort((short) maxLobLength);
            }
            else {
                p.writeShort((short) valueLength);
            }
            p.writeBytes(connection.getRawBuffer());
            break;
        case -7:
            p.writeByte(104);
            p.writeByte(1);
            break;
        case -6:
            p.writeByte(38);
            p.writeByte(1);
            break;
        case -5:
            p.writeByte(38);
            p.writeByte(8);
            break;
        case -4:
        case -3:
            p.writeByte(-91);
            if (isOutput) {
                if (length == 65535) {
                    p.writeShort((short) maxNTextLength);
                    break;
                }
                p.writeShort((short) declaredLength);
                break;
            }
            writeValueLength(p);
            break;
        case -2:
            p.writeByte(-83);
            if (isNull) {
                if (isOutput) {
                    p.writeShort((short) declaredLength);
                    break;
                }
                writeValueLength(p);
                break;
            }
            p.writeShort((short) valueLength);
            break;
        case -1:
        case 12:
            // tdsType 36 is set only when resolveSqlTypeName kept a uniqueidentifier with
            // encryption metadata. It is described with length 16 for a value, or with valueLength
            // (at least 1) for NULL.
            if (tdsType == 36) {
                p.writeByte(36);
                if (isNull) {
                    p.writeByte((byte) (valueLength != 0 ? valueLength : 1));
                    break;
                }
                p.writeByte(16);
                break;
            }
            // typeName chooses nvarchar (-25) or varchar (-89) for the plaintext, so typeName must
            // already be set, as setValue does, before this branch runs.
            if ("NVARCHAR(MAX)".equals(typeName.toUpperCase())) {
                p.writeByte(-25);
            }
            else {
                p.writeByte(-89);
            }
            if (isNull) {
                if (isOutput) {
                    if (length == 65535) {
                        p.writeShort((short) maxLobLength);
                    }
                    else {
                        p.writeShort((short) declaredLength);
                    }
                }
                else {
                    writeValueLength(p);
                }
            }
            else if (valueLength > 8000) {
                p.writeShort((short) maxLobLength);
            }
            else {
                writeValueLength(p);
            }
            p.writeBytes(connection.getRawBuffer());
            break;
        case 1:
            p.writeByte(-81);
            if (isNull) {
                if (isOutput) {
                    p.writeShort((short) declaredLength);
                }
                else {
                    writeValueLength(p);
                }
            }
            else {
                p.writeShort((short) valueLength);
            }
            p.writeBytes(connection.getRawBuffer());
            break;
        case 2:
        case 3:
            // tdsType 60 and 122 come from the MONEY and SMALLMONEY choices in resolveSqlTypeName
            // and, like 110, are described as type 110 with 8 or 4 bytes. Everything else is
            // described as type 108 with length 17. Its precision comes from declaredLength, or
            // from valueLength for a NULL input, and its scale from declaredScale.
            if (tdsType != 60 && tdsType != 122 && tdsType != 110) {
                p.writeByte(108);
                p.writeByte(17);
                if (isNull && !isOutput) {
                    p.writeByte((byte) (valueLength != 0 ? valueLength : declaredLength));
                }
                else {
                    p.writeByte((byte) declaredLength);
                }
                p.writeByte((byte) declaredScale);
                break;
            }
            // money types
            p.writeByte(110);
            p.writeByte((byte) (tdsType == 60 ? 8 : 4));
            break;
        case 4:
            p.writeByte(38);
            p.writeByte(4);
            break;
        case 5:
            p.writeByte(38);
            p.writeByte(2);
            break;
        case 7:
            p.writeByte(109);
            p.writeByte(4);
            break;
        case 8:
            p.writeByte(109);
            p.writeByte(8);
            break;
        case 91:
            p.writeByte(40);
            break;
        case 92:
            p.writeByte(41);
            p.writeByte(declaredScale);
            break;
        case 93:
            // Timestamp base types follow the tdsType chosen earlier: 58 is written as type 111
            // with 4 bytes, 111 with 8, and 42 or 43 with declaredScale. Any other tdsType writes
            // nothing here.
            if (tdsType == 58) {
                p.writeByte(111);
                p.writeByte(4);
                break;
            }
            if (tdsType == 111) {
                p.writeByte(111);
                p.writeByte(8);
                break;
            }
            if (tdsType == 42) {
                p.writeByte(42);
                p.writeByte(declaredScale);
                break;
            }
            if (tdsType == 43) {
                p.writeByte(43);
                p.writeByte(declaredScale);
            }
            break;
        case 2004:
            if (tdsType == -83) {
                writeTypeAndLength(p, (byte) -83);
                break;
            }
            if (tdsType == -91) {
                writeTypeAndLength(p, (byte) -91);
            }
            break;
        case 2005:
            if (tdsType == -89) {
                writeTypeAndLength(p, (byte) -89);
                p.writeBytes(connection.getRawBuffer());
            }
            break;
        case 2011:
            if (tdsType == -25) {
                p.writeByte(-25);
                p.writeShort((short) (valueLength != 0 ? valueLength * 2 : 1));
                p.writeBytes(connection.getRawBuffer());
            }
            break;
        default:
            // Any other JDBC code cannot be described as a base type and raises 7046.
            throw connection.connection.getExceptions().getException(7046);
        }
    }

    /**
     * Writes the value length as a length word.
     *
     * @param p
     *                     the PacketWriter instance being used
     * @throws UtilException
     */
    private void writeValueLength(PacketWriter p) throws UtilException {
        // Zero is sent as 1, so an empty value still declares a positive length.
        p.writeShort((short) (valueLength != 0 ? valueLength : 1));
    }

    /**
     * Writes a type byte, then the value length as a length word.
     *
     * @param p
     *                     the PacketWriter instance being used
     * @param type
     *                     the TDS type for this data
     * @throws UtilException
     */
    private void writeTypeAndLength(PacketWriter p, byte type)
            throws UtilException {
        p.writeByte(type);
        writeValueLength(p);
    }

    /**
     * Returns the plain bytes of the value, as they are to be encrypted.
     */
    public byte[] toBytes() throws SQLException {
        // Produces the plaintext to encrypt from the holder kind and the resolved tdsType, and
        // records valueLength where writeBaseTypeInfo needs it. Null bytes are returned for a NULL
        // in kinds 2 to 6, 8, 10, 13 and 18. Integer kinds are widened to an 8-byte little-endian
        // long, so short 258 gives 02 01 00 00 00 00 00 00. Float takes 4 bytes and double 8.
        byte[] bytes = null;
        int type = value.getType();
        switch (type) {
        case -999:
        case 2:
            bytes = value.getBytesNoConvert();
            if (bytes == null) {
                return bytes;
            }
            valueLength = bytes.length;
            // Byte arrays longer than maxTextLength raise 7075, which names the encrypted column
            // and the limit.
            if (maxTextLength < valueLength) {
                String[] args = {structuredType.getColumnName(), String.valueOf(maxTextLength)};
                throw connection.connection.getExceptions().getException(7075, args);
            }
            break;
        case 1:
            // The & 0xff reads the byte as unsigned, so -1 becomes 255 before it is widened to a
            // long.
            bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getByteValue() & 0xff).array();
            break;
        case 3:
            if (hasNonNullValue()) {
                bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getShortValue()).array();
            }
            break;
        case 4:
            if (hasNonNullValue()) {
                Integer integer = new Integer(value.getIntValue());
                bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(integer.longValue()).array();
            }
            break;
        case 5:
            if (hasNonNullValue()) {
                bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getLongValue()).array();
            }
            break;
        case 6:
            if (hasNonNullValue()) {
                Float floatValue = value.getFloatValue();
                bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(floatValue.floatValue()).array();
            }
            break;
        case 7:
            bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value.getDoubleValue()).array();
            break;
        case 8: {
            BigDecimal decimal = value.getBigDecimalNoConvert();
            if (decimal == null) {
                return bytes;
            }
            // Decimals are rounded half up to declaredScale. valueLength counts the plain-text
            // characters without the point, so 12.345 at scale 2 becomes 12.35 with valueLength 4,
            // and a smaller declaredLength raises 7075. The first two bytes of encodeDecimal's
            // output, scale and length, are dropped, leaving sign and magnitude.
            if (tdsType != 60 && tdsType != 122) {
                BigDecimal scaled = decimal.setScale(declaredScale, RoundingMode.HALF_UP);
                String plain = scaled.toPlainString();
                valueLength = plain.indexOf(46) > -1 ? plain.length() - 1 : plain.length();
                byte[] encoded = encodeDecimal(scaled, scaled.scale());
                // drop the scale and length prefix
                bytes = new byte[encoded.length - 2];
                System.arraycopy(encoded, 2, bytes, 0, encoded.length - 2);
                scale = scaled.scale();
                if (declaredLength < valueLength) {
                    String[] args = {structuredType.getColumnName(), String.valueOf(declaredLength)};
                    throw connection.connection.getExceptions().getException(7075, args);
                }
                break;
            }
            // money: value * 10000, high 4 bytes first
            int moneyPrecision = Math.max(decimal.precision() - decimal.scale(), 0) + 4;
            // Rounding keeps the integer digits plus four places. 1.5 has precision 2 and scale 1,
            // so 5 digits are kept and 15000 results; the high and low ints are each little
            // endian, giving 00 00 00 00 98 3A 00 00.
            long moneyValue = decimal.multiply(new BigDecimal(10000), new MathContext(moneyPrecision, RoundingMode.HALF_UP))
                    .longValue();
            ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt((int) (moneyValue >> 32)).array();
            buffer.putInt((int) moneyValue).array();
            bytes = buffer.array();
            break;
        }
        case 9:
            bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getBooleanValue() ? 1L : 0L).array();
            break;
        case 10: {
            String stringNoConvert = value.getStringNoConvert();
            if (stringNoConvert == null) {
                return bytes;
            }
            valueLength = stringNoConvert.length();
            // A uniqueidentifier string is parsed as a UUID and packed by uuidToBytes, raising
            // 7076 if it does not parse. A datetimeoffset string is encoded with the current
            // scale. Unicode types become UTF-16LE, and varchar-family types go through the
            // transliterator or connection charset. Any other tdsType leaves the bytes null.
            if (tdsType == 36) {
                try {
                    bytes = uuidToBytes(UUID.fromString(stringNoConvert));
                    break;
                }
                catch (Exception e) {
                    String[] args = {structuredType.getColumnName(), "STRING", "UNIQUE IDENTIFIER"};
                    throw connection.connection.getExceptions().getException(7076, args);
                }
            }
            if (tdsType == 43) { // a datetimeoffset given as its text
                bytes = TdsDateTimeCodec.encodeTimeString(stringNoConvert, scale);
                break;
            }
            if (tdsType != -25 && tdsType != -17 && -16 != type) {
                if (tdsType != 39 && tdsType != 47 && tdsType != -89) {
                    break;
                }
                try {
                    bytes = transliterator != null ? transliterator.encode(stringNoConvert) : connection.charsetConverter.encode(stringNoConvert);
                }
                catch (UtilException e) {
                    throw new SQLException(e.getMessage(), e);
                }
                break;
            }
            try {
                bytes = EncodingUtil.CharsToBytes("UTF-16LE", stringNoConvert.toCharArray());
                break;
            }
            catch (UnsupportedEncodingException e) {
                throw utf16ConversionError();
            }
        }
        case 13: {
            TimestampValue timestamp = value.getTimestampNoConvert();
            if (timestamp == null) {
                return bytes;
            }
            // Timestamp holders are encoded by tdsType: date as 3 bytes, time as actualLength
            // bytes, datetime2 and datetimeoffset with the scale, smalldatetime from days and
            // minutes, and datetime from days and ticks. Any other tdsType yields null.
            switch (tdsType) {
            case 40:
                bytes = new byte[3];
                TdsDateTimeCodec.writeDays(timestamp, false, bytes);
                break;
            case 41: {
                bytes = new byte[actualLength];
                TdsDateTimeCodec.writeTime(timestamp, scale, actualLength, false, bytes);
                break;
            }
            case 42:
                bytes = TdsDateTimeCodec.encodeTime(timestamp, scale);
                break;
            case 43:
                bytes = TdsDateTimeCodec.encodeTimeString(value.getString(-1, exceptions), scale);
                break;
            case 58:
                bytes = TdsDateTimeCodec.encodeSmallDatetime(TdsDateTimeCodec.toDaysAndMinutes(timestamp, false));
                break;
            case 111:
                bytes = TdsDateTimeCodec.encodeDatetime(TdsDateTimeCodec.toDaysAndTicks(timestamp));
                break;
            default:
                break;
            }
            break;
        }
        case 14:
            // Stream holders are read completely by readStreamBytes, which also sets valueLength.
            return readStreamBytes(14, type);
        case 15:
            return readStreamBytes(15, type);
        case 18: {
            // Character streams are read as one string and then encoded by the same rules as
            // string holders.
            String stringValue = value.getString(-1, exceptions);
            if (stringValue == null) {
                return bytes;
            }
            if (tdsType != -25 && tdsType != -17 && -16 != type) {
                if (tdsType != 39 && tdsType != 47 && tdsType != -89) {
                    break;
                }
                try {
                    bytes = transliterator != null ? transliterator.encode(stringValue) : connection.charsetConverter.encode(stringValue);
                }
                catch (UtilException e) {
                    throw new SQLException(e.getMessage(), e);
                }
                break;
            }
            try {
                bytes = EncodingUtil.CharsToBytes("UTF-16LE", stringValue.toCharArray());
                break;
            }
            catch (UnsupportedEncodingException e) {
                throw utf16ConversionError();
            }
        }
        default:
            throw connection.connection.getExceptions().getException(7046);
        }
        return bytes;
    }

    private byte[] readStreamBytes(int streamType, int valueType) throws SQLException {
        byte[] bytes = null;
        // For Unicode targets the whole value is read back as a string and encoded as UTF-16LE.
        // Otherwise exactly valueLength bytes, the stream's declared length, are read with
        // readFully. A stream that ends early throws EOFException, which is rethrown as
        // SQLException.
        if (tdsType == -25 || tdsType == -17 || -16 == valueType) {
            try {
                String stringValue = value.getString(-1, exceptions);
                if (stringValue != null) {
                    return EncodingUtil.CharsToBytes("UTF-16LE", stringValue.toCharArray());
                }
                return bytes;
            }
            catch (UnsupportedEncodingException e) {
                throw utf16ConversionError();
            }
        }
        InputStream stream = null;
        if (streamType == 14) {
            stream = value.getBinaryStreamNoConvert();
        }
        else if (streamType == 15) {
            stream = value.getAsciiStreamValue();
        }
        if (stream == null) {
            return bytes;
        }
        valueLength = (int) ((BinaryStreamValue2) stream).getLength();
        DataInputStream dataStream = new DataInputStream(stream);
        byte[] streamBytes = new byte[valueLength];
        try {
            dataStream.readFully(streamBytes);
        }
        catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
        return streamBytes;
    }

    private SQLException utf16ConversionError() {
        // The 7076 message names the encrypted column, so structuredType must be set whenever a
        // UTF-16 conversion can fail.
        String[] args = {structuredType.getColumnName(), "NVARCHAR/NCHAR/LONGNVARCHAR", "UTF-16"};
        return connection.connection.getExceptions().getException(7076, args);
    }

    private boolean hasNonNullValue() {
        // A null holder and a holder flagged NULL both count as having no value.
        return value != null && !value.isNull();
    }

    /**
     * Encodes a decimal as scale, length, sign and the little endian unscaled
     * magnitude.
     */
    static final byte[] encodeDecimal(BigDecimal decimal, int scale) {
        // The layout is a scale byte, a length byte (magnitude bytes plus one for the sign), a
        // sign byte (0 for negative, 1 otherwise) and the unscaled magnitude in little endian.
        // 12.35 has unscaled 1235 = 0x04D3, giving 02 03 01 D3 04. A null gives only the scale and
        // a zero length, and a negative scale is first set to 0, so 1E+2 is encoded as 100 with
        // scale 0.
        byte[] bytes;
        if (decimal == null) {
            bytes = new byte[2];
            bytes[0] = (byte) scale;
            bytes[1] = 0;
        }
        else {
            boolean negative = decimal.signum() < 0;
            if (decimal.scale() < 0) {
                decimal = decimal.setScale(0);
            }
            BigInteger unscaled = decimal.unscaledValue();
            if (negative) {
                unscaled = unscaled.negate();
            }
            byte[] magnitude = unscaled.toByteArray();
            bytes = new byte[magnitude.length + 3];
            int pos = 0;
            bytes[pos++] = (byte) decimal.scale();
            bytes[pos++] = (byte) (magnitude.length + 1);
            bytes[pos++] = (byte) (negative ? 0 : 1);
            for (int i = magnitude.length - 1; i >= 0; i--) {
                bytes[pos++] = magnitude[i];
            }
        }
        return bytes;
    }

    static byte[] uuidToBytes(UUID uuid) {
        // The first three UUID fields are written little endian (4, 2 and 2 bytes) and the last 8
        // bytes big endian. So 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77
        // 66 88 99 AA BB CC DD EE FF.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        long msb = uuid.getMostSignificantBits();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt((int) (msb >>> 32));
        buffer.putShort((short) (msb >>> 16));
        buffer.putShort((short) msb);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(uuid.getLeastSignificantBits());
        return buffer.array();
    }

    public void setFallbackLength(int fallbackLength) {
        // Read only by setValue, so a change takes effect on the next setValue call.
        this.fallbackLength = fallbackLength;
    }

    public void setSmallDatetimeSupported(boolean smallDatetimeSupported) {
        this.smallDatetimeSupported = smallDatetimeSupported;
    }

    public void setNullOnUnknown(boolean nullOnUnknown) {
        this.nullOnUnknown = nullOnUnknown;
    }

    public void setEncryptionDescribed(boolean encryptionDescribed) {
        this.encryptionDescribed = encryptionDescribed;
    }

    private void setCharacterSqlTypeName(int type) {
        // The declared length is used only when it and the current length are both non-zero and
        // length is not 65535; otherwise the (MAX) form is named. For example, declaredLength 50
        // with length 8000 gives VARCHAR(50). Code 36 names UNIQUEIDENTIFIER and, with encryption
        // metadata, sets tdsType 36 so toBytes packs a UUID.
        switch (type) {
        case -89:
        case -1:
        case 1:
        case 12:
        case 39:
        case 47:
        case 2005:
            if (declaredLength != 0 && length != 0 && length != 65535) {
                sqlTypeName = "VARCHAR(" + declaredLength + ')';
                break;
            }
            sqlTypeName = "VARCHAR(MAX)";
            break;
        case -25:
        case -17:
        case -16:
        case -15:
        case -9:
        case 2011:
            if (declaredLength != 0 && length != 0 && length != 65535) {
                sqlTypeName = "NVARCHAR(" + declaredLength + ')';
                break;
            }
            sqlTypeName = "NVARCHAR(MAX)";
            break;
        case 36:
            sqlTypeName = "UNIQUEIDENTIFIER";
            if (getStructuredType() != null) {
                tdsType = 36;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Deduces the SQL type name of the parameter from its JDBC type and value.
     *
     * @throws SQLException
     */
    private void resolveSqlTypeName(int sqlType, int type, boolean nullable, BaseData value, boolean isOutput,
            int lengthOrScale, boolean rawTimestamp, int mode, int ordinal, boolean browsable) throws SQLException {
        // Follows resolveTdsType's decision tree but builds the declaration text used with column
        // encryption, and records sqlType for writeBaseTypeInfo. It runs after resolveTdsType and
        // can still change tdsType, tdsTypeIndex and length. Mostly it keeps native types when
        // encryption metadata exists and moves string sends between varchar and nvarchar.
        this.sqlType = sqlType;
        boolean isNull = value == null || value.isNull();
        switch (sqlType) {
        case -16:
        case -15:
        case -9:
        case 2011:
            rawTimestamp = true;
        case -1:
        case 1:
        case 12:
        case 2005:
        case 2009:
            if (sqlType == 2009) {
                // XML needs TDS version 3 and server major version 9, as in resolveTdsType;
                // otherwise the code continues as ordinary character data.
                if (this.connection.tdsVersion >= 3) {
                    if (this.connection.getServerMajorVersion() >= 9) {
                        sqlTypeName = "XML";
                        break;
                    }
                }
            }
            if (isOutput) {
                boolean hinted = false;
                // Output hints map straight to names, with TIME and DATETIME2 carrying
                // declaredScale. NVARCHAR, NCHAR and NVARCHAR(MAX) hints count only with
                // encryption metadata and switch the send to nvarchar. UNIQUEIDENTIFIER keeps
                // tdsType 36 with metadata; without it, the value is declared as an 8000-length
                // string chosen by ordinal.
                if (sqlTypeHint != null && (mode == 1 || mode == 2 || mode == 5)) {
                    sqlTypeHint = sqlTypeHint.toUpperCase();
                    if (sqlTypeHint.equals("XML")) {
                        sqlTypeName = "XML";
                        hinted = true;
                    }
                    else if (sqlTypeHint.equals("DATE")) {
                        sqlTypeName = "DATE";
                        hinted = true;
                    }
                    else if (sqlTypeHint.equals("TIME")) {
                        sqlTypeName = "TIME(" + declaredScale + ')';
                        hinted = true;
                    }
                    else if (sqlTypeHint.equals("DATETIME2")) {
                        sqlTypeName = "DATETIME2(" + declaredScale + ')';
                        hinted = true;
                    }
                    else if (sqlTypeHint.equals("DATETIME")) {
                        sqlTypeName = "DATETIME";
                        hinted = true;
                    }
                    else if (sqlTypeHint.equals("SMALLDATETIME")) {
                        sqlTypeName = "SMALLDATETIME";
                        hinted = true;
                    }
                    else if (!sqlTypeHint.equals("VARCHAR") && !sqlTypeHint.equals("CHAR") && !sqlTypeHint.equals("VARCHAR(MAX)")) {
                        if ((!sqlTypeHint.equals("NVARCHAR") && !sqlTypeHint.equals("NCHAR") && !sqlTypeHint.equals("NVARCHAR(MAX)"))
                                || getStructuredType() == null) {
                            if (sqlTypeHint.equals("UNIQUEIDENTIFIER")) {
                                if (getStructuredType() != null) {
                                    tdsType = 36;
                                }
                                else {
                                    if (ordinal == 1) {
                                        tdsTypeIndex = 6;
                                        tdsType = -89;
                                    }
                                    else {
                                        tdsTypeIndex = 7;
                                        tdsType = -25;
                                    }
                                    actualLength = -1;
                                    length = 8000;
                                }
                                sqlTypeName = "UNIQUEIDENTIFIER";
                                hinted = true;
                            }
                        }
                        else {
                            if (length == 65535) {
                                tdsTypeIndex = 152;
                                tdsType = -25;
                                sqlTypeName = "NVARCHAR(MAX)";
                            }
                            else {
                                tdsTypeIndex = 7;
                                tdsType = -25;
                                type = -25;
                                sqlTypeName = "NVARCHAR(4000)";
                            }
                            hinted = true;
                        }
                    }
                    else {
                        if (length == 65535) {
                            sqlTypeName = "VARCHAR(MAX)";
                        }
                        else {
                            sqlTypeName = "VARCHAR(8000)";
                        }
                        hinted = true;
                    }
                }
                // Unhinted output-only parameters are named by ordinal, as in resolveTdsType: 1
                // gives VARCHAR forms and other values give NVARCHAR forms, with MAX when length
                // is 65535.
                if (!hinted && !nullable) {
                    if (length == 65535) {
                        if (ordinal == 1) {
                            sqlTypeName = "VARCHAR(MAX)";
                        }
                        else {
                            sqlTypeName = "NVARCHAR(MAX)";
                        }
                    }
                    else if (ordinal == 1) {
                        sqlTypeName = "VARCHAR(8000)";
                    }
                    else {
                        sqlTypeName = "NVARCHAR(4000)";
                    }
                }
            }
            if (nullable && !isNull) {
                nameSwitch:
                switch (value.getType()) {
                case 14:
                case 16:
                case 17:
                    Checks.check("Unexpected input stream.", false);
                    break;
                case 15:
                    switch (type) {
                    case -89:
                    case -25:
                    case -17:
                    case 39:
                    case 47:
                        setCharacterSqlTypeName(type);
                        break;
                    case 35:
                        sqlTypeName = "TEXT";
                        break;
                    case 99:
                        sqlTypeName = "NTEXT";
                        break;
                    default:
                        if (actualLength > 8000) {
                            if (this.tdsVersion < 3) {
                                sqlTypeName = "TEXT";
                            }
                            else {
                                sqlTypeName = "VARCHAR(MAX)";
                            }
                        }
                        else {
                            sqlTypeName = "VARCHAR(8000)";
                        }
                        // Without encryption metadata, a default-typed ASCII stream drops its
                        // transliterator, so writeParameter encodes it with the connection charset
                        // instead.
                        if (getStructuredType() == null && transliterator != null) {
                            transliterator = null;
                        }
                        break;
                    }
                    break;
                case 18:
                    switch (type) {
                    case -89:
                    case -25:
                    case -17:
                    case 39:
                    case 47:
                        setCharacterSqlTypeName(type);
                        break;
                    case 35:
                        sqlTypeName = "TEXT";
                        break;
                    case 99:
                        sqlTypeName = "NTEXT";
                        break;
                    default:
                        if (actualLength > 4000) {
                            if (this.tdsVersion < 3) {
                                sqlTypeName = "NTEXT";
                                break;
                            }
                            sqlTypeName = "NVARCHAR(MAX)";
                            break;
                        }
                        sqlTypeName = "NVARCHAR(4000)";
                        break;
                    }
                    break;
                case 20:
                    switch (type) {
                    case -89:
                    case 39:
                    case 47:
                        sqlTypeName = "VARCHAR(MAX)";
                        break;
                    case -25:
                    case -17:
                        sqlTypeName = "NVARCHAR(MAX)";
                        break;
                    case 35:
                        sqlTypeName = "TEXT";
                        break;
                    case 99:
                        sqlTypeName = "NTEXT";
                        break;
                    default:
                        sqlTypeName = "NVARCHAR(MAX)";
                        break;
                    }
                    break;
                default: {
                    switch (type) {
                    case -89:
                    case -25:
                    case -17:
                    case 39:
                    case 47:
                        setCharacterSqlTypeName(type);
                        break nameSwitch;
                    case 35:
                        sqlTypeName = "TEXT";
                        break nameSwitch;
                    case 36:
                        // Code 36 with encryption metadata keeps tdsType 36 so toBytes produces
                        // UUID bytes. Without metadata the value goes as nvarchar or varchar,
                        // chosen by rawTimestamp, with length 8000.
                        if (getStructuredType() != null) {
                            tdsType = 36;
                        }
                        else {
                            if (rawTimestamp) {
                                tdsTypeIndex = 7;
                                tdsType = -25;
                            }
                            else {
                                tdsTypeIndex = 6;
                                tdsType = -89;
                            }
                            length = 8000;
                        }
                        sqlTypeName = "UNIQUEIDENTIFIER";
                        break nameSwitch;
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 111:
                        try {
                            // Temporal type codes are named directly, with declaredScale in
                            // parentheses for datetime2, time and datetimeoffset.
                            if (type == 42) {
                                sqlTypeName = "DATETIME2(" + declaredScale + ')';
                                break nameSwitch;
                            }
                            if (type == 41) {
                                sqlTypeName = "TIME(" + declaredScale + ')';
                                break nameSwitch;
                            }
                            if (type == 40) {
                                sqlTypeName = "DATE";
                                break nameSwitch;
                            }
                            if (type == 43) {
                                sqlTypeName = "DATETIMEOFFSET(" + declaredScale + ')';
                                break nameSwitch;
                            }
                            sqlTypeName = "DATETIME";
                            break nameSwitch;
                        }
                        catch (Exception e) {
                            break;
                        }
                    case 99:
                        sqlTypeName = "NTEXT";
                        break nameSwitch;
                    default:
                        break;
                    }
                    // Unicode sending follows rawTimestamp, except that code 12 with encryption
                    // metadata stays non-Unicode. Non-Unicode values of up to 8000 characters are
                    // encoded to bytes again here, so actualLength becomes a byte count. The final
                    // name comes from the JDBC code, or from -15 when the type code is -15.
                    boolean sendAsUnicode = rawTimestamp;
                    if (rawTimestamp && sqlType == 12 && getStructuredType() != null) {
                        sendAsUnicode = false;
                    }
                    if (sendAsUnicode) {
                        if (actualLength > 4000) {
                            if (this.tdsVersion < 3) {
                                tdsTypeIndex = 9;
                                length = maxNTextLength;
                                tdsType = 99;
                            }
                            else {
                                tdsTypeIndex = 152;
                                tdsType = -25;
                                length = 65535;
                            }
                        }
                        else {
                            tdsTypeIndex = 7;
                            length = 8000;
                            tdsType = -25;
                        }
                    }
                    else {
                        try {
                            if (actualLength > 0 && actualLength <= 8000) {
                                if (this.value.getType() == 2) {
                                    actualLength = this.value.getBytesNoConvert().length;
                                }
                                else {
                                    String valueAsString = this.value.getString(8000, exceptions);
                                    byte[] bytes;
                                    if (transliterator != null) {
                                        bytes = transliterator.encode(valueAsString);
                                    }
                                    else {
                                        bytes = this.connection.charsetConverter.encode(valueAsString);
                                    }
                                    actualLength = bytes.length;
                                    this.value = getDataInstance(2);
                                    this.value.setBytes(bytes);
                                }
                            }
                        }
                        catch (UtilException ignored) {
                        }
                        if (actualLength > 8000) {
                            if (this.tdsVersion < 3) {
                                tdsTypeIndex = 8;
                                length = maxTextLength;
                                tdsType = 35;
                            }
                            else {
                                tdsTypeIndex = 151;
                                tdsType = -89;
                                length = 65535;
                            }
                        }
                        else {
                            tdsTypeIndex = 6;
                            length = 8000;
                            tdsType = -89;
                        }
                    }
                    setCharacterSqlTypeName(type == -15 ? type : sqlType);
                    break;
                }
                }
            }
            else if (nullable && isNull) {
                // For NULLs, codes 12 and 2005 stay varchar even with rawTimestamp set, and the
                // max form is chosen only when length already holds 65535. The name comes from the
                // JDBC code, or from 36 when the type code is 36.
                boolean sendAsUnicode = rawTimestamp;
                if (rawTimestamp && (sqlType == 12 || sqlType == 2005)) {
                    sendAsUnicode = false;
                }
                if (sendAsUnicode) {
                    if (length == 65535) {
                        tdsTypeIndex = 152;
                        tdsType = -25;
                    }
                    else {
                        tdsTypeIndex = 7;
                        tdsType = -25;
                        length = 8000;
                    }
                }
                else if (length == 65535) {
                    tdsTypeIndex = 151;
                    tdsType = -89;
                }
                else {
                    tdsTypeIndex = 6;
                    tdsType = -89;
                    length = 8000;
                }
                setCharacterSqlTypeName(type == 36 ? type : sqlType);
            }
            break;
        case -7:
        case 16:
            sqlTypeName = "BIT";
            break;
        case -6:
            sqlTypeName = "TINYINT";
            break;
        case -5:
            sqlTypeName = "BIGINT";
            break;
        case -4:
        case -3:
        case -2:
        case 2004: {
            boolean hinted = false;
            // Output binary names default to VARBINARY(8000). Only a VARBINARY(MAX) hint in modes
            // 1, 2 or 5 gives VARBINARY(MAX) here, and a null hint resets the name to
            // VARBINARY(8000).
            if (isOutput) {
                if (sqlTypeHint != null && sqlTypeHint.toUpperCase().equals("VARBINARY(MAX)") && (mode == 1 || mode == 2 || mode == 5)) {
                    sqlTypeName = "VARBINARY(MAX)";
                }
                else {
                    sqlTypeName = "VARBINARY(8000)";
                }
                if (sqlTypeHint == null) {
                    sqlTypeName = "VARBINARY(8000)";
                }
            }
            if (nullable && !isNull) {
                switch (value.getType()) {
                // Input binary values use declaredLength when it is non-zero and 8000 otherwise,
                // switching to MAX when length is 65535. In the default branch, code -4 always
                // names VARBINARY(MAX).
                case 14:
                case 15:
                    if (!hinted) {
                        if (declaredLength == 0) {
                            sqlTypeName = "VARBINARY(8000)";
                        }
                        else {
                            sqlTypeName = "VARBINARY(" + declaredLength + ')';
                        }
                        if (length == 65535) {
                            sqlTypeName = "VARBINARY(MAX)";
                        }
                    }
                    break;
                case 16:
                case 17:
                    Checks.check("Unexpected input stream.", false);
                    break;
                case 18:
                    Checks.check("Unexpected input stream.", false);
                    break;
                case 19:
                    if (declaredLength == 0) {
                        sqlTypeName = "VARBINARY(8000)";
                    }
                    else {
                        sqlTypeName = "VARBINARY(" + declaredLength + ')';
                    }
                    if (length == 65535) {
                        sqlTypeName = "VARBINARY(MAX)";
                    }
                    break;
                default:
                    if (declaredLength == 0) {
                        sqlTypeName = "VARBINARY(8000)";
                    }
                    else {
                        sqlTypeName = "VARBINARY(" + declaredLength + ')';
                    }
                    if (sqlType == -4) {
                        sqlTypeName = "VARBINARY(MAX)";
                    }
                    break;
                }
                break;
            }
            // NULL binaries use the same declared-length rule and become MAX when the type code is
            // -91 or length is 65535.
            if (nullable && isNull) {
                if (declaredLength == 0) {
                    sqlTypeName = "VARBINARY(8000)";
                }
                else {
                    sqlTypeName = "VARBINARY(" + declaredLength + ')';
                }
                if (type != -91 && length != 65535) {
                    break;
                }
                sqlTypeName = "VARBINARY(MAX)";
            }
            break;
        }
        case 2:
        case 3:
            // Type codes 60 and 122 make the parameter MONEY and SMALLMONEY, setting tdsType so
            // toBytes and writeBaseTypeInfo use the money forms. Otherwise a zero declaredLength
            // is stored as 18, so scale 2 then names DECIMAL(18,2).
            if (type == 60) {
                tdsType = 60;
                sqlTypeName = "MONEY";
                break;
            }
            if (type == 122) {
                tdsType = 122;
                sqlTypeName = "SMALLMONEY";
                break;
            }
            if (declaredLength == 0) {
                declaredLength = 18;
            }
            sqlTypeName = "DECIMAL(" + declaredLength + "," + declaredScale + ')';
            break;
        case 4:
            sqlTypeName = "INT";
            break;
        case 5:
            sqlTypeName = "SMALLINT";
            break;
        case 6:
        case 8:
            sqlTypeName = "FLOAT";
            break;
        case 7:
            sqlTypeName = "REAL";
            break;
        case 91:
        case 92:
        case 93:
            // From TDS version 4 up, a value with a matching type code is named directly; code 58
            // also moves to the datetime index with tdsType 58. Otherwise the connection's
            // dateTimeInputType and the JDBC code decide, as in resolveTdsType.
            if (this.tdsVersion > 3) {
                if (nullable && !isNull) {
                    switch (type) {
                    case 40:
                        sqlTypeName = "DATE";
                        break;
                    case 41:
                        sqlTypeName = "TIME(" + declaredScale + ')';
                        break;
                    case 42:
                        sqlTypeName = "DATETIME2(" + declaredScale + ')';
                        break;
                    case 43:
                        sqlTypeName = "DATETIMEOFFSET(" + declaredScale + ')';
                        break;
                    case 58:
                        tdsTypeIndex = 5;
                        tdsType = 58;
                        sqlTypeName = "SMALLDATETIME";
                        break;
                    case 111:
                        sqlTypeName = "DATETIME";
                        break;
                    default: {
                        SQLServerImplConnection sicImpl = (SQLServerImplConnection) this.connection.connection.implConnection;
                        if (sicImpl.dateTimeInputType == 1) {
                            sqlTypeName = "DATETIME";
                            break;
                        }
                        if (sicImpl.dateTimeInputType == 2) {
                            sqlTypeName = "DATETIMEOFFSET(" + declaredScale + ')';
                            break;
                        }
                        if (sqlType == 91) {
                            sqlTypeName = "DATE";
                            break;
                        }
                        if (sqlType == 92) {
                            sqlTypeName = "TIME(" + declaredScale + ')';
                            break;
                        }
                        sqlTypeName = "DATETIMEOFFSET(" + declaredScale + ')';
                        break;
                    }
                    }
                    break;
                }
                // For a NULL with a SMALLDATETIME hint, tdsType 58 is kept only when
                // smallDatetimeSupported and encryption metadata are both present; otherwise it is
                // sent as datetime (111). A DATETIME hint always uses 111.
                if (sqlTypeHint != null) {
                    sqlTypeHint = sqlTypeHint.toUpperCase();
                    if (sqlTypeHint.equals("DATE")) {
                        sqlTypeName = "DATE";
                        break;
                    }
                    if (sqlTypeHint.equals("TIME")) {
                        sqlTypeName = "TIME(" + declaredScale + ')';
                        break;
                    }
                    if (sqlTypeHint.equals("DATETIME2")) {
                        sqlTypeName = "DATETIME2(" + declaredScale + ')';
                        break;
                    }
                    if (!sqlTypeHint.equals("DATETIME") && !sqlTypeHint.equals("SMALLDATETIME")) {
                        sqlTypeName = "DATETIMEOFFSET(" + declaredScale + ')';
                        break;
                    }
                    if (sqlTypeHint.equals("SMALLDATETIME")) {
                        sqlTypeName = "SMALLDATETIME";
                        if (smallDatetimeSupported && getStructuredType() != null) {
                            tdsType = 58;
                            break;
                        }
                        tdsType = 111;
                        break;
                    }
                    sqlTypeName = "DATETIME";
                    tdsType = 111;
                    break;
                }
                SQLServerImplConnection sicImpl = (SQLServerImplConnection) this.connection.connection.implConnection;
                if (sicImpl.dateTimeNullInputType == 1) {
                    sqlTypeName = "DATETIME";
                    break;
                }
                if (sicImpl.dateTimeNullInputType == 2) {
                    sqlTypeName = "DATETIMEOFFSET(" + declaredScale + ')';
                    break;
                }
                if (sqlType == 91) {
                    sqlTypeName = "DATE";
                    break;
                }
                if (sqlType == 92) {
                    sqlTypeName = "TIME(" + declaredScale + ')';
                    break;
                }
                // NULL timestamps without a hint or setting take their name from the type code:
                // datetime2, smalldatetime or datetime, and datetimeoffset for anything else.
                // Without encryption metadata the wire type is then reset to datetimeoffset (index
                // 157), whatever name was chosen.
                switch (type) {
                case 42:
                    tdsTypeIndex = 156;
                    tdsType = 42;
                    sqlTypeName = "DATETIME2(" + declaredScale + ')';
                    break;
                case 58:
                    tdsTypeIndex = 5;
                    if (smallDatetimeSupported && getStructuredType() != null) {
                        tdsType = 58;
                    }
                    else {
                        tdsType = 111;
                    }
                    sqlTypeName = "SMALLDATETIME";
                    break;
                case 111:
                    tdsTypeIndex = 5;
                    tdsType = 111;
                    sqlTypeName = "DATETIME";
                    break;
                default:
                    tdsTypeIndex = 157;
                    tdsType = 43;
                    sqlTypeName = "DATETIMEOFFSET(" + declaredScale + ')';
                    break;
                }
                if (getStructuredType() == null) {
                    tdsTypeIndex = 157;
                    tdsType = 43;
                }
            }
            break;
        default:
            // Any other JDBC code raises 6022, matching resolveTdsType.
            throw exceptions.getException(6022);
        }
        // Type code 98 replaces whatever name was built with SQL_VARIANT, after all the branches
        // above.
        if (type == 98) {
            sqlTypeName = "SQL_VARIANT";
        }
    }
}
