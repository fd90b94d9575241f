/*
 * Holds a scaled numeric column value as a ScaledNumeric and converts it to BigDecimal, primitive
 * and string forms on request. The value arrives through setValue, setData, populate,
 * loadValueFromArray or read, each of which sets isNull along with it. The getters return null,
 * false or zero while isNull is set. write and read exchange the value as a null flag, then the
 * unscaled long and the int scale, and createValueCopy rebuilds an independent ScaledNumeric from
 * those same two parts.
 */
package macromedia.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

public class NumericData extends BaseData
{

    private macromedia.sqlserverutil.ScaledNumeric numeric;
    private static String footprint = "$Revision: #1 $";

    public NumericData()
    {
        type = 21;
    }

    @Override
    public void populate(BaseData source)
        throws SQLException
    {
        super.populate(source);
        if(!isNull)
            if(source instanceof NumericData)
            {
                NumericData other = (NumericData)source;
                // A NumericData source shares its ScaledNumeric reference. Any other BaseData is
                // converted through its own getNumeric, using this connection's exceptions.
                numeric = other.numeric;
            } else
            {
                numeric = source.getNumeric(connection.exceptions);
            }
        // Type is set to 21 afterwards, whatever the source's type was.
        type = 21;
    }

    @Override
    protected void loadValueFromArray()
        throws SQLException
    {
        macromedia.sqlserverutil.ScaledNumeric value = (macromedia.sqlserverutil.ScaledNumeric)valueArray[0];
        if(value == null)
        {
            isNull = true;
        } else
        {
            isNull = false;
            numeric = value;
        }
    }

    @Override
    public void setNull(int type)
        throws SQLException
    {
        if(!supportsType(type))
            throw new SQLException("It is a development-time error to specify this type to 'set" +
            "Null' on this BaseData object.", "HY000");
        isNull = true;
        this.type = type;
        numeric = null;
        valueInArray = false;
        valueArray = null;
    }

    @Override
    public void setNull()
    {
        isNull = true;
        numeric = null;
        valueInArray = false;
        valueArray = null;
    }

    @Override
    public void setValue(macromedia.sqlserverutil.ScaledNumeric value)
        throws SQLException
    {
        type = 21;
        valueInArray = false;
        valueArray = null;
        if(value == null)
        {
            isNull = true;
            numeric = null;
        } else
        {
            isNull = false;
            numeric = value;
        }
    }

    @Override
    public void setData(int dataType, Object value)
        throws SQLException
    {
        if(value == null)
            isNull = true;
        else
        {
            // A non-null value must be a ScaledNumeric; another class fails with
            // ClassCastException.
            numeric = (macromedia.sqlserverutil.ScaledNumeric)value;
            isNull = false;
        }
        // The stored type becomes 21 regardless of the dataType argument.
        type = 21;
        valueInArray = false;
        valueArray = null;
    }

    @Override
    public Object getObject()
        throws SQLException
    {
        if(isNull)
            return null;
        else
            return numeric;
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions)
        throws SQLException
    {
        BigDecimal bigdecimal = null;
        if(isNull)
            return null;
        try
        {
            // Builds a BigInteger from numeric.toByteArray(), read as big-endian two's complement,
            // and applies numeric.getScale(). For example, bytes encoding 12345 with scale 2 yield
            // 123.45.
            BigInteger biginteger = new BigInteger(numeric.toByteArray());
            bigdecimal = new BigDecimal(biginteger, numeric.getScale());
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            else
                throw exceptions.getException(6024);
        }
        return bigdecimal;
    }

    @Override
    public boolean getBoolean(BaseExceptions exceptions)
        throws SQLException
    {
        // Any nonzero value reads as true, fractional ones such as 0.5 included; null reads as
        // false.
        if(isNull)
            return false;
        else
            return numeric.doubleValue() != 0.0D;
    }

    @Override
    public byte getByte(BaseExceptions exceptions)
        throws SQLException
    {
        // The narrowing cast keeps the low 8 bits of longValue, so 300 becomes 44 with no range
        // error.
        if(isNull)
            return 0;
        else
            return (byte)(int)numeric.longValue();
    }

    @Override
    public short getShort(BaseExceptions exceptions)
        throws SQLException
    {
        // Keeps the low 16 bits of longValue, so 70000 becomes 4464.
        if(isNull)
            return 0;
        else
            return (short)(int)numeric.longValue();
    }

    @Override
    public int getInteger(BaseExceptions exceptions)
        throws SQLException
    {
        // Keeps the low 32 bits of longValue.
        if(isNull)
            return 0;
        else
            return (int)numeric.longValue();
    }

    @Override
    public long getLong(BaseExceptions exceptions)
        throws SQLException
    {
        if(isNull)
            return 0L;
        else
            return numeric.longValue();
    }

    @Override
    public float getFloat(BaseExceptions exceptions)
        throws SQLException
    {
        if(isNull)
            return 0.0F;
        else
            return (float)numeric.doubleValue();
    }

    @Override
    public double getDouble(BaseExceptions exceptions)
        throws SQLException
    {
        if(isNull)
            return 0.0D;
        else
            return numeric.doubleValue();
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions)
        throws SQLException
    {
        if(isNull)
            return null;
        else
            return numeric.toString();
    }

    @Override
    public macromedia.sqlserverutil.ScaledNumeric getNumeric(BaseExceptions exceptions)
        throws SQLException
    {
        // Returns the field directly, without checking isNull.
        return numeric;
    }

    @Override
    public void write(DataWriter writer)
        throws SQLException
    {
        // Null is written as a single boolean true. A value is written as false, then the unscaled
        // long, then the int scale; for example, unscaled 12345 with scale 2.
        writer.writeBoolean(isNull);
        if(isNull)
        {
            return;
        } else
        {
            long unscaled = numeric.unscaledValue();
            writer.writeLong(unscaled);
            int scale = numeric.getScale();
            writer.writeInt(scale);
            return;
        }
    }

    @Override
    public void read(DataReader reader)
        throws SQLException
    {
        // Must mirror write: the flag comes first, and the long and the int are read only when the
        // flag is false.
        isNull = reader.readBoolean();
        if(!isNull)
        {
            long unscaled = reader.readLong();
            int scale = reader.readInt();
            numeric = new macromedia.sqlserverutil.ScaledNumeric(unscaled, scale);
        } else
        {
            numeric = null;
        }
        valueInArray = false;
        valueArray = null;
    }

    @Override
    public BaseData createValueCopy()
        throws SQLException
    {
        // Unlike populate, which shares the reference, this builds a new ScaledNumeric from the
        // unscaled value and the scale. The copy's type is the constructor's 21.
        NumericData copy = new NumericData();
        copy.isNull = isNull;
        if(!isNull)
        {
            long unscaled = numeric.unscaledValue();
            int scale = numeric.getScale();
            copy.numeric = new macromedia.sqlserverutil.ScaledNumeric(unscaled, scale);
        }
        return copy;
    }

}
