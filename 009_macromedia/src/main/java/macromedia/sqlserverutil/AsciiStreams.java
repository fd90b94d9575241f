package macromedia.sqlserverutil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * ASCII streams of strings.
 */
public final class AsciiStreams
{
    private AsciiStreams()
    {
    }

    /** The string as ISO-8859-1 bytes ('?' for characters outside it). */
    public static InputStream fromString(String value)
    {
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.ISO_8859_1));
    }
}
