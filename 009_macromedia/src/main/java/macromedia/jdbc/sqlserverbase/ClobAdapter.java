/*
 * Implements java.sql.Clob by passing reads, writes and truncation to a LobLocator, with the
 * 1-based positions handed on unchanged. Every call to the locator goes through locator(), which
 * fails with 6009 once free has dropped it. Searches and whole-value streams copy the value into a
 * String through getSubString, so they see at most Integer.MAX_VALUE characters.
 */
package macromedia.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * java.sql.Clob over the characters of a LobLocator. Positions start at 1.
 */
public class ClobAdapter implements Clob
{
    private static String footprint = "$Revision: #1 $";

    public BaseConnection connection;
    protected BaseExceptions exceptions;
    private LobLocator locator;

    public ClobAdapter(LobLocator locator, BaseConnection connection, BaseExceptions exceptions) throws SQLException
    {
        this.locator = locator;
        this.connection = connection;
        this.exceptions = exceptions;
    }

    private LobLocator locator() throws SQLException
    {
        if (locator == null)
            throw exceptions.getException(6009);
        return locator;
    }

    /**
     * Positions below 1 give 6069 naming the method. A position more than one past the end gives
     * 6077, so pos may be length + 1, which lets a write append. With length 10, pos 11 passes and
     * pos 12 fails.
     */
    private void checkPosition(long pos, String method) throws SQLException
    {
        if (pos <= 0)
            throw exceptions.getException(6069, new String[] {method});
        if (pos - 1 > locator().getLength())
            throw exceptions.getException(6077);
    }

    @Override
    public long length() throws SQLException
    {
        return locator().getLength();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException
    {
        checkPosition(pos, "Clob.getSubString");
        if (length < 0)
            throw exceptions.getException(6069, new String[] {"Clob.getSubString"});
        // The buffer is cut to the characters left from pos, so asking past the end is not an
        // error. With length 10, getSubString(8, 5) allocates 3 and returns the last 3; at pos 11
        // it returns "".
        char[] buf = new char[(int)Math.min(length, locator().getLength() - (pos - 1))];
        int n = locator().readInto(buf, 0, pos, buf.length);
        return new String(buf, 0, n);
    }

    @Override
    public Reader getCharacterStream() throws SQLException
    {
        return openCharacterStream(false);
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException
    {
        // length must fit an int because it is passed to getSubString, which caps it at the
        // characters left.
        if (length < 0 || length > Integer.MAX_VALUE)
            throw exceptions.getException(6069, new String[] {"Clob.getCharacterStream"});
        return new StringReader(getSubString(pos, (int)length));
    }

    @Override
    public InputStream getAsciiStream() throws SQLException
    {
        return openAsciiStream(false);
    }

    /** A reader over the whole value, that knows its length. */
    public Reader openCharacterStream(boolean retainValueTypes) throws SQLException
    {
        String value = getSubString(1, (int)Math.min(length(), Integer.MAX_VALUE));
        return new LengthLimitedReader(new StringReader(value), value.length(), connection, exceptions);
    }

    /** The whole value as ISO-8859-1 bytes ('?' for characters outside it), a stream that knows its length. */
    public InputStream openAsciiStream(boolean retainValueTypes) throws SQLException
    {
        byte[] value = getSubString(1, (int)Math.min(length(), Integer.MAX_VALUE)).getBytes(StandardCharsets.ISO_8859_1);
        return new BinaryStreamValue2(new ByteArrayInputStream(value), value.length, connection, exceptions);
    }

    @Override
    public long position(String searchstr, long start) throws SQLException
    {
        if (searchstr == null || start <= 0)
            throw exceptions.getException(6069, new String[] {"Clob.position"});
        if (start - 1 > length())
            throw exceptions.getException(6077);
        // The search runs over the whole value from index start - 1, and a 0-based hit is returned
        // 1-based. "lo" in "hello" from 1 is found at index 3 and returned as 4.
        int i = getSubString(1, (int)Math.min(length(), Integer.MAX_VALUE)).indexOf(searchstr, (int)(start - 1));
        return i < 0 ? -1 : i + 1;
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException
    {
        if (searchstr == null)
            throw exceptions.getException(6069, new String[] {"Clob.position"});
        // The pattern Clob is read whole into a String, so the String rules apply.
        return position(searchstr.getSubString(1, (int)Math.min(searchstr.length(), Integer.MAX_VALUE)), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException
    {
        if (str == null)
            throw exceptions.getException(6069, new String[] {"Clob.setString"});
        return setString(pos, str, 0, str.length());
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException
    {
        // The range within str is checked before the position. A position up to length + 1 is
        // allowed, so writing there appends.
        if (str == null || offset < 0 || len < 0 || offset + len > str.length())
            throw exceptions.getException(6069, new String[] {"Clob.setString"});
        checkPosition(pos, "Clob.setString");
        locator().write(pos, str.toCharArray(), offset, len);
        return len;
    }

    @Override
    public Writer setCharacterStream(final long pos) throws SQLException
    {
        checkPosition(pos, "Clob.setCharacterStream");
        return new Writer()
        {
            private long position = pos;

            @Override
            public void write(char[] cbuf, int off, int len) throws IOException
            {
                try
                {
                    // Each write goes straight to the locator, and position advances only after it
                    // succeeds. SQLException is wrapped because Writer.write may throw only
                    // IOException.
                    locator().write(position, cbuf, off, len);
                    position += len;
                }
                catch (SQLException e)
                {
                    throw new IOException(e.getMessage(), e);
                }
            }

            // Nothing is buffered, so flush and close have nothing to do.
            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
    }

    /** A stream whose bytes are written as ISO-8859-1 characters from the given position on. */
    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException
    {
        final Writer writer = setCharacterStream(pos);
        return new OutputStream()
        {
            @Override
            public void write(int b) throws IOException
            {
                // Only the low 8 bits are kept, so each byte becomes the character with the same
                // code, 0 to 255.
                writer.write(b & 0xFF);
            }
        };
    }

    @Override
    public void truncate(long len) throws SQLException
    {
        // len may equal the current length, which changes nothing.
        if (len < 0 || len > length())
            throw exceptions.getException(6069, new String[] {"Clob.truncate"});
        locator().truncate(len);
    }

    @Override
    public void free() throws SQLException
    {
        // A second free does nothing; after the first, calls that reach the locator fail with
        // 6009.
        if (locator != null)
        {
            locator.close();
            locator = null;
        }
    }
}
