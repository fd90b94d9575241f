package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.IntData;
import macromedia.sqlserverutil.UtilException;

public class TinyIntValue extends IntData implements ValueEncoder
{
    public TinyIntValue(BaseConnection connection)
    {
        super(connection, 55);
        isNull = false;
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;

            // No length byte as there are for varlen types

            // No way to support nulls if an intValue is being used.

            intValue = ti.readUnsignedByte();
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

            // No length byte as there are for varlen types

            ti.skip(1);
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
    public int getInteger(BaseExceptions exceptions) throws SQLException
    {
        return intValue;
    }

    @Override
    public boolean isNull()
    {
        // No way to support nulls if an intValue is being used, so this
        // always returns false.
        return false;
    }

    @Override
    public void encodeBytes(TdsTokenReader reader, final byte[] bytes) throws SQLException
    {
        intValue = decodeInt(bytes);
    }
}
