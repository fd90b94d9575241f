package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A column list escape: walks its columns (name, alias) and its join
 * conditions (text, number of fields).
 */
public class ColumnListEscape extends EscapeBase
{
    public ColumnListEscape(Token node, BaseExceptions ex)
    {
        super(node, ex);
    }

    public boolean nextColumn() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    public String getColumnName() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    public String getColumnAlias() throws SQLException
    {
        throw new SQLException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    public boolean nextCondition()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    public String getCondition()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    public int getConditionFieldCount()
    {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }
}
