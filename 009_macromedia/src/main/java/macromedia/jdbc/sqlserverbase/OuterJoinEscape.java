package macromedia.jdbc.sqlserverbase;

/**
 * An outer join escape: {oj ...}.
 */
public class OuterJoinEscape extends EscapeBase
{
    public OuterJoinEscape(Token node, BaseExceptions ex)
    {
        super(node, ex);
    }
}
