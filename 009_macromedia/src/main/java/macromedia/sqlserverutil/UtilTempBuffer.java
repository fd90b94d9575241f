package macromedia.sqlserverutil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A temporary in-memory byte store: filled through an output stream or positioned writes, read back as a stream.
 */
public class UtilTempBuffer
{
    protected byte[] bytes;
    protected int size;

    public UtilTempBuffer(int initialSize)
    {
        bytes = new byte[Math.max(initialSize, 16)];
    }

    /** Number of bytes held. */
    public long getSize()
    {
        return size;
    }

    /** Forgets the content and keeps the memory. */
    public void clear()
    {
        size = 0;
    }

    /** Forgets the content; with freeMemory the memory is given back too. */
    public void release(boolean freeMemory) throws UtilException
    {
        size = 0;
        if (freeMemory)
            bytes = new byte[16];
    }

    /** A stream over the content held now. */
    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(bytes, 0, size);
    }

    /** A stream that appends to the content. */
    public OutputStream getOutputStream()
    {
        return new OutputStream()
        {
            @Override
            public void write(int b)
            {
                ensure(size + 1);
                bytes[size++] = (byte)b;
            }

            @Override
            public void write(byte[] b, int off, int len)
            {
                ensure(size + len);
                System.arraycopy(b, off, bytes, size, len);
                size += len;
            }
        };
    }

    protected void ensure(long capacity)
    {
        if (capacity > Integer.MAX_VALUE - 8)
            throw new OutOfMemoryError("Buffer too large");
        if (capacity > bytes.length)
        {
            byte[] grown = new byte[(int)Math.max(capacity, Math.min(bytes.length * 2L, Integer.MAX_VALUE - 8))];
            System.arraycopy(bytes, 0, grown, 0, size);
            bytes = grown;
        }
    }
}
