package macromedia.sqlserverutil;

/**
 * Writes numbers as decimal digits into char arrays, and gives the chars of a string for encoding.
 */
public final class DigitWriter
{
    private DigitWriter()
    {
    }

    /**
     * Writes value as exactly width digits (zero-padded on the left, high digits dropped) at offset;
     * returns the offset after them.
     */
    public static int writeDigits(char[] buf, int offset, int value, int width)
    {
        for (int i = offset + width - 1; i >= offset; i--)
        {
            buf[i] = (char)('0' + value % 10);
            value /= 10;
        }
        return offset + width;
    }

    /** The characters of the string, starting at getValueOffset(value). */
    public static char[] getValueArray(String value)
    {
        return value.toCharArray();
    }

    /** Where the string's characters start in getValueArray(value). */
    public static int getValueOffset(String value)
    {
        return 0;
    }
}
