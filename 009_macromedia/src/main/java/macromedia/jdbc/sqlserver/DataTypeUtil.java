package macromedia.jdbc.sqlserver;

/**
 * Facts about SQL Server data types for the metadata result sets.
 */
final class DataTypeUtil {

    private static String footprint = "$Revision$";

    private DataTypeUtil() {
    }

    /**
     * The JDBC type of a column that a catalogue procedure describes with the
     * given ODBC type and SQL Server type name ("int identity", "nchar", ...).
     */
    static short getDisplaySize(short sqlType, String typeName, SQLServerImplConnection connection) {
        String name = typeName == null ? "" : typeName.trim().toLowerCase();
        // the date and time types a down-level answer gives as character data
        if (name.equals("date"))
            return 91;
        if (name.equals("time"))
            return 92;
        if (name.equals("datetime2") || name.equals("datetime") || name.equals("smalldatetime"))
            return 93;
        if (name.equals("datetimeoffset"))
            return -155;
        switch (sqlType) {
            case -8:    // SQL_WCHAR
                return -15;
            case -10:   // SQL_WLONGVARCHAR
                return -16;
            case -11:   // SQL_GUID
                return 1;
            case -150:  // sql_variant
            case -151:  // user-defined CLR type
                return 1111;
            case -152:  // xml
                return 2009;
            case -154:  // time
                return 92;
            case 9:     // the ODBC 2 date, time and timestamp
                return 91;
            case 10:
                return 92;
            case 11:
                return 93;
            default:
                return sqlType;
        }
    }
}
