package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * The driver's prepared statement: SQL given once, run with parameters.
 */
public class BasePreparedStatement extends BaseStatement2
{
    protected String sql;
    protected boolean calledFromCallStatement;
    protected ColumnDescriptors params;
    protected String[] generatedKeyColumns;

    /** The statement the application holds when this one runs for another (a call). */
    protected Statement outerStatement;

    /** For the reflective class creator, which calls init afterwards. */
    public BasePreparedStatement()
    {
    }

    public BasePreparedStatement(BaseConnection connection, String sql, int resultSetType,
        int resultSetConcurrency, int resultSetHoldability, boolean calledFromCallStatement,
        ColumnDescriptors params, String[] generatedKeyColumns) throws SQLException
    {
        init(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability,
            calledFromCallStatement, params, generatedKeyColumns);
    }

    public void init(BaseConnection connection, String sql, int resultSetType,
        int resultSetConcurrency, int resultSetHoldability, boolean calledFromCallStatement,
        ColumnDescriptors params, String[] generatedKeyColumns) throws SQLException
    {
        init(connection, resultSetType, resultSetConcurrency, resultSetHoldability, false);
        this.sql = sql;
        this.calledFromCallStatement = calledFromCallStatement;
        this.params = params;
        this.generatedKeyColumns = generatedKeyColumns;
        this.outerStatement = this;
    }

    /** The statement ResultSet.getStatement reports. */
    public Statement getOuterStatement()
    {
        return outerStatement;
    }
}
