/*
 * Holds an in-memory copy of the wrapped LobStream: each read, write, length and truncate call
 * first runs load, which fills the copy once, and later changes touch only the copy. length counts
 * the valid bytes, which may be fewer than the buffer holds; close drops the copy and closes the
 * wrapped stream.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A writable copy of a LobStream that cannot be changed in place: the bytes are read into memory
 * on first access, and reads, writes and truncation work on that copy.
 */
public class NonSeekableBlob extends BlobWrapper
{
    private static String footprint = "$Revision: #1 $";

    private byte[] bytes;
    private int length;

    public NonSeekableBlob(LobStream wrapped, BaseExceptions exceptions)
    {
        super(wrapped, exceptions);
    }

    /**
     * A loop is needed because one read may return fewer bytes than asked; a non-positive count
     * ends it early, and length records only what arrived.
     */
    private void load() throws SQLException
    {
        if (bytes != null)
            return;
        long n = wrapped.getLength();
        if (n > Integer.MAX_VALUE - 8)
            throw exceptions.getException(6024);
        bytes = new byte[(int)n];
        int done = 0;
        while (done < n)
        {
            int read = wrapped.readBytes(done + 1, bytes, done, (int)n - done);
            if (read <= 0)
                break;
            done += read;
        }
        length = done;
    }

    @Override
    public int writeBytes(byte[] buffer, int offset, long position, int count) throws SQLException
    {
        load();
        int start = (int)(position - 1);
        if (start + count > bytes.length)
        {
            // Grows to at least double size: with 100 bytes held, writing 10 at position 95 needs
            // 104 and yields a 200-byte buffer.
            byte[] grown = new byte[Math.max(start + count, bytes.length * 2)];
            System.arraycopy(bytes, 0, grown, 0, length);
            bytes = grown;
        }
        System.arraycopy(buffer, offset, bytes, start, count);
        length = Math.max(length, start + count);
        return count;
    }

    @Override
    public int readBytes(long position, byte[] buffer, int offset, int count) throws SQLException
    {
        load();
        int start = (int)(position - 1);
        int n = Math.max(0, Math.min(count, length - start));
        System.arraycopy(bytes, start, buffer, offset, n);
        return n;
    }

    @Override
    public long getLength() throws SQLException
    {
        load();
        return length;
    }

    @Override
    public void truncate(long newLength) throws SQLException
    {
        load();
        // Only shrinks; a larger length leaves the value unchanged.
        if (newLength < length)
            length = (int)newLength;
    }

    @Override
    public void close() throws SQLException
    {
        bytes = null;
        wrapped.close();
    }
}
