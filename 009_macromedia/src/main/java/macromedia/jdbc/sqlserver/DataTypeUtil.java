package macromedia.jdbc.sqlserver;

/**
 * Facts about SQL Server data types for the metadata result sets.
 */
final class DataTypeUtil {

    private static String footprint = "$Revision$";

    private DataTypeUtil() {
    }

    /**
     * The display size of a column of the given JDBC type and SQL Server type name.
     */
    static short getDisplaySize(short sqlType, String typeName, SQLServerImplConnection connection) {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }
}
