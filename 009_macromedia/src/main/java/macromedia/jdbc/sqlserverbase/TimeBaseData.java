package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A time value held in the server's 8 bytes; subclasses decode them into a TimestampValue.
 */
public abstract class TimeBaseData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    protected byte[] data = new byte[8];

    /** True when the value is handed out as a java.sql.Timestamp rather than a java.sql.Time. */
    protected boolean sqlTimestamp;

    abstract TimestampValue toTimestamp() throws SQLException;

    @Override
    public TimestampValue getTimestamp(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        return isNull ? null : toTimestamp();
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;
        Timestamp ts = getTimestampValue(connection.exceptions);
        return sqlTimestamp ? ts : new java.sql.Time(ts.getTime());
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
