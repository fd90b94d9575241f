/*
 * Decodes a streamed character value with this column's ByteCodec, reading it either from the
 * chunked TDS token stream or from a byte array. StreamedData routes encode and encodeBytes to
 * readStreamWithBytes, which fills the inherited charStore, and createValue to fillValue, which
 * builds a separate character-stream value. Codecs with one byte per character are decoded at once
 * in pieces of at most 16384, using scratch buffers from the connection. Multi-byte codecs instead
 * feed a decoding Reader into charStore.
 */
package macromedia.jdbc.sqlserver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.CharDecoder;
import macromedia.sqlserverutil.UtilException;

public class StreamedCharData
    extends StreamedData
{


    /**
     * Stores the TransliterationService to use to decode
     * this data.
     */
    final ByteCodec transliterator;


    
    /**
     * Create a new charData.
     *
     * @param conn the Connection
     * @param transliterator the TransliterationService
     */
    public StreamedCharData(BaseConnection conn, ByteCodec transliterator) {
        // Type code 76 is passed to the base class unchanged.
        super(conn, 76);
        this.transliterator = transliterator;
    }

    @Override
    public boolean
    isStreamed() {
        return true;
    }


	@Override
	protected void 
	readStreamWithBytes (TdsTokenReader reader, byte[] source, boolean isBytes)
		throws SQLException  
	{
        try  {
            discardCharStore();

            // For byte input, computeLength gives -1 only when source is null and 0 otherwise, so
            // dataLen is a real length only on the token-stream path.
            long dataLen = computeLength(reader, source, isBytes);
            if (dataLen == -1)  { // Null value
                isNull = true;
                // Returning here skips initBuffer, so a NULL value never opens charStore.
                return;
            }
            else
                isNull = false;

            initBuffer();
            // When getMaxBytesPerChar() is 1, the eager paths below are used; any larger value,
            // such as 2, sends the input through openStream.
            boolean isSingleByte = (transliterator.getMaxBytesPerChar() == 1);
            
            if ( isSingleByte )
            {
                // First convert the source, whatever that is, into an array of chars.
                // We can do that more efficiently by looping here rather than
                // looping in CharStorage.
                if ( isBytes )  {
                    readBytesAsCharacters( reader, source );
                } else  {
                    readChunkedCharacters( reader );
                }
            } else  {
                // On the byte path dataLen is 0 here, but openStream ignores it when isBytes is
                // true and reads the whole array.
                openStream( reader.tokenStream, source, isBytes, dataLen );
            }
        }
        catch (UtilException e) {  throw connection.getExceptions(). toSQLException(e);  }
    }
    

    /** Read the input through a decoding Reader into the charStore. */
    private void    openStream
        ( ConnectionInfo tokenStream, byte[] source, boolean isBytes, long dataLen )
        throws UtilException, SQLException
    {
        InputStream is = null;

        if (isBytes)  {
            is = new ByteArrayInputStream(source);
        } else  {
            is = tokenStream.getBinaryStream((int) dataLen, true);
        }

        Reader      reader = transliterator.getReader(is);

        charStore.appendReader( reader );
    }


    /** Convert chunked input into an array of char's. */
    private void    readChunkedCharacters( TdsTokenReader reader ) throws SQLException, UtilException
    {
        // A single 16384-byte scratch buffer from the connection is passed to every appendChunk
        // call; the loop ends at the zero-length chunk that terminates the value.
        byte[]      bytes = reader.connection.getScratchBytes( 16384 );

        ConnectionInfo  tokenStream =  reader.tokenStream;
        int			chunkLen;       // Chunk length
        chunkLen = tokenStream.readInt();
        while (chunkLen != 0) { // Read the data into the charStore
            charStore.appendChunk
                ( tokenStream, transliterator, chunkLen, bytes );
            chunkLen = tokenStream.readInt ();
        }
    }
        

    /** Convert the input buffer into an array of char's. */
    private void    readBytesAsCharacters( TdsTokenReader reader, byte[] source ) throws SQLException, UtilException
    {
        char[]      original = reader.connection.getScratchChars( 16384 );
        CharDecoder decoder = transliterator.newDecoder();
        int			offset = 0, rIndx = 0;
        int			bytesReadLen, inCharNum, tmpLen, bytesLen = source.length;
        
        // Counting characters as bytes holds because each byte decodes to at most one character
        // here, so each piece fits the 16384-char scratch; 40000 bytes decode as 16384, 16384 and
        // 7232.
        inCharNum = bytesLen;
    
        do {
            tmpLen = Math.min (16384, inCharNum);
            bytesReadLen = decoder.decode
                ( source, offset, tmpLen, original, rIndx, tmpLen, false );
            // Appends only the number of characters that decode reports, which can be fewer than
            // tmpLen.
            charStore.append (original, rIndx, bytesReadLen);
            offset += tmpLen;
            inCharNum -= tmpLen;
        } while (inCharNum > 0);
        
        // Flush the converter state.
        decoder.decode
            ( null, 0, 0, null, 0, 0, true );
    }


    @Override
    protected void
    fillValue( TdsTokenReader reader, byte[] source, boolean isBytes, BaseData target, long dataLen ) throws UtilException, SQLException
    {
        if  (dataLen == -1)  target.setNull();  // Null value
        else if  (isBytes)
        {
            ByteArrayInputStream is =
                new ByteArrayInputStream(source);
            // Decoding is deferred to the Reader that the codec wraps around the array.
            target.setCharacterStream(transliterator.getReader(is));
        }
        else
        {
            ConnectionInfo  tokenStream =  reader.tokenStream;

            // The stream's transliterator is switched to this column's codec just before
            // getCharacterStream, and set back to the connection's charsetConverter right after,
            // so other values on the stream decode with the connection's converter.
            tokenStream.transliterator = transliterator;
            target.setCharacterStream(tokenStream.getCharacterStream((int) dataLen, true));
            tokenStream.transliterator = reader.connection.charsetConverter;
        }
    }
}
