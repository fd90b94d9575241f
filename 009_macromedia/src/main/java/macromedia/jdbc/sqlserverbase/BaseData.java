package macromedia.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.ScaledNumeric;
import macromedia.sqlserverutil.UtilException;

/**
 * The value of one column or parameter. Each subclass holds one kind of value in its own form;
 * this class gives every JDBC getter and setter and the conversions between Java types that a
 * subclass does not make itself: numbers, dates and streams are derived from the value's text,
 * and anything that cannot be derived fails with "unsupported data conversion" (6024).
 *
 * Data type codes: 1 byte, 2 bytes, 3 short, 4 int, 5 long, 6 float, 7 double, 8 BigDecimal,
 * 9 boolean, 10 String, 11 Date, 12 Time, 13 Timestamp, 14 binary stream, 15 ASCII stream,
 * 16 stream, 17 Unicode stream, 18 character stream, 19 Blob, 20 Clob, 21 ScaledNumeric,
 * 22 array, 23 struct.
 */
public abstract class BaseData
{
    private static String footprint = "$Revision: #1 $";

    /** The ones and tens digit of 0-99, for writing two digits at a time. */
    public static final char[] DIGIT_ONES = new char[100];
    public static final char[] DIGIT_TENS = new char[100];

    static
    {
        for (int i = 0; i < 100; i++)
        {
            DIGIT_ONES[i] = (char)('0' + i % 10);
            DIGIT_TENS[i] = (char)('0' + i / 10);
        }
    }

    /** Ranges of the integral types, for overflow checks on decimal values. */
    protected static final BigDecimal byteMin = BigDecimal.valueOf(Byte.MIN_VALUE);
    protected static final BigDecimal byteMax = BigDecimal.valueOf(Byte.MAX_VALUE);
    protected static final BigDecimal shortMin = BigDecimal.valueOf(Short.MIN_VALUE);
    protected static final BigDecimal shortMax = BigDecimal.valueOf(Short.MAX_VALUE);
    protected static final BigDecimal intMin = BigDecimal.valueOf(Integer.MIN_VALUE);
    protected static final BigDecimal intMax = BigDecimal.valueOf(Integer.MAX_VALUE);
    protected static final BigDecimal longMin = BigDecimal.valueOf(Long.MIN_VALUE);
    protected static final BigDecimal longMax = BigDecimal.valueOf(Long.MAX_VALUE);

    /** The text of the small integers, made once. */
    protected static final class IntStringCache
    {
        /** "0" .. "7000" */
        public static final String[] NON_NEGATIVE_STRINGS = new String[7001];
        /** index i holds "-i", for i in 1 .. 1000 */
        public static final String[] NEGATIVE_STRINGS = new String[1001];

        static
        {
            for (int i = 0; i < NON_NEGATIVE_STRINGS.length; i++)
                NON_NEGATIVE_STRINGS[i] = Integer.toString(i);
            for (int i = 1; i < NEGATIVE_STRINGS.length; i++)
                NEGATIVE_STRINGS[i] = Integer.toString(-i);
        }
    }

    protected BaseConnection connection;
    protected int type;
    protected boolean isNull = true;

    /** The value as set by setArrayData: element 0 holds it in the subclass's Java type. */
    protected Object[] valueArray;
    protected boolean valueInArray;

    //------------------------------------------------------------------
    // State

    public int getType()
    {
        return type;
    }

    public boolean isNull()
    {
        return isNull;
    }

    /** True when this object can hold a value of the given data type code. */
    public boolean supportsType(int dataType)
    {
        return dataType == type;
    }

    public boolean isStreamed()
    {
        return false;
    }

    public boolean isBlob()
    {
        return type == 19;
    }

    public boolean isClob()
    {
        return type == 20;
    }

    /** Copies the null state of another value; subclasses copy the value itself. */
    public void populate(BaseData source) throws SQLException
    {
        isNull = source.isNull();
        valueInArray = false;
        valueArray = null;
    }

    /** A new value object holding a copy of this value. */
    public BaseData createValueCopy() throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'createValueCopy' on this BaseData object.", "HY000");
    }

    /** Closes what the value holds open after an error; returns the error to throw, if any. */
    protected SQLException closeOnError(BaseExceptions exceptions) throws SQLException
    {
        return null;
    }

    public void write(DataWriter writer) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'write' on this BaseData object.", "HY000");
    }

    public void read(DataReader reader) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'read' on this BaseData object.", "HY000");
    }

    //------------------------------------------------------------------
    // Setting the value

    /** Takes the value from element 0 of the array (in the subclass's Java type). */
    public void setArrayData(Object[] values, int dataType) throws SQLException
    {
        valueArray = values;
        valueInArray = true;
        loadValueFromArray();
    }

    protected void loadValueFromArray() throws SQLException
    {
        setData(type, valueArray[0]);
    }

    public void setNull() throws SQLException
    {
        isNull = true;
        valueInArray = false;
        valueArray = null;
    }

    public void setNull(int dataType) throws SQLException
    {
        if (!supportsType(dataType))
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        setNull();
    }

    public void setData(Object value) throws SQLException
    {
        setData(getTypeOf(value), value);
    }

    public void setData(int dataType, Object value) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'setData' on this BaseData object.", "HY000");
    }

    public void setBoolean(boolean value) throws SQLException
    {
        setData(9, Boolean.valueOf(value));
    }

    public void setByte(byte value) throws SQLException
    {
        setData(1, Byte.valueOf(value));
    }

    public void setShort(short value) throws SQLException
    {
        setData(3, Short.valueOf(value));
    }

    public void setIntValue(int value) throws SQLException
    {
        setData(4, Integer.valueOf(value));
    }

    public void setLongValue(long value) throws SQLException
    {
        setData(5, Long.valueOf(value));
    }

    public void setFloatValue(float value) throws SQLException
    {
        setData(6, Float.valueOf(value));
    }

    public void setDouble(double value) throws SQLException
    {
        setData(7, Double.valueOf(value));
    }

    public void setBigDecimal(BigDecimal value) throws SQLException
    {
        setData(8, value);
    }

    public void setString(String value) throws SQLException
    {
        setData(10, value);
    }

    /** Sets a string value that arrives as the given data type. */
    public void setStringOfType(String value, int dataType) throws SQLException
    {
        setData(dataType, value);
    }

    /** Sets a string value; useAppConv asks for the application's code page conversion. */
    public void setStringWithFlags(String value, boolean useAppConv, int dataType) throws SQLException
    {
        setData(dataType, value);
    }

    public void setBytes(byte[] value) throws SQLException
    {
        setData(2, value);
    }

    public void setBytes(byte[] value, int dataType) throws SQLException
    {
        setData(dataType, value);
    }

    /** Sets the first arrLen bytes (at most maxLen when maxLen is not -1) as a value of the given data type. */
    public void setBytesWithFlags(byte[] value, int arrLen, int maxLen, boolean useAppConv, int dataType)
        throws SQLException
    {
        int n = (maxLen != -1 && maxLen < arrLen) ? maxLen : arrLen;
        byte[] bytes = value;
        if (value != null && n != value.length)
        {
            bytes = new byte[n];
            System.arraycopy(value, 0, bytes, 0, n);
        }
        setData(dataType, bytes);
    }

    public void setTimestamp(TimestampValue value) throws SQLException
    {
        setData(13, value);
    }

    public void setValue(ScaledNumeric value) throws SQLException
    {
        setData(21, value);
    }

    public void setBinaryStream(InputStream value) throws SQLException
    {
        setData(14, value);
    }

    public void setAsciiStream(InputStream value) throws SQLException
    {
        setData(15, value);
    }

    public void setUnicodeStream(InputStream value) throws SQLException
    {
        setData(17, value);
    }

    public void setCharacterStream(Reader value) throws SQLException
    {
        setData(18, value);
    }

    public void setStreamData(LobStream value) throws SQLException
    {
        setData(19, value);
    }

    public void setStreamSource(LobLocator value) throws SQLException
    {
        setData(20, value);
    }

    /** Whether streams handed out are wrapped in length-checking streams. */
    public void setWrapEnabled(boolean enabled)
    {
    }

    /** The data type code for a Java object. */
    public int getTypeOf(Object value)
    {
        if (value instanceof Byte) return 1;
        if (value instanceof byte[]) return 2;
        if (value instanceof Short) return 3;
        if (value instanceof Integer) return 4;
        if (value instanceof Long) return 5;
        if (value instanceof Float) return 6;
        if (value instanceof Double) return 7;
        if (value instanceof BigDecimal) return 8;
        if (value instanceof Boolean) return 9;
        if (value instanceof String) return 10;
        if (value instanceof Date) return 11;
        if (value instanceof Time) return 12;
        if (value instanceof Timestamp || value instanceof TimestampValue) return 13;
        if (value instanceof InputStream) return 14;
        if (value instanceof Reader) return 18;
        if (value instanceof Blob || value instanceof LobStream) return 19;
        if (value instanceof Clob || value instanceof LobLocator) return 20;
        if (value instanceof ScaledNumeric) return 21;
        return type;
    }

    /** The data type code a value of the given java.sql.Types type is held in. */
    public static int mapSqlType(int sqlType)
    {
        switch (sqlType)
        {
            case Types.TINYINT: return 1;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY: return 2;
            case Types.SMALLINT: return 3;
            case Types.INTEGER: return 4;
            case Types.BIGINT: return 5;
            case Types.REAL: return 6;
            case Types.FLOAT:
            case Types.DOUBLE: return 7;
            case Types.DECIMAL:
            case Types.NUMERIC: return 8;
            case Types.BIT:
            case Types.BOOLEAN: return 9;
            case Types.DATE: return 11;
            case Types.TIME: return 12;
            case Types.TIMESTAMP: return 13;
            case Types.BLOB: return 19;
            case Types.CLOB:
            case Types.NCLOB: return 20;
            case Types.ARRAY: return 22;
            case Types.STRUCT: return 23;
            default: return 10;
        }
    }

    //------------------------------------------------------------------
    // Getting the value in its own form: a subclass holding that form returns it as is;
    // here it is the conversion to that form.

    public Object getObject() throws SQLException
    {
        throw unsupported(connection.exceptions);
    }

    public String getStringNoConvert() throws SQLException
    {
        return getString(-1, connection.exceptions);
    }

    public byte[] getBytesNoConvert() throws SQLException
    {
        return getBytes(-1, null, connection.exceptions);
    }

    public boolean getBooleanValue() throws SQLException
    {
        return getBoolean(connection.exceptions);
    }

    public byte getByteValue() throws SQLException
    {
        return getByte(connection.exceptions);
    }

    public short getShortValue() throws SQLException
    {
        return getShort(connection.exceptions);
    }

    public int getIntValue() throws SQLException
    {
        return getInteger(connection.exceptions);
    }

    public long getLongValue() throws SQLException
    {
        return getLong(connection.exceptions);
    }

    public float getFloatValue() throws SQLException
    {
        return getFloat(connection.exceptions);
    }

    public double getDoubleValue() throws SQLException
    {
        return getDouble(connection.exceptions);
    }

    public BigDecimal getBigDecimalNoConvert() throws SQLException
    {
        return getBigDecimal(connection.exceptions);
    }

    public ScaledNumeric getNumeric(BaseExceptions exceptions) throws SQLException
    {
        BigDecimal d = getBigDecimal(exceptions);
        if (d == null)
            return null;
        try
        {
            return new ScaledNumeric(d.unscaledValue().longValueExact(), d.scale());
        }
        catch (ArithmeticException e)
        {
            throw exceptions.getException(6104);
        }
    }

    public Date getDateNoConvert() throws SQLException
    {
        return getDate(-1, connection.exceptions);
    }

    public TimestampValue getTimestampNoConvert() throws SQLException
    {
        return getTimestamp(-1, connection.exceptions);
    }

    /** The value as a binary stream that knows its length. */
    public InputStream getBinaryStreamNoConvert() throws SQLException
    {
        InputStream in = getBinaryStream(-1, connection, connection.exceptions);
        if (in == null || in instanceof BinaryStreamValue2)
            return in;
        return new BinaryStreamValue2(in, -1L, connection, connection.exceptions);
    }

    /** The value as an ASCII stream that knows its length. */
    public BinaryStreamValue2 getAsciiStreamValue() throws SQLException
    {
        InputStream in = getAsciiStream(-1, connection, connection.exceptions);
        if (in == null || in instanceof BinaryStreamValue2)
            return (BinaryStreamValue2)in;
        return new BinaryStreamValue2(in, -1L, connection, connection.exceptions);
    }

    public InputStream getUnicodeStreamRaw() throws SQLException
    {
        return getUnicodeStream(-1, connection, connection.exceptions);
    }

    /** The value as a character stream that knows its length. */
    public Reader getCharacterStreamValue() throws SQLException
    {
        Reader r = getCharacterStreamReader(-1, connection, connection.exceptions);
        if (r == null || r instanceof LengthLimitedReader)
            return r;
        return new LengthLimitedReader(r, -1L, connection, connection.exceptions);
    }

    public Blob getBlob() throws SQLException
    {
        return getBlob(connection, connection.exceptions);
    }

    public Clob getStoredClob() throws SQLException
    {
        return getClob(connection, connection.exceptions);
    }

    /** The stream a streamed value reads from: a Reader for character streams, else an InputStream. */
    public Object getStreamData() throws SQLException
    {
        if (type == 18)
            return getCharacterStreamReader(-1, connection, connection.exceptions);
        return getBinaryStream(-1, connection, connection.exceptions);
    }

    //------------------------------------------------------------------
    // Conversions

    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        String s = getObject().toString();
        if (maxLength != -1 && s.length() > maxLength)
            s = s.substring(0, maxLength);
        return s;
    }

    public boolean getBoolean(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return false;
        String s = getString(-1, exceptions).trim();
        if ("true".equalsIgnoreCase(s))
            return true;
        if ("false".equalsIgnoreCase(s))
            return false;
        return getBigDecimal(exceptions).signum() != 0;
    }

    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        return (byte)integral(exceptions, byteMin, byteMax);
    }

    public short getShort(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        return (short)integral(exceptions, shortMin, shortMax);
    }

    public int getInteger(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        return (int)integral(exceptions, intMin, intMax);
    }

    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        return integral(exceptions, longMin, longMax);
    }

    /** The value's integer part, failing with 6104 outside [min, max]. */
    private long integral(BaseExceptions exceptions, BigDecimal min, BigDecimal max) throws SQLException
    {
        BigDecimal d = getBigDecimal(exceptions).setScale(0, RoundingMode.DOWN);
        if (d.compareTo(max) > 0 || d.compareTo(min) < 0)
            throw exceptions.getException(6104);
        return d.longValue();
    }

    public float getFloat(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        return (float)getDouble(exceptions);
    }

    public double getDouble(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        try
        {
            return parseDoubleValue(getString(-1, exceptions).trim());
        }
        catch (NumberFormatException e)
        {
            throw unsupported(exceptions);
        }
    }

    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return new BigDecimal(getString(-1, exceptions).trim());
        }
        catch (NumberFormatException e)
        {
            throw unsupported(exceptions);
        }
    }

    /** The value as a BigDecimal of the given scale (rounded half up); scale -1 keeps the value's own. */
    public BigDecimal getScaledBigDecimal(int scale, BaseExceptions exceptions) throws SQLException
    {
        BigDecimal d = getBigDecimal(exceptions);
        if (d == null || scale < 0)
            return d;
        return d.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int maxLength, ByteCodec codec, BaseExceptions exceptions) throws SQLException
    {
        throw unsupported(exceptions);
    }

    /** The value's bytes, at most maxLength of them (-1: all). */
    public byte[] getBytes(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        return getBytes(maxLength, null, exceptions);
    }

    public TimestampValue getTimestamp(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return TimestampValue.parse(getString(-1, exceptions).trim());
        }
        catch (IllegalArgumentException e)
        {
            throw unsupported(exceptions);
        }
    }

    /** The value as a date-time whose fields are read in the given calendar's time zone. */
    public TimestampValue getTimestamp(int maxLength, Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        TimestampValue ts = getTimestamp(maxLength, exceptions);
        if (ts == null || cal == null)
            return ts;
        return new TimestampValue(ts.getYear(), ts.getMonth(), ts.getDate(), ts.getHours(), ts.getMinutes(),
            ts.getSeconds(), ts.getNanos(), cal);
    }

    public Timestamp getTimestampValue(BaseExceptions exceptions) throws SQLException
    {
        return toTimestamp(getTimestamp(-1, exceptions));
    }

    public Timestamp getTimestamp(Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        return toTimestamp(getTimestamp(-1, cal, exceptions));
    }

    private static Timestamp toTimestamp(TimestampValue ts)
    {
        if (ts == null)
            return null;
        Timestamp t = new Timestamp(ts.getMillis());
        t.setNanos(ts.getNanos());
        return t;
    }

    @SuppressWarnings("deprecation")
    public Date getDate(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        TimestampValue ts = getTimestamp(-1, exceptions);
        if (ts == null)
            return null;
        return new Date(ts.getYear() - 1900, ts.getMonth(), ts.getDate());
    }

    public Date getDate(int maxLength, Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        Date d = getDate(maxLength, exceptions);
        if (d == null || cal == null)
            return d;
        return adjustDate(d, cal, false);
    }

    @SuppressWarnings("deprecation")
    public Time getTime(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        TimestampValue ts = getTimestamp(-1, exceptions);
        if (ts == null)
            return null;
        return new Time(ts.getHours(), ts.getMinutes(), ts.getSeconds());
    }

    public Time getTime(int maxLength, Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        Time t = getTime(maxLength, exceptions);
        if (t == null || cal == null)
            return t;
        return adjustTime(t, cal, false);
    }

    /**
     * Moves a date made in the JVM's time zone to the same wall-clock date in the calendar's zone
     * (reverse: the other way round).
     */
    protected Date adjustDate(Date date, Calendar cal, boolean reverse)
    {
        return new Date(adjustMillis(date.getTime(), cal, reverse));
    }

    protected Time adjustTime(Time time, Calendar cal, boolean reverse)
    {
        return new Time(adjustMillis(time.getTime(), cal, reverse));
    }

    private static long adjustMillis(long millis, Calendar cal, boolean reverse)
    {
        Calendar local = Calendar.getInstance();
        Calendar target = (Calendar)cal.clone();
        Calendar from = reverse ? target : local;
        Calendar to = reverse ? local : target;
        from.setTimeInMillis(millis);
        to.clear();
        to.set(from.get(Calendar.ERA), 0, 1);
        to.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DATE),
            from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), from.get(Calendar.SECOND));
        to.set(Calendar.MILLISECOND, from.get(Calendar.MILLISECOND));
        return to.getTimeInMillis();
    }

    /**
     * The value as the Java object of a data type code (mapSqlType's codes; -999: the bytes), at most
     * maxLength long; sqlType is the column's type, handed to the date and time getters (-9999: unknown).
     */
    public Object getObject(int dataType, int maxLength, int sqlType, BaseConnection conn, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;
        switch (dataType)
        {
            case -999:
            case 2: return getBytes(maxLength, null, exceptions);
            case 1:
            case 3:
            case 4: return Integer.valueOf(getInteger(exceptions));
            case 5: return Long.valueOf(getLong(exceptions));
            case 6: return Float.valueOf(getFloat(exceptions));
            case 7: return Double.valueOf(getDouble(exceptions));
            case 8: return getBigDecimal(exceptions);
            case 9: return Boolean.valueOf(getBoolean(exceptions));
            case 10: return getString(maxLength, exceptions);
            case 11: return getDate(sqlType, exceptions);
            case 12: return getTime(sqlType, exceptions);
            case 13: return toTimestamp(getTimestamp(sqlType, exceptions));
            case 14:
            case 16: return getBinaryStream(maxLength, conn, exceptions);
            case 15: return getAsciiStream(maxLength, conn, exceptions);
            case 17: return getUnicodeStream(maxLength, conn, exceptions);
            case 18: return getCharacterStreamReader(maxLength, conn, exceptions);
            case 19: return getBlob(conn, exceptions);
            case 20: return getClob(conn, exceptions);
            case 21: return getNumeric(exceptions);
            case 22: return getArray(maxLength, exceptions);
            default: return getObject();
        }
    }

    public InputStream getAsciiStream(int maxLength, BaseConnection conn, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        return new ByteArrayInputStream(getString(maxLength, exceptions).getBytes(StandardCharsets.ISO_8859_1));
    }

    public InputStream getAsciiStream(int maxLength, BaseConnection conn, BaseExceptions exceptions, boolean ownStream)
        throws SQLException
    {
        return getAsciiStream(maxLength, conn, exceptions);
    }

    /** The value as UTF-16 (big-endian) bytes. */
    public InputStream getUnicodeStream(int maxLength, BaseConnection conn, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        return new ByteArrayInputStream(getString(maxLength, exceptions).getBytes(StandardCharsets.UTF_16BE));
    }

    public InputStream getBinaryStream(int maxLength, BaseConnection conn, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        return new ByteArrayInputStream(getBytes(maxLength, null, exceptions));
    }

    public InputStream getBinaryStream(int maxLength, BaseConnection conn, BaseExceptions exceptions, boolean ownStream)
        throws SQLException
    {
        return getBinaryStream(maxLength, conn, exceptions);
    }

    /** The stream of a value type the driver does not know (a custom type): its bytes. */
    public InputStream getCustomStream(int maxLength, BaseConnection conn, BaseExceptions exceptions) throws SQLException
    {
        return getBinaryStream(maxLength, conn, exceptions);
    }

    public Reader getCharacterStreamReader(int maxLength, BaseConnection conn, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;
        return new StringReader(getString(maxLength, exceptions));
    }

    public Reader getCharacterStreamReader(int maxLength, BaseConnection conn, BaseExceptions exceptions,
        boolean ownStream) throws SQLException
    {
        return getCharacterStreamReader(maxLength, conn, exceptions);
    }

    public Blob getBlob(BaseConnection conn, BaseExceptions exceptions) throws SQLException
    {
        throw unsupported(exceptions);
    }

    public Clob getClob(BaseConnection conn, BaseExceptions exceptions) throws SQLException
    {
        throw unsupported(exceptions);
    }

    public java.sql.Array getArray(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        throw unsupported(exceptions);
    }

    /** An accessor over an array value. */
    public ArrayValue getValueAccessor(int dataType, StatementContext context) throws SQLException
    {
        if (!(this instanceof ArrayBaseData))
            throw unsupported(connection.exceptions);
        return new ArrayValue((ArrayBaseData)this);
    }

    //------------------------------------------------------------------
    // Helpers for subclasses

    protected SQLException unsupported(BaseExceptions exceptions)
    {
        return exceptions.getException(6024);
    }

    /** The string in the codec's encoding (the JVM's default charset when codec is null). */
    protected byte[] stringToBytes(String value, ByteCodec codec, BaseExceptions exceptions) throws SQLException
    {
        if (value == null)
            return null;
        try
        {
            return codec == null ? value.getBytes() : codec.encode(value);
        }
        catch (UtilException e)
        {
            throw exceptions.toSQLException(e);
        }
    }

    /** A little-endian integer of the array's length (1 byte: unsigned; 2 or 4 bytes: signed). */
    protected int decodeInt(byte[] bytes)
    {
        return (int)decodeInt64(bytes);
    }

    /** A little-endian integer of the array's length, up to 8 bytes (1 byte: unsigned, longer: signed). */
    protected long decodeInt64(byte[] bytes)
    {
        if (bytes.length == 1)
            return bytes[0] & 0xFF;
        long value = bytes[bytes.length - 1];
        for (int i = bytes.length - 2; i >= 0; i--)
            value = (value << 8) | (bytes[i] & 0xFF);
        return value;
    }

    public static String longToString(long value)
    {
        return Long.toString(value);
    }

    /** Plain decimal text of a double (no exponent), built in the given buffer when it fits. */
    protected String formatDouble(double value, char[] buf)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return String.valueOf(value);
        String s = new BigDecimal(Double.toString(value)).toPlainString();
        if (s.length() > buf.length)
            return s;
        s.getChars(0, s.length(), buf, 0);
        return new String(buf, 0, s.length());
    }

    protected double parseDoubleValue(String value)
    {
        return Double.parseDouble(value);
    }

    /** A long from text; a decimal fraction is dropped. */
    protected long parseLongValue(String value)
    {
        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return new BigDecimal(value).setScale(0, RoundingMode.DOWN).longValueExact();
        }
    }

    protected double bigDecimalToDouble(BigDecimal value)
    {
        return value.doubleValue();
    }
}
