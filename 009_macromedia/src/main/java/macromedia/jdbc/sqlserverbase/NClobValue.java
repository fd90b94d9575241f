/*
 * Adds the java.sql.NClob interface to ClobAdapter's behaviour; the constructor passes the
 * locator, connection and exceptions straight to the superclass.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.NClob;
import java.sql.SQLException;

public class NClobValue extends ClobAdapter implements NClob
{
	public static String footprint = "$Revision: #1 $";

	public NClobValue (LobLocator loc, BaseConnection cm,
                        BaseExceptions exceptions) throws SQLException
	{
		super(loc, cm, exceptions);
	}
}
