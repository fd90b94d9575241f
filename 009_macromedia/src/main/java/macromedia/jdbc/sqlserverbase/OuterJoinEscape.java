package macromedia.jdbc.sqlserverbase;

/**
 * An outer join escape: {oj ...}. Its node's children: "{", "oj", the join
 * text (escapes inside it already translated).
 */
public class OuterJoinEscape extends EscapeBase
{
    public OuterJoinEscape(Token node, BaseExceptions ex)
    {
        super(node, ex);
    }

    public final String getJoinText()
    {
        return this.node.getFirstChild().getNextSibling().getNextSibling().value;
    }
}
