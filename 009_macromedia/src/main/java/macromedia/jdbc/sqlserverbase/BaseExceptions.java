package macromedia.jdbc.sqlserverbase;

import java.io.IOException;
import java.sql.SQLException;

import macromedia.sqlserverutil.UtilException;

/**
 * The exception generator: builds the SQLExceptions the driver throws from
 * message ids of the catalogue (BaseMessages), chains them, and turns other
 * exceptions into SQLExceptions.
 */
public class BaseExceptions
{
    private BaseMessages messages;

    /**
     * For the reflective class creator, which calls init afterwards.
     */
    public BaseExceptions()
    {
    }

    /**
     * An exception generator for the given message languages (only English
     * messages exist).
     */
    public BaseExceptions(String messageLanguages)
    {
        init(messageLanguages);
    }

    /**
     * An exception generator over the given message catalogue.
     */
    public BaseExceptions(BaseMessages messages, boolean inServerSide)
    {
        init(messages, inServerSide);
    }

    public void init(String messageLanguages)
    {
        this.messages = new BaseMessages();
    }

    public void init(BaseMessages messages, boolean inServerSide)
    {
        this.messages = (messages != null) ? messages : new BaseMessages();
    }

    public BaseMessages getMessages()
    {
        return messages;
    }

    public SQLException getException(int id)
    {
        return getException(id, null, null);
    }

    public SQLException getException(int id, String[] args)
    {
        return getException(id, args, null);
    }

    public SQLException getException(int id, String sqlState)
    {
        return getException(id, null, sqlState);
    }

    /**
     * The exception for message id with its arguments; a null sqlState takes
     * the message's own state. The message id is the vendor code.
     */
    public SQLException getException(int id, String[] args, String sqlState)
    {
        return new SQLException(messages.getMessage(id, args, true),
            (sqlState != null) ? sqlState : messages.getSqlState(id), id);
    }

    public SQLException appendException(SQLException prior, int position, int id, String sqlState)
    {
        return appendException(prior, position, id, null, sqlState);
    }

    /**
     * Chains a new exception for message id to prior (which may be null):
     * position 0 puts the new one first with prior after it, otherwise the new
     * one goes at the end of prior's chain. Returns the head of the chain.
     */
    public SQLException appendException(SQLException prior, int position, int id,
        String[] args, String sqlState)
    {
        SQLException e = getException(id, args, sqlState);
        if (prior == null) {
            return e;
        }
        if (position == 0) {
            e.setNextException(prior);
            return e;
        }
        prior.setNextException(e);
        return prior;
    }

    public SQLException toSQLException(Exception e)
    {
        return toSQLException(e, null);
    }

    /**
     * The given exception as an SQLException: an SQLException stays as it is,
     * a UtilException keeps its text and id, an I/O failure means the link
     * to the server is broken (08S01), anything else is unexpected (6001).
     */
    public SQLException toSQLException(Exception e, String sqlState)
    {
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        SQLException sqle;
        if (e instanceof UtilException) {
            sqle = new SQLException(BaseMessages.PREFIX + e.getMessage(),
                (sqlState != null) ? sqlState : "HY000", ((UtilException) e).getId());
        }
        else {
            String[] args = {e.toString()};
            if (sqlState == null && e instanceof IOException) {
                sqlState = "08S01";
            }
            sqle = getException(6001, args, sqlState);
        }
        sqle.initCause(e);
        return sqle;
    }
}
