package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

import macromedia.sqlserverutil.Checks;

/**
 * Base class for positioned byte access to large objects.
 */
public abstract class LobStream
{

    private static String footprint = "$Revision: #1 $";

    /**
     * The exception generator we use to throw exceptions to the
     * outside world.
     */
    protected BaseExceptions exceptions;

    /**
     * The constructor just saves the exception generator.
     */
    public LobStream(
        BaseExceptions exceptions
    )
    {
        super();

        // An exception generator is required.
        Checks.check(
            "Must supply an exception generator",
            exceptions != null
        );

        // Save off the exception generator.
        this.exceptions = exceptions;
    }

    /**
     * Returns false by default.
     */
    public boolean isBinaryLocator() {
        return false;
    }

    /**
     * Writes the buffer to the object at the given position.
     * Not supported by default.
     */
    public long setBytes(
        byte[] buffer,
        long position
    )
    throws SQLException
    {
            throw exceptions.getException(6003);
    }

    /**
     * Returns the position (from 1) at which pattern first occurs at or after position start,
     * -1 when it does not occur; searched in the bytes readBytes gives.
     */
    public long position(
        byte[] pattern,
        long start
    )
    throws SQLException
    {
        long length = getLength();
        byte[] window = new byte[Math.max(pattern.length * 2, 8192)];
        for (long at = start; at + pattern.length - 1 <= length; )
        {
            int n = readBytes(at, window, 0, (int) Math.min(window.length, length - at + 1));
            if (n < pattern.length)
                break;
            for (int i = 0; i + pattern.length <= n; i++)
            {
                int j = 0;
                while (j < pattern.length && window[i + j] == pattern[j])
                    j++;
                if (j == pattern.length)
                    return at + i;
            }
            at += n - pattern.length + 1;
        }
        return -1;
    }

    /**
     * Returns the base position of this stream; zero by default.
     */
    public long getBasePosition()
    {
        return 0L;
    }

    /**
     * This method writes the specified number of bytes to the
     * object starting at the specified byte position.
     *
     * @param buffer Object retrieves the bytes to write from this array
     * @return int The number of bytes successfully written.
     */
    public abstract int writeBytes(
        byte[] buffer,
        int offset,
        long position,
        int length
    )
    throws SQLException;

    /**
     * Reads the specified number of bytes from this object starting
     * at the specified position.
     *
     * @param position long Start position for read operation.
     * @param buffer byte[] Used to hold bytes retrieved by this method.
     * @param offset int
     * @param length int
     * @return How many bytes were actually read from this object.
     */
    public abstract int readBytes(
        long position,
        byte[] buffer,
        int offset,
        int length
    )
    throws SQLException;

    /**
     * Returns the length of this object.
     *
     * @return long This stream's length.
     */
    public abstract long getLength()
    throws SQLException;

    /**
     * The truncate() method is used to reduce the size of the buffer
     * to a specified length.
     *
     * @param length long The new length of the buffer.
     */
    public abstract void truncate(
        long length
    )
    throws SQLException;

    /**
     * Returns false by default.
     *
     * @return boolean Whether the stream is read only.
     */
    public boolean isReadOnly()
    {

        return false;
    }

    /**
     * Closes the LOB.
     */
    public abstract void close()
    throws SQLException;
}
