/*
 * Decodes an eight-byte value into a TimestampValue. readTicks joins two big-endian 32-bit words
 * into one microsecond count. toCalendarValue splits that count into days, seconds and
 * microseconds, resolves the date on the connection's shared calendar, then copies the fields into
 * a clone of the caller's calendar.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.GregorianCalendar;

public class DateTime2Data extends TemporalBaseData {
    private static String footprint = "$Revision: #1 $";

    final static int MICROS_PER_SECOND = 1000 * 1000;
    final static long MICROS_PER_DAY = 1000L * 1000L * 3600L * 24L;
    /**
     * A cutover at the earliest possible Date makes setGregorianChange apply Gregorian rules to
     * every date.
     */
    final static java.util.Date PURE_GREGORIAN_CHANGE = new java.util.Date (Long.MIN_VALUE);

    DateTime2Data() {
        super (6);
        type = 118;
    }

    @Override
    protected TimestampValue toCalendarValue(java.util.Calendar cal)
            throws SQLException {
        long ticks = readTicks(data);
        // Example: 2 days plus 5,000,001 micros gives days 2, seconds 5, micros 1.
        int days = (int) (ticks / MICROS_PER_DAY);
        long time = ticks % MICROS_PER_DAY;
        int seconds = (int) (time / MICROS_PER_SECOND);
        int micros = (int) (time % MICROS_PER_SECOND);

        // retrieve the date from days, and use a pure Gregorian calendar
        GregorianCalendar gregDate =
                (GregorianCalendar) connection.sharedCalendar;
        // The calendar is shared on the connection, so it is cleared first to drop fields left by
        // earlier calls.
        gregDate.clear ();
        gregDate.setGregorianChange (PURE_GREGORIAN_CHANGE);
        gregDate.set (0, 0, days + 1, 0, 0, seconds);

        // Create a new calendar from the caller's one, or a default one
        java.util.Calendar cal2;
        if (cal == null)
            cal2 = new GregorianCalendar ();
        else
            cal2 = (java.util.Calendar) cal.clone ();

        cal2.clear ();
        cal2.set (java.util.Calendar.YEAR, gregDate.get (java.util.Calendar.YEAR));
        cal2.set (java.util.Calendar.MONTH, gregDate.get (java.util.Calendar.MONTH));
        cal2.set (java.util.Calendar.DATE, gregDate.get (java.util.Calendar.DAY_OF_MONTH));
        cal2.set (java.util.Calendar.HOUR_OF_DAY, gregDate.get (java.util.Calendar.HOUR_OF_DAY));
        cal2.set (java.util.Calendar.MINUTE, gregDate.get (java.util.Calendar.MINUTE));
        cal2.set (java.util.Calendar.SECOND, gregDate.get (java.util.Calendar.SECOND));
        // Micros times 1000 gives nanoseconds.
        return new TimestampValue (cal2, micros * 1000);
    }

    static long readTicks(byte[] data) {

        int days, ticks;
        long fractions;
        {
            int Length = 8, i = Length;
            ticks = (data[--i] & 255) + ((data[--i] & 255) << 8) + ((data[--i] & 255) << 16) + ((data[--i]) << 24);
            days = (data[--i] & 255) + ((data[--i] & 255) << 8) + ((data[--i] & 255) << 16) + ((data[--i]) << 24);
        }


        // The low word is masked to unsigned so its top bit cannot turn negative and subtract from
        // the high word.
        fractions = (ticks & 0xFFFFFFFFL) + ((long) days << 32);

        return fractions;
    }
}
