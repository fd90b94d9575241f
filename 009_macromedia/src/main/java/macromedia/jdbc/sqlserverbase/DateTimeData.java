/*
 * Decodes a big-endian day count and a 1/300-second tick count into a TimestampValue counted from
 * 1 January 1900, on a clone of the caller's calendar or a new default one.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.GregorianCalendar;

public class DateTimeData extends TemporalBaseData {
    private static String footprint = "$Revision: #1 $";

    DateTimeData() {
        super( 3 );
        type = 104;
    }

    @Override
    protected TimestampValue toCalendarValue(java.util.Calendar cal)
            throws SQLException
    {
        byte[] v = (byte[])data;
        int p = 0;
        // big-endian day count followed by big-endian 1/300 second ticks
        int days = (v[p+3] & 255) | ((v[p+2] & 255) << 8) | ((v[p+1] & 255) << 16) | ((v[p]) << 24);
        p += 4;
        int ticks = (v[p+3] & 255) | ((v[p+2] & 255) << 8) | ((v[p+1] & 255) << 16) | ((v[p]) << 24);
        p += 4;
        int seconds = ticks / 300;
        // Example: 301 ticks gives 1 second and a remainder of 1 tick; 1*10/3 = 3 ms, so 3,000,000
        // ns.
        int fraction = (ticks - seconds * 300) * 10 / 3 * 1000000;


        // DATE is 1-based, so day 0 lands on 1 January 1900.
        days += 1;

        java.util.Calendar cal2;
        if (cal == null)
            cal2 = new GregorianCalendar();
        else
            cal2 = (java.util.Calendar)cal.clone();

        cal2.clear();
        cal2.set(java.util.Calendar.YEAR, 1900);
        cal2.set(java.util.Calendar.DATE, days);
        cal2.set(java.util.Calendar.SECOND, seconds);

        return new TimestampValue(cal2, fraction);
    }
}
