package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A column list escape: walks its columns (name, alias) and its join
 * conditions (text, number of fields). Its node's children: a column is a
 * value token (1024, the column name; its first child, if any, the alias),
 * a condition an '=' token (7, the condition text; its children, its fields).
 */
public class ColumnListEscape extends EscapeBase
{
    // the column and the condition nextColumn / nextCondition reached last
    private Token column;
    private Token condition;

    public ColumnListEscape(Token node, BaseExceptions ex)
    {
        super(node, ex);
    }

    public boolean nextColumn() throws SQLException
    {
        column = next(column, 1024);
        return column != null;
    }

    public String getColumnName() throws SQLException
    {
        return column.value;
    }

    public String getColumnAlias() throws SQLException
    {
        return (column.getFirstChild() == null) ? null : column.getFirstChild().value;
    }

    public boolean nextCondition()
    {
        condition = next(condition, 7);
        return condition != null;
    }

    public String getCondition()
    {
        return condition.value;
    }

    public int getConditionFieldCount()
    {
        int count = 0;
        for (Token field = condition.getFirstChild(); field != null; field = field.getNextSibling())
            count++;
        return count;
    }

    // the node's next child of the given type after from (null: from its first child)
    private Token next(Token from, int type)
    {
        Token t = (from == null) ? this.node.getFirstChild() : from.getNextSibling();
        while (t != null && t.type != type)
            t = t.getNextSibling();
        return t;
    }
}
