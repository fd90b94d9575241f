package macromedia.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads a Blob's bytes from its LobStream, from the first byte on.
 */
public class BlobInputStream extends InputStream
{
    private static String footprint = "$Revision: #1 $";

    /** When true the stream is only read (the Blob is not written while it is open). */
    public boolean readOnly;

    private final LobStream lob;
    private long position = 1;

    public BlobInputStream(BaseBlob blob, LobStream lob, BaseExceptions exceptions)
    {
        this.lob = lob;
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        try
        {
            int n = lob.readBytes(position, b, off, len);
            if (n <= 0)
                return -1;
            position += n;
            return n;
        }
        catch (SQLException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }
}
