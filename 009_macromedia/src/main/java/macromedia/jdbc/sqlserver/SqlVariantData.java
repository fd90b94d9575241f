package macromedia.jdbc.sqlserver;

import java.math.BigDecimal;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.TimestampValue;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.UtilException;

/**
 * A sql_variant value. Each value carries its base type and that type's properties; it is read
 * into a value of the base type (readVariantData, encodeWithScale), which the getters convert from.
 */
public class SqlVariantData extends BaseData implements ValueEncoder
{
    /** The value of the current row, of its base type. */
    private BaseData value;

    public SqlVariantData(BaseConnection conn)
    {
        connection = conn;
        type = 10;
    }

    /**
     * Read a value: a four-byte length (0: null), the base type, the length of its properties,
     * the properties, then the value of the base type.
     */
    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;
            int length = ti.readInt();
            if (length == 0)
            {
                isNull = true;
                return;
            }
            byte baseType = ti.readByte();
            int propertyLength = ti.readUnsignedByte();
            int dataLength = length - 2 - propertyLength;
            int size = dataLength, precision = 0, scale = 0;
            ByteCodec codec = null;
            switch (baseType & 0xFF)
            {
                case 0x6A: case 0x6C:
                    precision = ti.readUnsignedByte();
                    scale = ti.readUnsignedByte();
                    break;
                case 0x29: case 0x2A: case 0x2B:
                    scale = ti.readUnsignedByte();
                    break;
                case 0xA7: case 0xAF: case 0xE7: case 0xEF:
                    byte[] collation = new byte[5];
                    ti.readBytes(collation, 0, 5);
                    codec = reader.connection.getConverter(reader.connection.resolveCodePage(collation));
                    size = ti.readUnsignedShort();
                    break;
                case 0xA5: case 0xAD:
                    size = ti.readUnsignedShort();
                    break;
                default:
                    ti.skip(propertyLength);
                    break;
            }
            value = reader.createValue(baseType, size, precision, scale, codec);
            ((ValueEncoder) value).encodeWithScale(reader, dataLength);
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
            ti.skip(ti.readInt());
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public void encodeWithScale(TdsTokenReader reader, int length) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    @Override
    public void encodeBytes(TdsTokenReader reader, byte[] bytes) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'encodeBytes' on this BaseData object.",
                "HY000");
    }

    @Override
    public Object getObject() throws SQLException
    {
        return isNull ? null : value.getObject();
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        return isNull ? null : value.getString(maxLength, exceptions);
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
    {
        return isNull ? null : value.getBigDecimal(exceptions);
    }

    @Override
    public TimestampValue getTimestamp(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        return isNull ? null : value.getTimestamp(maxLength, exceptions);
    }

    @Override
    public byte[] getBytes(int maxLength, ByteCodec codec, BaseExceptions exceptions) throws SQLException
    {
        return isNull ? null : value.getBytes(maxLength, codec, exceptions);
    }
}
