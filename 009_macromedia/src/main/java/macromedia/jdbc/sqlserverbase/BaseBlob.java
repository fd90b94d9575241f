package macromedia.jdbc.sqlserverbase;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import macromedia.sqlserverutil.Checks;

/*
 * The base implementation of a Blob object
 */
public class BaseBlob implements java.sql.Blob {
    private static String footprint = "$Revision: #1 $";
    private LobStream nativeBlob;		// the driver implementation
    private InputStream inputStream;	// the Input Stream used for getBinaryStream
    private OutputStream outputStream;	// the Output Stream used for setBinaryStream
    private boolean readOnly;		// open in Read Only mode
    BaseConnection connection;
    Object lockObject;
    BaseExceptions exceptions;

    /*
     * Constructor
     */
    public BaseBlob(LobStream nativeBlob, BaseConnection connection,
                    BaseExceptions exceptions) throws SQLException {
        this(nativeBlob, connection, true, exceptions);
        this.connection = connection;
        if (connection != null)
            lockObject = connection;
        else
            lockObject = this;
    }

    /*
     * Constructor
     */
    public BaseBlob(LobStream nativeBlob,
                    BaseConnection connection, boolean readOnly,
                    BaseExceptions exceptions) throws SQLException {
        Checks.check("Must supply a native Blob implementation", nativeBlob != null);
        Checks.check("Must supply a BaseExceptions object",
                exceptions != null);
        this.nativeBlob = nativeBlob;
        this.readOnly = readOnly;
        this.exceptions = exceptions;
        inputStream = null;
        outputStream = null;

        this.connection = connection;
        if (connection != null)
            lockObject = connection;
        else
            lockObject = this;

        wrapNativeBlob();
    }

    /*
     * Get the raw Blob within a Blob Wrapper
     */
    public LobStream unwrap() {
        BlobWrapper wrapped = null;
        LobStream nativeBlob = this.nativeBlob;

        if (nativeBlob instanceof BlobWrapper) {
            wrapped = (BlobWrapper) nativeBlob;

            while (wrapped.getWrapped() instanceof BlobWrapper)
                wrapped = (BlobWrapper) wrapped.getWrapped();

            nativeBlob = wrapped.getWrapped();
        }

        return nativeBlob;
    }

    // Set the connection object of this Blob object; it also becomes the lock object.
    void setConnection(BaseConnection connection) {
        this.connection = connection;
        this.lockObject = connection;
    }

    /**
     * Accessor method to retrieve the length of the <code>BLOB</code> value represented
     * by this <code>Blob</code> object.
     * <P>
     *
     * @return a <code>long</code> value specifying the length, in bytes,
     * of this <code>Blob</code> object
     * @throws SQLException if an error occurs accessing this <code>Blob</code>
     */

    @Override
    public long length() throws SQLException {
        synchronized (lockObject) {
            if (nativeBlob == null || (connection != null && (connection.implConnection == null || connection.implConnection.connectionState == 1)))
                throw exceptions.getException (6009);

            try {
                return nativeBlob.getLength();
            }
            catch(SQLException e) {
                if (connection.isConnectionLost(e)) {
                    // Clean up the connection object.
                    connection.resetStatement ((macromedia.jdbc.sqlserverbase.BaseStatement2) null);
                    nativeBlob = null;

                    throw exceptions.getException(6150);
                } else
                    throw e;
            }
        }
    }

    /**
     * Retrieves all or part of the <code>BLOB</code>
     * value that this <code>Blob</code> object represents, as an array of bytes.
     * This <code>byte</code> array contains up to <code>length</code> consecutive bytes
     * starting at position <code>pos</code>.
     * <P>
     *
     * @param pos    the ordinal position of the first byte in the <code>BLOB</code> value
     *               to be extracted; the first byte is at position 1
     * @param length is the number of consecutive bytes to be copied
     * @return a byte array containing up to <code>length</code> consecutive bytes
     * from the <code>BLOB</code> value designated by this <code>Blob</code> object,
     * starting with the byte at position <code>pos</code>
     * @throws SQLException if an error occurs accessing the <code>BLOB</code>
     */

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        if (pos <= 0 || length < 0) {
            String args[] = {"Blob.getBytes"};
            throw exceptions.getException(6069, args);
        }

        byte buffer[];

        synchronized (lockObject) {
            if (nativeBlob == null || (connection != null && (connection.implConnection == null || connection.implConnection.connectionState == 1)))
                throw exceptions.getException (6009);

            long len = length();

            if (pos - 1 > len)
                throw exceptions.getException(6077);

            if (pos - 1 + length > len) {
                try {
                    length = (int) (len - (pos - 1));
                }
                catch (Exception err) {
                    exceptions.getException(6065);
                }
            }

            buffer = new byte[length];

            try {
                nativeBlob.readBytes(pos, buffer, 0, length);
            } catch ( SQLException e ) {
                if ( connection.isConnectionLost( e ) )
                {
                    // Clean up the connection object.
                    connection.resetStatement ( ( macromedia.jdbc.sqlserverbase.BaseStatement2 ) null );
                    nativeBlob = null;

                    throw exceptions.getException( 6150 );
                }
                else
                    throw e;
            }
        } // synchronized

        return buffer;
    }


    /**
     * Retrieves the <code>BLOB</code> designated by this
     * <code>Blob</code> instance as a stream.
     * <P>
     *
     * @return a stream containing the <code>BLOB</code> data
     * @throws SQLException if an error occurs accessing the <code>BLOB</code>
     */
    @Override
    public InputStream getBinaryStream() throws SQLException {
        InputStream ret = null;
        InputStream in;
        synchronized (lockObject) {
            if (nativeBlob == null || (connection != null && (connection.implConnection == null || connection.implConnection.connectionState == 1)))
                throw exceptions.getException (6009);

            long int64Length = nativeBlob.getLength(); // handles 64bit
            if ( int64Length == 0)
            {
                byte[] emptyBytes = new byte[0];
                in = new ByteArrayInputStream( emptyBytes );	// empty stream
                ret = in;
            } else
            {
                in = new BlobInputStream( this, nativeBlob, exceptions );
                ( ( BlobInputStream ) in ).readOnly = nativeBlob.isReadOnly();
                // Buffer the stream when the connection asks for it
                if ( connection != null && connection.implConnection.useBufferedStreams() )
                    in = new BufferedInputStream( in, int64Length < 65536 ? (int)int64Length : 65536 );
                setInputStream( ret = new BinaryStreamValue2( in, int64Length, connection, exceptions ) );
            }
        } // synchronized
        return ret;
    }

    public InputStream openStream(boolean readOnly) throws SQLException
    {
        InputStream ret = null;
        InputStream in;
        synchronized (lockObject) {
            if (nativeBlob == null || (connection != null && (connection.implConnection == null || connection.implConnection.connectionState == 1)))
                throw exceptions.getException (6009);
            long int64Length = nativeBlob.getLength(); // handles 64bit

            if ( int64Length == 0)
            {
                byte[] emptyBytes = new byte[0];
                in = new ByteArrayInputStream(emptyBytes);	// empty stream
                ret = in;
            } else
            {
                in = new BlobInputStream( this, nativeBlob, exceptions );
                ( ( BlobInputStream ) in ).readOnly = readOnly;
                // Buffer the stream when the connection asks for it
                if ( connection.implConnection.useBufferedStreams() )
                    in = new BufferedInputStream( in, int64Length < 65536 ? (int)int64Length : 65536 );
                setInputStream( ret = new BinaryStreamValue2( in, int64Length, connection, exceptions ) );
            }

        }   // synchronized

        return ret;
    }

    /**
     * Determines the byte position at which the specified byte
     * <code>pattern</code> begins within the <code>BLOB</code> value that this
     * <code>Blob</code> object represents.
     *
     * @param pattern the byte array for which to search
     * @param start   the position at which to begin searching; the first
     *                position  is 1, the second position is 2, and so on
     * @return the position at which the pattern begins
     * @throws SQLException if an error occurs accessing the <code>BLOB</code>
     */

    @Override
    public long position(byte pattern[], long start) throws SQLException {
        if (pattern == null || start <= 0) {
            String args[] = {"Blob.position"};
            throw exceptions.getException(6069, args);
        }

        if (start > length())
            throw exceptions.getException(6077);
        else if (readOnly) {
            // Leave read-only mode and wrap the native Blob again.
            readOnly = false;
            wrapNativeBlob();
        }

        synchronized (lockObject) {
            if (nativeBlob == null || (connection != null && (connection.implConnection == null || connection.implConnection.connectionState == 1)))
                throw exceptions.getException (6009);
            long pos=-1;
            try {
                return nativeBlob.position(pattern, start);
            }
            catch ( SQLException e ) {
                if ( connection.isConnectionLost( e ) )
                {
                    // Clean up the connection object.
                    connection.resetStatement ( ( macromedia.jdbc.sqlserverbase.BaseStatement2 ) null );
                    nativeBlob = null;

                    throw exceptions.getException( 6150 );
                }
                else
                    throw e;
            }
        }
    }


    /**
     * Determines the byte position at which the specified <code>Blob</code>
     * object <code>pattern</code> begins within the <code>BLOB</code> value that
     * this <code>Blob</code> object represents. This method works by checking
     * the length of the supplied <code>Blob</code> object and then calling:
     * <pre>
     *
     * <code>Blob.getbytes (long pos, int length) with pos = 1 and length = (int) pattern.length()</code>
     *
     * </pre>
     *
     * @param pattern a <code>Blob</code> object designating the <code>BLOB</code>
     *                value for which to search
     * @param start   the position in the <code>BLOB</code> value at which to begin
     *                searching; the first position is 1, the second position is 2, and so on
     * @return the position at which the pattern appears
     * @throws SQLException if an error occurs accessing the <code>BLOB</code>
     */

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        if (pattern == null || start <= 0) {
            String args[] = {"Blob.position"};
            throw exceptions.getException(6069, args);
        }

        if (start > length())
            throw exceptions.getException(6077);
        else if (readOnly) {
            // Leave read-only mode and wrap the native Blob again.
            readOnly = false;
            wrapNativeBlob();
        }

        synchronized (lockObject) {

            if (nativeBlob == null || (connection != null && (connection.implConnection == null || connection.implConnection.connectionState == 1)))
                throw exceptions.getException (6009);

            int length;

            long pos;

            try { length = (int) pattern.length(); pos = -1;}
            catch (Exception err) {
                throw exceptions.getException(6064);
            }

            try {
                pos = nativeBlob.position(pattern.getBytes(1, length), start);
            }
            catch(SQLException e) {
                if (connection.isConnectionLost(e)) {
                    // Clean up the connection object.
                    connection.resetStatement ( ( macromedia.jdbc.sqlserverbase.BaseStatement2 ) null );
                    nativeBlob = null;

                    throw exceptions.getException(6150);
                } else
                    throw e;
            }

            return pos;
        }
    }


    /**
     * Writes the given array of bytes to the <code>BLOB</code> value that this
     * <code>Blob</code> object represents, starting at position <code>pos</code>,
     * and returns the number of bytes written.
     *
     * @param pos   the position in the <code>BLOB</code> object at which
     *              to start writing; the first position is 1, the second
     *              position is 2, and so on
     * @param bytes the array of bytes to be written to the <code>BLOB</code>
     *              value that this <code>Blob</code> object represents.
     * @return the number of bytes actually written
     * @throws SQLException if an error occurs accessing the <code>BLOB</code>
     */
    @Override
    public int setBytes(long pos, byte bytes[]) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    /**
     * Writes all or part of the given array of bytes to the <code>BLOB</code>
     * value that this <code>Blob</code> object represents and returns the number
     * of bytes written. Writing starts at position <code>pos</code> in the <code>BLOB</code>
     * value; <code>len</code> bytes from the given byte array are written, starting
     * with the byte at <code>offset</code> in the array.
     *
     * @param pos    the position in the <code>BLOB</code> object at which to start writing;
     *               the first position is 1, the second position is 2, and so on.
     * @param bytes  the array of bytes to be written to this <code>BLOB</code> value that
     *               this <code>Blob</code> object represents.
     * @param offset the offset within the array of bytes to be used
     * @param len    the length of bytes to write
     * @return the number of bytes written
     * @throws SQLException if an error occurs accessing the <code>BLOB</code>
     */

    @Override
    public int setBytes(long pos, byte bytes[], int offset, int len)
            throws SQLException {
        synchronized (lockObject) {
            int bytesWritten;

            if (nativeBlob == null || (connection != null && (connection.implConnection == null || connection.implConnection.connectionState == 1)))
                throw exceptions.getException (6009);

            if (len == 0)
                return 0;

            if (pos <= 0 || offset < 0 || (offset + len > bytes.length) ) {
                String args[] = {"setBytes"};
                throw exceptions.getException(6069, args);
            }

            try {
                bytesWritten = 0;
                bytesWritten = nativeBlob.writeBytes(bytes, offset, pos, len);
            }
            catch ( SQLException e ) {
                if ( connection.isConnectionLost( e ) )
                {
                    // Clean up the connection object.
                    connection.resetStatement ( ( macromedia.jdbc.sqlserverbase.BaseStatement2 ) null );
                    nativeBlob = null;

                    throw exceptions.getException( 6150 );
                }
                else
                    throw e;
            }


            return bytesWritten ;
        }
    }

    /**
     * Retrieves a stream that can be used to write to the <code>BLOB</code>
     * value that this <code>Blob</code> object represents. The stream begins
     * at position <code>pos</code>.
     *
     * @param pos the position in the <code>BLOB</code> value at which to start writing;
     *            the first position is 1, the second position is 2, and so on.
     * @return a stream to which bytes can be written
     * @throws SQLException if an error occurs accessing the <code>BLOB</code>
     */

    @Override
    public OutputStream setBinaryStream(long pos)
            throws SQLException {
        synchronized (lockObject) {
            if (nativeBlob == null || (connection != null && (connection.implConnection == null || connection.implConnection.connectionState == 1)))
                throw exceptions.getException (6009);

            if (pos <= 0) {
                String args[] = {"setBinaryStream"};
                throw exceptions.getException(6069, args);
            }

            OutputStream ret = new BlobOutputStream( this, nativeBlob, pos, lockObject, exceptions);

            setOutputStream(ret);

            return ret;
        } // synchronized
    }


    /**
     * Truncates the <code>BLOB</code> value that this <code>Blob</code> object
     * represents to be <code>len</code> bytes in length.
     *
     * @param len the length, in bytes, to which the <code>BLOB</code> value that
     *            this     <code>Blob</code> object represents should be truncated
     * @throws SQLException if an error occurs accessing the <code>BLOB</code>
     */

    @Override
    public void truncate(long len) throws SQLException {
        synchronized (lockObject) {
            if (nativeBlob == null || (connection != null && (connection.implConnection == null || connection.implConnection.connectionState == 1)))
                throw exceptions.getException (6009);

            if (len < 0 || len > length()) {
                String args[] = {"truncate"};
                throw exceptions.getException(6069, args);
            }

            try {
                nativeBlob.truncate(len);
            }
            catch(SQLException e) {
                if (connection.isConnectionLost(e)) {
                    // Clean up the connection object.
                    connection.resetStatement ( (macromedia.jdbc.sqlserverbase.BaseStatement2) null);
                    nativeBlob = null;

                    throw exceptions.getException(6150);
                } else
                    throw e;
            }
        }
    }

    /*
     * Close the Blob.
     */
    private void close() throws SQLException {
        setInputStream(null);
        setOutputStream(null);

        if (nativeBlob != null) {
            nativeBlob.close();
            nativeBlob = null;
        }
    }

    /*
     * Check fields of the native Blob:
     * If positive base position --> wrap in LimitedBlob
     * If not readOnly and not a binary locator --> wrap in NonSeekableBlob
     */
    private void wrapNativeBlob() throws SQLException {
        //Check base position
        int basePosition = (int) nativeBlob.getBasePosition();

        if (basePosition > 0) {
            LobStream blob_new = new LimitedBlob(basePosition,
                    nativeBlob, exceptions);
            nativeBlob = blob_new;
        }

        // Check whether we need to support the READONLY option
        if (!readOnly && !nativeBlob.isBinaryLocator()) {
            LobStream blob_new = new NonSeekableBlob(nativeBlob, exceptions);
            nativeBlob = blob_new;
        }
    }

    /*
     * Set the inputStream and close any previous inputStreams.
     */
    private void setInputStream(InputStream iStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                // Do nothing
            }
        }

        inputStream = iStream;
    }


    /*
     * Set the outputStream and close any previous outputStreams.
     */
    private void setOutputStream(OutputStream oStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            }
            catch (IOException e) {
                // Do nothing
            }
        }

        outputStream = oStream;
    }

    /*
     * This method frees the Blob object and releases the resources that it holds.
     */
    @Override
    public void free() throws SQLException {
        close();
    }

    /*
     * Not supported
     */
    @Override
    public java.io.InputStream getBinaryStream(long pos, long length) throws SQLException {
        String args[] = {"Blob.getBinaryStream()"};
        throw exceptions.getException(6137, args);
    }


}
