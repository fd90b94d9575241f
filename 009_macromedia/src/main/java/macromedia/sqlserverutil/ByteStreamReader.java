/*
 * Presents a byte stream as a Reader of hex digit characters, pulling one digit at a time from a
 * HexInputStream and widening each digit to a char.
 */
package macromedia.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The bytes of a stream as hex digit characters: two upper-case digits per byte.
 */
public class ByteStreamReader extends Reader
{
    private final HexInputStream hex;

    public ByteStreamReader(InputStream in)
    {
        this.hex = new HexInputStream(in);
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        int n = 0;
        while (n < len)
        {
            int c = hex.read();
            if (c == -1)
                break;
            cbuf[off + n++] = (char)c;
        }
        // Reaching end of stream before any char is read gives -1; a zero-length request gives 0.
        return n == 0 && len > 0 ? -1 : n;
    }

    @Override
    public void close() throws IOException
    {
        hex.close();
    }
}
