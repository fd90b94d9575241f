/*
 * Holds a one-byte value and reads it back as an Integer from 0 to 255; setData stores a Boolean
 * as 1 or 0 and any other Number by its low byte.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A one-byte value (BIT, TINYINT): the byte read as an unsigned number.
 */
public abstract class ByteData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    protected byte byteValue;

    protected ByteData(BaseConnection connection, int type)
    {
        this.connection = connection;
        this.type = type;
    }

    @Override
    public Object getObject() throws SQLException
    {
        return isNull ? null : Integer.valueOf(byteValue & 0xFF);
    }

    @Override
    public void setData(int dataType, Object value) throws SQLException
    {
        if (value == null)
            isNull = true;
        else
        {
            // byteValue keeps only the low eight bits, so 300 is stored as 44 and read back as 44,
            // while -1 is read back as 255.
            byteValue = value instanceof Boolean ? (byte)(((Boolean)value).booleanValue() ? 1 : 0)
                : ((Number)value).byteValue();
            isNull = false;
        }
        valueInArray = false;
        valueArray = null;
    }
}
