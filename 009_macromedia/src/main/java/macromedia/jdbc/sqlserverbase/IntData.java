/*
 * Holds a SQL integer as the primitive intValue, next to the isNull flag, type and connection from
 * BaseData. The value is filled by populate, by loadValueFromArray from valueArray[0], by
 * setIntValue or setData, or by read. After each of setIntValue, setData, setNull and read,
 * valueInArray and valueArray are cleared. For SQL NULL the getters give null, false or 0.
 * Narrowing to byte and short checks range and raises 6104. getString serves small values from
 * IntStringCache and formats the rest with String.valueOf. write and read share one layout, and
 * createValueCopy returns a ModifiableIntData.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

public abstract class IntData extends BaseData {

    private static String footprint = "$Revision: #1 $";

    protected int intValue;

    /**
     * The constructor is protected, so instances come from subclasses; it sets only type and
     * connection, and intValue stays 0.
     */
    protected IntData(BaseConnection connection, int t) {

        type = t;
         this.connection = connection;
    }

    @Override
    public void populate(BaseData loc) throws SQLException {

        // isNull is left by the base population. An IntData source is copied directly, and any
        // other source goes through its own getInteger conversion, which may raise its own errors.
        super.populate(loc);
        if (!isNull) {
            if (loc instanceof IntData)
                intValue = ((IntData)loc).intValue;
            else
                intValue = loc.getInteger(connection.exceptions);
        } // if (!isNull)
    } // populate(BaseData)

    @Override
    protected void loadValueFromArray() throws SQLException {

        // Element 0 must be an Integer or null; anything else fails the cast.
        Integer value = (Integer)valueArray[0];
        if (value == null)
        {
            isNull = true;
        }
        else
        {
            isNull = false;
            intValue = value.intValue();
        }
    }

    @Override
    public void setIntValue(int value) throws SQLException {

        // The setter leaves type untouched and clears the array fields, so they cannot describe a
        // different value.
        intValue = value;
        isNull = false;

        valueInArray = false;
        valueArray = null;

    }

    @Override
    public void setData(int index, Object param) throws SQLException {

        if (param == null)
        {
            isNull = true;
        }
        else
        {
            intValue = ((Integer)param).intValue();
            isNull = false ;
        }

        valueInArray = false;
        valueArray = null;
    }

    @Override
    public void setNull(int type) throws SQLException
    {
        // An unsupported type is rejected with SQLSTATE HY000 and no state changes.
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
            return new Integer(intValue);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        else
            try
            {
                // Every int fits exactly in a double, so routing through double loses nothing; for
                // example 5 becomes BigDecimal 5 with scale 0.
                return new java.math.BigDecimal((double) intValue);
            }
            catch(Exception e)
            {
                if (e instanceof SQLException)
                {
                    throw (SQLException)e;
                }
                else
                {
                    throw exceptions.getException(6024);
                }
            }
    }

    @Override
    public boolean getBoolean(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return false;
        else
            return (intValue == 0 ? false : true);
    }

    @Override
    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            // The check precedes the cast because a narrowing cast wraps, so 200 would otherwise
            // turn into -56; -128 and 127 pass.
            if (intValue > Byte.MAX_VALUE || intValue < Byte.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (byte)intValue;
        }
    }

    @Override
    public short getShort(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            if (intValue > Short.MAX_VALUE || intValue < Short.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (short)intValue;
        }
    }

    @Override
    public int getIntValue() throws SQLException
    {
        return intValue;
    }

    @Override
    public int getInteger(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else
            return intValue;
    }

    /**
     * Widening needs no check. float has 24 significant bits, though, so getFloat on 16777217
     * returns 16777216.0.
     */
    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else
            return intValue;
    }

    @Override
    public float getFloat(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else
            return intValue;
    }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else
            return intValue;
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        // Values from 0 through 7000 are read from NON_NEGATIVE_STRINGS at index intValue. Values
        // from -1000 through -1 are read from NEGATIVE_STRINGS at index -intValue, so -5 reads
        // index 5.
        if (isNull)
            return null;

        //Use the cached strings if the int is 0 to 7000 or -1000 to -1
        if (intValue >= 0 && intValue <= 7000)
            return IntStringCache.NON_NEGATIVE_STRINGS[intValue];
        else if (intValue < 0 && intValue >= -1000)
            return IntStringCache.NEGATIVE_STRINGS[-intValue];

        // Only values above 7000 or below -1000 get here. A maxLength of -1 means no limit;
        // otherwise the decimal text is cut, so 123456 with maxLength 3 yields 123.
        try
        {
            String s = String.valueOf(intValue);
            if (maxLength != -1 && s.length() > maxLength)
                s = s.substring(0, maxLength);
            return s;
        }
        catch(Exception e)
        {
            if (e instanceof SQLException)
            {
                throw (SQLException)e;
            }
            else
            {
                throw exceptions.getException(6024);
            }
        }
    }

    @Override
    public void write(DataWriter stream) throws SQLException {

        // A null flag is written first and the four-byte int only for a non-null value; read
        // mirrors this order.
        stream.writeBoolean(isNull);
        if (!isNull)
            stream.writeInt(intValue);
    }

    @Override
    public void read(DataReader stream) throws SQLException {

        // Reading replaces the value, so the array fields are cleared just as the setters clear
        // them.
        isNull = stream.readBoolean();
        if (!isNull)
           intValue = stream.readInt();

        valueInArray = false;
        valueArray = null;
    }

    @Override
    public BaseData createValueCopy() throws SQLException {

        // The copy shares the connection and holds either NULL or this int as its own primitive.
        ModifiableIntData cd = new ModifiableIntData(connection);

        if (isNull)
            cd.setNull();
        else
            cd.setIntValue(intValue);

        return cd;
    }

}
