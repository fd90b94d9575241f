package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Turns the tokens of an escape's parameter back into SQL text.
 */
public class ValueFormatter
{
    /**
     * The text of the node's tokens (its children in order, or the node itself when it has none);
     * with quote the text is written as an SQL string literal.
     */
    public String format(Token node, boolean quote, BaseExceptions exceptions) throws SQLException
    {
        StringBuilder text = new StringBuilder();
        Token child = node.getFirstChild();
        if (child == null)
            text.append(node.value);
        for (; child != null; child = child.getNextSibling())
            text.append(child.value);
        String s = text.toString().trim();
        if (s.isEmpty())
            throw exceptions.getException(6024);
        return quote ? "'" + s.replace("'", "''") + "'" : s;
    }
}
