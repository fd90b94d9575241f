/*
 * Decodes a SMALLINT column that arrives as two bytes with no length byte: encode reads a short
 * into intValue and encodeValue skips two bytes. encodeWithScale ignores the given length and
 * calls encode. isNull always returns false, and the constructor clears the inherited flag to
 * match.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.IntData;
import macromedia.sqlserverutil.UtilException;

/**
 * Description: Data class for a smallint column sent at its fixed length (INT2)
 */
public class SmallIntData extends IntData implements ValueEncoder
{
    public SmallIntData(BaseConnection connection)
    {
        super(connection, 67);
        isNull = false;
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            // No length byte as there are for varlen types
            intValue = reader.tokenStream.readShort();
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
            // Exactly 2 bytes must be skipped. Any other count would shift every later column in
            // the row.
            reader.tokenStream.skip(2);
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
    public void encodeBytes(TdsTokenReader reader, final byte[] bytes) throws SQLException
    {
        // Takes the value from bytes already read, through decodeInt, instead of from the stream.
        // The reader argument is not used.
        intValue = decodeInt(bytes);
    }
}
