package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a catalogue result the metadata cache knows without a query,
 * held in memory with each value as text (BaseData converts text to the type
 * a getter asks for).
 */
public class CatalogRows extends CachedResult
{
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
