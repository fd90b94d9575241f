/*
 * Holds a SQL float as the primitive floatValue, alongside the isNull flag, type and connection
 * from BaseData. Values come in through populate, loadValueFromArray (from valueArray[0]),
 * setFloatValue, setData or read. Every path except populate and loadValueFromArray afterwards
 * clears valueInArray and valueArray, and setFloatValue leaves type as the constructor set it. For
 * SQL NULL the getters return null, false or 0. Narrowing to byte, short, int and long is checked
 * against the target range and raises exception 6104 on failure. write and read mirror each other,
 * and createValueCopy yields an independent ModifiableFloatData.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

public abstract class FloatData extends BaseData {

    private static String footprint = "$Revision: #1 $";

    protected float floatValue;

    /**
     * Only type and connection are set here; floatValue is 0.0f until a value is stored.
     */
    public FloatData(BaseConnection connection, int t) {
        type = t;

        this.connection = connection;

    }

    @Override
    public void populate(BaseData loc) throws SQLException {
        // isNull comes from the base population. A FloatData source is copied directly, and any
        // other source is converted by its own getFloat using this connection's exceptions.
        super.populate(loc);
        if (!isNull) {
            if (loc instanceof FloatData)
                floatValue = ((FloatData)loc).floatValue;
            else
                floatValue = loc.getFloat(connection.exceptions);
        } // if (!isNull)
    } // populate(BaseData)


    @Override
    protected void loadValueFromArray() throws SQLException {
        // valueArray[0] must hold a Float or null; a different boxed type throws
        // ClassCastException.
        Float value = (Float)valueArray[0];
        if (value ==null)
            isNull = true;
        else {
            isNull = false;
            floatValue = value.floatValue();
        }
    }

    @Override
    public void setFloatValue(float value) throws SQLException {
        floatValue = value;
        isNull = false;

        // Clearing valueArray keeps it from describing a value other than the one just set.
        valueInArray = false;
        valueArray = null;
    }


    @Override
    public void setData(int index, Object value) throws SQLException {

        if (value == null)
            isNull = true;
        else {
            floatValue= ((Float)value).floatValue();
            isNull = false;
        }
        valueInArray = false;
        valueArray = null;
    }

    @Override
    public void setNull(int type) throws SQLException
    {
        // An unsupported type is rejected with SQLSTATE HY000 before isNull or the array fields
        // change.
        if (!supportsType(type))
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        isNull = true;
        valueInArray = false;
        valueArray = null;
    } // setNull(int type)

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        else
            return new Float(floatValue);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {

        if (isNull)
            return null;
        else
        {
            try {
                // Float.toString gives the shortest decimal form, so 0.1f becomes BigDecimal 0.1
                // rather than 0.100000001490116119384765625. NaN or infinity throw
                // NumberFormatException, which is reported as exception 6024.
                return new java.math.BigDecimal(Float.toString(floatValue));
            }
            catch(Exception e) {
                if (e instanceof SQLException)
                    throw (SQLException)e;
                else
                    throw exceptions.getException(6024);
            } // catch

        } // else NOT isNull
    }

    @Override
    public boolean getBoolean(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return false;
        else
            return (floatValue == 0 ? false : true);
    }

    @Override
    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            // The bounds are promoted to float for the comparison, so -128.0f passes and 200.0f
            // raises 6104. Within range the cast drops the fraction toward zero.
            if (floatValue > Byte.MAX_VALUE || floatValue < Byte.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (byte)floatValue;
        }
    }

    @Override
    public short getShort(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            if (floatValue> Short.MAX_VALUE || floatValue < Short.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (short)floatValue;
        }
    }

    @Override
    public float getFloatValue() throws SQLException
    {
        return floatValue;
    }

    @Override
    public int getInteger(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            // Same pattern for int: the check runs before the cast so that an out-of-range float
            // raises 6104 instead of being clamped by the cast.
            if (floatValue > Integer.MAX_VALUE || floatValue < Integer.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (int)floatValue;
        }
    }

    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            if (floatValue > Long.MAX_VALUE || floatValue < Long.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (long)floatValue;
        }
    }

    @Override
    public float getFloat(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else
            return floatValue;
    }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return 0;
        }
        else
            return (double)floatValue;
    }

  @Override
  public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {

        if (isNull) return null;

        // Float.toString switches to exponent form for large magnitudes, for example 12345678f
        // becomes 1.2345678E7.
        String s = String.valueOf(floatValue);

        return s;
  }

    @Override
    public void write(DataWriter stream) throws SQLException  {

        // A null flag is written first and the float only for non-null values; read expects
        // exactly this order.
        stream.writeBoolean(isNull);
        if (!isNull)
            stream.writeFloat(floatValue);
    }

    @Override
    public void read(DataReader stream) throws SQLException  {
        isNull = stream.readBoolean();
        if (!isNull)
           floatValue = stream.readFloat();
        valueInArray = false;
        valueArray = null;
    }

    @Override
    public BaseData createValueCopy() throws SQLException {

        // The copy shares the connection but keeps its own primitive, either the current float or
        // NULL.
        ModifiableFloatData cd = new ModifiableFloatData(connection);

        if (isNull)
            cd.setNull();
        else
            cd.setFloatValue(floatValue);

        return cd;
    }

}
