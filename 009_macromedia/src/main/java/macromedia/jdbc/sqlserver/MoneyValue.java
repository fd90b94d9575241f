/*
 * Decodes a money column value from the TDS stream into the inherited data buffer, either at a
 * fixed width or behind a length byte, as chosen at construction. encode picks the length and
 * passes any non-zero length to encodeWithScale, which checks it and then fills data and
 * dataLength. encodeValue only skips the same number of bytes without decoding them. encodeBytes
 * fills the buffer from bytes that were already read.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.sqlserverutil.UtilException;

/**
 * Description: Data class for a money column, sent with a length byte (MONEYN) or at
 * its fixed length (MONEY)
 */
public class MoneyValue extends WideDecimalData implements ValueEncoder
{
    // true when the values come without a length byte
    private final boolean fixedLength;

    public MoneyValue(BaseConnection connection, boolean fixedLength)
    {
        super(connection, 64);
        this.fixedLength = fixedLength;
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;

            // A length byte of 0 marks NULL; the fixed form never reads a byte and always takes
            // LENGTH.
            int length = fixedLength ? LENGTH : ti.readUnsignedByte();
            if (length != 0)
            {
                encodeWithScale(reader, length);
            }
            else
            {
                // data and dataLength are left as the previous value set them, so isNull must be
                // checked before they are read.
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

            // The length byte, when present, is read first, then that many bytes are skipped, so
            // the next column starts at the right place.
            ti.skip(fixedLength ? LENGTH : ti.readUnsignedByte());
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
            // Only 4 or LENGTH bytes are accepted, and the check runs before any read. Any other
            // length fails with SQLState HY000 and leaves the stream where it was.
            if (streamLength != 4 && streamLength != LENGTH)
            {
                throw new SQLException("Invalid data length " + streamLength + " for column value.", "HY000");
            }
            reader.tokenStream.readBytes(data, 0, streamLength);
            dataLength = streamLength;
            isNull = false;
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public void encodeBytes(TdsTokenReader reader, final byte[] bytes) throws SQLException
    {
        // An empty array counts as NULL, the same as null. Otherwise bytes.length must fit in
        // data, and the bytes are stored raw with their count in dataLength.
        if (null == bytes || 0 == bytes.length)
        {
            isNull = true;
        }
        else
        {
            System.arraycopy(bytes, 0, data, 0, bytes.length);
            dataLength = bytes.length;
            isNull = false;
        }
    }
}
