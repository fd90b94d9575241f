package macromedia.jdbc.db2;

/**
 * Stand-in for DataDirect's DB2 JDBC driver, which no registry serves: see EmbeddedDriverStandIn.
 */
public class DB2Driver extends macromedia.jdbc.EmbeddedDriverStandIn {

	public DB2Driver() {
		super("jdbc:macromedia:db2:");
	}
}
