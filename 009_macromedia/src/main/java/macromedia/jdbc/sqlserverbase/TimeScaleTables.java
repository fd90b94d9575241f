package macromedia.jdbc.sqlserverbase;

/**
 * Tick sizes of the fractional-second scales 0-7 of TIME, DATETIME2 and DATETIMEOFFSET.
 */
public final class TimeScaleTables
{
    /** Ticks in one second at each scale: 10^scale. */
    public static final int[] ticksPerSecond = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000 };

    /** Nanoseconds in one tick at each scale: 10^(9 - scale). */
    public static final int[] nanosPerTick = { 1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100 };

    private TimeScaleTables()
    {
    }
}
