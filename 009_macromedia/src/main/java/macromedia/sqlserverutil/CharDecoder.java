package macromedia.sqlserverutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes bytes arriving in pieces; bytes of a character split between pieces are kept for the next call.
 */
public class CharDecoder
{
    private final CharsetDecoder decoder;
    private byte[] pending = new byte[0];

    CharDecoder(CharsetDecoder decoder)
    {
        this.decoder = decoder.onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /**
     * Decodes inLen bytes into out (at most outLen chars); flush = no more input follows.
     * Returns the number of chars written.
     */
    public int decode(byte[] in, int inOffset, int inLen, char[] out, int outOffset, int outLen, boolean flush)
    {
        byte[] input = new byte[pending.length + inLen];
        System.arraycopy(pending, 0, input, 0, pending.length);
        if (inLen > 0)
            System.arraycopy(in, inOffset, input, pending.length, inLen);
        ByteBuffer src = ByteBuffer.wrap(input);
        CharBuffer dst = out == null ? CharBuffer.allocate(Math.max(outLen, 2)) : CharBuffer.wrap(out, outOffset, outLen);
        decoder.decode(src, dst, flush);
        if (flush)
        {
            decoder.flush(dst);
            decoder.reset();
        }
        pending = new byte[src.remaining()];
        src.get(pending);
        return dst.position() - (out == null ? 0 : outOffset);
    }
}
