/*
 * Writes bytes into a lob stream from a moving position; each write holds the lock it was given
 * and advances the position by the count writeBytes reports, and SQL errors surface as
 * IOException.
 */
package macromedia.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Writes bytes into a Blob's LobStream from a start position on.
 */
public class BlobOutputStream extends OutputStream
{
    private static String footprint = "$Revision: #1 $";

    private final LobStream lob;
    private final Object lock;
    private long position;

    public BlobOutputStream(BaseBlob blob, LobStream lob, long position, Object lock, BaseExceptions exceptions)
    {
        this.lob = lob;
        this.position = position;
        this.lock = lock;
    }

    @Override
    public void write(int b) throws IOException
    {
        // A single byte goes through the array write, so it takes the same lock and position
        // update.
        write(new byte[] {(byte)b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        synchronized (lock)
        {
            try
            {
                position += lob.writeBytes(b, off, position, len);
            }
            catch (SQLException e)
            {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
