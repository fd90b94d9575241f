package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserver.SmallDecimalData;
import macromedia.sqlserverutil.UtilException;

/**
 * Description: Data class for a fixed length binary column. For storage, it
 * uses the SmallDecimalData 4-byte array mechanism.
 */
public class BinaryValueSkip extends SmallDecimalData implements ValueEncoder
{
    public BinaryValueSkip(BaseConnection connection)
    {
        super(connection, 65);
        isNull = false;
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;

            ti.readBytes(data, 0, 4);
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
            // The value is always 4 bytes long
            ConnectionInfo ti = reader.tokenStream;
            ti.skip(4);
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public void encodeWithScale(TdsTokenReader reader, int scale) throws SQLException
    {
        encode(reader);
    }

    @Override
    public boolean isNull()
    {
        return false;
    }

    /**
     * Create a value that is a copy of this value. It will be as if the value
     * was created directly from the source.
     */
    @Override
    public BaseData createValueCopy() throws SQLException
    {
        BinaryValueSkip copy = new BinaryValueSkip(connection);

        copy.isNull = isNull;
        copy.dataLength = dataLength;
        System.arraycopy(data, 0, copy.data, 0, dataLength);

        return copy;
    }

    @Override
    public void encodeBytes(TdsTokenReader reader, final byte[] bytes) throws SQLException
    {
        System.arraycopy(bytes, 4, data, 0, 4);
        dataLength = 4;
    }
}
