/*
 * Holds a SQL double as the primitive doubleValue, alongside the isNull flag, type and connection
 * inherited from BaseData. A value arrives by populate from another BaseData, by
 * loadValueFromArray from valueArray[0], by setDouble or setData, or by read from a DataReader.
 * Every path except loadValueFromArray and populate then clears valueInArray and valueArray.
 * Getters answer SQL NULL with null, false or 0. Conversions to byte, short, int and long check
 * range first and raise exception 6104 when the value does not fit. write and read share one
 * stream layout, and createValueCopy builds a ModifiableDoubleData with the same value.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

public abstract class DoubleData extends BaseData {

    private static String footprint = "$Revision: #2 $";

    protected double doubleValue;
    /**
     * Sets only type and connection; doubleValue stays 0.0 until a setter, populate,
     * loadValueFromArray or read stores a value.
     */
    public DoubleData(BaseConnection connection, int t) {
        type = t;

        this.connection = connection;

    }

    @Override
    public void populate(BaseData loc) throws SQLException {
        // The base call runs first, and the isNull it leaves decides whether a value is copied.
        // Another DoubleData is copied field to field, while any other type goes through its own
        // getDouble conversion.
        super.populate(loc);
        if (!isNull) {
            if (loc instanceof DoubleData)
                doubleValue = ((DoubleData)loc).doubleValue;
            else
                doubleValue = loc.getDouble(connection.exceptions);
        } // if (!isNull)
    } // populate(BaseData)


    @Override
    protected void loadValueFromArray() throws SQLException {
        // Element 0 must be a Double or null; any other type fails the cast with
        // ClassCastException.
        Double value = (Double)valueArray[0];
        if (value ==null)
            isNull = true;
        else {
            isNull = false;
            doubleValue = value.doubleValue();
        }
    }

    @Override
    public void setDouble(double value) throws SQLException {
        doubleValue = value;
        // Storing through this setter also switches type to REAL, whatever type the constructor
        // was given.
        type = java.sql.Types.REAL;
        isNull = false;

        // Dropping valueArray keeps it from describing anything other than the value just stored.
        valueInArray = false;
        valueArray = null;
    }


    @Override
    public void setData(int index, Object value) throws SQLException {

        if (value == null)
            isNull = true;
        else {
            doubleValue= ((Double)value).doubleValue();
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
    } // setNull(int type)

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        else
            return new Double(doubleValue);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {

        if (isNull)
            return null;
        else
        {
            try {
                // Building the BigDecimal from Double.toString uses the shortest decimal form, so
                // 0.1 gives BigDecimal 0.1 rather than its exact binary expansion. NaN or infinity
                // make the constructor throw NumberFormatException, which is reported as exception
                // 6024.
                return new java.math.BigDecimal(Double.toString(doubleValue));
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
            return (doubleValue == 0 ? false : true);
    }

    @Override
    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            // The check comes before the cast because a narrowing cast would wrap silently. Inside
            // the range the cast truncates toward zero, so 12.9 gives 12 and -1.9 gives -1, while
            // 300.0 raises 6104.
            if (doubleValue > Byte.MAX_VALUE || doubleValue < Byte.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (byte)doubleValue;
        }
    }

    @Override
    public short getShort(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            if (doubleValue> Short.MAX_VALUE || doubleValue < Short.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (short)doubleValue;
        }
    }

    @Override
    public double getDoubleValue() throws SQLException
    {
        return doubleValue;
    }

    @Override
    public int getInteger(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            if (doubleValue > Integer.MAX_VALUE || doubleValue < Integer.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (int)doubleValue;
        }
    }

    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else {
            if (doubleValue > Long.MAX_VALUE || doubleValue < Long.MIN_VALUE)
                throw exceptions.getException(6104); // Overflow/Underflow
            return (long)doubleValue;
        }
    }

    @Override
    public float getFloat(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;
        else
            return (float)doubleValue;
    }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return 0;
        }
        else
            return doubleValue;
    }

  /**
   * Scratch buffer for formatDouble, allocated on the first non-standard getString call and reused
   * by later calls on this object.
   */
  char[] buf = null;
  @Override
  public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {

        if (isNull) return null;

        // The connection is needed to pick the format, so a missing one is reported as exception
        // 6024.
        if (connection == null)
            throw exceptions.getException(6024);

        String s;
        // The connection flag chooses between Java's standard String.valueOf form and formatDouble
        // writing into the reusable buf.
        if (connection.standardDoubleToString)
        {
            s = String.valueOf(doubleValue);
        }
        else
        {
            // formats into a reusable character buffer
            if (buf == null) buf = new char[32];
            s = formatDouble(doubleValue, buf);
        }

        return s;
  }

    @Override
    public void write(DataWriter stream) throws SQLException  {

        // The layout is a null flag followed by the double only when the value is non-null; read
        // consumes the same order.
        stream.writeBoolean(isNull);
        if (!isNull)
            stream.writeDouble(doubleValue);
    }

    @Override
    public void read(DataReader stream) throws SQLException  {
        isNull = stream.readBoolean();
        if (!isNull)
           doubleValue = stream.readDouble();
        valueInArray = false;
        valueArray = null;
    }

    @Override
    public BaseData createValueCopy() throws SQLException {

        // The copy shares this connection and holds the current value, or NULL, as its own
        // primitive, so later changes here do not reach it.
        ModifiableDoubleData cd = new ModifiableDoubleData(connection);

        if (isNull)
            cd.setNull();
        else
            cd.setDouble(doubleValue);

        return cd;
    }

}
