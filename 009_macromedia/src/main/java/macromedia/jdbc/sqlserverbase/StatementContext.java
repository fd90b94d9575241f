package macromedia.jdbc.sqlserverbase;

import java.util.List;

/**
 * The state of one execution of a statement: the results the application
 * has not read yet.
 */
public class StatementContext
{
    public List<Object> pendingResults;
}
