package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Positioned access to the characters of a large character value. Positions start at 1.
 */
public abstract class LobLocator
{
    private static String footprint = "$Revision: #1 $";

    protected BaseExceptions exceptions;

    protected LobLocator(BaseExceptions exceptions)
    {
        this.exceptions = exceptions;
    }

    /** Number of characters held. */
    public abstract long getLength() throws SQLException;

    /** Copies up to length characters from the given position into dst; returns the number copied. */
    public abstract int readInto(char[] dst, int offset, long position, int length) throws SQLException;

    /** Writes length characters of src at the given position, extending the value if needed. */
    public abstract void write(long position, char[] src, int offset, int length) throws SQLException;

    /** Cuts the value to the given number of characters. */
    public abstract void truncate(long length) throws SQLException;

    /** Gives up this holder's hold on the value. */
    public abstract void close() throws SQLException;
}
