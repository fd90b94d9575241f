package coldfusion.sql;

/**
 * The server's data source settings.
 */
public class CFDataSource {

	/**
	 * ColdFusion's OEM key for the DataDirect drivers, from the setting coldfusion.sql.oemid;
	 * none is installed by default.
	 */
	public static String getOEMID() {
		return System.getProperty("coldfusion.sql.oemid");
	}
}
