package macromedia.jdbc.sqlserver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.BinaryStreamValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.sqlserverutil.ByteBuffer2;
import macromedia.sqlserverutil.UtilException;

public class LongBinaryData
    extends BinaryStreamValue
    implements ColumnValueConverter, ValueEncoder {

    /**
     * create a new LongBinaryData.
     * @param conn the connection.
     */
    public LongBinaryData(BaseConnection conn, int maxLength) {
        super(conn, maxLength);
    }

    /*
        Indicates whether this column's chunks should use the default
        buffer size or a 2Mb buffer.  
        Default behavior is to use the default buffer size.
        Setting this attribute to true results in us using a 2Mb buffer.
    */
    private boolean useLargeBuffer = false;
    
    /* Buffer size to use in case when a large buffer is being allocated */
    private final int LARGE_BUFFER_SIZE = 2*1024*1024;

    /**
     * Reads the value of this Data object from a TDS stream into the
     * byte store and fills in the isNull field.
     */
    @Override
    public void
    encode(TdsTokenReader reader)
        throws SQLException
    {

        try {
            ConnectionInfo	reader2 = reader.tokenStream;
            if (storeShared && byteStore != null) {
                if (!byteStore.reusable) {
                    byteStore = null;
                }
            }
            storeShared = false;  // Setup for next use

            long dataLen = reader2.readLong();  // Total data length

            if (dataLen == -1) {  // Null value
                isNull = true;
            } else {
                isNull = false;
                int chunkLen; // Chunk length

                int guessIncreSize = 2048;

                if (byteStore == null) {  // Allocate ByteBuffer
                    if (cacheSize != -1) {
                        guessIncreSize = cacheSize;
                    }

                    if (useLargeBuffer)
                        guessIncreSize = LARGE_BUFFER_SIZE;

                    byteStore = new ByteBuffer2(guessIncreSize);
                } else { // Reuse previous ByteBuffer
                    byteStore.reset(2);
                }

                long byteOffset = 0;

                // Start reading chunks of data
                chunkLen = reader2.readInt();
                while (chunkLen != 0) { // Read the data into the byteStore
                    byteOffset +=
                        byteStore.write(
                            byteOffset,
                            reader2,
                            chunkLen);
                    chunkLen = reader2.readInt();
                }
            }
        }
        catch (UtilException e) {  throw connection.getExceptions(). toSQLException(e);  }
    }

    /**
     * skip the data in the TDS stream that makes up this value.
     */
    @Override
    public void encodeValue(TdsTokenReader reader) throws SQLException {
        StreamedData.skipChunks(reader, connection);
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
        if (typeDesc == 19) {
            encode(reader);
            return this;
        }

        try {
            ConnectionInfo reader2 = reader.tokenStream;
            BaseData converted = connection.implConnection.createDataInstance(14, macromedia.jdbc.sqlserverbase.ErrorCodes.DEFAULT);
            long dataLen = reader2.readLong();
            if (dataLen == -1) {
                converted.setNull();
            } else {
                InputStream in = reader2.getBinaryStream((int) dataLen, true);
                converted.setBinaryStream(in);
            }
            return converted;
        }
        catch (UtilException e) {  throw connection.getExceptions(). toSQLException(e);  }
    }

    /**
     * Read a specific amount of data and return the set value.
     */
    @Override
    public void
    encodeWithScale(TdsTokenReader reader, int maxBytes)
        throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    /**
     * Set this value from a byte array.
     */
    @Override
    public void encodeBytes(TdsTokenReader reader, byte[] dataSource) throws SQLException {
        if (storeShared && byteStore != null) {
            if (!byteStore.reusable) {
                byteStore = null;
            }
        }
        storeShared = false;  // Setup for next use

        long byteOffset ;
        int rIndx, tmpLen, bytesLen ;
        if ((null == dataSource)) {
            isNull = true;
        }  else  {
            try {
                isNull = false;
                int guessIncreSize = 2048;

                if (byteStore == null) {  // Allocate ByteBuffer
                    if (cacheSize != -1) {
                        guessIncreSize = cacheSize;
                    }

                    byteStore = new ByteBuffer2(guessIncreSize);
                } else { // Reuse previous ByteBuffer
                    byteStore.reset(2);
                }
                
                byteOffset = 0;
                rIndx = 0;
                bytesLen = dataSource.length;
                
                do {
                    tmpLen = Math.min (16384, bytesLen);
                    byteOffset += byteStore.write (byteOffset, dataSource, (int) byteOffset, tmpLen);
                    bytesLen -= tmpLen;
                } while (bytesLen > 0);
            }
            catch (UtilException e) {  throw connection.getExceptions(). toSQLException(e);  }
        }
    }

    /**
     * Convert a byte[] value to a binary stream value.
     */
    @Override
    public BaseData convertBytesValue(TdsTokenReader reader,
                                      byte[] source) throws SQLException
    {
        BaseData converted = connection.implConnection.createDataInstance(14, macromedia.jdbc.sqlserverbase.ErrorCodes.DEFAULT);
        if (null == source) {
            converted.setNull();
        } else {
            converted.setBinaryStream(new ByteArrayInputStream(source));
        }
        return converted;
    }

    /*
        Indicate whether this column's chunks should use the default
        buffer size or a 2Mb buffer.
    */
    public void setUseLargeBuffer(boolean useLargeBuffer) {
    	this.useLargeBuffer = useLargeBuffer;
    }
}
