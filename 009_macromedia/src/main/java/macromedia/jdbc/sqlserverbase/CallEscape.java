package macromedia.jdbc.sqlserverbase;

/**
 * A procedure call escape: {call proc(...)} or {? = call proc(...)}.
 */
public class CallEscape extends EscapeBase
{
    public CallEscape(Token node, BaseExceptions ex)
    {
        super(node, ex);
    }
}
