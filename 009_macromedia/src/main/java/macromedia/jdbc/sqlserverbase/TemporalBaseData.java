package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * A date-time held in the server's 8 bytes; subclasses decode them into a TimestampValue.
 */
public abstract class TemporalBaseData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    protected byte[] data = new byte[8];

    /** Fractional-second digits the type carries (3 for DATETIME, 6 for microseconds). */
    protected final int fractionDigits;

    protected TemporalBaseData(int fractionDigits)
    {
        this.fractionDigits = fractionDigits;
    }

    /** The value's fields, read in the calendar's time zone (the JVM's when null). */
    protected abstract TimestampValue toCalendarValue(Calendar cal) throws SQLException;

    @Override
    public TimestampValue getTimestamp(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        return isNull ? null : toCalendarValue(null);
    }

    @Override
    public TimestampValue getTimestamp(int maxLength, Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        return isNull ? null : toCalendarValue(cal);
    }

    @Override
    public Object getObject() throws SQLException
    {
        return getTimestampValue(connection.exceptions);
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        String s = toCalendarValue(null).toString(fractionDigits);
        if (maxLength != -1 && s.length() > maxLength)
            s = s.substring(0, maxLength);
        return s;
    }

    @Override
    public void setData(int dataType, Object value) throws SQLException
    {
        if (value == null)
            isNull = true;
        else
        {
            data = (byte[])value;
            isNull = false;
        }
        valueInArray = false;
        valueArray = null;
    }
}
