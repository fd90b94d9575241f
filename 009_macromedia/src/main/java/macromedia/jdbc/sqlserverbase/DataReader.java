/*
 * Gives back the values a DataWriter recorded, in the order they were written. Each read method
 * takes the next item from the writer's list and casts it to the type asked for, so reads must
 * follow the same sequence of types as the writes or the cast fails. The reader shares the
 * writer's list and keeps only its own position.
 */
package macromedia.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;

/**
 * Gives back, in order, the values a DataWriter recorded.
 */
public class DataReader
{
    private static String footprint = "$Revision: #1 $";

    private final DataWriter source;
    /**
     * Index of the next item to hand out; starts at 0 and only moves forward.
     */
    private int next;

    public DataReader(DataWriter source)
    {
        this.source = source;
    }

    private Object next()
    {
        return source.items.get(next++);
    }

    public boolean readBoolean()
    {
        return ((Boolean)next()).booleanValue();
    }

    public short readShort()
    {
        return ((Short)next()).shortValue();
    }

    public int readInt()
    {
        return ((Integer)next()).intValue();
    }

    public long readLong()
    {
        return ((Long)next()).longValue();
    }

    public float readFloat()
    {
        return ((Float)next()).floatValue();
    }

    public double readDouble()
    {
        return ((Double)next()).doubleValue();
    }

    public String readString()
    {
        return (String)next();
    }

    /** Copies the next recorded bytes into the array. */
    public void readBytes(byte[] value, int offset, int length)
    {
        // The writer stored a copy of exactly its own length, read from index 0, so asking here
        // for more bytes than were written fails.
        System.arraycopy((byte[])next(), 0, value, offset, length);
    }

    public InputStream readBinaryStream()
    {
        return (InputStream)next();
    }

    public Reader readReader()
    {
        return (Reader)next();
    }

    public Object readLobStream()
    {
        return next();
    }

    public Object readLobLocator()
    {
        return next();
    }
}
