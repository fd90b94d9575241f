/*
 * Reads a nullable two-byte integer column from the TDS token stream into the inherited intValue
 * and isNull fields. encode reads a length byte, where zero means NULL, followed by the value;
 * encodeValue consumes the same bytes without keeping them; encodeBytes fills the same fields from
 * a byte array.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.IntData;
import macromedia.sqlserverutil.UtilException;

public class ShortValue extends IntData implements ValueEncoder
{
    public ShortValue(BaseConnection connection)
    {
        super(connection, 56);
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;

            if (ti.readByte() == 0)
            {
                isNull = true;
                // Zeroing intValue makes a NULL row report 0 rather than the previous row's value.
                intValue = 0;
            }
            else
            {
                isNull = false;
                // Low byte comes first: bytes 0x34, 0x12 give 0x1234; the short cast sign-extends,
                // so 0xFF, 0xFF gives -1.
                intValue = (short) ((ti.readByte() & 0xFF) | ((ti.readByte() & 0xFF) << 8));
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
                // Skips exactly the length the byte announces, keeping the stream positioned at
                // the next value.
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
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    @Override
    public void encodeBytes(TdsTokenReader reader, final byte[] bytes) throws SQLException
    {
        // A null or empty array counts as SQL NULL, like a zero length byte in encode.
        if (null == bytes || 0 == bytes.length)
        {
            isNull = true;
            intValue = 0;
        }
        else
        {
            isNull = false;
            intValue = decodeInt(bytes);
        }
    }
}
