/*
 * Passes every lob stream operation unchanged to the stream it wraps, which getWrapped exposes; a
 * subclass can override single operations while the rest still reach the wrapped stream.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A LobStream that passes every access on to the LobStream it wraps.
 */
public class BlobWrapper extends LobStream
{
    private static String footprint = "$Revision: #1 $";

    /**
     * Set once by the constructor and not checked for null, so a null one fails on the first
     * access.
     */
    protected LobStream wrapped;

    public BlobWrapper(LobStream wrapped, BaseExceptions exceptions)
    {
        super(exceptions);
        this.wrapped = wrapped;
    }

    public LobStream getWrapped()
    {
        return wrapped;
    }

    @Override
    public int writeBytes(byte[] buffer, int offset, long position, int length) throws SQLException
    {
        return wrapped.writeBytes(buffer, offset, position, length);
    }

    @Override
    public int readBytes(long position, byte[] buffer, int offset, int length) throws SQLException
    {
        return wrapped.readBytes(position, buffer, offset, length);
    }

    @Override
    public long getLength() throws SQLException
    {
        return wrapped.getLength();
    }

    @Override
    public void truncate(long length) throws SQLException
    {
        wrapped.truncate(length);
    }

    @Override
    public void close() throws SQLException
    {
        // Closing the wrapper also closes the wrapped stream.
        wrapped.close();
    }
}
