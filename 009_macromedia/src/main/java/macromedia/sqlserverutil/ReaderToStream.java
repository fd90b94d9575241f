package macromedia.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The characters of a reader as UTF-16 (big-endian) bytes: two bytes per character.
 * StreamToReader turns them back into characters.
 */
public class ReaderToStream extends InputStream
{
    private final Reader reader;
    private int low = -1;

    public ReaderToStream(Reader reader)
    {
        this.reader = reader;
    }

    @Override
    public int read() throws IOException
    {
        if (low != -1)
        {
            int b = low;
            low = -1;
            return b;
        }
        int c = reader.read();
        if (c == -1)
            return -1;
        low = c & 0xFF;
        return (c >> 8) & 0xFF;
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }
}
