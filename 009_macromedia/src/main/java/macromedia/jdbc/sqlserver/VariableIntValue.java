/*
 * Decodes an integer column whose width varies from value to value into the inherited intValue and
 * isNull fields. encode reads a one-byte length prefix and chooses the reader by width: 0 means
 * NULL, 1 an unsigned byte, 2 a short, and any other length a four-byte int. encodeValue skips
 * such a value without storing it, and encodeBytes fills intValue from a caller-supplied array.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.IntData;
import macromedia.sqlserverutil.UtilException;

/**
 * Description: Data class for a variable-length int column
 *
 */
public class VariableIntValue extends IntData implements ValueEncoder
{
    public VariableIntValue(BaseConnection connection)
    {
        // The fixed type code is passed to IntData along with the connection used for exception
        // translation.
        super(connection, 58);
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;

            short length = ti.readByte();
            if (length == 0)
            {
                // intValue is reset to 0 on NULL so no value from an earlier row remains.
                isNull = true;
                intValue = 0;
            }
            else
            {
                isNull = false;

                // A one-byte value is read unsigned, so the byte 0xFF gives 255 rather than -1.
                if (length == 1)
                    intValue = ti.readUnsignedByte();
                else if (length == 2)
                    intValue = ti.readShort();
                else
                    intValue = ti.readInt();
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
                // A nonzero length is skipped in full so the stream lands on the next column.
                ti.skip(length);
            }
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public void encodeWithScale(TdsTokenReader reader, int streamLength) throws SQLException
    {
        // Variant reads with a scale are not supported here and always fail with SQLSTATE HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    @Override
    public void encodeBytes(TdsTokenReader reader, final byte[] bytes) throws SQLException
    {
        // first check for SQL null, otherwise decode the data
        if (null == bytes || 0 == bytes.length)
        {
            // A null or empty array means SQL NULL, and intValue is reset to 0.
            isNull = true;
            intValue = 0;
        }
        else
        {
            isNull = false;
            int len = bytes.length;
            if (len == 1)
            {
                intValue = decodeInt(bytes);
            }
            else
            {
                intValue = decodeInt(bytes);
            }
        }
    }
}
