package macromedia.sqlserverutil;

/**
 * Proleptic Gregorian day arithmetic used by the TDS date encodings.
 */
public final class DateUtil
{
    /** Days before the first of each month in a non-leap year, indexed by month 1-12 ([0] unused). */
    public static final int[] DAYS_BEFORE_MONTH = { 0, 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

    /** toDayNumber(1, 1, 1) - 1: subtracting it (and 1) turns a day number into days since 0001-01-01. */
    public static final int DAY_NUMBER_OFFSET = 1721425;

    /** The first year of SQL Server's DATETIME range, which leapDaysBefore counts from. */
    private static final int FIRST_YEAR = 1753;

    private DateUtil()
    {
    }

    public static boolean isLeapYear(int year)
    {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /** Leap years among the given number of years that follow 1752 (1753 .. 1752 + years). */
    public static int leapDaysBefore(int years)
    {
        return leapYearsUpTo(FIRST_YEAR - 1 + years) - leapYearsUpTo(FIRST_YEAR - 1);
    }

    private static int leapYearsUpTo(int year)
    {
        return year / 4 - year / 100 + year / 400;
    }

    /** The Julian day number of a proleptic Gregorian date; month is 1-12. */
    public static int toDayNumber(int year, int month, int day)
    {
        int a = (14 - month) / 12;
        int y = year + 4800 - a;
        int m = month + 12 * a - 3;
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }
}
