package macromedia.sqlserverutil;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream over a value's stream that the reader may close without closing the value's stream.
 */
public class InputStreamWrapper extends FilterInputStream
{
    public InputStreamWrapper(InputStream in)
    {
        super(in);
    }

    @Override
    public void close()
    {
    }
}
