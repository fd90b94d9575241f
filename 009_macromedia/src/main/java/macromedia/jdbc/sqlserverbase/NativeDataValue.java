package macromedia.jdbc.sqlserverbase;

/**
 * A value kept in the server's wire form: the bytes as read, converted on access.
 */
public abstract class NativeDataValue extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    /** Ticks per second at each fractional-second scale 0-7. */
    protected static final int[] divisors = TimeScaleTables.ticksPerSecond;

    /** Nanoseconds per tick at each fractional-second scale 0-7. */
    protected static final int[] multipliers = TimeScaleTables.nanosPerTick;

    /** The value's bytes as they came from the server. */
    protected byte[] data;
    protected int dataLength;

    protected NativeDataValue(BaseConnection connection, int type, int length)
    {
        this.connection = connection;
        this.type = type;
        this.data = new byte[length];
    }
}
