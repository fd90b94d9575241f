/*
 * Reads an IMAGE column value from the TDS token stream. readImage consumes the pointer length,
 * skips the pointer and timestamp, then reads the length-prefixed bytes, and encode hands those
 * bytes to encodeBytes. encodeValue runs the same read but drops the bytes, so the stream still
 * ends up at the next column. convertIntValue decodes in place only for the type code the
 * constructor passes, and otherwise converts the bytes.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.sqlserverutil.UtilException;

/**
 * An IMAGE column value: a text pointer (its length byte 0 for NULL), the
 * 8-byte timestamp, then the 4-byte length and the bytes.
 */
public class ImageValue extends LongBinaryData
{
    public ImageValue(BaseConnection conn)
    {
        super(conn, 19);
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        encodeBytes(reader, readImage(reader));
    }

    @Override
    public void encodeValue(TdsTokenReader reader) throws SQLException
    {
        readImage(reader);
    }

    @Override
    public BaseData convertIntValue(TdsTokenReader reader, int typeDesc) throws SQLException
    {
        if (typeDesc == 19) {
            encode(reader);
            return this;
        }
        return convertBytesValue(reader, readImage(reader));
    }

    // The value's bytes, null for NULL.
    private byte[] readImage(TdsTokenReader reader) throws SQLException
    {
        try {
            ConnectionInfo ti = reader.tokenStream;
            int len = ti.readUnsignedByte();
            if (len == 0) {
                return null;
            }
            // Skips the pointer bytes plus the 8-byte timestamp in one step: a pointer length of
            // 16 skips 24 bytes, and the next read is the 4-byte data length.
            ti.skip(len + 8);
            byte[] b = new byte[ti.readChunkLength()];
            ti.readBytes(b, 0, b.length);
            return b;
        }
        catch (UtilException e) {  throw connection.getExceptions().toSQLException(e);  }
    }
}
