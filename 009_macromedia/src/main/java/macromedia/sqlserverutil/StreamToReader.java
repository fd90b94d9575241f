/*
 * Decodes big-endian UTF-16 bytes back into chars, two stream bytes per char with the high byte
 * first, so bytes 0x00 0x41 give 'A'. A read fills up to len chars and returns -1 only when len is
 * positive and no char was available.
 */
package macromedia.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The characters of a UTF-16 (big-endian) byte stream, as ReaderToStream writes them.
 */
public class StreamToReader extends Reader
{
    private final InputStream in;

    public StreamToReader(InputStream in)
    {
        this.in = in;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        int n = 0;
        while (n < len)
        {
            int hi = in.read();
            if (hi == -1)
                break;
            int lo = in.read();
            if (lo == -1)
                throw new IOException("Odd number of bytes in a UTF-16 stream");
            cbuf[off + n++] = (char)((hi << 8) | lo);
        }
        return n == 0 && len > 0 ? -1 : n;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
