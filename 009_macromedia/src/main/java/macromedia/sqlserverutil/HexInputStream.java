/*
 * Expands each byte of the wrapped stream into two ASCII hex digit bytes, high digit first,
 * holding the low digit in low until the next read.
 */
package macromedia.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a stream as ASCII hex digits: two upper-case digits per byte.
 */
public class HexInputStream extends InputStream
{
    private static final byte[] DIGITS = "0123456789ABCDEF".getBytes();

    private final InputStream in;
    private int low = -1;

    public HexInputStream(InputStream in)
    {
        this.in = in;
    }

    @Override
    public int read() throws IOException
    {
        if (low != -1)
        {
            int d = low;
            low = -1;
            return d;
        }
        int b = in.read();
        if (b == -1)
            return -1;
        // Byte 0x3C yields '3' now and 'C' on the next call; a low of -1 means no digit is
        // pending.
        low = DIGITS[b & 0xF];
        return DIGITS[(b >> 4) & 0xF];
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
