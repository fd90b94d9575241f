package macromedia.jdbc.sqlserverbase;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * The failure of a batch: the error that ended it and the update counts of
 * the statements run before (counts may be set once the batch is done).
 */
public class BatchException extends BatchUpdateException
{
    private static final long serialVersionUID = 1L;

    private int[] updateCounts;

    public BatchException(SQLException e, int[] updateCounts)
    {
        super(e.getMessage(), e.getSQLState(), e.getErrorCode(), updateCounts, e);
        this.updateCounts = updateCounts;
    }

    public void setUpdateCounts(int[] updateCounts)
    {
        this.updateCounts = updateCounts;
    }

    @Override
    public int[] getUpdateCounts()
    {
        return updateCounts;
    }
}
