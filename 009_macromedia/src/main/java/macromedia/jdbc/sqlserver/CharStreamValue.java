package macromedia.jdbc.sqlserver;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.CharStorage;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.CharDecoder;
import macromedia.sqlserverutil.UtilException;

/**
 * Description: A streamed character value.
 * 
 */
public class CharStreamValue extends StreamedData
{
    /** The charSource provides encoding information for the characters. */
    final ByteCodec charSource;

    public CharStreamValue(BaseConnection connection, ByteCodec charSource)
    {
        super(connection, 73);
        this.charSource = charSource;
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            CharDecoder decoder;

            ConnectionInfo ti = reader.tokenStream;

            // Cleanup from last use
            discardCharStore();
            short len = ti.readByte();

            if (len == 0)
            {
                isNull = true;
            }
            else
            {
                isNull = false;

                // Discard the text pointer and the 8 bytes after it
                ti.skip(len + 8);

                int streamLength = ti.readChunkLength();

                if (charStore == null)
                {
                    // Use a default size when no cache size is set.
                    int mySize = (cacheSize == -1) ? 2048 : cacheSize;

                    charStore = new CharStorage(mySize, connection.getExceptions());
                }
                else
                {
                    charStore.open();
                }

                storeOpen = true;

                boolean unicodeSource = charSource.isUnicode();
                boolean singleByteSource = charSource.getMaxBytesPerChar() == 1;

                // Single-byte and Unicode sources can be stored directly.
                if (singleByteSource || unicodeSource)
                {
                    // Attempting to read directly into the charStore
                    byte[] byteBuffer = reader.connection.getScratchBytes(16384);

                    charStore.fill(ti, charSource, streamLength, byteBuffer);
                }
                else
                {
                    // Have some real decoding to do. Use temporary buffers.
                    InputStream byteSource = ti.readStream(streamLength, false);

                    decoder = charSource.newDecoder();

                    byte[] byteBuffer = reader.connection.getScratchBytes(16384);
                    char[] charBuffer = reader.connection.getScratchChars(16384);

                    try
                    {
                        int inputRead;
                        int outputUsed;

                        // Call reads and decodes until no more data in stream
                        inputRead = byteSource.read(byteBuffer, 0, 16384);

                        while (inputRead != -1)
                        {
                            outputUsed = decoder.decode(byteBuffer, 0, inputRead, charBuffer, 0, 16384,
                                    false);

                            charStore.append(charBuffer, 0, outputUsed);

                            inputRead = byteSource.read(byteBuffer, 0, 16384);
                        }

                        // Flush any remaining characters in the pipeline
                        decoder.decode(null, 0, 0, null, 0, 0, true);
                    }
                    catch (IOException exception)
                    {
                        throw connection.getExceptions().toSQLException(exception);
                    }
                }
            }
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public BaseData convertIntValue(TdsTokenReader reader, int newType) throws SQLException
    {
        if (newType == 20)
        {
            encode(reader);
            return this;
        }
        else
        {
            try
            {
                /*
                 * Get the tokenStream
                 */

                ConnectionInfo tokenStream = reader.tokenStream;

                // Create a BaseData object which will hold our data
                BaseData newData = connection.implConnection.createDataInstance(18, macromedia.jdbc.sqlserverbase.ErrorCodes.DEFAULT);

                /*
                 * Begin drilling down through the token stream data.
                 */

                short len = tokenStream.readByte();

                if (len == 0)
                {
                    newData.setNull();
                }
                else
                {
                    tokenStream.skip(len + 8);
                    int streamLength = tokenStream.readChunkLength();

                    // Read the value with this column's codec
                    tokenStream.codec = charSource;

                    newData.populate(tokenStream.readValue(streamLength, false));

                    // Restore the connection's default codec
                    tokenStream.codec = reader.connection.charsetConverter;
                }

                return newData;
            }
            catch (UtilException e)
            {
                throw connection.getExceptions().toSQLException(e);
            }
        }
    }

    @Override
    public void encodeValue(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;
            short len = ti.readByte();

            if (len != 0)
            {
                // discard text pointer
                ti.skip(len + 8);

                int streamLength = ti.readChunkLength();

                // Now skip it
                ti.skip(streamLength);
            }
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }
}
