package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The data types a database has (DatabaseMetaData.getTypeInfo), when the
 * metadata cache knows them without a query.
 */
public class TypeInfoList extends CachedResult
{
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
