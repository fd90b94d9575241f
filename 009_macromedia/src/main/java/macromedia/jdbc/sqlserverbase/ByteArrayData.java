/*
 * Holds a binary value as a byte array plus the count of its valid bytes, handing it out as a
 * copy, as a copy cut to a maximum length, or as hexadecimal text. setData takes over the caller's
 * array and clears the null flag.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.HexUtil;

/**
 * A binary value held in a byte array of which the first dataLength bytes are the value.
 */
public abstract class ByteArrayData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    protected byte[] data;
    protected int dataLength;

    protected ByteArrayData(BaseConnection connection, int type, int length)
    {
        this.connection = connection;
        this.type = type;
        this.data = new byte[length];
    }

    @Override
    public Object getObject() throws SQLException
    {
        return isNull ? null : getBytesNoConvert();
    }

    @Override
    public byte[] getBytesNoConvert() throws SQLException
    {
        if (isNull)
            return null;
        // Gives a copy of exactly dataLength bytes, so a caller can't change the held value
        // through it.
        byte[] bytes = new byte[dataLength];
        System.arraycopy(data, 0, bytes, 0, dataLength);
        return bytes;
    }

    @Override
    public byte[] getBytes(int maxLength, ByteCodec codec, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        // A maxLength of -1 means no limit; with dataLength 8 and maxLength 4 the first 4 bytes
        // are returned.
        int n = (maxLength != -1 && maxLength < dataLength) ? maxLength : dataLength;
        byte[] bytes = new byte[n];
        System.arraycopy(data, 0, bytes, 0, n);
        return bytes;
    }

    /** The bytes as hexadecimal digits (two per byte). */
    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        String s = HexUtil.bytesToHex(data, dataLength);
        if (maxLength != -1 && s.length() > maxLength)
            s = s.substring(0, maxLength);
        return s;
    }

    @Override
    public void setData(int dataType, Object value) throws SQLException
    {
        if (value == null)
            isNull = true;
        else
        {
            // The caller's array is kept, not copied, and dataLength follows its full length, so
            // changing that array later changes this value.
            data = (byte[])value;
            dataLength = data.length;
            isNull = false;
        }
        valueInArray = false;
        valueArray = null;
    }
}
