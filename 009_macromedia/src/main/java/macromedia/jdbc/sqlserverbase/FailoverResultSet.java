package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The result set of a connection with failover (failoverMode != 0).
 */
public class FailoverResultSet extends CursorResultSet
{
    public FailoverResultSet(BaseStatement2 statement, ColumnDescriptors columnDescriptors,
        CachedResult result) throws SQLException
    {
        super(statement, columnDescriptors, result);
    }
}
