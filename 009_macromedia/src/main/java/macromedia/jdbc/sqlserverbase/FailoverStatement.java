/*
 * Statement for connections with failover on; it adds nothing but a constructor.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The statement of a connection with failover (failoverMode != 0).
 */
public class FailoverStatement extends BaseStatement2
{
    public FailoverStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency,
        int resultSetHoldability) throws SQLException
    {
        // Set-up runs through the inherited init and passes the result set settings unchanged.
        init(connection, resultSetType, resultSetConcurrency, resultSetHoldability, true);
    }
}
