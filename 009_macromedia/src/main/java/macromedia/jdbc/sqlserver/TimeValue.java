/*
 * Holds the raw bytes of a time column and turns them into seconds and nanoseconds only when a
 * conversion is requested. The three encode methods just copy bytes into data and set dataLength
 * and isNull, growing the buffer when a value is longer than the current array. decodeTime later
 * folds the bytes into a single count and splits it using the scale, or scale 7 when fixedScale is
 * set. Both conversion methods call decodeTime first, so the shared seconds and nanos fields are
 * current before they are used.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.TemporalValue;
import macromedia.jdbc.sqlserverbase.TimestampValue;
import macromedia.sqlserverutil.UtilException;

/**
 * Description: Data class for a time column
 *
 */
public class TimeValue extends TemporalValue implements ValueEncoder
{
    /**
     * Whole seconds from the most recent decodeTime call; the value stays stale until decodeTime
     * runs again.
     */
    int seconds;

    /**
     * Fractional part from the most recent decodeTime call, held in nanoseconds after scaling by
     * multipliers.
     */
    int nanos;

    boolean fixedScale; // when set, decoding always uses scale 7

    public TimeValue(BaseConnection connection, int typeCode, int inScale, int length, boolean fixedScaleParam)
    {
        // The last argument is true only for type code 161; TemporalValue decides what it
        // controls.
        super(connection, typeCode, inScale, length, typeCode == 161);
        fixedScale = fixedScaleParam; 
    }

    /**
     * Create a value that is a copy of this value. It will be as if the value
     * was created directly from the source.
     */
    @Override
    public BaseData createValueCopy() throws SQLException
    {
        // The copy reuses the type, scale, current buffer length and fixedScale, then receives
        // only the first dataLength bytes; on NULL no bytes are copied.
        TimeValue copy = new TimeValue(connection, type, scale, data.length, fixedScale );

        if (isNull)
        {
            copy.isNull = true;
        }
        else
        {
            copy.isNull = false;
            copy.dataLength = dataLength;

            System.arraycopy(data, 0, copy.data, 0, dataLength);
        }

        return copy;
    }

    @Override
    protected TimestampValue convertNativeToBaseTimestamp(Calendar calendar)
    {
        // decodeTime must run first because seconds and nanos are only refreshed there.
        decodeTime();
        return new TimestampValue(1970, 0, 1, // January 1, 1970
            0, 0, seconds, nanos, calendar); // h, m, s, ns
    }

    @Override
    protected java.sql.Time convertNativeToTime(Calendar calendar)
    {
        decodeTime();
        TimestampValue ts = new TimestampValue(1970, 0, 1, // January 1, 1970
            0, 0, seconds, nanos, calendar); // h, m, s, ns
        // Only hours, minutes and seconds go into the Time, so the nanosecond part held in nanos
        // is not carried over.
        return new java.sql.Time(ts.getHours(), ts.getMinutes(), ts.getSeconds());
    }

    @Override
    public void encode(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;

            short length = ti.readByte();
            if (length != 0)
            {
                if (length < 0)
                {
                    throw new SQLException("Invalid data length " + length + " for column value.", "HY000");
                }
                // A buffer shorter than the prefix is replaced by a new array of exactly that
                // length instead of failing, unlike the fixed-buffer binary types.
                if (data.length < length)
                    data = new byte[length];
                ti.readBytes(data, 0, length);
                dataLength = length;
                isNull = false;
            }
            else
            {
                // On NULL the earlier bytes and dataLength are left in place.
                isNull = true;
            }
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public void encodeValue(TdsTokenReader reader) throws SQLException
    {
        try
        {
            ConnectionInfo ti = reader.tokenStream;

            short length = ti.readByte();
            if (length != 0)
            {
                ti.skip(length);
            }
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public void encodeWithScale(TdsTokenReader reader, int streamLength) throws SQLException
    {

        try
        {
            ConnectionInfo ti = reader.tokenStream;
            // Here the length comes from the caller rather than from a prefix byte. A zero length
            // is stored as a non-NULL value with no bytes, which decodeTime turns into 0 seconds
            // and 0 nanos.
            if (streamLength < 0)
            {
                throw new SQLException("Invalid data length " + streamLength + " for column value.", "HY000");
            }
            if (data.length < streamLength)
                data = new byte[streamLength];
            ti.readBytes(data, 0, streamLength);
            dataLength = streamLength;
             isNull = false;
        }
        catch (UtilException e)
        {
            throw connection.getExceptions().toSQLException(e);
        }
    }
    
    void decodeTime()
    {
        // The bytes hold a little-endian count of time units since midnight,
        // in units given by the scale.

        long count = 0L; // if length is 0

        // Bytes are read from the last to the first, so the last byte is the most significant. For
        // example, bytes {0x10, 0x27} give 0x27 = 39 first, then 39*256 + 0x10 = 10000.
        for (int i = dataLength - 1; i >= 0; --i)
        {
            count *= 256L; // shift 1 byte
            count += (data[i] & 0xFF); // 0xFF = unsign it
        }

        int scaleValue = scale;
        
        if (fixedScale)
            scaleValue = 7;

        // Divide by the divisor tossing remainder to get number of seconds
        seconds = (int) (count / divisors[scaleValue]);
        // The remainder is the fraction in scale units; multiplying it by multipliers[scaleValue]
        // on the next line turns it into nanoseconds.
        nanos = (int) (count % divisors[scaleValue]);
        // Adjust fractional seconds to nanoseconds
        nanos *= multipliers[scaleValue];
    }

    @Override
    public void encodeBytes(TdsTokenReader reader, final byte[] dataBytes) throws SQLException
    {
        if (null == dataBytes || 0 == dataBytes.length)
        {
            isNull = true;
        }
        else
        {
            int length = dataBytes.length;
            if (data.length < length)
                data = new byte[length];
            // Exactly as many bytes as the input holds are copied, and dataLength follows the
            // input length.
            System.arraycopy(dataBytes, 0, data, 0, length);

            dataLength = length;
            isNull = false;
        }
    }

}
