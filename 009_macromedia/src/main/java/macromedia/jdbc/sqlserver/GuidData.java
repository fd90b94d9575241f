/*
 * Holds one GUID value, read from the TDS token stream or copied from a byte array, and returns it
 * either as raw bytes or as a 36-character uppercase hex string. The encode methods fill the
 * inherited data buffer, dataLength and isNull. encodeValue only moves the stream past a value.
 * The byte getters copy data exactly as stored. The string getters and getObject all go through
 * formatGuid, which writes the first three groups in reversed byte order into the reusable
 * hexChars buffer.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.NativeDataValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.UtilException;

public class GuidData
extends NativeDataValue
implements ValueEncoder {

    /**
     * Indicates the binary length of a GUID, in bytes.
     */
    static final int byteLength = 16;
    
    
    /**
     * Indicates the length of a string representation of a GUID, in characters.
     */
    static final int charLength = 36;



    /**
     * Create a new GuidData.
     */
    public GuidData (BaseConnection conn) {
        // The fixed 16-byte length goes to the base constructor along with type code 151;
        // formatGuid later reads data[0] through data[15], so data must hold at least that many
        // bytes.
        super (conn, 151, byteLength);
    }


    
    /**
     * @see ValueEncoder#encode(TdsTokenReader)
     */
    @Override
    public void
    encode (TdsTokenReader reader)
    	throws SQLException
    {
        try {
            ConnectionInfo  reader2 = reader.tokenStream;
            // A one-byte length prefix comes first, so segLen is in 0..255; a prefix of 0 marks a
            // NULL GUID and no value bytes follow it.
            short segLen = reader2.readUnsignedByte();

            if  (segLen != 0) // Extract and decode
            {
                // The bytes go to data starting at offset 0, and dataLength records the count
                // actually read, so a prefix of 16 fills the whole GUID.
                reader2.readBytes (data, 0, segLen);
                dataLength = segLen;
                isNull = false;
            }
            else  // Null value
                isNull = true;
        }
        catch (UtilException e) {  throw connection.getExceptions(). toSQLException(e);  }
    }

    
    
    /**
     * @see ValueEncoder#encodeValue(TdsTokenReader)
     */
    @Override
    public void
    encodeValue (TdsTokenReader reader)
    	throws SQLException
    {
        try {
            ConnectionInfo  reader2 = reader.tokenStream;
            // The same one-byte prefix is consumed, and the value bytes are skipped rather than
            // stored, so the stream ends up at the next value while data and isNull stay
            // unchanged.
            short segLen = reader2.readUnsignedByte();
            
            if  (segLen != 0) // Extract and decode
                reader2.skip (segLen);
        }
        catch (UtilException e) {  throw connection.getExceptions(). toSQLException(e);  }
    }

    
    
    /**
     * @see ValueEncoder#encodeWithScale(TdsTokenReader, int)
     */
    @Override
    public void
    encodeWithScale (TdsTokenReader reader, int maxBytes)
    	throws SQLException
    {
        try {
            // No length prefix is read here; exactly maxBytes bytes are taken from the stream, and
            // the value is always marked non-null.
            reader.tokenStream.readBytes (data, 0, maxBytes);
            dataLength = maxBytes;
            isNull = false;
        }
        catch (UtilException e) {  throw connection.getExceptions(). toSQLException(e);  }
    }

    
    
    /**
     * @see BaseData#getBytesNoConvert()
     */
    @Override
    public byte[] 
    getBytesNoConvert() 
    	throws SQLException 
    {
        // Copies dataLength bytes into a new array without checking isNull, so callers cannot
        // change data through the result.
        byte[] result = new byte [dataLength];
        System.arraycopy (data, 0, result, 0, dataLength);
        return result;
    }
    
    
    
    /**
     * @see BaseData#getBytes(int, ByteCodec, BaseExceptions)
     */
    @Override
    public byte[]
    getBytes(int streamLen, ByteCodec transliterator, BaseExceptions exHandler)
    	throws SQLException
    {
        byte[]  result = null;
        if  (!isNull)
        {
            boolean getBytesFail = false;

            try
            {
                int sourceLen = dataLength;
                // A streamLen of -1 means no limit; otherwise the copy is cut to streamLen, for
                // example dataLength 16 with streamLen 10 gives 10 bytes, while streamLen 20 still
                // gives 16.
                int bytesLen = ((streamLen == -1) || (sourceLen <= streamLen)) ? sourceLen : streamLen;

                result = new byte [bytesLen];
                System.arraycopy (data, 0, result, 0, bytesLen);
            }
            catch (Exception conversionFail)
            {
                getBytesFail = true;

                // SQLExceptions propagate unchanged; any other failure sets the flag and is
                // reported as error 6024 from exHandler below.
                if  (conversionFail instanceof SQLException)
                    throw (SQLException) conversionFail;
            }

            if  (getBytesFail)
                throw exHandler. getException(6024);

        }

        // Stays null when the value is NULL.
        return result;
    }

    
    
    /**
     * @see BaseData#getString(int, BaseExceptions)
     */
    @Override
    public String
    getString(int streamLen, BaseExceptions exHandler)
        throws SQLException
    {
        String  result = null;
        if  (!isNull)
        {
            boolean getStringFail = false;

            try  {
                result = formatGuid ();
                // The formatted text is truncated to streamLen characters; with streamLen 8 only
                // the first group survives, for example "04030201" for data 01 02 03 04.
                if  ((streamLen != -1) && (result.length () > streamLen))
                    result = result.substring(0, streamLen);

                
            }
            catch (Exception conversionFail)  {
                getStringFail = true;
                if  (conversionFail instanceof SQLException)
                    throw (SQLException) conversionFail;
            }

            if  (getStringFail)
                throw exHandler. getException(6024);
        }

        return result;
    }


    
    /**
     * @see BaseData#getStringNoConvert()
     */
    @Override
    public String
    getStringNoConvert() 
        throws SQLException {
        // Does not check isNull and formats whatever bytes are currently in data.
        return formatGuid();
    }


    
    /**
     * @see BaseData#getObject()
     */
    @Override
    public Object
    getObject() 
    	throws SQLException 
    {
        Object result = null;
        
        if  (!isNull)  {
            // The object form is the hex String, not a byte array.
            result = formatGuid ();
        }
        
        return result;
    }


    /**
     * The following bookkeeping structures are used in formatting a GUID.
     *   1. Digits for rendering a byte in hex notation.
     *   2. A character buffer for composing the hex notation of a GUID.
     *      This object will be lazily allocated the first time it is needed
     *      and then recycled to minimize the overhead of creating strings.
     */
    static final char[]
    HEX_DIGITS =
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Allocated on the first formatGuid call and reused afterwards; each call rewrites all 36
     * positions (32 digits and 4 dashes), so no characters from an earlier value remain.
     */
    char[]      hexChars;



    /**
     * Format the GUID so that it can be returned as a String.
     */
    private String  formatGuid ()
    {
        // The GUID is rendered in this layout of hex digits:
        // "00112233-4455-6677-8899-AABBCCDDEEFF"

        byte[]  bytes = data;
        // Worked example: data 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10 formats as
        // "04030201-0605-0807-090A-0B0C0D0E0F10".
        int idx = 0;

        if ( hexChars == null ) {
            hexChars = new char[ charLength ];
        }


        // bytes 0-3 become hex digits 0-7, endian reversed
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 3 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 3 ] & 0xF ];
        // Java bytes are signed, so the shift sign-extends and the 0xF mask keeps only the high
        // nibble; byte 0xAB (-85) >> 4 is -6, and -6 & 0xF is 10, giving 'A'.
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 2 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 2 ] & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 1 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 1 ] & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 0 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 0 ] & 0xF ];
        hexChars[ idx++ ] = '-';

        // bytes 4-5 become hex digits 8-B, endian reversed
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 5 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 5 ] & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 4 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 4 ] & 0xF ];
        hexChars[ idx++ ] = '-';

        // bytes 6-7 become hex digits C-F, endian reversed
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 7 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 7 ] & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 6 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 6 ] & 0xF ];
        hexChars[ idx++ ] = '-';

        // bytes 8-9 follow with no changes
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 8 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 8 ] & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 9 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 9 ] & 0xF ];
        hexChars[ idx++ ] = '-';

        // remaining bytes continue as expected
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 10 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 10 ] & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 11 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 11 ] & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 12 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 12 ] & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 13 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 13 ] & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 14 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 14 ] & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 15 ] >> 4 & 0xF ];
        hexChars[ idx++ ] = HEX_DIGITS[ bytes[ 15 ] & 0xF ];
        
        // The String constructor copies hexChars, so reusing the buffer on the next call does not
        // alter strings already returned.
        return new String ( hexChars );
    }
    
    
    
    /**
     * @see ValueEncoder#encodeBytes(TdsTokenReader, byte[])
     */
    @Override
    public void
    encodeBytes(TdsTokenReader reader, byte[] dataSource)
    	throws SQLException
    { 	
        int copyLength = 0;
        // A null array and a zero-length array are both stored as NULL; for any other array,
        // copyLength is set inside the condition.
        if (null == dataSource || 0 == (copyLength = dataSource.length)) {
            isNull = true;
        }  else  {
            // The length comes from the source array rather than a stream prefix, and the bytes go
            // into the existing data buffer starting at offset 0.
            System.arraycopy(dataSource, 0, data, 0, copyLength);
            dataLength = copyLength;
            isNull = false;
        }
    }
}
