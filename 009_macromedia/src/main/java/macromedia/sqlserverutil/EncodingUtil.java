package macromedia.sqlserverutil;

import java.io.UnsupportedEncodingException;

/**
 * Character encoding helpers.
 */
public final class EncodingUtil
{
    private EncodingUtil()
    {
    }

    /** The characters encoded in the named charset. */
    public static byte[] CharsToBytes(String charsetName, char[] chars) throws UnsupportedEncodingException
    {
        return new String(chars).getBytes(charsetName);
    }
}
