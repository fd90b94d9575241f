package macromedia.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;

import macromedia.jdbc.sqlserver.ConnectionInfo;

/**
 * A byte store with positioned reads and writes, used to hold long binary values.
 */
public class ByteBuffer2 extends UtilTempBuffer
{
    /** Mode: content dropped and memory given back. */
    public static final int MODE_RELEASED = 1;
    /** Mode: being (re)filled from the start. */
    public static final int MODE_FILLING = 2;

    /** True when the store may be kept and refilled by the next value instead of being dropped. */
    public boolean reusable;

    public ByteBuffer2()
    {
        this(2048);
    }

    public ByteBuffer2(int initialSize)
    {
        super(initialSize);
    }

    /** Switches the store's mode: MODE_RELEASED frees the content, MODE_FILLING empties it for a new value. */
    public void reset(int mode) throws UtilException
    {
        release(mode == MODE_RELEASED);
    }

    /** Writes len bytes of src at the given position; returns the number written. */
    public long write(long position, byte[] src, int offset, int len) throws UtilException
    {
        ensure(position + len);
        System.arraycopy(src, offset, bytes, (int)position, len);
        size = (int)Math.max(size, position + len);
        return len;
    }

    /** Writes len bytes read from the TDS stream at the given position; returns the number written. */
    public long write(long position, ConnectionInfo source, int len) throws UtilException
    {
        ensure(position + len);
        source.readBytes(bytes, (int)position, len);
        size = (int)Math.max(size, position + len);
        return len;
    }

    /** Copies len bytes from the given position into dst; fails when fewer are held. */
    public void readBytes(int position, byte[] dst, int offset, int len) throws UtilException
    {
        if (position < 0 || position + len > size)
            throw new UtilException(1002);
        System.arraycopy(bytes, position, dst, offset, len);
    }

    /** Replaces everything from the given position on with the stream's content. */
    public void writeFrom(int position, InputStream in) throws UtilException
    {
        size = position;
        try
        {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1)
                write(size, chunk, 0, n);
        }
        catch (IOException e)
        {
            throw new UtilException(1018, e.getMessage());
        }
    }
}
