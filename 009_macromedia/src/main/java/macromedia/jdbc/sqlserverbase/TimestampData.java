/*
 * Decodes the eight-byte layout through DateTime2Data.readTicks as a microsecond count from 1
 * January 1970. It builds a TimestampValue on a new default-zone GregorianCalendar, and type 120
 * also sets sqlTimestamp.
 */
package macromedia.jdbc.sqlserverbase;

import java.util.GregorianCalendar;

// Implementation of the DateTime and SQL_DateTime types.
public class TimestampData extends TimeBaseData {
    TimestampData(int type) {
        super();
        this.type = type;
        sqlTimestamp = (type == 120);
    }

    @Override
    TimestampValue toTimestamp() {

        long ticks;

        ticks = DateTime2Data.readTicks(data);


        int seconds = 0;
        int fractions = 0;

        if (ticks != 0) {

            seconds = (int) (ticks / DateTime2Data.MICROS_PER_SECOND);
            fractions = (int) (ticks % DateTime2Data.MICROS_PER_SECOND);

            // Micros become nanos: 1,500,000 ticks give 1 second and 500,000,000 ns.
            fractions *= 1000;
        }

        java.util.Calendar cal = new GregorianCalendar();
        cal.clear();
        cal.set(java.util.Calendar.YEAR, 1970);
        cal.set(java.util.Calendar.DATE, 1);
        cal.set(java.util.Calendar.SECOND, seconds);
        return new TimestampValue(cal, fractions);
    }
}
