package macromedia.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Stores a BigDecimal object to hold the data.
 */
public class DecimalBaseData extends BaseData {
    
    private static String footprint = "$Revision: #1 $";
    
    /**
     * The number.
     */
    protected BigDecimal decimal;
    
    /**
     * Constructor.
     */
    public DecimalBaseData() {
        type = 8;
    }  
    
    /**
     * Populate the data from another BaseData instance. This takes care of
     * common code.
     */
    public void populate(BaseData source)
        throws SQLException
    {
        super.populate(source);
        if (!isNull) {
            if (source instanceof DecimalBaseData)
                decimal = ((DecimalBaseData)source).decimal;
            else
                decimal = source.getBigDecimal(connection.exceptions);            
        }
        
        type = 8;
    }

    /**
     * Sets the data value from a parameter.
     */
    protected void loadValueFromArray()
        throws SQLException
    {
        BigDecimal value = (BigDecimal)valueArray[0];
        
        if (value == null)
            isNull = true;
        else {
            isNull = false;
            decimal = value;
        }
    }
    
    /**
     * Sets this data to a BigDecimal value. 
     */
    public void setBigDecimal(BigDecimal value)
        throws SQLException
    {
        if (value == null) {
            decimal = null;
            isNull = true;
        }
        else {
            decimal = value;
            isNull = false;
        }
        
        type = 8;
        valueInArray = false;
        valueArray = null;
    }
    
    /**
     * Sets this data from a concrete object.
     */
    public void setData(int type, Object data)
        throws SQLException
    {
        if (data == null)
            isNull = true;
        else {
            decimal = (BigDecimal)data;
            isNull = false;
        }
        
        this.type = 8;
        valueInArray = false;
        valueArray = null;
    }
    
    /**
     * Set this data to a concrete null value.
     */
    public void setNull(int type)
        throws SQLException
    {
        if (supportsType(type)) {
            isNull = true;
            this.type = type;
            valueInArray = false;
            valueArray = null;
        }
        else
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    }
    
    /**
     * Set this data to a null.
     */
    public void setNull() {
        isNull = true;
        decimal = null;
        valueInArray = false;
        valueArray = null;
    }  
    
    /**
     * Retrieve the object.
     */
    public Object getObject()
        throws SQLException
    {
        if (isNull)
            return null;

        return decimal;
    }
    
    /**
     * Retrieve the number as a BigDecimal. This does the same as getBigDecimal, but does not
     * check for null, so is more useful in internal driver methods.
     */
    public BigDecimal getBigDecimalNoConvert()
        throws SQLException
    {
        if (isNull)
            return null;
        return decimal;
    }

    /**
     * Retrieve the number from a BigDecimal.
     */
    public BigDecimal getBigDecimal(BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        return decimal;
    }    

    /**
     * Retrieve the boolean by checking the number.
     */
    public boolean getBoolean(BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return false;

        return (decimal.doubleValue() != 0);
    } 

    /**
     * Retrieve the byte from the BigDecimal. Verify that its within range.
     *
     * @return byte
     */
    public byte getByte(BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return 0;

        if ((decimal.compareTo(byteMax) > 0) || (decimal.compareTo(byteMin) < 0))
            throw exceptions.getException(6104);
            
        return decimal.byteValue();
    }

   /**
     * Retrieve the short from the number. Verify that its within range.
     *
     * @return short
     */
    public short getShort(BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return 0;

        if ((decimal.compareTo(shortMax) > 0) || (decimal.compareTo(shortMin) < 0))
            throw exceptions.getException(6104);

        return decimal.shortValue();
    } 

    /**
     * Retrieve the integer from the number. Verify that its within range.
     *
     * @return int
     */
    public int getInteger(BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return 0;

        if ((decimal.compareTo(intMax) > 0) || (decimal.compareTo(intMin) < 0))
            throw exceptions.getException(6104);

        return decimal.intValue();
    }

    /**
     * Retrieve the long from the number. Verify that its within range.
     *
     * @return long
     */
    public long getLong(BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return 0;

        if ((decimal.compareTo(longMax) > 0) || (decimal.compareTo(longMin) < 0))
            throw exceptions.getException(6104);

        return decimal.longValue();
    }

    /**
     * Retrieve the float from the number. Verify that its within range.
     *
     * @return float
     */
    public float getFloat(BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return (float)0.0;

        float f = decimal.floatValue();
        if ((f == Float.POSITIVE_INFINITY) || 
            (f == Float.NEGATIVE_INFINITY))
        {
            throw exceptions.getException(6104);
        }

        return f;
    }

    /**
     * Retrieve the double from the number. Verify that its within range.
     *
     * @return double
     */
    public double getDouble(BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return 0.0;

        double db = bigDecimalToDouble(decimal);
        if ((db == Double.POSITIVE_INFINITY) ||
            (db == Double.NEGATIVE_INFINITY))
        {
            throw exceptions.getException(6104);
        }
        
        return db;
    }
    
    /**
     * Returns the string from the number. No conversions.
     *
     * @return String
     */
    public String getString(int maxLength, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;
    
        return decimal.toString();
    }
    
    /**
     * Read the value from the stream.
     */
    public void read(DataReader reader)
        throws SQLException
    {
        // The value is stored as a string.
        String value = reader.readString();
        if (value == null)
            setNull();
        else
            setBigDecimal(new BigDecimal(value.trim()));
    }
    
    /**
     * Write the value to the stream.
     */
    public void write(DataWriter writer)
        throws SQLException
    {        
        // The value is written as a string.
        if (isNull)
            writer.writeInt(-1); // No length
        else
            writer.writeString(decimal.toString());
    }
}
