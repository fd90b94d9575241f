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

    @Override
    public boolean fetchAtPosition(int position) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    @Override
    public BaseData getData(int index, int dataType) throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    @Override
    public void close()
    {
    }
}
