/*
 * Holds a SQL bigint as the primitive longValue, with isNull, type and connection from BaseData.
 * The value is filled by populate, by loadValueFromArray from valueArray[0], by setLongValue or
 * setData, or by read. Each of setLongValue, setData, setNull and read then clears valueInArray
 * and valueArray. SQL NULL yields null, false or 0 from the getters. Narrowing to byte, short and
 * int raises exception 6104 when the value does not fit. getBigDecimal builds its result from the
 * value's bytes, so it stays exact over the whole long range. getString combines IntStringCache
 * with BaseData.longToString. write and read share one layout.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

public abstract class LongData extends BaseData {

    private static String footprint = "$Revision: #2 $";

    protected long longValue;


    /**
     * Sets only type and connection; longValue stays 0 until a value is stored.
     */
    public LongData(BaseConnection connection, int t) {

        type = t;
        this.connection = connection;
    }

    @Override
    public void populate(BaseData loc) throws SQLException {
        // The base population decides isNull. A LongData source is copied directly, and any other
        // source converts through its own getLong.
        super.populate(loc);

        if (!isNull) {
            if (loc instanceof LongData)
                longValue = ((LongData)loc).longValue;
            else
                longValue = loc.getLong(connection.exceptions);
        } // if (!isNull)
    } // populate(BaseData)

    @Override
    protected void loadValueFromArray() throws SQLException {
        // valueArray[0] must be a Long or null; an Integer here would fail the cast.
        Long value = (Long)valueArray[0];
        if (value ==null)
            isNull = true;
        else {
            isNull = false;
            longValue = value.longValue();
        }
    }

    @Override
    public void setLongValue(long value) throws SQLException {

        longValue = value;
        isNull = false;

        // The array fields are cleared so they cannot describe a value other than the one just
        // set.
        valueInArray = false;
        valueArray = null;
    }

    @Override
    public void setData(int index, Object param) throws SQLException {

        if (param == null)
          isNull = true;
        else {
            longValue = ((Long)param).longValue();
            isNull = false;
        }

        valueInArray = false;
        valueArray = null;
    }

    @Override
    public void setNull(int type) throws SQLException
    {
        // An unsupported type is rejected with SQLSTATE HY000 before any state changes.
        if (!supportsType(type))
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        isNull = true;
        valueInArray = false;
        valueArray = null;
    } // setNull(int)

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        else
            return new Long(longValue);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;

        // big-endian two's complement bytes of the value
        byte[] bytes = new byte[8];
        // BigInteger reads the bytes as signed, so -1 (all bytes 0xFF) stays -1 and Long.MIN_VALUE
        // is kept exactly. The result is a BigDecimal with scale 0 that never passes through
        // double rounding.
        bytes[0] = (byte)(longValue >>> 56);
        bytes[1] = (byte)(longValue >>> 48);
        bytes[2] = (byte)(longValue >>> 40);
        bytes[3] = (byte)(longValue >>> 32);
        bytes[4] = (byte)(longValue >>> 24);
        bytes[5] = (byte)(longValue >>> 16);
        bytes[6] = (byte)(longValue >>>  8);
        bytes[7] = (byte) longValue;

        return new java.math.BigDecimal( new java.math.BigInteger(bytes) );
    }

    @Override
    public boolean getBoolean(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return false;
        else
            return (longValue == 0 ? false : true);
    }

    @Override
    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            // The check precedes the cast because a narrowing cast keeps only the low bits, so 300
            // would otherwise become 44.
            if (longValue > Byte.MAX_VALUE || longValue < Byte.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (byte)longValue;
        }
    }

    @Override
    public short getShort(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            if (longValue > Short.MAX_VALUE || longValue < Short.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (short)longValue;
        }
    }

    @Override
    public long getLongValue() throws SQLException
    {
        return longValue;
    }

    @Override
    public int getInteger(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            // For example 3000000000 exceeds Integer.MAX_VALUE and raises 6104 instead of wrapping
            // to a negative int.
            if (longValue > Integer.MAX_VALUE || longValue < Integer.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (int)longValue;
        }
    }

    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else
            return longValue;
    }

    @Override
    public float getFloat(BaseExceptions exceptions) throws SQLException
    {
        // Widening to float or double rounds large values: double holds 53 significant bits, so
        // 9007199254740993 returns 9007199254740992.0.
        if (isNull)
            return 0;
        else
            return longValue;
    }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else
            return longValue;
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;

        // The negation is done as int because the guard limits the value to -1000..-1. Values
        // outside both cached ranges are formatted by BaseData.longToString.
        String s;
        // Use the cached strings if the long is 0 to 7000 or -1000 to -1.

        if (longValue >= 0 && longValue <= 7000)
            s = IntStringCache.NON_NEGATIVE_STRINGS[(int)longValue];
        else if (longValue < 0 && longValue >= -1000)
            s = IntStringCache.NEGATIVE_STRINGS[-(int)longValue];
        else
            s = BaseData.longToString(longValue);

        // Truncation applies to cached and formatted strings alike, so -123456 with maxLength 3
        // yields -12.
        if (maxLength != -1 && s.length() > maxLength)
            s = s.substring(0, maxLength);
        return s;
    }

    @Override
    public void write(DataWriter stream) throws SQLException
    {
        // A null flag is written first and the eight-byte long only for a non-null value; read
        // consumes the same order.
        stream.writeBoolean(isNull);
        if (!isNull)
            stream.writeLong(longValue);
    }

    @Override
    public void read(DataReader stream) throws SQLException
    {
        // A freshly read value replaces any array-held one, so the array fields are cleared
        // afterwards.
        isNull = stream.readBoolean();
        if (!isNull)
           longValue = stream.readLong();

        valueInArray = false;
        valueArray = null;
    }

    @Override
    public BaseData createValueCopy() throws SQLException {

        // The copy shares this connection and holds NULL or the current long as its own primitive.
        ModifiableLongData cd = new ModifiableLongData(connection);

        if (isNull)
            cd.setNull();
        else
            cd.setLongValue(longValue);

        return cd;
    }

}
