package macromedia.jdbc.sqlserverbase;

/**
 * A procedure call escape: {call proc(...)} or {? = call proc(...)}.
 * Its node's children: "{", ["?", "="], "call", the procedure name, the
 * parameter list.
 */
public class CallEscape extends ParameterizedEscape
{
    public CallEscape(Token node, BaseExceptions ex)
    {
        super(node, ex);
    }

    /** True for {? = call ...}. */
    public final boolean hasReturnValue()
    {
        return this.node.getFirstChild().getNextSibling().type == 8;
    }

    public final String getProcedureName()
    {
        return nameNode().value;
    }

    @Override
    void init()
    {
        this.firstParam = nameNode().getNextSibling().getFirstChild();
    }

    private Token nameNode()
    {
        Token t = this.node.getFirstChild().getNextSibling();
        while (t.type != 9 || !t.value.equalsIgnoreCase("call"))
            t = t.getNextSibling();
        return t.getNextSibling();
    }
}
