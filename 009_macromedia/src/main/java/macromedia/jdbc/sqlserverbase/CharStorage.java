package macromedia.jdbc.sqlserverbase;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.ConnectionInfo;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.CharDecoder;
import macromedia.sqlserverutil.UtilException;

/**
 * The characters of a long character value, kept in memory and shared by reference count: each
 * holder (the column value, a Clob handed out) opens it and closes it; the content is dropped
 * when the last holder closes.
 */
public class CharStorage extends LobLocator
{
    private static String footprint = "$Revision: #1 $";

    private char[] chars;
    private int length;
    private int references = 1;
    private final int initialSize;

    public CharStorage(int initialSize, BaseExceptions exceptions)
    {
        super(exceptions);
        this.initialSize = Math.max(16, Math.min(initialSize, 65536));
        this.chars = new char[this.initialSize];
    }

    /** Adds a holder; a store no one holds any more starts empty again. */
    public void open()
    {
        if (references == 0)
        {
            chars = new char[initialSize];
            length = 0;
        }
        references++;
    }

    @Override
    public void close()
    {
        if (references > 0 && --references == 0)
        {
            chars = new char[0];
            length = 0;
        }
    }

    public int referenceCount()
    {
        return references;
    }

    @Override
    public long getLength()
    {
        return length;
    }

    public void append(char[] src, int offset, int count)
    {
        ensure((long)length + count);
        System.arraycopy(src, offset, chars, length, count);
        length += count;
    }

    /** Appends everything the reader gives. */
    public void appendReader(Reader reader) throws SQLException
    {
        try
        {
            char[] buf = new char[8192];
            int n;
            while ((n = reader.read(buf)) != -1)
                append(buf, 0, n);
        }
        catch (IOException e)
        {
            throw exceptions.toSQLException(e);
        }
    }

    /** Appends byteLength bytes read from the TDS stream, decoded by the codec (scratch: read buffer). */
    public void appendChunk(ConnectionInfo source, ByteCodec codec, int byteLength, byte[] scratch)
        throws UtilException
    {
        CharDecoder decoder = codec.newDecoder();
        char[] out = new char[scratch.length + 2];
        int left = byteLength;
        while (left > 0)
        {
            int n = Math.min(left, scratch.length);
            source.readBytes(scratch, 0, n);
            left -= n;
            append(out, 0, decoder.decode(scratch, 0, n, out, 0, out.length, left == 0));
        }
    }

    /** Replaces the content with byteLength bytes read from the TDS stream, decoded by the codec. */
    public void fill(ConnectionInfo source, ByteCodec codec, int byteLength, byte[] scratch) throws UtilException
    {
        length = 0;
        appendChunk(source, codec, byteLength, scratch);
    }

    /** Replaces everything from the (0-based) offset on with what the reader gives. */
    public void writeFrom(int offset, Reader reader) throws SQLException
    {
        truncate(offset);
        appendReader(reader);
    }

    /** Copies up to count characters from the (1-based) position into dst; returns the number copied. */
    @Override
    public int readInto(char[] dst, int offset, long position, int count)
    {
        int start = (int)(position - 1);
        int n = Math.max(0, Math.min(count, length - start));
        System.arraycopy(chars, start, dst, offset, n);
        return n;
    }

    @Override
    public void write(long position, char[] src, int offset, int count)
    {
        int start = (int)(position - 1);
        ensure((long)start + count);
        System.arraycopy(src, offset, chars, start, count);
        length = Math.max(length, start + count);
    }

    @Override
    public void truncate(long newLength)
    {
        if (newLength < length)
            length = (int)newLength;
    }

    /** A reader over the characters held now. */
    public Reader getReader()
    {
        return new CharArrayReader(chars, 0, length);
    }

    private void ensure(long capacity)
    {
        if (capacity > Integer.MAX_VALUE - 8)
            throw new OutOfMemoryError("Character value too large");
        if (capacity > chars.length)
        {
            char[] grown = new char[(int)Math.max(capacity, Math.min(chars.length * 2L, Integer.MAX_VALUE - 8))];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }
}
