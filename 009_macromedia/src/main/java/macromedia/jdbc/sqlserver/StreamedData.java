package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.CharStorage;
import macromedia.jdbc.sqlserverbase.CharStreamValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.sqlserverutil.UtilException;

/**
 * Base class for the low-level handling of streamed character columns
 * and parameters.
 */
public abstract class StreamedData
    extends CharStreamValue
    implements ColumnValueConverter, ValueEncoder
{

    /**
     * Create a new streamed data item.
     * Derived classes determine data.
     * @param conn the Connection
     * @param sealedType the type code
     */
    public StreamedData(BaseConnection conn, int sealedType) {
        super(conn, sealedType);
    }

    /**
     * Read this value from the TDS stream.
     */
    @Override
    public void
    encode(TdsTokenReader reader)
        throws SQLException
    {
        readStreamWithBytes( reader, null, false );
    }

    /**
     * Interpret the data in the TDS stream as a value in the
     * specified type
     * @param reader the stream to read from.
     * @param typeDesc the type code
     */
    @Override
    public BaseData convertIntValue(TdsTokenReader reader,
                                    int typeDesc) throws SQLException {
        if (typeDesc == 20) {
            encode(reader);
            return this;
        } else {
            return createValue( reader, null, false );
        }
    }

    /**
     * Skip the data in the TDS stream.
     */
    @Override
    public void encodeValue(TdsTokenReader reader) throws SQLException {
        skipChunks(reader, connection);
    }

    /**
     * Helper to skip chunks in the TDS stream.
     */
    static void skipChunks(TdsTokenReader reader,
                           BaseConnection connection) throws SQLException {
        try {
            ConnectionInfo  tokenStream = reader.tokenStream;
            long dataLen = tokenStream.readLong();
            if (dataLen == -1)
                return;

            int chunkLen = tokenStream.readInt();
            while (chunkLen != 0) {
                tokenStream.skip(chunkLen);
                chunkLen = tokenStream.readInt();
            }
        }
        catch (UtilException e) {  throw connection.getExceptions(). toSQLException (e);  }
    }

    /**
     * Read the stream for the appropriate number of bytes
     */
    @Override
    public void
    encodeWithScale(TdsTokenReader reader, int maxBytes)
        throws SQLException
    {
        throw new SQLException
            ("It is a development-time error to call 'readVariantData' on this BaseData object.",
             "HY000");
    }


    /**
     * Set this item from the specified source.
     * @param source the byte[] to read from
     */
    @Override
    public void encodeBytes(TdsTokenReader reader,
                            byte[] source) throws SQLException {
        readStreamWithBytes(reader, source, true);
    }

    @Override
    public BaseData
    convertBytesValue( TdsTokenReader reader, byte[] source ) throws SQLException
    {
        return  createValue( reader, source, true );
    }


    /*
     * Common initialization for data
     */
    protected void
    initBuffer ()
    {
        if (charStore == null) {
            int guessIncreSize = 2048;
            if (cacheSize != -1) {
                guessIncreSize = cacheSize;
            }
            charStore = new CharStorage (guessIncreSize, connection.getExceptions());
        } else { // Reuse
            charStore.open();
        }
        storeOpen = true;
    }

    /**
     * Construct a BaseData object with the contents of the
     * TDS stream or the contents of the specified byte array.
     */
    protected BaseData   
	createValue( TdsTokenReader reader, byte[] source, boolean isBytes )
        throws SQLException
	{
        try
		{
            BaseData    target =
                connection.implConnection.createDataInstance(18, macromedia.jdbc.sqlserverbase.ErrorCodes.DEFAULT);
            long dataLen = computeLength( reader, source, isBytes );
            fillValue( reader, source, isBytes, target, dataLen );
            return  target;
        }
        catch( UtilException ue )   { throw connection.getExceptions().toSQLException( ue );   }
	}
    
    
    
    /**
     * Compute the length of the value.
     * @param isBytes Indicates that the source is a byte[].
     * @param source The byte[] whose length is computed. This may be null.
     * @param reader The TdsTokenReader which is positioned over the
     *  length prefix.
     * @return The length read from the reader, or 0 for a byte[]. A length
     *  of -1 is returned to represent the NULL value.
     */
    protected long  computeLength( TdsTokenReader reader, byte[] source, boolean isBytes )
        throws SQLException, UtilException
    {
        long    dataLen;
        if  (isBytes)    {  dataLen = (null == source) ? -1 : 0;  }
        else    {  dataLen = reader.tokenStream.readLong();  }

        return dataLen;
    }

    /**
     * Read the stream with the given byte[] as the src.
     * @param reader the input stream as a TDS stream
     * @param source the input stream as a byte[]
     * @param isBytes the input is a byte[]
     */
    protected void
    readStreamWithBytes( TdsTokenReader reader, byte[] source, boolean isBytes )
        throws SQLException
    {
        throw   newUnsupportedException(reader);
    }

    /**
     * Fill the given BaseData with the given value of Data.
     * @param reader the input stream as a TDS stream
     * @param source the input stream as a byte[]
     * @param isBytes the input is a byte[]
     * @param target BaseData to fill in
     * @param dataLen the length of the data
     */
    protected void
    fillValue( TdsTokenReader reader, byte[] source, boolean isBytes, BaseData target, long dataLen ) throws UtilException, SQLException
    {
        throw   newUnsupportedException(reader);
    }

    /**
     * Create the exception for an operation this type does not support.
     */
    static SQLException newUnsupportedException(TdsTokenReader reader) {
        return reader.connection.connection.getExceptions().getException(7046);
    }
}
