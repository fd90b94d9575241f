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
    public void populate(BaseData basedata)
        throws SQLException
    {
        super.populate(basedata);
        if(!isNull)
            if(basedata instanceof NumericData)
            {
                NumericData numericdata = (NumericData)basedata;
                numeric = numericdata.numeric;
            } else
            {
                numeric = basedata.getNumeric(connection.exceptions);
            }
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
    public void setData(int i, Object obj)
        throws SQLException
    {
        if(obj == null)
            isNull = true;
        else
        {
            numeric = (macromedia.sqlserverutil.ScaledNumeric)obj;
            isNull = false;
        }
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
    public BigDecimal getBigDecimal(BaseExceptions baseexceptions)
        throws SQLException
    {
        BigDecimal bigdecimal = null;
        if(isNull)
            return null;
        try
        {
            BigInteger biginteger = new BigInteger(numeric.toByteArray());
            bigdecimal = new BigDecimal(biginteger, numeric.getScale());
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            else
                throw baseexceptions.getException(6024);
        }
        return bigdecimal;
    }

    @Override
    public boolean getBoolean(BaseExceptions baseexceptions)
        throws SQLException
    {
        if(isNull)
            return false;
        else
            return numeric.doubleValue() != 0.0D;
    }

    @Override
    public byte getByte(BaseExceptions baseexceptions)
        throws SQLException
    {
        if(isNull)
            return 0;
        else
            return (byte)(int)numeric.longValue();
    }

    @Override
    public short getShort(BaseExceptions baseexceptions)
        throws SQLException
    {
        if(isNull)
            return 0;
        else
            return (short)(int)numeric.longValue();
    }

    @Override
    public int getInteger(BaseExceptions baseexceptions)
        throws SQLException
    {
        if(isNull)
            return 0;
        else
            return (int)numeric.longValue();
    }

    @Override
    public long getLong(BaseExceptions baseexceptions)
        throws SQLException
    {
        if(isNull)
            return 0L;
        else
            return numeric.longValue();
    }

    @Override
    public float getFloat(BaseExceptions baseexceptions)
        throws SQLException
    {
        if(isNull)
            return 0.0F;
        else
            return (float)numeric.doubleValue();
    }

    @Override
    public double getDouble(BaseExceptions baseexceptions)
        throws SQLException
    {
        if(isNull)
            return 0.0D;
        else
            return numeric.doubleValue();
    }

    @Override
    public String getString(int i, BaseExceptions baseexceptions)
        throws SQLException
    {
        if(isNull)
            return null;
        else
            return numeric.toString();
    }

    @Override
    public macromedia.sqlserverutil.ScaledNumeric getNumeric(BaseExceptions baseexceptions)
        throws SQLException
    {
        return numeric;
    }

    @Override
    public void write(DataWriter datawriter)
        throws SQLException
    {
        datawriter.writeBoolean(isNull);
        if(isNull)
        {
            return;
        } else
        {
            long unscaled = numeric.unscaledValue();
            datawriter.writeLong(unscaled);
            int scale = numeric.getScale();
            datawriter.writeInt(scale);
            return;
        }
    }

    @Override
    public void read(DataReader datareader)
        throws SQLException
    {
        isNull = datareader.readBoolean();
        if(!isNull)
        {
            long unscaled = datareader.readLong();
            int scale = datareader.readInt();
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
        NumericData numericdata = new NumericData();
        numericdata.isNull = isNull;
        if(!isNull)
        {
            long unscaled = numeric.unscaledValue();
            int scale = numeric.getScale();
            numericdata.numeric = new macromedia.sqlserverutil.ScaledNumeric(unscaled, scale);
        }
        return numericdata;
    }

}
