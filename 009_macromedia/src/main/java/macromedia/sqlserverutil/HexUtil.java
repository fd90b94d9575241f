package macromedia.sqlserverutil;

/**
 * Hexadecimal text of binary values.
 */
public final class HexUtil
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil()
    {
    }

    /** The first length bytes as two upper-case hex digits each. */
    public static String bytesToHex(byte[] bytes, int length)
    {
        char[] out = new char[length * 2];
        for (int i = 0; i < length; i++)
        {
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
