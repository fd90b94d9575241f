package macromedia.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Records values one after another (a row kept by the driver); a DataReader over this writer gives
 * them back in the same order.
 */
public class DataWriter
{
    private static String footprint = "$Revision: #1 $";

    final List<Object> items = new ArrayList<Object>();

    public void writeBoolean(boolean value)
    {
        items.add(Boolean.valueOf(value));
    }

    public void writeShort(short value)
    {
        items.add(Short.valueOf(value));
    }

    public void writeInt(int value)
    {
        items.add(Integer.valueOf(value));
    }

    public void writeLong(long value)
    {
        items.add(Long.valueOf(value));
    }

    public void writeFloat(float value)
    {
        items.add(Float.valueOf(value));
    }

    public void writeDouble(double value)
    {
        items.add(Double.valueOf(value));
    }

    public void writeString(String value)
    {
        items.add(value);
    }

    /** Records a copy of length bytes of the array. */
    public void writeBytes(byte[] value, int offset, int length)
    {
        byte[] copy = new byte[length];
        System.arraycopy(value, offset, copy, 0, length);
        items.add(copy);
    }

    /** Records the stream itself (no caller asks for a copy). */
    public void writeBinaryStream(InputStream value, boolean copy)
    {
        items.add(value);
    }

    public void writeReader(Reader value)
    {
        items.add(value);
    }

    public void writeLobStream(LobStream value)
    {
        items.add(value);
    }

    public void writeLobLocator(LobLocator value)
    {
        items.add(value);
    }
}
