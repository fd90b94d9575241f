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

    public Token getFirstChild()
    {
        return firstChild;
    }

    public Token getNextSibling()
    {
        return nextSibling;
    }
}
