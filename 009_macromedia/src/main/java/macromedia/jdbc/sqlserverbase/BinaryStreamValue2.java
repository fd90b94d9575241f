package macromedia.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import macromedia.sqlserverutil.ByteBuffer2;
import macromedia.sqlserverutil.UtilException;

/**
 * A binary stream handed to or from the application, with its expected length: reading fails when the
 * stream turns out shorter or longer than that length, stops at the limit, and fails once the stream
 * or its connection is closed. The binary counterpart of LengthLimitedReader.
 */
public class BinaryStreamValue2 extends InputStream
{
    private static String footprint = "$Revision: #1 $";

    private BaseConnection connection;
    private BaseExceptions exceptions;
    private InputStream stream;
    private boolean closed;
    private long position;
    private boolean checkEnabled = true;

    /** The expected length in bytes; -1 when unknown. */
    public long length;
    /** No more than this many bytes are returned. */
    public long limit = Long.MAX_VALUE;

    public BinaryStreamValue2(InputStream stream, long length, BaseConnection connection, BaseExceptions exceptions)
    {
        this.stream = stream;
        this.length = length;
        this.connection = connection;
        this.exceptions = exceptions;
    }

    /** Stops checking the stream and its connection for being closed (a stream the application supplied). */
    public void disableChecks()
    {
        checkEnabled = false;
    }

    private void checkNotClosed() throws IOException
    {
        if (!checkEnabled)
            return;
        try
        {
            if (closed || (connection != null && connection.isClosed()))
                throw new IOException(exceptions.getException(6009).getMessage());
        }
        catch (SQLException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Counts what was read against the expected length. */
    private int count(int read) throws IOException
    {
        if (length != -1L)
        {
            if (read == -1 ? position != length : position + read > length)
                throw new IOException(exceptions.getException(6031).getMessage());
        }
        if (read > 0)
            position += read;
        return read;
    }

    @Override
    public int read() throws IOException
    {
        checkNotClosed();
        if (position >= limit)
            return -1;
        int b = stream.read();
        count(b == -1 ? -1 : 1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        checkNotClosed();
        if (position >= limit)
            return -1;
        if (position + len > limit)
            len = (int)(limit - position);
        return count(stream.read(b, off, len));
    }

    @Override
    public void close() throws IOException
    {
        if (!closed)
        {
            closed = true;
            stream.close();
        }
    }

    /** The expected length (-1 when unknown), no more than the limit. */
    public long length()
    {
        return length == -1L ? -1L : Math.min(length, limit);
    }

    /** The length; when unknown the stream is read into memory first to learn it. */
    public long getLength() throws SQLException
    {
        if (length == -1L)
            bufferContents();
        return length();
    }

    /** Reads the rest of the stream into memory, so that its length is known. */
    private void bufferContents() throws SQLException
    {
        ByteBuffer2 buffer = new ByteBuffer2(2048);
        try
        {
            buffer.writeFrom(0, stream);
        }
        catch (UtilException e)
        {
            throw exceptions.toSQLException(e);
        }
        stream = buffer.getInputStream();
        length = position + buffer.getSize();
    }
}
