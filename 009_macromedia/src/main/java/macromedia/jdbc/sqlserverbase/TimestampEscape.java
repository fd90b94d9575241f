package macromedia.jdbc.sqlserverbase;

/**
 * A date, time or timestamp escape: {d '...'}, {t '...'}, {ts '...'}.
 * Its node's children: "{", the keyword, the quoted literal.
 */
public class TimestampEscape extends EscapeBase
{
    public TimestampEscape(Token node, BaseExceptions ex)
    {
        super(node, ex);
    }

    /** The literal's text without its quotes. */
    public final String getValue()
    {
        String literal = this.node.getFirstChild().getNextSibling().getNextSibling().value;
        return literal.substring(1, literal.length() - 1);
    }
}
