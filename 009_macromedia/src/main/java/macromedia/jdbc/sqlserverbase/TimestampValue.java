package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Calendar;

/**
 * A date-time as its fields (year, month 0-11, day, hours, minutes, seconds, nanoseconds), read in
 * the time zone of a calendar (the JVM's zone when none is given).
 */
public class TimestampValue
{
    private static String footprint = "$Revision: #1 $";

    private final int year;
    private final int month;
    private final int date;
    private final int hours;
    private final int minutes;
    private final int seconds;
    private final int nanos;
    private final Calendar calendar;

    /** Fields past their range carry over, as in a lenient calendar (e.g. day 366 of January, second 3600 of 00:00). */
    public TimestampValue(int year, int month, int date, int hours, int minutes, int seconds, int nanos,
        Calendar calendar)
    {
        LocalDateTime t = LocalDateTime.of(year, 1, 1, 0, 0).plusMonths(month).plusDays(date - 1L).plusHours(hours)
            .plusMinutes(minutes).plusSeconds(seconds).plusNanos(nanos);
        this.year = t.getYear();
        this.month = t.getMonthValue() - 1;
        this.date = t.getDayOfMonth();
        this.hours = t.getHour();
        this.minutes = t.getMinute();
        this.seconds = t.getSecond();
        this.nanos = t.getNano();
        this.calendar = calendar;
    }

    /** The fields of the calendar's current time, with the given nanoseconds. */
    public TimestampValue(Calendar cal, int nanos)
    {
        this(yearOf(cal), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), nanos, cal);
    }

    /** The fields of a timestamp, read in the calendar's time zone. */
    public TimestampValue(Timestamp ts, Calendar cal)
    {
        this(fieldsOf(ts, cal), ts.getNanos());
    }

    private static Calendar fieldsOf(Timestamp ts, Calendar cal)
    {
        Calendar c = cal == null ? Calendar.getInstance() : (Calendar)cal.clone();
        c.setTimeInMillis(ts.getTime());
        return c;
    }

    private static int yearOf(Calendar cal)
    {
        int y = cal.get(Calendar.YEAR);
        return cal.get(Calendar.ERA) == 0 ? 1 - y : y;
    }

    public int getYear()
    {
        return year;
    }

    /** The year less 1900, as java.util.Date counts it. */
    public int getYearValue()
    {
        return year - 1900;
    }

    public int getMonth()
    {
        return month;
    }

    public int getDate()
    {
        return date;
    }

    public int getHours()
    {
        return hours;
    }

    public int getMinutes()
    {
        return minutes;
    }

    public int getSeconds()
    {
        return seconds;
    }

    public int getNanos()
    {
        return nanos;
    }

    /** Milliseconds since 1970-01-01T00:00Z of this wall-clock time in the calendar's zone. */
    public long getMillis()
    {
        Calendar c = calendar == null ? Calendar.getInstance() : (Calendar)calendar.clone();
        c.clear();
        c.set(year, month, date, hours, minutes, seconds);
        c.set(Calendar.MILLISECOND, nanos / 1000000);
        return c.getTimeInMillis();
    }

    /**
     * Text of the value in the connection's timestamp style: the JDBC escape form
     * "yyyy-mm-dd hh:mm:ss" with scale fraction digits (-1: as many as the value needs, as toString()).
     */
    public String format(int style, int scale)
    {
        return scale < 0 ? toString() : toString(scale);
    }

    /** The time of day: "hh:mm:ss", with the fraction (without trailing zeros) when there is one. */
    public String toDisplayString()
    {
        String s = toString();
        s = s.substring(s.indexOf(' ') + 1);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** "yyyy-mm-dd hh:mm:ss.f...", the fraction without trailing zeros (as java.sql.Timestamp writes it). */
    @Override
    public String toString()
    {
        String fraction = fraction(9);
        int end = fraction.length();
        while (end > 1 && fraction.charAt(end - 1) == '0')
            end--;
        return dateTime() + "." + fraction.substring(0, end);
    }

    /** "yyyy-mm-dd hh:mm:ss" with exactly scale fraction digits (none for scale 0). */
    public String toString(int scale)
    {
        return scale <= 0 ? dateTime() : dateTime() + "." + fraction(scale);
    }

    private String dateTime()
    {
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month + 1, date, hours, minutes, seconds);
    }

    private String fraction(int digits)
    {
        return String.format("%09d", nanos).substring(0, Math.min(digits, 9));
    }

    /**
     * Parses "yyyy-mm-dd hh:mm:ss[.f...]", "yyyy-mm-dd" (midnight) or "hh:mm:ss[.f...]" (on 1900-01-01);
     * a 'T' may separate date and time.
     *
     * @throws IllegalArgumentException when the text is none of these
     */
    public static TimestampValue parse(String text)
    {
        String s = text.trim();
        int split = s.indexOf(' ') > 0 ? s.indexOf(' ') : s.indexOf('T');
        String datePart = split > 0 ? s.substring(0, split) : (s.indexOf(':') < 0 ? s : null);
        String timePart = split > 0 ? s.substring(split + 1).trim() : (s.indexOf(':') < 0 ? null : s);
        try
        {
            int y = 1900, mo = 0, d = 1, h = 0, mi = 0, sec = 0, ns = 0;
            if (datePart != null)
            {
                String[] f = datePart.split("-", -1);
                if (f.length != 3)
                    throw new IllegalArgumentException("Bad date: " + text);
                y = Integer.parseInt(f[0]);
                mo = Integer.parseInt(f[1]) - 1;
                d = Integer.parseInt(f[2]);
            }
            if (timePart != null)
            {
                String[] f = timePart.split(":", -1);
                if (f.length != 3)
                    throw new IllegalArgumentException("Bad time: " + text);
                h = Integer.parseInt(f[0]);
                mi = Integer.parseInt(f[1]);
                int dot = f[2].indexOf('.');
                sec = Integer.parseInt(dot < 0 ? f[2] : f[2].substring(0, dot));
                if (dot >= 0)
                {
                    String digits = f[2].substring(dot + 1);
                    if (digits.isEmpty() || digits.length() > 9)
                        throw new IllegalArgumentException("Bad fraction: " + text);
                    ns = Integer.parseInt((digits + "000000000").substring(0, 9));
                }
            }
            if (mo < 0 || mo > 11 || d < 1 || d > 31 || h > 23 || mi > 59 || sec > 59 || h < 0 || mi < 0 || sec < 0)
                throw new IllegalArgumentException("Value out of range: " + text);
            return new TimestampValue(y, mo, d, h, mi, sec, ns, null);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Bad date-time: " + text, e);
        }
    }

    /** parse, failing with the connection's "unsupported data conversion" error (6024). */
    public static TimestampValue parse(String text, BaseConnection connection) throws SQLException
    {
        try
        {
            return parse(text);
        }
        catch (IllegalArgumentException e)
        {
            throw connection.exceptions.getException(6024);
        }
    }
}
