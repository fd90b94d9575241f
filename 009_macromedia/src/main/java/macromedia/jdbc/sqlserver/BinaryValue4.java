package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.sqlserverutil.UtilException;

/**
 * Description: Data class for a fixed length binary column. For storage, it
 * uses the SmallDateTimeData 4-byte array mechanism.
 */
public class BinaryValue4 extends SmallDateTimeData implements ValueEncoder
{
    public BinaryValue4(BaseConnection connection)
    {
        super(connection, 153);
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;

            // Note, we cannot handle NULLs here

            ti.readBytes(data, 0, 4);
            dataLength = 4;
            isNull = false;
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

            // Note, we cannot handle NULLs here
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

    /**
     * Create a value that is a copy of this value.  It will be
     * as if the value was created directly from the source.
     */
    @Override
    public BaseData createValueCopy() throws SQLException
    {
        BinaryValue4 copy = new BinaryValue4(connection);

        copy.isNull = isNull;
        copy.dataLength = dataLength;
        System.arraycopy(data, 0, copy.data, 0, dataLength);

        return copy;
    }

    @Override
    public void encodeBytes(TdsTokenReader reader, final byte[] bytes) throws SQLException
    {
        System.arraycopy(bytes, 0, data, 0, 4);
        dataLength = 4;
        isNull = false;
    }
}
