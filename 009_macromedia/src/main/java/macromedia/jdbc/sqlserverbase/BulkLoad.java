package macromedia.jdbc.sqlserverbase;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import macromedia.sqlserverutil.ColumnSink;

/**
 * A bulk load into a table (BulkLoader is the SQL Server one); a statement hands it out through
 * getImplDDBulkLoad. Its rows come from the statement's parameter sets (a batch), from a ResultSet or from a
 * CSV file, their columns in the order of the load's columns.
 */
public abstract class BulkLoad
{
    /** Sends the rows (ParameterMetaDataInfo, one a row) to the table. */
    protected abstract void load(ColumnSink rows) throws SQLException;

    /** The connection the rows' values are made for. */
    protected abstract BaseConnection getConnection();

    /** The number of columns the load fills. */
    protected abstract int getColumnCount();

    /** Loads every row of rs (its first getColumnCount() columns); gives the number of rows loaded. */
    public int load(ResultSet rs) throws SQLException
    {
        int n = getColumnCount();
        ColumnSink rows = new ColumnSink();
        while (rs.next()) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = rs.getObject(i + 1);
            }
            rows.add(row(values));
        }
        load(rows);
        return rows.size();
    }

    /**
     * Loads the rows of a CSV file (UTF-8): one row a line, values separated by commas, a value in double quotes
     * may hold commas, line ends and doubled quotes; an empty unquoted value is NULL. The first line holds the
     * column names and is skipped. Gives the number of rows loaded.
     */
    public int load(String csvFile) throws SQLException
    {
        ColumnSink rows = new ColumnSink();
        try (BufferedReader in = Files.newBufferedReader(Paths.get(csvFile), StandardCharsets.UTF_8)) {
            boolean header = true;
            for (List<String> values; (values = readCsvLine(in)) != null; ) {
                if (!header) {
                    rows.add(row(values.toArray()));
                }
                header = false;
            }
        }
        catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
        load(rows);
        return rows.size();
    }

    private ParameterMetaDataInfo row(Object[] values) throws SQLException
    {
        ParameterMetaDataInfo row = new ParameterMetaDataInfo(values.length, getConnection());
        for (int i = 0; i < values.length; i++) {
            row.columns[i].setData(values[i]);
        }
        return row;
    }

    // The values of the next CSV record, or null at the end of the file.
    private static List<String> readCsvLine(BufferedReader in) throws IOException
    {
        String line = in.readLine();
        if (line == null) {
            return null;
        }
        List<String> values = new ArrayList<String>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false, wasQuoted = false;
        for (int i = 0; ; i++) {
            if (i == line.length()) {
                if (!quoted) {
                    break;
                }
                String next = in.readLine();
                if (next == null) {
                    break;
                }
                value.append('\n');
                line = next;
                i = -1;
                continue;
            }
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                }
                else if (c == '"') {
                    quoted = false;
                }
                else {
                    value.append(c);
                }
            }
            else if (c == '"') {
                quoted = wasQuoted = true;
            }
            else if (c == ',') {
                values.add(value.length() == 0 && !wasQuoted ? null : value.toString());
                value.setLength(0);
                wasQuoted = false;
            }
            else {
                value.append(c);
            }
        }
        values.add(value.length() == 0 && !wasQuoted ? null : value.toString());
        return values;
    }
}
