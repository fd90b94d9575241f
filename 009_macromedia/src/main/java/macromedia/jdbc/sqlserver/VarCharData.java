/*
 * Reads variable-length character values from a TDS token stream and decodes them with a codec
 * tied to the column or parameter. Each read that decodes text briefly installs that codec on the
 * stream, then puts the connection's charset converter back. Values arrive with a two-byte length
 * prefix, take a byte count from the caller, or come from a raw byte array.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.CharValue;
import macromedia.jdbc.sqlserverbase.ColumnMetadata;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.UtilException;

public class VarCharData
    extends CharValue
    implements ValueEncoder
{
    /**
     * Codec that turns this value's bytes into characters; it comes from column metadata or from
     * the parameter constructor's caller.
     */
    ByteCodec   transliterator;



    /**
     * Create a new VarCharData.
     * @param conn the connection.
     */

    VarCharData(BaseConnection conn, ColumnMetadata columnMeta)
    {
        super(conn, 53, columnMeta.getPrecision());
        // The column metadata picks the codec, based on the connection's charset info.
        transliterator = columnMeta. getTransliterator(conn.getCharsetInfo());
    }



    /**
		Create a new VarCharData for use with a parameter.
	*/
	public VarCharData
	(
		BaseConnection	conn,
		int				byteLength,
		ByteCodec		codec)
	{
		super( conn, 53, byteLength);
		transliterator = codec;
	}


    
    /**
     * Fill the value, if non-null, and set dataLength and isNull.
     * @param reader the stream to read from
     */
    @Override
    public void
    encode(TdsTokenReader reader)
        throws SQLException
    {
        try {
            ConnectionInfo	reader2 = reader.tokenStream;
            // The two-byte unsigned prefix gives the byte count, from 0 to 65535.
            int	byteLen = reader2.readUnsignedShort();

            // 65535 marks SQL null; data and dataLength keep their previous contents.
            if  (byteLen == 65535)  // Null value
                isNull = true;
            else  {
                // The stream decodes with whatever codec it holds, so this value's codec goes in
                // first, and the connection converter is restored afterwards so later reads use
                // the default.
                reader2.transliterator = transliterator;
                dataLength = reader2.readTransliterated (byteLen, data);
                reader2.transliterator = reader.connection.charsetConverter;
                isNull = false;
            }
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
            ConnectionInfo	reader2 = reader.tokenStream;
            int	byteLen = reader2.readUnsignedShort();
            
            // The bytes are skipped without decoding, so the stream lands on the next value; a
            // null has no bytes to skip.
            if  (byteLen != 65535) // Extract and decode
                reader2.skip( byteLen );
        }
        catch (UtilException e) {  throw connection.getExceptions(). toSQLException(e);  }
    }

    
    
    /**
     * Fill the value, if non-null, up to maxBytes bytes.
     * @param reader the stream to read from
     */
    @Override
    public void
    encodeWithScale(TdsTokenReader reader, int maxBytes)
        throws SQLException
    {
        try {
            ConnectionInfo  reader2 = reader.tokenStream;
            reader2.transliterator = transliterator;
            // No prefix is read here; the caller supplies the byte count as maxBytes.
            dataLength = reader2.readTransliterated (maxBytes, data);
            reader2.transliterator = reader.connection.charsetConverter;
            isNull = false;
        }
        catch (UtilException e) {  throw connection.getExceptions(). toSQLException(e);  }
    }

    

    /**
     * @see ValueEncoder#encodeBytes(TdsTokenReader, byte[])
     */
    @Override
    public void
    encodeBytes(TdsTokenReader reader, byte[] dataSource)
    	throws SQLException
    {
    	try {
	        // A null array marks SQL null.
	        if (null == dataSource)
	            isNull = true;
			else  {
	            // The whole array is decoded from offset 0, and dataLength is set to the count
	            // that decode returns.
	            dataLength = transliterator.decode
	                (dataSource, 0, dataSource.length, data, 0);
	            isNull = false;
	        }
    	}
    	catch (UtilException e) {  throw connection.getExceptions(). toSQLException(e);  }
    }
}
