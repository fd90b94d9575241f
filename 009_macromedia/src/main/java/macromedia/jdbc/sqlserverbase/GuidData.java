/*
 * Holds a GUID column value as a raw byte array and serves it either as bytes or as 36-character
 * hyphenated hex text. Values come in through setBytes, setData, populate, loadValueFromArray or
 * read. Each of these sets the isNull flag together with data, and every getter returns null when
 * isNull is set. All text getters go through toGuidString, while the binary getters return data
 * itself or a stream over it. The streamable flag, changed by setWrapEnabled, decides whether
 * character readers and binary streams are wrapped with a length limit, and write and read
 * exchange the value as a length prefix followed by the bytes.
 */
package macromedia.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

public class GuidData extends BaseData
{

    /**
     * Raw GUID bytes. toGuidString reads indexes 0 through 15, so the text forms need at least 16
     * bytes. The array is kept by reference from callers and from other instances; it is not
     * copied.
     */
    private byte data[];
    /**
     * When false, character readers and binary streams are returned unwrapped and maxLength has no
     * effect on them; ASCII streams are wrapped either way. It starts as true.
     */
    private boolean streamable;
    private static String footprint = "$Revision: #1 $";

    public GuidData()
    {
        streamable = true;
        type = 101;
    }

    @Override
    public void setWrapEnabled(boolean enabled)
    {
        streamable = enabled;
    }

    @Override
    public void populate(BaseData source)
        throws SQLException
    {
        // super.populate runs first, and the isNull it leaves decides whether the source must be a
        // GuidData; a null source is accepted whatever its class.
        super.populate(source);
        if(!isNull)
        {
            if(!(source instanceof GuidData))
                throw new SQLException("It is a development-time error to call 'populate' with th" +
                "is BaseData object.", "HY000");
            GuidData other = (GuidData)source;
            // Shares the source's array instead of copying it, so both objects see any later
            // change to its contents.
            data = other.data;
        }
        // Type is forced back to 101 after the base populate, whatever the source's type was.
        type = 101;
    }

    @Override
    protected void loadValueFromArray()
        throws SQLException
    {
        // The pending value is expected as a byte[] in slot 0, and a null entry marks the column
        // null.
        byte bytes[] = (byte[])valueArray[0];
        if(bytes == null)
            isNull = true;
        else
            isNull = false;
        data = bytes;
    }

    @Override
    public void setNull(int type)
        throws SQLException
    {
        if(!supportsType(type))
            throw new SQLException("It is a development-time error to specify this type to 'set" +
            "Null' on this BaseData object.", "HY000");
        // Unlike setBytes and setData, this rejects a type that supportsType refuses, and it does
        // so before any state changes.
        isNull = true;
        this.type = type;
        data = null;
        valueInArray = false;
        valueArray = null;
    }

    @Override
    public void setNull()
    {
        isNull = true;
        data = null;
        valueInArray = false;
        valueArray = null;
    }

    @Override
    public void setBytes(byte bytes[], int type)
        throws SQLException
    {
        this.type = type;
        // Each setter and read clears valueInArray and valueArray while storing data, so the
        // array-held value and data are not both in use at once.
        valueInArray = false;
        valueArray = null;
        if(bytes == null)
        {
            isNull = true;
            data = null;
        } else
        {
            isNull = false;
            data = bytes;
        }
    }

    @Override
    public void setData(int type, Object value)
        throws SQLException
    {
        this.type = type;
        valueInArray = false;
        valueArray = null;
        if(value == null)
        {
            isNull = true;
            data = null;
        } else
        {
            isNull = false;
            // Any non-null value must be a byte[]; another class fails with ClassCastException
            // before isNull or data are set.
            data = (byte[])value;
        }
    }

    @Override
    public Object getObject()
        throws SQLException
    {
        // Returns the formatted GUID string, not the byte array.
        if(isNull)
            return null;
        else
            return toGuidString();
    }

    @Override
    public InputStream getAsciiStream(int maxLength, BaseConnection conn, BaseExceptions exceptions)
        throws SQLException
    {
        InputStream inputstream = null;
        if(isNull)
            return null;
        try
        {
            String guid = toGuidString();
            // The ASCII stream is built from the 36-character text, and the length given to
            // BinaryStreamValue2 is that character count. This wrapping does not depend on
            // streamable.
            inputstream = macromedia.sqlserverutil.AsciiStreams.fromString(guid);
            int length = guid.length();
            if(inputstream != null)
            {
                if(!(inputstream instanceof BinaryStreamValue2))
                    inputstream = new BinaryStreamValue2(inputstream, length, conn, exceptions);
                // A maxLength of -1 means no limit; any other value becomes the wrapper's limit.
                if(maxLength != -1)
                    ((BinaryStreamValue2)inputstream).limit = maxLength;
            }
        }
        catch(Exception exception)
        {
            // An SQLException passes through unchanged. Any other failure, such as toGuidString
            // indexing an array shorter than 16 bytes, is replaced by
            // exceptions.getException(6024).
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            else
                throw exceptions.getException(6024);
        }
        return inputstream;
    }

    @Override
    public InputStream getAsciiStream(int maxLength, BaseConnection conn, BaseExceptions exceptions, boolean ownStream)
        throws SQLException
    {
        InputStream inputstream = null;
        if(isNull)
            return null;
        try
        {
            String guid = toGuidString();
            inputstream = macromedia.sqlserverutil.AsciiStreams.fromString(guid);
            int length = guid.length();
            if(inputstream != null)
            {
                if(!(inputstream instanceof BinaryStreamValue2))
                    inputstream = new BinaryStreamValue2(inputstream, length, conn, exceptions);
                if(maxLength != -1)
                    ((BinaryStreamValue2)inputstream).limit = maxLength;
            }
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            else
                throw exceptions.getException(6024);
        }
        return inputstream;
    }

    @Override
    public byte[] getBytesNoConvert()
        throws SQLException
    {
        // Returns the stored reference as it is, without checking isNull and without copying.
        return (data);
    }

    @Override
    public byte[] getBytes(int maxLength, macromedia.sqlserverutil.ByteCodec codec, BaseExceptions exceptions)
        throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            byte bytes[] = data;
            // When maxLength is -1 or is not exceeded, the stored array itself is returned.
            // Otherwise a new array holds the first maxLength bytes; for example, maxLength 4 on
            // 16 stored bytes returns bytes 0 to 3.
            if(maxLength != -1 && bytes.length > maxLength)
            {
                byte truncated[] = new byte[maxLength];
                System.arraycopy(bytes, 0, truncated, 0, maxLength);
                bytes = truncated;
            }
            return bytes;
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            else
                throw exceptions.getException(6024);
        }
    }

    @Override
    public Reader getCharacterStreamReader(int maxLength, BaseConnection conn, BaseExceptions exceptions)
        throws SQLException
    {
        Reader reader = null;
        if(isNull)
            return null;
        try
        {
            String guid = toGuidString();
            reader = new StringReader(guid);
            int length = guid.length();
            // With streamable false, the plain StringReader is returned and maxLength is ignored.
            if(reader != null && streamable)
            {
                if(!(reader instanceof LengthLimitedReader))
                    reader = new LengthLimitedReader(reader, length, conn, exceptions);
                if(maxLength != -1)
                    ((LengthLimitedReader)reader).limit = maxLength / 2;
            }
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            else
                throw exceptions.getException(6024);
        }
        return reader;
    }

    @Override
    public Reader getCharacterStreamReader(int maxLength, BaseConnection conn, BaseExceptions exceptions, boolean ownStream)
        throws SQLException
    {
        Reader reader = null;
        if(isNull)
            return null;
        try
        {
            String guid = toGuidString();
            reader = new StringReader(guid);
            int length = guid.length();
            if(reader != null && streamable)
            {
                if(!(reader instanceof LengthLimitedReader))
                    reader = new LengthLimitedReader(reader, length, conn, exceptions);
                if(maxLength != -1)
                    ((LengthLimitedReader)reader).limit = maxLength / 2;
            }
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            else
                throw exceptions.getException(6024);
        }
        return reader;
    }

    @Override
    public String getStringNoConvert()
        throws SQLException
    {
        if(isNull)
            return null;
        // There is no try block here, so a failure in toGuidString propagates as its original
        // exception rather than through exceptions.getException.
        return toGuidString();
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions)
        throws SQLException
    {
        if(isNull)
            return null;
        try
        {
            String guid = toGuidString();
            // Cuts the text to maxLength characters. For example, maxLength 8 keeps only the first
            // group, which is bytes 3, 2, 1 and 0 in that order.
            if(maxLength != -1 && guid.length() > maxLength)
                guid = guid.substring(0, maxLength);
            return guid;
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            else
                throw exceptions.getException(6024);
        }
    }

    @Override
    public InputStream getBinaryStream(int maxLength, BaseConnection conn, BaseExceptions exceptions)
        throws SQLException
    {
        InputStream inputstream = null;
        if(isNull)
            return null;
        try
        {
            // The stream reads data directly, and its length is the byte count, not the
            // 36-character text length.
            inputstream = new ByteArrayInputStream(data);
            int length = data.length;
            // Wrapping and the maxLength limit apply only while streamable is true.
            if(inputstream != null && streamable)
            {
                if(!(inputstream instanceof BinaryStreamValue2))
                    inputstream = new BinaryStreamValue2(inputstream, length, conn, exceptions);
                if(maxLength != -1)
                    ((BinaryStreamValue2)inputstream).limit = maxLength;
            }
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            else
                throw exceptions.getException(6024);
        }
        return inputstream;
    }

    @Override
    public InputStream getBinaryStream(int maxLength, BaseConnection conn, BaseExceptions exceptions, boolean ownStream)
        throws SQLException
    {
        InputStream inputstream = null;
        if(isNull)
            return null;
        try
        {
            inputstream = new ByteArrayInputStream(data);
            int length = data.length;
            if(inputstream != null && streamable)
            {
                if(!(inputstream instanceof BinaryStreamValue2))
                    inputstream = new BinaryStreamValue2(inputstream, length, conn, exceptions);
                if(maxLength != -1)
                    ((BinaryStreamValue2)inputstream).limit = maxLength;
            }
        }
        catch(Exception exception)
        {
            if(exception instanceof SQLException)
                throw (SQLException)exception;
            else
                throw exceptions.getException(6024);
        }
        return inputstream;
    }

    @Override
    public void write(DataWriter writer)
        throws SQLException
    {
        if(isNull)
        {
            // A length of -1 marks null, and no bytes follow it.
            writer.writeInt(-1);
        } else
        {
            // A 16-byte GUID is written as the int 16 followed by the 16 bytes. An empty array
            // writes 0 and reads back as a non-null empty value.
            writer.writeInt(data.length);
            writer.writeBytes(data, 0, data.length);
        }
    }

    @Override
    public void read(DataReader reader)
        throws SQLException
    {
        int length = reader.readInt();
        if(length == -1)
        {
            // On -1 only isNull changes, and data keeps whatever array it held.
            isNull = true;
        } else
        {
            // The existing buffer is reused when its length already matches; for example, repeated
            // 16-byte reads fill the same array. Because populate shares arrays, a reused buffer
            // may also be another instance's data, and it is overwritten in place.
            if(data == null || data.length != length)
                data = new byte[length];
            reader.readBytes(data, 0, length);
            isNull = false;
        }
        valueInArray = false;
        valueArray = null;
    }

    // Formats the 16 bytes as a GUID; the first three groups are stored little-endian.
    private String toGuidString()
    {
        byte bytes[] = data;
        char hexDigits[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'
        };
        // 32 hex digits plus 4 hyphens in the 8-4-4-4-12 pattern make 36 characters.
        char chars[] = new char[36];
        // Bytes are signed, so >> 4 on a negative byte sign-extends, and masking with 15 keeps
        // only the nibble. For byte 0xAB (-85), -85 >> 4 is -6 and -6 & 15 is 10, giving 'A'; -85
        // & 15 is 11, giving 'B'. Stored bytes 01 02 03 04 produce "04030201".
        chars[0] = hexDigits[bytes[3] >> 4 & 15];
        chars[1] = hexDigits[bytes[3] & 15];
        chars[2] = hexDigits[bytes[2] >> 4 & 15];
        chars[3] = hexDigits[bytes[2] & 15];
        chars[4] = hexDigits[bytes[1] >> 4 & 15];
        chars[5] = hexDigits[bytes[1] & 15];
        chars[6] = hexDigits[bytes[0] >> 4 & 15];
        chars[7] = hexDigits[bytes[0] & 15];
        chars[8] = '-';
        // The second and third groups also reverse their byte pairs: byte 5 is written before byte
        // 4, and byte 7 before byte 6.
        chars[9] = hexDigits[bytes[5] >> 4 & 15];
        chars[10] = hexDigits[bytes[5] & 15];
        chars[11] = hexDigits[bytes[4] >> 4 & 15];
        chars[12] = hexDigits[bytes[4] & 15];
        chars[13] = '-';
        chars[14] = hexDigits[bytes[7] >> 4 & 15];
        chars[15] = hexDigits[bytes[7] & 15];
        chars[16] = hexDigits[bytes[6] >> 4 & 15];
        chars[17] = hexDigits[bytes[6] & 15];
        chars[18] = '-';
        // Bytes 8 through 15 keep their stored order, so bytes 8 and 9 holding 0x12 and 0x34 give
        // "1234".
        chars[19] = hexDigits[bytes[8] >> 4 & 15];
        chars[20] = hexDigits[bytes[8] & 15];
        chars[21] = hexDigits[bytes[9] >> 4 & 15];
        chars[22] = hexDigits[bytes[9] & 15];
        chars[23] = '-';
        chars[24] = hexDigits[bytes[10] >> 4 & 15];
        chars[25] = hexDigits[bytes[10] & 15];
        chars[26] = hexDigits[bytes[11] >> 4 & 15];
        chars[27] = hexDigits[bytes[11] & 15];
        chars[28] = hexDigits[bytes[12] >> 4 & 15];
        chars[29] = hexDigits[bytes[12] & 15];
        chars[30] = hexDigits[bytes[13] >> 4 & 15];
        chars[31] = hexDigits[bytes[13] & 15];
        chars[32] = hexDigits[bytes[14] >> 4 & 15];
        chars[33] = hexDigits[bytes[14] & 15];
        chars[34] = hexDigits[bytes[15] >> 4 & 15];
        chars[35] = hexDigits[bytes[15] & 15];
        return new String(chars);
    }
}
