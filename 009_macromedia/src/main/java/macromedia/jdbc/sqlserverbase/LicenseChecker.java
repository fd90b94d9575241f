package macromedia.jdbc.sqlserverbase;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.Date;

final public class LicenseChecker
{
	private static String footprint = "$Revision: #15 $";

	// default row limit for bulk load
	static final long defaultRowLimit = 10000;

	// properties file key of the bulk load row limit
	private static final String rowLimitKeyName = "BulkLoadRowLimit";
	
	/**
	 * Checks the driver's license. If no License class is found, the
	 * evaluation expiration and the application keys are checked instead.
	 *
	 * @return true if the driver could not be validated.
	 */
	public static boolean checkLicense(BaseConnection sc) throws SQLException
	{
		String className = sc.driverName;
		boolean expired = true;

		try {
			// Look up licensing class.
			BaseLicense license = (BaseLicense)
				Class.forName("macromedia.jdbc." +
					      className.toLowerCase() + "." +
					      className + "License").newInstance();

			// Check for valid cpu identifying string.
			sc.cpuLicensed = license.doCPUCheck();

			// See if we need to check for time limited evaluation.
			if (license.doLicenseTermCheck()) {

				// Check to see if the connection tells us
				// the evaluation expiration. If not, then we read
				// expiration from the properties file.
				long expiration=sc.implConnection.getEvaluationExpiration();
				if (expiration == -2) { // read from properties file
					expiration = readTermExpiration(sc, className);
				}
				// Check expiration date and throw exception if needed
				checkTermExpiration(sc, className, expiration);
			}
			expired = false;
		}
		catch (ClassNotFoundException cnfe) {
			/*
			 * No License class: check the evaluation expiration,
			 * or check for an application key.
			 */
			expired = verifyFallback(sc, className, expired);
		}
		catch (InstantiationException ie) {
			throw sc.exceptions.toSQLException(ie);
		}
		catch (IllegalAccessException iae) {
			throw sc.exceptions.toSQLException(iae);
		}
		return expired;
	}

	private static boolean verifyFallback(BaseConnection sc, String className, boolean expired) throws SQLException
	{
		int evalStatus = checkExpiration(className, sc);

		if (evalStatus == 0) { // not expired
			sc.evaluationLicensed = true;
			expired = false;
		} else if (evalStatus == 1) { // expired
			throw sc.exceptions.getException(6044);
		} else if (isClassKeyValid()) {
			sc.applicationKeyLicensed = true;
			expired = false;
		} else if (isModuleKeyValid()) {
			sc.applicationKeyLicensed = true;
			expired = false;
		} else if (isConnOptKeyValid(sc)) {
			sc.applicationKeyLicensed = true;
			expired = false;
		}
		return expired;
	}

	/**
	 * Unlock for writes and transactions if we have an application key.
	 *
	 * The key is looked up in the connectjdbc.properties file. If the key
	 * in the file has the prefix "sp:" or "connopt:", the same prefix is
	 * added to the given key before the keys are compared.
	 */
	static boolean unlock(String appKey)
	{
		//look up in properties file
		BasePropertiesFile props = new BasePropertiesFile();
		String appKeyInFile = props.getProperty(
			"connectjdbc.properties", "applicationKey");

		//not found
		if (appKeyInFile == null)
			return false;

		//the key in properties file has a prefix
		if (appKeyInFile.startsWith("sp:"))
		{
			//the key passed from outside gets the same prefix
			if (appKey != null)
				appKey = "sp:" + appKey;
		}
		else if (appKeyInFile.startsWith("connopt:"))
		{
			if (appKey != null)
				appKey = "connopt:" + appKey;
		}

		return appKeyInFile.equals(appKey);
	}

	/**
	 * Looks up keepAliveSQLKey value from the connectjdbc.properties file
	 * to determine whether or not keepAlive SQL should be enabled.
	 */
	static boolean isKeepAliveSqlEnabled()
	  {
	    BasePropertiesFile props = new BasePropertiesFile();
	    String keepAliveSqlKey = props.getProperty("connectjdbc.properties", "keepAliveSQLKey");
	    if (keepAliveSqlKey != null && keepAliveSqlKey.equals("1"))
	      return true;
	    return false;
	  }

	/**
	 * Cache of row limit for bulk load.
	 */
	private static long cachedRowLimit; // initially 0

	/**
	 * Returns the row limit for bulk load. A value of -1 means
	 * unlimited; the default limit is used if no valid limit is
	 * found in the properties file.
	 */
	public static long getBulkLoadRowLimit() {

		if (cachedRowLimit == 0)
			cachedRowLimit = loadBulkLoadRowLimit();

		return cachedRowLimit;
	}

	/**
	 * Determine if bulk load is unlimited. Checks for RowLimit = -1.
	 * 
	 * @return true if the bulk load row limit is unlimited
	 */
	public static boolean isBulkLoadUnlimited() {
		return (getBulkLoadRowLimit() == -1);
	}
	
	/**
	 * Checks for bulk load row limit in the connectjdbc.properties file
	 * and if not found, returns the default limit.
	 * 
	 * @return Limit on number of rows loadable in bulk load.
	 */
	private static long loadBulkLoadRowLimit() { 
		long limit = defaultRowLimit;

		StringCipher cipher = new StringCipher();
		cipher.encrypt(Long.toString(Integer.MAX_VALUE));
		cipher.encrypt(Long.toString(-1));
		cipher.encrypt(Long.toString(0));

		// Encrypt the bulk load row limit property
		String rowLimitKey = cipher.encrypt(rowLimitKeyName);
		if (rowLimitKey == null) {
			return limit;
		}
	
		BasePropertiesFile properties = new BasePropertiesFile();
		String rowLimit = null;
		String filename = "connectjdbc.properties";
		try {
			rowLimit = properties.getProperty(filename, rowLimitKey);
		} catch (Exception e) {
			return limit;
		}

		if (rowLimit == null) {
			return limit;
		}

		// The stored value is encrypted.
		String value = cipher.decrypt(rowLimit);
		if (value == null) {
			return limit;
		}
		else {
			try {
				limit = Long.parseLong(value);
			}
			catch (Exception e) {
				return limit;
			}
		}
		return limit;
	}

	/**
	 * Find the expiration date or determine that we're past due date
	 * based on values from a property file.
	 */
	private static int checkExpiration(String className, BaseConnection sc) 
	{
		Date expirationDate = null;
		int retVal = 0;

		/* 
		 * Try the connection to get evaluation expiration date, if connection
		 * does not have one then read from connectjdbc.properties. The
		 * connection returns -2L if it is to be read from
		 * connectjdbc.properties.
		 */
		long dateMillis=sc.implConnection.getEvaluationExpiration();
		if (dateMillis == -2L) {
			String filename = "connectjdbc.properties";
			String key = className.toLowerCase() + ".eval.expiration";
			BasePropertiesFile properties = new BasePropertiesFile();
			String expirationString = properties.getProperty(filename, key);
			if (expirationString != null) {
				expirationDate = 
					new Date(Long.parseLong(expirationString));
			} else {
				retVal = 2;
			}
		} else {
			expirationDate = new Date(dateMillis);
		}

		if (expirationDate != null) {
			Date today = new Date();
			if (today.after(expirationDate)) {
				retVal = 1;
            }
        }
		return retVal;
	}

	/**
	 * Check of application key prefixed by "class:".
	 * 
	 * @return true if class key is valid.
	 */
	private static boolean isClassKeyValid() {

		// look up in connectjdbc.properties file
		BasePropertiesFile props = new BasePropertiesFile();
		String appKeyInFile = props.getProperty(
			"connectjdbc.properties", "applicationKey");

		// not found
		if (appKeyInFile == null)
		    return false;

		if (appKeyInFile.regionMatches(true, 0, "class:", 0, 6)) {
			// The class named as the application key must be loadable
			// to unlock the driver.
			String className = appKeyInFile.substring(6,appKeyInFile.length());
			try	{
				if (Class.forName(className) == null)
				{
					return false;
				}
			}
			catch (ClassNotFoundException e) {
				// fall back to the thread's context class loader
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				try {
					loader.loadClass(className);
				}
				catch (ClassNotFoundException ee)
				{
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	protected static String moduleStatus = null;

	/**
	 * Checks the "sp:" application key against the module status.
	 * 
	 * @return true if module key is valid.
	 */
	protected static boolean isModuleKeyValid() {

		Boolean success = new Boolean(false);

		// Check for properties file key.
		BasePropertiesFile props = new BasePropertiesFile();
		final String appKeyInFile = props.getProperty(
			"connectjdbc.properties", "applicationKey");

		if (appKeyInFile != null && appKeyInFile.regionMatches(true,
				0, "sp:", 0, 3)) {

			PrivilegedAction code = new PrivilegedAction() {
				@Override
				public Object run() {

					if (moduleStatus != null) {
						if (("sp:" + moduleStatus).equals(appKeyInFile)) {
							return new Boolean(true);
						}
					} else {
						// We call getProperty directly to ensure that we
						// check for changes to the module.core.status property.
						String status = System.getProperty("module.core.status");
						if (status != null && status.length() > 0) {
							moduleStatus = status;
							// Mark the module as running.
							System.setProperty("module.core.status", "running");
							return new Boolean(isModuleKeyValid());
						}
					}
					return new Boolean(false);
				}
			};

			try {
				success = (Boolean)AccessController.doPrivileged(code);
			}
			catch (Throwable t) {
				success = new Boolean(false);
			}
		}
		return success.booleanValue();
	}

	/**
	 * ConnectionOption application key check takes the key included
	 * in the connection properties and ensures that "connopt:" + value
	 * matches the key in the connectjdbc.properties file.
	 */
	protected static boolean isConnOptKeyValid(BaseConnection sc) {
		String propValue = sc.connectionProperties.get("applicationKey");

		// The value must take the form 'xyz', so it needs at least
		// 3 characters.
		if (propValue != null && propValue.length() >= 3) {
			if (propValue.charAt(0) != '\'' || propValue.charAt(propValue.length()-1) != '\'') {
				return false;
				// invalid entry
			}
						
			String key = propValue.substring(1, propValue.length()-1);
			// get rid of open and close quotes
			
			// look up in connectjdbc.properties file.
			BasePropertiesFile props = new BasePropertiesFile();
			String appKeyInFile = props.getProperty("connectjdbc.properties", "applicationKey");

			return ("connopt:"+key).equals(appKeyInFile);
		} else {
			return false;
		}
	}

	/**
	 * Reads the encrypted term expiration for the driver from the
	 * properties file.
	 */
	private static long readTermExpiration(BaseConnection sc, String className)
		throws SQLException
	{
		long epoch = -1;
		String filename = "connectjdbc.properties";
		String key = className.toLowerCase() + ".term.expiration";
		BasePropertiesFile properties = new BasePropertiesFile();

		if (!properties.exists(filename)) {
			throw sc.exceptions.getException(6199);
		}
		StringCipher cipher = new StringCipher();
		String encryptedKey = cipher.encrypt(key);
		String expirationString = null;
		try {
			expirationString = properties.getProperty(filename, encryptedKey);
		}
		catch (Exception e) {
			throw sc.exceptions.getException(6199);
		}
		if (expirationString == null) {
			throw sc.exceptions.getException(6199);
		}
		expirationString = cipher.decrypt(expirationString);
		try {
			epoch = Long.parseLong(expirationString);
		}
		catch (Exception e) {
			throw sc.exceptions.getException(6199);
		}
		return epoch;
	}

	private static void checkTermExpiration(BaseConnection sc, String className, long dateEpoch)
		throws SQLException
	{
		if (dateEpoch != 0) {
			Date expirationDate = new Date(dateEpoch);
			Date today = new Date();
			if (today.after(expirationDate))
				throw sc.exceptions.getException(6197);
            sc.termExpiration = dateEpoch;
            sc.termLicensed = true;
		}
	}
}
