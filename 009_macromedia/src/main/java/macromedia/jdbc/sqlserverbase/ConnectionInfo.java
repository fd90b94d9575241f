package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The warnings collected on a connection, statement or result set: add puts
 * the warning for a message id at the end of the chain, lo hands the chain
 * out, clear empties it.
 */
public class ConnectionInfo
{
    private final BaseMessages messages;
    private SQLWarning head;

    public ConnectionInfo(BaseMessages messages)
    {
        this.messages = messages;
    }

    public void add(int id)
    {
        add(id, null);
    }

    public void add(int id, String[] args)
    {
        add(new SQLWarning(messages.getMessage(id, args, true), messages.getSqlState(id), id));
    }

    /** Adds a warning; another exception is added as a warning with its text, state and code. */
    public void add(SQLException e)
    {
        SQLWarning warning = (e instanceof SQLWarning) ? (SQLWarning) e
            : new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
        if (head == null) {
            head = warning;
        } else {
            head.setNextWarning(warning);
        }
    }

    /** The first warning of the chain, or null. */
    public SQLWarning lo()
    {
        return head;
    }

    public void clear()
    {
        head = null;
    }
}
