/*
 * Reads a variable-length binary column value into the data buffer inherited from
 * SmallDateTimeData, keeping the valid byte count in dataLength and NULL in isNull. encode takes a
 * one-byte length prefix followed by that many bytes, and encodeValue skips them without storing
 * anything. encodeBytes copies a caller-supplied array, and createValueCopy copies the valid bytes
 * into a new instance. Both encode and encodeBytes reject a length longer than the existing array
 * with SQLSTATE HY000 rather than reallocating it.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.sqlserverutil.UtilException;

/**
 * Description: Data class for a varying length binary column
 *
 */
public class VarBinaryValue extends SmallDateTimeData implements ValueEncoder
{
    public VarBinaryValue(BaseConnection connection)
    {
        // The fixed type code is passed to SmallDateTimeData together with the connection used for
        // exception translation.
        super(connection, 165);
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;

            short length = ti.readByte();
            if (length != 0)
            {
                // A bad length is rejected before any bytes are read, leaving the stream just past
                // the prefix byte.
                if (length < 0 || length > data.length)
                {
                    throw new SQLException("Invalid data length " + length + " for column value.", "HY000");
                }
                ti.readBytes(data, 0, length);
                dataLength = length;
                isNull = false;
            }
            else
            {
                // On NULL the earlier bytes and dataLength stay as they were; only isNull marks
                // the value as empty.
                isNull = true;
            }
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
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
                // A nonzero length is skipped in full so the next column is read from the right
                // position.
                ti.skip(length);
            }
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public BaseData createValueCopy() throws SQLException
    {
        // The new instance receives only the first dataLength bytes, or none when this value is
        // NULL.
        VarBinaryValue copy = new VarBinaryValue(connection);

        if (isNull)
        {
            copy.isNull = true;
        }
        else
        {
            copy.isNull = false;
            copy.dataLength = dataLength;
            
            System.arraycopy(data, 0, copy.data, 0, dataLength);
        }

        return copy;
    }


    @Override
    public void encodeWithScale(TdsTokenReader reader, int streamLength) throws SQLException
    {
        // Variant reads with a scale always fail for this type with SQLSTATE HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    @Override
    public void encodeBytes(TdsTokenReader reader, final byte[] bytes) throws SQLException
    {
        if (null == bytes || 0 == bytes.length)
        {
            isNull = true;
        }
        else
        {
            int length = bytes.length;
            // If data holds 8 bytes, a 9-byte input throws here, while an 8-byte input is copied
            // whole.
            if (length > data.length)
            {
                throw new SQLException("Invalid data length " + length + " for column value.", "HY000");
            }
            System.arraycopy(bytes, 0, data, 0, length);

            dataLength = length;
            isNull = false;
        }
    }
}
