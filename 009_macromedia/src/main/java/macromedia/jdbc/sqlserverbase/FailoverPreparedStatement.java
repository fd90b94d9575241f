/*
 * Prepared statement for connections with failover on; it adds no behaviour of its own.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The prepared statement of a connection with failover (failoverMode != 0).
 */
public class FailoverPreparedStatement extends BasePreparedStatement
{
    public FailoverPreparedStatement(BaseConnection connection, String sql, int resultSetType,
        int resultSetConcurrency, int resultSetHoldability, boolean calledFromCallStatement,
        ColumnDescriptors params, String[] generatedKeyColumns) throws SQLException
    {
        // Every argument, parameter descriptors and generated-key columns included, passes
        // unchanged to the base constructor.
        super(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability,
            calledFromCallStatement, params, generatedKeyColumns);
    }
}
