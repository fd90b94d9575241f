package macromedia.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The characters of a reader as an ASCII (ISO-8859-1) byte stream: one byte per character, '?' for
 * characters outside ISO-8859-1.
 */
public class ReaderInputStream extends InputStream
{
    private final Reader reader;

    public ReaderInputStream(Reader reader)
    {
        this.reader = reader;
    }

    @Override
    public int read() throws IOException
    {
        int c = reader.read();
        if (c == -1)
            return -1;
        return c > 0xFF ? '?' : c;
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }
}
