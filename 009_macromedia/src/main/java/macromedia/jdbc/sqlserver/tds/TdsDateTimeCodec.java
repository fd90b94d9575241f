package macromedia.jdbc.sqlserver.tds;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.TimeScaleTables;
import macromedia.jdbc.sqlserverbase.TimestampValue;
import macromedia.sqlserverutil.DateUtil;

/**
 * Utility class for encoding date types for communication between the driver and
 * server using TDS.
 */
public final class TdsDateTimeCodec {

    private static String footprint = "$Revision$";

    private static final int TICKS_PER_MINUTE = 300 * 60; // ticks per minute
    private static final int TICKS_PER_HOUR = 300 * 60 * 60;
    private static final int TICKS_PER_DAY = 300 * 60 * 60 * 24;
    private static int MIN_YEAR = 1753; // The minimum year for SQL Server DATETIME.
    private static int MAX_YEAR = 9999; // The maximum year for SQL Server DATETIME.
    private static int BASE_DAY_OFFSET = 53690;
    private static int MIN_DAY_NUMBER = 1;
    // the maximum value in milliseconds for a DATETIME value
    public static long MAX_DATETIME_MILLIS = 253402300799998L;
    // the minimum value in milliseconds for a DATETIME value
    private static long MIN_DATETIME_MILLIS = -6847804800001L;
    private static Calendar MAX_CALENDAR = new GregorianCalendar(9999, 11, 31, 23, 59, 59);
    // the upper bound in milliseconds accepted by checkMillisRange
    public static long MAX_TIME_MILLIS = MAX_CALENDAR.getTime().getTime() + 999999;
    private static Calendar MIN_CALENDAR = new GregorianCalendar(1, 0, 1, 0, 0, 0);
    private static long MIN_TIME_MILLIS = MIN_CALENDAR.getTime().getTime();

    private static final int NANOS_PER_SECOND = 1000000000;
    private static final int MAX_SCALE = 7; // 100 nanosecond precision
    private static final int NANOS_PER_TICK = NANOS_PER_SECOND / (int) Math.pow(10, MAX_SCALE);

    /**
     * Verifies that a given SQL Server TIMESTAMP object fits within the minimum and maximum supported
     * SQL Server DATETIME ranges for year.
     *
     * @param exceptions Utility object for save and throw of SQLServerExceptions.
     * @param timestamp  Object encapsulating broken-down SQL Server date-time values.
     * @throws SQLException Exception is generated if the date value is out of range.
     */
    public static void checkYearRange(BaseExceptions exceptions, TimestampValue timestamp)
            throws SQLException {

        if (timestamp == null)
            return;

        int year = timestamp.getYear();

        if (year >= MIN_YEAR && year <= MAX_YEAR)
            return;

        String[] arguments = {timestamp.toString()};

        throw exceptions.getException(7012, arguments);
    }

    /**
     * Verifies that a given SQL Server TIMESTAMP object fits within the minimum and maximum supported
     * ranges in milliseconds.
     *
     * @param exceptions Utility object for save and throw of SQLServerExceptions.
     * @param timestamp  Object encapsulating broken-down SQL Server date-time values.
     * @throws SQLException Exception is generated if the date value is out of range.
     */
    public static void checkMillisRange(BaseExceptions exceptions, TimestampValue timestamp)
            throws SQLException {

        if (timestamp == null)
            return;

        long timeInMillis = timestamp.getMillis();

        // Check to be sure date is within range.
        if (timeInMillis > MAX_TIME_MILLIS || timeInMillis < MIN_TIME_MILLIS) {

            String[] arguments = {timestamp.toString()};

            throw exceptions.getException(7012, arguments);
        }
    }

    /**
     * Converts a date value to a day/tick representation.
     *
     * @param timestamp Object encapsulating broken-down SQL Server date-time values.
     * @return the day/tick array. [0] == day; [1] == tick
     */
    public static int[] toDaysAndTicks(TimestampValue timestamp) {
        int fullYear = timestamp.getYear();
        int year = fullYear - MIN_YEAR;
        int month = timestamp.getMonth() + 1;

        int dateInDays = 0;
        // Case where the month is January or February.
        if (month <= 2)
            dateInDays += (year * 365 + DateUtil.leapDaysBefore(year) + DateUtil.DAYS_BEFORE_MONTH[month] + timestamp
                    .getDate());
            // Case where the month is after February.
        else {
            dateInDays += (year * 365 + DateUtil.leapDaysBefore(year) + DateUtil.DAYS_BEFORE_MONTH[month] + timestamp
                    .getDate());

            // Take into account whether leap day is included.
            if (DateUtil.isLeapYear(fullYear))
                dateInDays++;
        }

        // Make the day count relative to the SQL Server base date
        dateInDays -= (BASE_DAY_OFFSET + 1);

        // Convert to ticks (1/300 of a second)
        int tick =
                (timestamp.getHours() * TICKS_PER_HOUR)
                        + (timestamp.getMinutes() * TICKS_PER_MINUTE)
                        + (timestamp.getSeconds() * 300)
                        // The '+ 500000000' is to round a float value of x.5 to the next number for x.0.
                        + (int) ((timestamp.getNanos() * 300L + 500000000L)
                        / NANOS_PER_SECOND);

        // Adjust for alignment of ms values that round UP to the next day
        if (tick == TICKS_PER_DAY) {
            dateInDays++;
            tick = 0; // fix 24:00:00 values
        }

        int daysAndTicks[] = new int[2];
        daysAndTicks[0] = dateInDays;
        daysAndTicks[1] = tick;

        return daysAndTicks;
    }

    /**
     * Converts a date value to a day/minute representation.
     *
     * @param timestamp     Object encapsulating broken-down SQL Server date-time values.
     * @param roundToMinute true if the minute should be rounded
     * @return the day/minute array. [0] == day; [1] == minutes
     */
    public static short[] toDaysAndMinutes(TimestampValue timestamp, boolean roundToMinute) {
        int fullYear = timestamp.getYear();
        int year = fullYear - MIN_YEAR;
        int month = timestamp.getMonth() + 1;

        int dateInDays = 0;
        // Case where the month is January or February.
        if (month <= 2)
            dateInDays += (year * 365 + DateUtil.leapDaysBefore(year) + DateUtil.DAYS_BEFORE_MONTH[month] + timestamp
                    .getDate());
            // Case where the month is after February.
        else {
            dateInDays += (year * 365 + DateUtil.leapDaysBefore(year) + DateUtil.DAYS_BEFORE_MONTH[month] + timestamp
                    .getDate());

            // Take into account whether leap day is included.
            if (DateUtil.isLeapYear(fullYear))
                dateInDays++;
        }

        // Make the day count relative to the SQL Server base date
        dateInDays -= (BASE_DAY_OFFSET + 1);

        // Convert to minutes, roundToMinute seconds
        int minutes = timestamp.getHours() * 60 + timestamp.getMinutes();
        if (roundToMinute) {

            // Round to the nearest minute using the milliseconds of the day.
            int tmpMs =
                    (timestamp.getNanos() + 500000) / 1000000 +
                            1000 * timestamp.getSeconds() +
                            60000 * timestamp.getMinutes() +
                            3600000 * timestamp.getHours();
            if (tmpMs >= 86399999) { // Prevent ms overflow
                dateInDays++;
                tmpMs = 0;
                minutes = 0;
            }

            if (((tmpMs / 1000) % 60f) > 29.998) {
                minutes++;
            }
        }

        short daysAndMinutes[] = new short[2];
        daysAndMinutes[0] = (short) dateInDays;
        daysAndMinutes[1] = (short) minutes;

        return daysAndMinutes;
    }

    /**
     * Returns the number of digits in the timestamp nanosecond portion that might be non-zero.
     *
     * @param timestamp A SQL Server timestamp value.
     * @return The number of digits that might be non-zero.
     */
    public static int countFractionDigits(TimestampValue timestamp) {

        String nanos = Integer.toString(timestamp.getNanos());
        int numDigits = 0;
        int n = nanos.length();

        if (n > 0) {

            // Leading zero digits of the fraction: nine, minus the length of the
            // nanosecond string.
            numDigits = 9 - n;

            // All trailing zero digits can be ignored.
            char[] digits = new char[n];
            nanos.getChars(0, n, digits, 0);

            while ((n > 0) && (digits[n - 1] == '0')) {
                n--;
            }

            // Add the remaining digits.
            numDigits += n;
        }

        // SQL Server supports only a maximum fractional seconds precision of
        // 7.  So cap the precision at 7 fraction digits.
        if (numDigits > 7)
            numDigits = 7;

        return numDigits;
    }

    /**
     * Writes the integer encoding of a date value (number of days since base date) as a 3-byte
     * little-endian unsigned integer.  It is big enough to hold the remaining days until the year
     * 9999.
     *
     * @param timestamp A SQL Server timestamp value.
     * @param incrementDay True iff the value to write should be bumped by one day.
     * @param buffer Where to write the encoded date value.
     */
    public static void writeDays(TimestampValue timestamp, boolean incrementDay, byte buffer[]) {

        // Encode the current date based on the year and number of days
        // between the epoch date and today.
        int daysSinceEpoch =
                DateUtil.toDayNumber(timestamp.getYear(), (timestamp.getMonth() + 1),
                        timestamp.getDate())
                        - DateUtil.DAY_NUMBER_OFFSET - 1;

        // If we need to bump the day because the time portion is the smallest possible
        // value larger than midnight, then add one to the days since epoch.
        daysSinceEpoch += (incrementDay ? 1 : 0);

        // Write the encoded date value to the destination buffer
        // as a little-endian 3-byte integer.
        buffer[0] = (byte) (daysSinceEpoch & 0xFF);
        buffer[1] = (byte) ((daysSinceEpoch >> 8) & 0xFF);
        buffer[2] = (byte) ((daysSinceEpoch >> 16) & 0xFF);
    }

    /**
     * Writes the integer encoding of a time value (number of hours, minutes, seconds, etc.) as a
     * variable-length little-endian unsigned integer.
     *
     * @param timestamp A SQL Server timestamp value.
     * @param scale Desired scale of the time value, ranging from 0 to 7.
     * @param length Number of bytes to write.
     * @param normalize True iff the nanoseconds should be rounded half up to ticks.
     * @param buffer Where to write the encoded time value.
     * @return The time in units of ticks, before a value of exactly one day is written as midnight.
     */
    public static long writeTime(TimestampValue timestamp, int scale, int length, boolean normalize,
                          byte buffer[]) {

        // Compute the "ticks" portion of the time value, by first counting the
        // the total number of nanoseconds and then rounding down to the next
        // multiple of "nanosPerTick" (the number of nanoseconds in a tick).
        long seconds =
                (timestamp.getHours() * 3600) + (timestamp.getMinutes() * 60)
                        + timestamp.getSeconds();
        int nanos = timestamp.getNanos();
        // If requested, add half of the "nanosPerTick" value here to achieve a ROUND_HALF_UP
        // effect when scaling from nanoseconds down to ticks.
        long ticks =
                normalize ? (seconds * TimeScaleTables.ticksPerSecond[scale] + (nanos + (TimeScaleTables.nanosPerTick[scale] >> 1))
                        / TimeScaleTables.nanosPerTick[scale]) : (seconds * TimeScaleTables.ticksPerSecond[scale] + nanos
                        / TimeScaleTables.nanosPerTick[scale]);

        // Under certain values of scale and nanoseconds, rounding could produce
        // a value corresponding to exactly 24 hours (i.e. the "number of days" integer would
        // need to be incremented by one). If so, write zero instead
        // (which is the correct encoding for the time portion).
        long encodedTicks = (ticks == (86400L * TimeScaleTables.ticksPerSecond[scale])) ? 0 : ticks;

        // Write the value of "ticks" to the target buffer in exactly "length" bytes of output.
        for (int b = 0; b < length; b++)
            buffer[b] = (byte) ((encodedTicks >> (b * 8)) & 0xFF);

        return ticks;
    }

    /**
     * Determines whether computing the ticks from a time portion will result in a time of 24:00, which
     * should actually result in moving to 00:00:00 of the following day.
     *
     * @param ticks Number of ticks in the time portion.
     * @param scale Desired precision for the time portion.
     * @return whether the values qualifies for the next date at midnight.
     */
    private static boolean isMidnight(long ticks, int scale) {
        return ticks == (86400L * TimeScaleTables.ticksPerSecond[scale]);
    }

    /**
     * Writes the integer encoding of a time+date value (number of hours, minutes, seconds, etc. along
     * with days since some epoch date) as a variable-length little-endian unsigned integer.
     *
     * @param timestamp A SQL Server timestamp value.
     * @param scale Desired scale of the time value, ranging from 0 to 7.
     * @param length Number of bytes to write.
     * @param buffer Where to write the encoded time value.
     */
    public static void writeTimeThenDate(TimestampValue timestamp, int scale, int length, byte buffer[]) {
        // Encode the days, 3 bytes; using writeTime as a reference point
        byte timeInDays[] = new byte[3];
        TdsDateTimeCodec.writeDays(timestamp, TdsDateTimeCodec.isMidnight(TdsDateTimeCodec.writeTime(timestamp, scale, length - 3, true,
                buffer), scale), timeInDays);

        // append the time bytes to the time/date value
        buffer[length - 3] = timeInDays[0];
        buffer[length - 2] = timeInDays[1];
        buffer[length - 1] = timeInDays[2];
    }

    /**
     * Writes the integer encoding of a datetimeoffset value: the time, the days and the
     * offset in minutes.
     *
     * @param timestamp A SQL Server timestamp value.
     * @param offset INT coded offset
     * @param scale Desired scale of the time value, ranging from 0 to 7.
     * @param length Number of bytes to write.
     * @param buffer Where to write the encoded time datetimeoffset value.
     */
    public static void writeDateTimeOffset(TimestampValue timestamp, int offset, int scale, int length, byte buffer[]) {
        // Encode the days, 3 bytes; using writeTime as a reference point
        byte timeInDays[] = new byte[3];
        TdsDateTimeCodec.writeDays(timestamp, TdsDateTimeCodec.isMidnight(TdsDateTimeCodec.writeTime(timestamp, scale, length - 3 - 2, true,
                buffer), scale), timeInDays);

        // append the time bytes to the time/date value
        buffer[length - 2] = (byte) (offset & 0xff);
        buffer[length - 1] = (byte) (offset >> 8 & 0xff);

        buffer[length - 5] = timeInDays[0];
        buffer[length - 4] = timeInDays[1];
        buffer[length - 3] = timeInDays[2];
    }

    /**
     * Writes the source object (time+date) with offset value to the buffer in SQLServer encoding
     * of microsoft datetimeoffset, converting a string representation of datetimeoffset.
     * @param value String representation
     * @param scale Desired scale of the time value, ranging from 0 to 7.
     * @param length Number of bytes to write.
     * @param buffer Where to write the encoded time value.
     * @throws SQLException Any string data that does not convert to the datetimeoffset type throws an error
     */
    public static void writeTimeWithOffset(String value, int scale, int length, byte[] buffer)
            throws SQLException {
        TimestampValue timestamp;
        int nanos;
        int offset = 0;
        boolean hasOffset = false;

        if (value.charAt(value.length() - 6) == '+') {
            offset =
                    Integer.valueOf(value.substring(value.length() - 5, value.length() - 3)).intValue() * 60
                            + Integer.valueOf(value.substring(value.length() - 2, value.length())).intValue();
            hasOffset = true;
        }
        else if (value.charAt(value.length() - 6) == '-') {
            offset =
                    (Integer.valueOf(value.substring(value.length() - 5, value.length() - 3)).intValue()
                            * 60 + Integer.valueOf(value.substring(value.length() - 2, value.length())).intValue())
                            * -1;
            hasOffset = true;
        }

        if (hasOffset)
            value = value.substring(0, value.length() - 7);

        timestamp = TimestampValue.parse(value);
        if (0 != offset) {
            // mutate the time based on offset
            nanos = timestamp.getNanos();
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.set(timestamp.getYear(), timestamp.getMonth(), timestamp.getDate(),
                    timestamp.getHours(), timestamp.getMinutes(), timestamp.getSeconds());
            cal.add(Calendar.MINUTE, -offset);
            timestamp = new TimestampValue(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND), nanos, null);
        }
        writeDateTimeOffset(timestamp, offset, scale, length, buffer);
    }

    /**
     * Counts the number of digits in the microsecond portion of the string sent binary.
     *
     * @throws SQLException Any string data that does not convert to the datetimeoffset type throws an error
     * @return int number of digits
     */
    public static int getScaleFromString(String value)
            throws SQLException {
        TimestampValue timestamp;

        if (value.charAt(value.length() - 6) == '+' || value.charAt(value.length() - 6) == '-') {
            value = value.substring(0, value.length() - 7);
        }

        timestamp = TimestampValue.parse(value);

        return TdsDateTimeCodec.countFractionDigits(timestamp);
    }

    /**
     * Encodes an arbitrary time value corresponding to the given TIME value and fractional
     * seconds scale
     *
     * @param timeValue A SQL Server timestamp value.
     * @param scale The number of fractional seconds scale.
     * @return The time value encoded in exactly TdsConstants.PADDING_SIZES[7] plus three bytes
     */
    public static byte[] encodeTime(TimestampValue timeValue, int scale) {
        int arrayLength = TdsConstants.PADDING_SIZES[7] + 3;
        byte[] valueBytes = null;
        byte[] dateBytes = new byte[3];
        long dummyTicks = 0;

        valueBytes = TdsDateTimeCodec.encodeTimeBytes(timeValue, scale, arrayLength);

        // encode the days, 3 bytes
        TdsDateTimeCodec.writeDays(timeValue, TdsDateTimeCodec.isMidnight(dummyTicks, scale), dateBytes);

        // append the time bytes to the time/date value
        valueBytes[arrayLength - 3] = dateBytes[0];
        valueBytes[arrayLength - 2] = dateBytes[1];
        valueBytes[arrayLength - 1] = dateBytes[2];

        return valueBytes;
    }

    /**
     * Encodes an arbitrary time value corresponding to the given DATETIMEOFFSET string value and
     * fractional seconds scale
     *
     * @param timeValue A SQL Server timestamp value.
     * @param scale The number of fractional seconds scale.
     * @return The time value encoded in exactly TdsConstants.PADDING_SIZES[7] plus five bytes
     */
    public static byte[] encodeTimeString(String timeValue, int scale)
            throws SQLException {
        TimestampValue timestamp;
        int arrayLength = TdsConstants.PADDING_SIZES[7] + 5;
        byte[] valueBytes = null;
        byte[] dateBytes = new byte[3];
        long dummyTicks = 0;
        int offset = 0;
        boolean hasOffset = false;

        if (timeValue.charAt(timeValue.length() - 6) == '+') {
            offset =
                    Integer.valueOf(timeValue.substring(timeValue.length() - 5, timeValue.length() - 3))
                            .intValue()
                            * 60
                            + Integer.valueOf(timeValue.substring(timeValue.length() - 2, timeValue.length()))
                            .intValue();
            hasOffset = true;
        }
        else if (timeValue.charAt(timeValue.length() - 6) == '-') {
            offset =
                    (Integer.valueOf(timeValue.substring(timeValue.length() - 5, timeValue.length() - 3))
                            .intValue()
                            * 60 + Integer.valueOf(
                            timeValue.substring(timeValue.length() - 2, timeValue.length()))
                            .intValue())
                            * -1;
            hasOffset = true;
        }

        if (hasOffset)
            timeValue = timeValue.substring(0, timeValue.length() - 7);

        if (timeValue.lastIndexOf('.') == (timeValue.length() - 1)) {
            timeValue = timeValue.substring(0, timeValue.length() - 1);
        }

        timestamp = TimestampValue.parse(timeValue);

        if (0 != offset) {
            // mutate the time based on offset
            int nanos = timestamp.getNanos();
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.set(timestamp.getYear(), timestamp.getMonth(), timestamp.getDate(),
                    timestamp.getHours(), timestamp.getMinutes(), timestamp.getSeconds());
            cal.add(Calendar.MINUTE, -offset);
            timestamp = new TimestampValue(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND), nanos, null);
        }

        valueBytes = TdsDateTimeCodec.encodeTimeBytes(timestamp, scale, arrayLength);

        // encode the days, 3 bytes
        TdsDateTimeCodec.writeDays(timestamp, TdsDateTimeCodec.isMidnight(dummyTicks, scale), dateBytes);

        // append the time bytes to the DATETIMEOFFSET value
        valueBytes[arrayLength - 2] = (byte) (offset & 0xff);
        valueBytes[arrayLength - 1] = (byte) (offset >> 8 & 0xff);

        valueBytes[arrayLength - 5] = dateBytes[0];
        valueBytes[arrayLength - 4] = dateBytes[1];
        valueBytes[arrayLength - 3] = dateBytes[2];

        return valueBytes;
    }

    /**
     * Encodes an arbitrary time value corresponding to the given TIME or DATETIMEOFFSET
     * value and fractional seconds scale
     *
     * @param timeToUse   the time value to use in creating the encoding
     * @param scale The number of fractional seconds scale.
     * @param arrayLength The length of the array to create
     * @return The array with the time value in its first TdsConstants.PADDING_SIZES[7] bytes
     */
    private static byte[] encodeTimeBytes(TimestampValue timeToUse, int scale,
                                          int arrayLength) {
        byte[] valueBytes = new byte[arrayLength];

        // Get the seconds since midnight and the nanos of second portion
        long secondsSinceMidnight = timeToUse.getHours() * 3600 + timeToUse.getMinutes() * 60
                + timeToUse.getSeconds();
        int totalNanos = timeToUse.getNanos();
        // Round the nanos to a whole number of ticks
        totalNanos =
                ((totalNanos + NANOS_PER_TICK / 2) / NANOS_PER_TICK)  * NANOS_PER_TICK;
        long divisor = NANOS_PER_TICK * (long) Math.pow(10, MAX_SCALE - scale);
        // Add the fractional seconds (expressed in nanos) to the seconds since midnight.
        long secondsSinceMidnightRounded =
                secondsSinceMidnight * NANOS_PER_SECOND + totalNanos + divisor / 2;
        long timeValue = ((secondsSinceMidnightRounded / divisor) * divisor) / 100;

        for (int i = 0; i < TdsConstants.PADDING_SIZES[MAX_SCALE]; i++) {
            valueBytes[i] = (byte) ((timeValue >> (8 * i)) & 0xFF);
        }
        return valueBytes;
    }

    /**
     * Encodes a Java Timestamp value as a two-integer (8-byte) SQL Server datetime type.
     *
     * @param dayAndTick values for encoding
     * @return The SQL Server datetime value encoded in 8 bytes.
     */
    public static byte[] encodeDatetime(int[] dayAndTick) {
        byte[] valueBytes = new byte[8];
        ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(dayAndTick[0]);

        System.arraycopy(buf.array(), 0, valueBytes, 0, 4);

        buf.clear();
        buf.putInt(dayAndTick[1]);
        System.arraycopy(buf.array(), 0, valueBytes, 4, 4);

        return valueBytes;
    }

    /**
     * Encodes a Java Timestamp value as a two-short (4-byte) SQL Server smalldatetime type.
     *
     * @param dayAndMinute values for encoding
     * @return The SQL Server smalldatetime value encoded in 4 bytes.
     */
    public static byte[] encodeSmallDatetime(short[] dayAndMinute) {
        byte[] valueBytes = new byte[4];
        ByteBuffer buf = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort(dayAndMinute[0]);

        System.arraycopy(buf.array(), 0, valueBytes, 0, 2);

        buf.clear();
        buf.putShort(dayAndMinute[1]);
        System.arraycopy(buf.array(), 0, valueBytes, 2, 2);

        return valueBytes;
    }
}
