package macromedia.jdbc.sqlserverbase;

/**
 * A node of the parse tree of a JDBC escape ({fn ...}, {call ...}, {ts ...},
 * {oj ...}): its kind (EscapeBase constants), its text, its first child and
 * its next sibling.
 */
public class Token
{
    public int type;
    public String value;
    Token firstChild;
    Token nextSibling;

    Token(int type, String value)
    {
        this.type = type;
        this.value = value;
    }

    /** Adds child after the node's last child; returns child. */
    Token add(Token child)
    {
        if (firstChild == null)
            firstChild = child;
        else {
            Token last = firstChild;
            while (last.nextSibling != null)
                last = last.nextSibling;
            last.nextSibling = child;
        }
        return child;
    }

    public Token getFirstChild()
    {
        return firstChild;
    }

    public Token getNextSibling()
    {
        return nextSibling;
    }
}
