package macromedia.jdbc.sequelink;

/**
 * Stand-in for DataDirect's SequeLink JDBC driver, which no registry serves: see EmbeddedDriverStandIn.
 */
public class SequeLinkDriver extends macromedia.jdbc.EmbeddedDriverStandIn {

	public SequeLinkDriver() {
		super("jdbc:sequelink:", com.merant.SlExtensionInterface.class);
	}
}
