package macromedia.sqlserverutil;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public final class ByteUtil
{
    private ByteUtil()
    {
    }

    /** Sets every byte of the array to the value. */
    public static void fill(byte[] bytes, int value)
    {
        Arrays.fill(bytes, (byte)value);
    }

    /** A new array of the given length, every byte set to the value. */
    public static byte[] newArray(int length, int value)
    {
        byte[] bytes = new byte[length];
        fill(bytes, value);
        return bytes;
    }

    /** Reverses the array in place (big-endian to little-endian and back). */
    public static void reverse(byte[] bytes)
    {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--)
        {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }
}
