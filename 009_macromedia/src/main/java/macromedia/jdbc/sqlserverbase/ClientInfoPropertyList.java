/*
 * Serves client info properties, in the order added, as a cached result: fetchAtPosition moves a
 * cursor by a relative count, and getData reads a column of the current property.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of DatabaseMetaData.getClientInfoProperties: NAME, MAX_LEN,
 * DEFAULT_VALUE, DESCRIPTION of each client info property.
 */
public class ClientInfoPropertyList extends CachedResult
{
    private final List<ClientInfoProperty> properties = new ArrayList<ClientInfoProperty>();

    public void add(ClientInfoProperty property)
    {
        properties.add(property);
    }

    private int current = -1;

    @Override
    public boolean fetchAtPosition(int position) throws SQLException
    {
        // The cursor is clamped to -1..size. With 2 rows at -1, moving by 5 gives 2 and returns
        // false.
        current = Math.max(-1, Math.min(properties.size(), current + position));
        return current >= 0 && current < properties.size();
    }

    @Override
    public BaseData getData(int index, int dataType) throws SQLException
    {
        ClientInfoProperty p = properties.get(current);
        Object[] row = {p.name, p.maxLength, p.defaultValue, p.description};
        StringData d = new StringData();
        // Columns 1 to 4 are name, maxLength as text, defaultValue and description; a null field
        // gives a null value.
        d.setData(10, row[index - 1] == null ? null : row[index - 1].toString());
        return d;
    }

    @Override
    public void close()
    {
    }
}
