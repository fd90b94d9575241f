/*
 * Keeps a binary value as a lob stream of bytes held in a ByteBuffer2 store, which the second
 * constructor supplies directly and the first fills from its input stream the first time any
 * access needs it. Positions passed in are counted from 1 and turned into offsets from 0 into the
 * store. Once the stream has been copied it is dropped, and close drops both.
 */
package macromedia.jdbc.sqlserverbase;

import java.io.InputStream;
import java.sql.SQLException;

import macromedia.sqlserverutil.ByteBuffer2;
import macromedia.sqlserverutil.UtilException;

/**
 * A LobStream over a binary stream value: the stream is read into a byte store on first access.
 */
public class BinaryStreamWrapper extends LobStream
{
    private static String footprint = "$Revision: #1 $";

    private InputStream stream;
    private ByteBuffer2 store;

    public BinaryStreamWrapper(BaseExceptions exceptions, InputStream stream)
    {
        super(exceptions);
        this.stream = stream;
    }

    public BinaryStreamWrapper(BaseExceptions exceptions, ByteBuffer2 store)
    {
        super(exceptions);
        this.store = store;
    }

    /**
     * Builds the store only on first use; after close both fields are null, so any later access
     * fails with exception 6009.
     */
    private ByteBuffer2 store() throws SQLException
    {
        if (store == null)
        {
            if (stream == null)
                throw exceptions.getException(6009);
            store = new ByteBuffer2(2048);
            try
            {
                store.writeFrom(0, stream);
            }
            catch (UtilException e)
            {
                throw exceptions.toSQLException(e);
            }
            stream = null;
        }
        return store;
    }

    @Override
    public int writeBytes(byte[] buffer, int offset, long position, int length) throws SQLException
    {
        try
        {
            return (int)store().write(position - 1, buffer, offset, length);
        }
        catch (UtilException e)
        {
            throw exceptions.toSQLException(e);
        }
    }

    @Override
    public int readBytes(long position, byte[] buffer, int offset, int length) throws SQLException
    {
        ByteBuffer2 s = store();
        // Clamps the count to what lies past the position: with 10 bytes stored, position 8 and
        // length 5 give n = min(5, 10 - 7) = 3, and a position past the end gives 0.
        int n = (int)Math.max(0, Math.min(length, s.getSize() - (position - 1)));
        try
        {
            s.readBytes((int)(position - 1), buffer, offset, n);
        }
        catch (UtilException e)
        {
            throw exceptions.toSQLException(e);
        }
        return n;
    }

    @Override
    public long getLength() throws SQLException
    {
        return store().getSize();
    }

    @Override
    public void truncate(long length) throws SQLException
    {
        ByteBuffer2 s = store();
        // Only shrinks: the first length bytes are copied out, the store is reset and refilled
        // with them, and a length at or above the size leaves it unchanged.
        if (length < s.getSize())
        {
            byte[] keep = new byte[(int)length];
            try
            {
                s.readBytes(0, keep, 0, keep.length);
                s.reset(ByteBuffer2.MODE_FILLING);
                s.write(0, keep, 0, keep.length);
            }
            catch (UtilException e)
            {
                throw exceptions.toSQLException(e);
            }
        }
    }

    @Override
    public void close() throws SQLException
    {
        store = null;
        stream = null;
    }
}
