package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a catalogue result held in memory, each value as text (BaseData
 * converts text to the type a getter asks for). A catalogue query's rows are
 * read in with load: each JDBC column takes the server's column of the same
 * name, or of the name SQL Server's catalogue procedures (ODBC) give it, and
 * the ODBC type codes become JDBC's.
 */
public class CatalogRows extends CachedResult
{
    /** JDBC column name, then the name the catalogue procedures give that column. */
    private static final String[][] ODBC_NAMES = {
        {"TABLE_CAT", "TABLE_QUALIFIER"}, {"TABLE_SCHEM", "TABLE_OWNER"},
        {"PROCEDURE_CAT", "PROCEDURE_QUALIFIER"}, {"PROCEDURE_SCHEM", "PROCEDURE_OWNER"},
        {"PKTABLE_CAT", "PKTABLE_QUALIFIER"}, {"PKTABLE_SCHEM", "PKTABLE_OWNER"},
        {"FKTABLE_CAT", "FKTABLE_QUALIFIER"}, {"FKTABLE_SCHEM", "FKTABLE_OWNER"},
        {"COLUMN_SIZE", "PRECISION"}, {"BUFFER_LENGTH", "LENGTH"}, {"DECIMAL_DIGITS", "SCALE"},
        {"NUM_PREC_RADIX", "RADIX"}, {"ORDINAL_POSITION", "SEQ_IN_INDEX"}, {"ASC_OR_DESC", "COLLATION"},
        {"FIXED_PREC_SCALE", "MONEY"}, {"SPECIFIC_NAME", "PROCEDURE_NAME"}, {"IS_AUTOINCREMENT", "SS_IS_IDENTITY"},
        {"RESERVED_1", "NUM_INPUT_PARAMS"}, {"RESERVED_2", "NUM_OUTPUT_PARAMS"}, {"RESERVED_3", "NUM_RESULT_SETS"}};

    protected final BaseConnection connection;
    protected final List<String[]> rows = new ArrayList<String[]>();
    private int current = -1;

    public CatalogRows(BaseConnection connection)
    {
        this.connection = connection;
    }

    public void add(String[] row)
    {
        rows.add(row);
    }

    /**
     * Reads the rows of source (its columns described by sourceColumns) as
     * rows of columns, then closes it.
     */
    public void load(ColumnDescriptors columns, ColumnDescriptors sourceColumns, CachedResult source)
        throws SQLException
    {
        int count = columns.getColumnCount(0);
        int[] from = new int[count];
        for (int i = 0; i < count; i++) {
            String name = columns.getColumn(i + 1).name;
            from[i] = sourceColumns.findColumn(name);
            for (int k = 0; from[i] == 0 && k < ODBC_NAMES.length; k++) {
                if (ODBC_NAMES[k][0].equals(name)) {
                    from[i] = sourceColumns.findColumn(ODBC_NAMES[k][1]);
                }
            }
        }
        try {
            int last = 0;
            for (int f : from) {
                last = Math.max(last, f);
            }
            while (source.next()) {
                // the server's columns are read in their order
                String[] values = new String[last + 1];
                for (int j = 1; j <= last; j++) {
                    for (int f : from) {
                        if (f == j) {
                            BaseData d = source.getData(j, 10);
                            values[j] = d.isNull() ? null : d.getString(-1, connection.exceptions);
                            break;
                        }
                    }
                }
                String[] row = new String[count];
                for (int i = 0; i < count; i++) {
                    String v = values[from[i]];
                    String name = columns.getColumn(i + 1).name;
                    if (v != null && name.equals("IS_AUTOINCREMENT")) {
                        v = v.equals("1") ? "YES" : "NO";
                    }
                    else if (v != null && (name.equals("DATA_TYPE") || name.equals("SQL_DATA_TYPE"))) {
                        v = jdbcType(v);
                    }
                    row[i] = v;
                }
                rows.add(row);
            }
        }
        finally {
            source.close();
        }
    }

    // The JDBC type of an ODBC type code where they differ (SQL_WCHAR, SQL_WLONGVARCHAR, SQL_GUID).
    private static String jdbcType(String odbc)
    {
        if (odbc.equals("-8"))
            return "-15";
        if (odbc.equals("-10"))
            return "-16";
        if (odbc.equals("-11"))
            return "1";
        return odbc;
    }

    /** Sorts the rows on order (a stable sort: rows equal on it keep their order). */
    public void sort(final ColumnOrder order)
    {
        if (order != null) {
            rows.sort(order::compare);
        }
    }

    @Override
    public boolean fetchAtPosition(int position) throws SQLException
    {
        current = Math.max(-1, Math.min(rows.size(), current + position));
        return current >= 0 && current < rows.size();
    }

    @Override
    public BaseData getData(int index, int dataType) throws SQLException
    {
        if (current < 0 || current >= rows.size()) {
            throw connection.exceptions.getException(6004);
        }
        StringData d = new StringData();
        d.connection = connection;
        d.setData(10, rows.get(current)[index - 1]);
        return d;
    }

    @Override
    public void close()
    {
    }
}
