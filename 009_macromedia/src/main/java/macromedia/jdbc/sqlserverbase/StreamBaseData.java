package macromedia.jdbc.sqlserverbase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import macromedia.sqlserverutil.HexUtil;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.ByteStreamReader;
import macromedia.sqlserverutil.InputStreamWrapper;

/**
 * Holds a binary stream value.
 */
public class StreamBaseData extends BaseData {
    
    private static String footprint = "$Revision: #1 $";
    
    /**
     * Stream for streamed operations.
     */
    protected InputStream stream;

    /**
     * Whether returned streams are wrapped with the length-checking classes.
     */
    private boolean wrapStreams = true;
    
    /**
     * Constructor.
     */
    public StreamBaseData() {
        type = 14;
    }
    
    /**
     * When set to false, the streams we return are not wrapped.
     * This is used in streamed methods that call through to other streamed methods; otherwise
     * we end up with two wrap layers in place.
     */
    public void setWrapEnabled(boolean wrapStreams) {
        this.wrapStreams = wrapStreams;
    } 
    
    /**
     * Populate the data from another BaseData instance. This takes care of
     * common code.
     */
    public void populate(BaseData source)
        throws SQLException
    {
        super.populate(source);
        if (!isNull) {
            // The stream of another StreamBaseData is not taken over.
            if (!(source instanceof StreamBaseData))
                stream = source.getBinaryStream(-1, connection, connection.exceptions);            
        }
        
        type = 14;
    }

    /**
     * Sets the data value from a parameter.
     */
    protected void loadValueFromArray()
        throws SQLException
    {
        InputStream value = (InputStream)valueArray[0];
        
        if (value == null)
            isNull = true;
        else
            isNull = false;

        stream = value;
    }
    
    /**
     * Set this data to a concrete null value.
     */
    public void setNull(int type)
        throws SQLException
    {
        if (supportsType(type)) {
            isNull = true;
            this.type = type;
            stream = null;
            valueInArray = false;
            valueArray = null;
        }
        else
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    }
    
    
    /**
     * Set this data to a null.
     */
    public void setNull() {
        isNull = true;
        stream = null;
        valueInArray = false;
        valueArray = null;
    }
    
    /**
     * Sets the stream to read from.
     */
    public void setBinaryStream(InputStream value)
        throws SQLException
    {           
        type = 14;
        valueInArray = false;
        valueArray = null;
                
        if (value == null) {
            isNull = true;
            stream = null;
        }
        else {
            isNull = false;
            stream = value;
        }
    }
    
    /**
     * Sets this data from a concrete object.
     */
    public void setData(int type, Object data)
        throws SQLException
    {
        if (data == null)
            isNull = true;
        else {
            stream = (InputStream)data;
            isNull = false;
        }
        
        this.type = 14;
        valueInArray = false;
        valueArray = null;
    }
    
    /**
     * Retrieve the object from the stream.
     */
    public Object getObject()
        throws SQLException
    {
        if (isNull)
            return null;

        return stream;
    }
    
    /**
     * Retrieve the stream wrapped in a new InputStreamWrapper.
     */
    public InputStream getBinaryStream3(int maxLength, BaseConnection connection, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;
            
        InputStreamWrapper newValue = new InputStreamWrapper(stream);
        InputStream in = newValue;
            
        // Wrap the stream with the byte count verifier?
        if (in != null) {
            if (!(in instanceof BinaryStreamValue2))
                in = new BinaryStreamValue2(in, -1L, connection, exceptions);
                
            // Do we need to do any truncating?
            if (maxLength != -1)
                ((BinaryStreamValue2)in).limit = maxLength;
        }

        return in;
    }
    
    /**
     * Retrieve the stream wrapped in a new InputStreamWrapper. The preserveInputStream
     * flag is not used.
     */
    public InputStream getBinaryStream2(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean preserveInputStream)
        throws SQLException
    {
        if (isNull)
            return null;
            
        InputStreamWrapper newValue = new InputStreamWrapper(stream);
        InputStream in = newValue;
            
        // Wrap the stream with the byte count verifier?
        if (in != null) {
            if (!(in instanceof BinaryStreamValue2))
                in = new BinaryStreamValue2(in, -1L, connection, exceptions);
                
            // Do we need to do any truncating?
            if (maxLength != -1)
                ((BinaryStreamValue2)in).limit = maxLength;
        }

        return in;
    }
    
    /**
     * Retrieve the byte[] data from the stream. There is no encoding in use here.
     */
     public byte[] getBytes(int maxLength, ByteCodec ignore, BaseExceptions exceptions)
        throws SQLException
     {
        if (isNull)
            return null;

        try {
            // Collects the data read from the stream.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        
            byte [] chunk = new byte [1024];
            int amount;
            boolean done = false;
            while (!done) {
                try {
                    amount = stream.read(chunk, 0, chunk.length);
                }
                catch (IOException e) {
                    throw exceptions.toSQLException(e);
                }

                if (amount == -1) {
                    done = true;
                    
                    // Guaranteed call to close, once.
                    try {
                        stream.close();
                    }
                    catch (IOException e) {
                        throw exceptions.toSQLException(e);
                    }
                }
                else
                    buffer.write(chunk, 0, amount);
            }

            byte [] completeBuffer = buffer.toByteArray();
            
            // Do we need to do any truncating?
            if ((maxLength != -1) && (completeBuffer.length > maxLength)) {
                byte [] truncated = new byte[maxLength];
                System.arraycopy(completeBuffer, 0, truncated, 0, maxLength);
                completeBuffer = truncated;
            }
            
            return completeBuffer;
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
     }  
    
    /**
     * Retrieve a character stream from the stream. 
     */
     public Reader getCharacterStreamReader(int maxLength, BaseConnection connection, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        // Catch all exceptions (including run-time) and rethrow
        // them as SQLException.
        try {
            Reader reader = null;
            int streamLength = -1;
            InputStreamWrapper newValue = new InputStreamWrapper(stream);
                
            if (stream instanceof BinaryStreamValue2) {
                streamLength = (int)((BinaryStreamValue2)stream).length();
                if (streamLength != -1)
                    streamLength *= 2;
            }
        
            reader = new ByteStreamReader(newValue);
            
            // Wrap the stream with the byte count verifier?
            if ((reader != null) && (wrapStreams)) {
                if (!(reader instanceof LengthLimitedReader))
                    reader = new LengthLimitedReader(reader, streamLength, connection, exceptions);
            
                // Do we need to do any truncating?
                if (maxLength != -1)
                    ((LengthLimitedReader)reader).limit = maxLength / 2;
            }
            
            return reader;
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
    }
    
    /**
     * Retrieve a character stream from the stream. 
     */
     public Reader getCharacterStreamReader(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean preserveInputStream)
        throws SQLException
    {
        if (isNull)
            return null;

        // Catch all exceptions (including run-time) and rethrow
        // them as SQLException.
        try {
            Reader reader = null;
            int streamLength = -1;
            InputStreamWrapper newValue = new InputStreamWrapper(stream);
            
            if (stream instanceof BinaryStreamValue2) {
                streamLength = (int)((BinaryStreamValue2)stream).length();
                if (streamLength != -1)
                    streamLength *= 2;
            }
            reader = new ByteStreamReader(newValue);
            
            // Wrap the stream with the byte count verifier?
            if ((reader != null) && (wrapStreams)) {
                if (!(reader instanceof LengthLimitedReader))
                    reader = new LengthLimitedReader(reader, streamLength, connection, exceptions);
            
                // Do we need to do any truncating?
                if (maxLength != -1)
                    ((LengthLimitedReader)reader).limit = maxLength / 2;
            }
            
            return reader;
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
    }

    /**
     * Retrieve the string from the stream.
     */
    public String getString(int maxLength, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        // Catch all exceptions (including run-time) and rethrow
        // them as SQLException.
        try {

            byte[] buffer = getBytes(maxLength, exceptions);

            // Now convert to a string.
            String value = HexUtil.bytesToHex(buffer, buffer.length);

            // Do we need to do any truncating?
            if ((maxLength != -1) && (value.length() > maxLength))
                value = value.substring(0, maxLength);

            return value;
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
    }
    
    // Retrieve the stream.
    public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;
        
        InputStream in = stream;

        // Wrap the stream with the byte count verifier?
        if ((in != null) && (wrapStreams)) {
            int streamLength = -1;
            if (!(in instanceof BinaryStreamValue2))
                in = new BinaryStreamValue2(in, streamLength, connection, exceptions);

            // Do we need to do any truncating?
            if (maxLength != -1)
                ((BinaryStreamValue2)in).limit = maxLength;
        }

        return in;
    }
    
    // Retrieve the stream.
    public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean preserveInputStream)
        throws SQLException
    {
        if (isNull)
            return null;
        
        InputStream in = stream;

        // Wrap the stream with the byte count verifier?
        if ((in != null) && (wrapStreams)) {
            int streamLength = -1;
            if (!(in instanceof BinaryStreamValue2))
                in = new BinaryStreamValue2(in, streamLength, connection, exceptions);

            // Do we need to do any truncating?
            if (maxLength != -1)
                ((BinaryStreamValue2)in).limit = maxLength;
        }

        return in;
    }
    
    // Retrieve the stream as it is, without wrapping.
    public InputStream getBinaryStreamNoConvert()
        throws SQLException
    {
        return stream;
    }
    
    /**
     * Retrieve a Blob.
     */
    public Blob getBlob(BaseConnection connection, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;
            
        try {
            wrapStreams = false;
            InputStream valueStream = getBinaryStream(-1, connection, exceptions);
            wrapStreams = true;
            BinaryStreamWrapper wrapped = new BinaryStreamWrapper(exceptions, valueStream);
            return new BaseBlob(wrapped, connection, exceptions);
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
    }
    
    /**
     * Retrieve a Clob.
     */
    public Clob getClob(BaseConnection connection, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;
            
        try {
            wrapStreams = false;
            Reader valueStream = getCharacterStreamReader(-1, connection, exceptions);
            wrapStreams = true;
            CharacterStreamWrapper wrapped = new CharacterStreamWrapper(exceptions, valueStream);
            return new ClobAdapter(wrapped, connection, exceptions);
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
    }
    
    /**
     * Close this data object if an exception occurs.
     * 
     * @param exceptions The exception factory
     */
    protected SQLException closeOnError(BaseExceptions exceptions)
        throws SQLException
    {
        // Close the stream if its still open.
        try {
            if (stream != null)
                stream.close();                        
        } 
        catch (Exception e) {
        }
        
        return super.closeOnError(exceptions);
    }

    /**
     * Return true if this represents a streamed type.
     */
    public boolean isStreamed()
    {
        return true;
    }
    
    /**
     * Write the value to the stream: the null flag, followed by the data if not null.
     */
    public void write(DataWriter writer)
        throws SQLException
    {
        writer.writeBoolean(isNull);
        if (isNull)
            return; // Nothing extra needed.
        
        // Just write the data out in a stream.
        writer.writeBinaryStream(stream, false);
    }
    
    /**
     * Read the value from the stream.
     */
    public void read(DataReader reader)
        throws SQLException
    {
        isNull = reader.readBoolean();
        
        if (isNull)
            stream = null;
        else 
            stream = reader.readBinaryStream();

        valueInArray = false;
        valueArray = null;
    }
}
