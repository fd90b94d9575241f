package macromedia.jdbc.sqlserverbase;

import java.io.Reader;
import java.sql.SQLException;

/**
 * A character value given as a Reader, read into memory so it can be used as a Clob.
 */
public class CharacterStreamWrapper extends CharStorage
{
    public CharacterStreamWrapper(BaseExceptions exceptions, Reader reader) throws SQLException
    {
        super(2048, exceptions);
        appendReader(reader);
    }
}
