package macromedia.sqlserverutil;

import java.io.IOException;

/**
 * A failure inside the driver's utility layer (streams, buffers, codecs, sockets).
 * Each carries a message id; BaseExceptions turns it into an SQLException.
 */
public class UtilException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int id;

    public UtilException(int id)
    {
        this(id, null);
    }

    public UtilException(int id, String arg)
    {
        super(getMessageText(id, arg));
        this.id = id;
    }

    /** The message id this exception was raised with. */
    public int getId()
    {
        return id;
    }

    /**
     * The text of a message id, with the argument (if any) put in place of its "{0}".
     */
    public static String getMessageText(int id, Object arg)
    {
        String text;
        switch (id)
        {
            case 1002: text = "Unexpected end of stream reached."; break;
            case 1017: text = "Object has been closed."; break;
            case 1018: text = "I/O error on the connection: {0}"; break;
            case 1030: text = "Error reading from the stream being sent."; break;
            case 1033: text = "Read timed out."; break;
            case 1034: text = "Unsupported code page: {0}"; break;
            case 1035: text = "Malformed characters for the code page: {0}"; break;
            case 1036: text = "The value ({0} characters) is longer than its buffer."; break;
            default: text = "Internal error " + id + ": {0}"; break;
        }
        return text.replace("{0}", arg == null ? "" : arg.toString());
    }

    /** This failure as an IOException, for code that runs behind a java.io stream. */
    public IOException toIOException()
    {
        IOException e = new IOException(getMessage());
        e.initCause(this);
        return e;
    }
}
