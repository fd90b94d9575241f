/*
 * Decodes a single-precision float column value, from a token stream or from a raw byte array,
 * into the inherited floatValue and isNull fields. encode reads a leading byte, where zero marks
 * SQL NULL, and otherwise reads the float that follows. encodeValue consumes the same
 * length-prefixed value without storing it. encodeBytes reinterprets the integer bits decoded from
 * the array as a float.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.FloatData;
import macromedia.sqlserverutil.UtilException;

/**
 * Description: Represents a REAL column
 */
public class FloatValue extends FloatData implements ValueEncoder
{
    public FloatValue(BaseConnection connection)
    {
        // The fixed type code goes to FloatData; the connection is kept for the exception
        // translation used below.
        super(connection, 62);
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;

            // A zero prefix byte means NULL, and floatValue is reset to 0 so no value from an
            // earlier decode remains.
            if (ti.readByte() == 0)
            {
                isNull = true;
                floatValue = 0F;
            }
            else
            {
                isNull = false;
                floatValue = ti.readFloat();
            }
        }
        catch (UtilException e)
        {
            // Stream errors from the utility layer go through the connection's exception mapper,
            // so callers only ever see SQLException.
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public void encodeWithScale(TdsTokenReader reader, int streamLength) throws SQLException
    {
        // Variant reads with a scale are not supported for this type, and every call fails with
        // SQLSTATE HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    @Override
    public void encodeValue(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;

            short length = ti.readByte();
            if (length != 0)
            {
                // A nonzero length is skipped in full so the next read starts at the following
                // column; a zero length means NULL and nothing is skipped.
                ti.skip(length);
            }
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public void encodeBytes(TdsTokenReader reader, byte[] bytes) throws SQLException
    {
        if (null == bytes || bytes.length == 0)
        {
            isNull = true;
            floatValue = 0F;
        }
        else
        {
            isNull = false;
            // The decoded int is treated as raw IEEE bits, so a bit pattern of 0x3F800000 becomes
            // 1.0f.
            int n = decodeInt(bytes);
            floatValue = Float.intBitsToFloat(n);
        }
    }
}
