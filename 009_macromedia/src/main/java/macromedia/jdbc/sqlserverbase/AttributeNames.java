/*
 * Holds fixed string keys: connection, statement, result-set and SQL identifiers, the SQL text and
 * statement, cursor position, closed, result and success. The private constructor blocks
 * instances, so the constants are only read statically.
 */
package macromedia.jdbc.sqlserverbase;

public class AttributeNames
{
	public static final String CONN_ID = "connId";  //$NON-NLS-1$
	public static final String CURS_POSITION = "cursPosition";  //$NON-NLS-1$
	public static final String IS_CLOSED = "isClosed";  //$NON-NLS-1$
	public static final String RESULT = "result";  //$NON-NLS-1$
	public static final String RS_ID = "rsId";  //$NON-NLS-1$
	public static final String SQL = "sql";  //$NON-NLS-1$
	public static final String SQL_ID = "sqlId";  //$NON-NLS-1$
	public static final String STMT = "stmt";  //$NON-NLS-1$
	public static final String STMT_ID = "stmtId";  //$NON-NLS-1$
	public static final String SUCCESS = "success";  //$NON-NLS-1$
	
	private AttributeNames() {
		
	}
}
