package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A result with no rows (a catalogue query that needs no SQL to know it is
 * empty).
 */
public class EmptyCachedResult extends CachedResult
{
    @Override
    public boolean fetchAtPosition(int position)
    {
        return false;
    }

    @Override
    public BaseData getData(int index, int dataType) throws SQLException
    {
        throw new BaseExceptions((String) null).getException(6004);
    }

    @Override
    public void close()
    {
    }
}
