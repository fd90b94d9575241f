/*
 * Reads an eight-byte floating-point value from the TDS token stream into the inherited
 * doubleValue and isNull fields. The value comes either after a length byte or at fixed width, as
 * chosen at construction. Reader failures become SQLExceptions through connection.getExceptions().
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.DoubleData;
import macromedia.sqlserverutil.UtilException;

/**
 * Description: Represents a FLOAT column, sent with a length byte (FLTN) or at its
 * fixed length (FLT8)
 */
public class DoubleValue extends DoubleData implements ValueEncoder
{
    // true when the values come without a length byte
    private final boolean fixedLength;

    public DoubleValue(BaseConnection connection, boolean fixedLength)
    {
        super(connection, 63);
        this.fixedLength = fixedLength;
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;

            // With a length byte, 0 marks SQL NULL and the value is set to 0.0. The fixed-width
            // form has no null marker, so it always reads eight bytes.
            if (!fixedLength && ti.readByte() == 0)
            {
                isNull = true;
                doubleValue = 0D;
            }
            else
            {
                isNull = false;
                doubleValue = Double.longBitsToDouble(ti.readLong());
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
        try
        {
            isNull = false;
            // streamLength is not consulted: eight bytes are always read, and the value is never
            // null.
            doubleValue = Double.longBitsToDouble(reader.tokenStream.readLong());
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

            // Skips the value without decoding: eight bytes at fixed width, otherwise the count in
            // the length byte, which is 0 for a null.
            ti.skip(fixedLength ? 8 : ti.readUnsignedByte());
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public void encodeBytes(TdsTokenReader reader, byte[] bytes) throws SQLException
    {
        // A null or empty array means SQL NULL; any other array is decoded as a 64-bit integer
        // whose bits form the double.
        if (null == bytes || bytes.length == 0)
        {
            isNull = true;
            doubleValue = 0D;
        }
        else
        {
            isNull = false;
            doubleValue = Double.longBitsToDouble(decodeInt64(bytes));
        }
    }
}
