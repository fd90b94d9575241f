/*
 * Keeps a character value as a char array plus a count: getObject and getStringNoConvert build the
 * String from the first dataLength chars, and setData replaces the array with the text of the
 * object given.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A character value held in a char array of which the first dataLength chars are the value.
 */
public abstract class CharArrayData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    protected char[] data;
    protected int dataLength;

    protected CharArrayData(BaseConnection connection, int type, int length)
    {
        this.connection = connection;
        this.type = type;
        // The array starts at the given capacity with dataLength 0, so the held text is empty
        // until setData runs.
        this.data = new char[length];
    }

    @Override
    public Object getObject() throws SQLException
    {
        return getStringNoConvert();
    }

    @Override
    public String getStringNoConvert() throws SQLException
    {
        return isNull ? null : new String(data, 0, dataLength);
    }

    @Override
    public void setData(int dataType, Object value) throws SQLException
    {
        // A null value only sets isNull; the old array and dataLength are kept, but
        // getStringNoConvert returns null.
        if (value == null)
            isNull = true;
        else
        {
            data = value.toString().toCharArray();
            dataLength = data.length;
            isNull = false;
        }
        valueInArray = false;
        valueArray = null;
    }
}
