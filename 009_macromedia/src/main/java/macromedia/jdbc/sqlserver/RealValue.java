/*
 * Decodes a REAL column that arrives as four bytes with no length byte: encode reads the float and
 * encodeValue skips the same four bytes. encodeWithScale ignores the stream length and calls
 * encode. Such a column cannot be null, so isNull always returns false and the constructor clears
 * the inherited flag to match.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.FloatData;
import macromedia.sqlserverutil.UtilException;

/**
 * Description: Represents a REAL column sent at its fixed length (FLT4)
 */
public class RealValue extends FloatData implements ValueEncoder
{
    public RealValue(BaseConnection connection)
    {
        super(connection, 61);
        isNull = false;
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            floatValue = reader.tokenStream.readFloat();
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
            reader.tokenStream.skip(4);
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public void encodeWithScale(TdsTokenReader reader, int streamLength) throws SQLException
    {
        encode(reader);
    }

    @Override
    public boolean isNull()
    {
        // A fixed-length column holds no nulls.
        return false;
    }

    @Override
    public void encodeBytes(TdsTokenReader reader, byte[] bytes) throws SQLException
    {
        // Reinterprets the int from decodeInt as IEEE 754 float bits instead of converting it
        // numerically, so an int of 0x3F800000 gives 1.0f.
        floatValue = Float.intBitsToFloat(decodeInt(bytes));
    }
}
