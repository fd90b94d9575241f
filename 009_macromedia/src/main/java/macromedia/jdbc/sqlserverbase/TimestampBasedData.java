package macromedia.jdbc.sqlserverbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import macromedia.sqlserverutil.ByteCodec;

/**
 * Base class for SQL Server date/time values ({Time}, {Date}, {Timestamp}).
 */
public abstract class TimestampBasedData extends NativeDataValue {
    private static String footprint = "$Revision: #1 $";
    
    /**
     * Scale used when formatting the value as a string.
     */
    protected final int scale;
    
    /**
     * Constructor.
     */
    public TimestampBasedData(BaseConnection connection, int nativeType, int scale, int maxDisplaySize) {
        super(connection, nativeType, maxDisplaySize);
        this.scale = scale;
    }
    
    /**
     * Retrieve the object from the byte[] and return it.
     */
    public Object getObject() throws SQLException {
        if (isNull)
            return null;

        return nativeToBaseTimestamp(null);
    }

    public String getStringNoConvert()
        throws SQLException
    {
        return nativeToBaseTimestamp(null).format(connection.timestampStyle, scale);        
    }

    /**
     * Retrieve the value as a string, truncated to the max length.
     */
    public String getString(int maxLength, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;
    
        try {
            String value = nativeToBaseTimestamp(null).format(connection.timestampStyle, scale);
    
            // Do we need to truncate to the max length?
            if ((maxLength != -1) && (value.length() > maxLength))
                value = value.substring(0, maxLength);
    
            return value;
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
    }
    
    /**
     * Retrieve the date portion from the byte[], no conversion. If the concrete data object
     * was for a {Time} or {Timestamp}, the date portion is included in the byte[]. Otherwise
     * it is not. However, we return as much information as we can.
     */
    public Date getDateNoConvert() throws SQLException {
        TimestampValue value = nativeToBaseTimestamp(null);
        return new Date(value.getYearValue(), value.getMonth(), value.getDate());
    }

    /**
     * Retrieve the date portion from the byte[]. If the concrete data object
     * was for a {Time} or {Timestamp}, the date portion is included in the byte[]. Otherwise
     * it is not. However, we return as much information as we can.
     */
    public Date getDate(int maxLength, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try {
            TimestampValue value = nativeToBaseTimestamp(null);
            return new Date(value.getYearValue(), value.getMonth(), value.getDate());
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
    }
    
    /**
     * Retrieve the date portion from the byte[] into a Date type. If the data
     * is null, this method returns null.
     */
    public Date getDate(int maxLength, Calendar tzone, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try {
            Date d = getDate(maxLength, exceptions);
            return adjustDate(d, tzone, false);
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
     }

    /**
     * Retrieve the time portion from the byte[], no conversion. If the concrete data object
     * was for a {Date} or {Timestamp}, the time portion is included in the byte[]. Otherwise
     * it is not. However, we return as much information as we can.
     */
    public Time getTimeNoConvert() throws SQLException {
        TimestampValue value = nativeToBaseTimestamp(null);
        return new Time(value.getHours(), value.getMinutes(), value.getSeconds());
    }
    
    /**
     * Retrieve the time portion from the byte[]. If the concrete data object
     * was for a {Date} or {Timestamp}, the time portion is included in the byte[]. Otherwise
     * it is not. However, we return as much information as we can.
     */
    public Time getTime(int maxLength, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try {
            TimestampValue value = nativeToBaseTimestamp(null);
            return new Time(value.getHours(), value.getMinutes(), value.getSeconds());
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
    }
    
    /**
     * Retrieve the time portion from the byte[] into a Time type. If the data
     * is null, this method returns null.
     */
    public Time getTime(int maxLength, Calendar tzone, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try {
            Time t = getTime(maxLength, exceptions);
            return adjustTime(t, tzone, false);
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
     }
    
    /**
     * Retrieve the timestamp portion from the byte[]. If the concrete data object
     * was for a {Date} or {Time}, some of the timestamp portion may not be set. However,
     * we return as much information as we can.
     */
    public TimestampValue getTimestampNoConvert() throws SQLException {
        return nativeToBaseTimestamp(null);
    }
    
    /**
     * Retrieve the timestamp portion from the byte[]. If the concrete data object
     * was for a {Date} or {Time}, some of the timestamp portion may not be set. However,
     * we return as much information as we can.
     */
    public TimestampValue getTimestamp(int maxLength, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try {
            return nativeToBaseTimestamp(null);
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
    }
    
    /**
     * Retrieve the timestamp portion from the byte[]. If the concrete data object
     * was for a {Date} or {Time}, some of the timestamp portion may not be set. However,
     * we return as much information as we can.
     */
    public TimestampValue getTimestamp(int maxLength, Calendar tzone, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try {
            return nativeToBaseTimestamp(tzone);
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
    }

    /**
     * Return the raw binary data.
     */
    public byte[] getBytesNoConvert()
        throws SQLException
    {
        byte[] completeBuffer = new byte[dataLength];
        System.arraycopy(data, 0, completeBuffer, 0, dataLength);
        return completeBuffer;
    }

    /**
     * Return the raw binary data.
     */
    public byte[] getBytes(int maxLength, ByteCodec codec, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        // Catch all exceptions (including run-time) and rethrow
        // them as SQLException.
        try {

            // Truncate to the max length if needed.
            int length = dataLength;
            if ((maxLength != -1) && (length > maxLength))
                length = maxLength;

            byte[] completeBuffer = new byte[length];
            System.arraycopy(data, 0, completeBuffer, 0, length);
            return completeBuffer;
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.getException(6024);
        }
    }

    /**
     * Convert the SQL Server base binary representation to a conformant timestamp value.
     * 
     * @param tzone - can be null.
     */
    protected abstract TimestampValue nativeToBaseTimestamp(Calendar tzone) throws SQLException;
}
