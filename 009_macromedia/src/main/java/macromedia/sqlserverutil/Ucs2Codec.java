package macromedia.sqlserverutil;

import java.nio.charset.StandardCharsets;

/**
 * The UCS-2 (UTF-16 little-endian) codec of TDS text: login names, SQL text, N-types.
 */
public class Ucs2Codec extends ByteCodec
{
    public Ucs2Codec()
    {
        super(StandardCharsets.UTF_16LE);
    }

    /** Prepares the scratch buffer for the login packet's strings. */
    public void initialize()
    {
        getBuffer(256);
    }
}
