/*
 * Shifts each position by base before passing the call to the wrapped LobStream, so callers see a
 * stream that starts after its first base bytes; truncation shifts the same way.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The part of a LobStream that starts after its base position: position 1 here is position
 * base + 1 of the wrapped stream.
 */
public class LimitedBlob extends BlobWrapper
{
    private static String footprint = "$Revision: #1 $";

    private final int base;

    public LimitedBlob(int base, LobStream wrapped, BaseExceptions exceptions)
    {
        super(wrapped, exceptions);
        this.base = base;
    }

    @Override
    public int writeBytes(byte[] buffer, int offset, long position, int length) throws SQLException
    {
        return wrapped.writeBytes(buffer, offset, position + base, length);
    }

    @Override
    public int readBytes(long position, byte[] buffer, int offset, int length) throws SQLException
    {
        return wrapped.readBytes(position + base, buffer, offset, length);
    }

    @Override
    public long getLength() throws SQLException
    {
        // Clamped at zero: with base 10, a wrapped length of 25 gives 15, while a length of 6
        // gives 0 rather than -4.
        return Math.max(0L, wrapped.getLength() - base);
    }

    @Override
    public void truncate(long length) throws SQLException
    {
        wrapped.truncate(length + base);
    }
}
