package macromedia.jdbc.sybase;

/**
 * Stand-in for DataDirect's Sybase JDBC driver, which no registry serves: see EmbeddedDriverStandIn.
 */
public class SybaseDriver extends macromedia.jdbc.EmbeddedDriverStandIn {

	public SybaseDriver() {
		super("jdbc:macromedia:sybase:");
	}
}
