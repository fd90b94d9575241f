package macromedia.jdbc.sqlserverbase;

/**
 * A token of SQL text: its kind and its text.
 */
public class SqlToken
{
    public int type;
    public String value;
}
