/*
 * Answers JDBC database metadata questions for one connection, taking scalar facts from a
 * DatabaseMetaDataCache and turning catalog requests into result sets. Nearly every public method
 * first locks the connection object and runs checkOpen; scalar getters then ask the cache to
 * initialize their numbered entry only while the matching field is still null. Most catalog
 * methods follow one path: they pack their arguments into a ParameterSet, choose an ordering,
 * build column descriptors from the static ColumnSpec tables, and pass a cached result, an SQL
 * string or an empty result to executeMetaDataQuery on a fresh statement. One request index ties
 * the column list, the cache lookup, the SQL lookup and the query call together, so all four must
 * agree. Driver version numbers come instead from properties files read by readIntProperty.
 */
package macromedia.jdbc.sqlserverbase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.Enumeration;

import macromedia.jdbc.extensions.ExtDatabaseMetaData;
import macromedia.sqlserverutil.PropertiesResource;

/**
 * Must be set up through init, directly or through the two-argument constructor, before any method
 * runs; until then connection is null and every synchronized block fails with a
 * NullPointerException.
 */
public class BaseDatabaseMetaData implements ExtDatabaseMetaData, DatabaseMetaData {
    private static String footprint = "$Revision: #6 $";

    /**
     * The connection being described, and also the monitor that every synchronized method locks;
     * checkOpen sets it to null once the connection is found closed.
     */
    protected BaseConnection connection;
    /**
     * Holds the lazily filled scalar answers and supplies catalog SQL, cached results, table types
     * and type info; its boxed fields stay null until their entry is initialized.
     */
    protected DatabaseMetaDataCache metaData;
    /**
     * Taken from the connection in init; every SQLException raised in this class, except the one
     * in unwrap, is built by it from a message number.
     */
    protected BaseExceptions exceptions;

    // Most values are loaded lazily: when a cached value is still null,
    // the metadata cache is asked to initialize the entry with the given index.

    /**
     Default constructor; call <code>init</code> before using this object.
     */
    public BaseDatabaseMetaData() {
    }

    /**
     Class constructor for internal use.
     @param conn the connection which is creating this MetaData
     @param metadata the connection metadata used by this database meta data
     @exception SQLException
     */
    public BaseDatabaseMetaData(BaseConnection conn, DatabaseMetaDataCache metadata) throws SQLException {
        // Initialize this MetaData
        init(conn, metadata);
    }

    /**
     Initialize this object for use, store a reference to the connection
     and to the connection metadata.
     */
    public void init(BaseConnection conn, DatabaseMetaDataCache metadata) throws SQLException {
        // exceptions is read from conn before anything else, so a null conn fails here with a
        // NullPointerException and leaves all three fields unset.
        this.exceptions = conn.exceptions;
        this.connection = conn;
        // The cache object is kept as passed; later lazy initialization writes into it, so every
        // caller holding the same cache sees the filled fields.
        this.metaData = metadata;
    }

    /**
     Check that connection is open, throw an exception if it isn't.
     @exception SQLException if connection is closed
     */
    private void checkOpen() throws SQLException {
        // A missing impl connection or a connection state of 1 counts as closed, and the field is
        // cleared before the error below is raised. Callers already hold the monitor of the old
        // connection object, so clearing the field does not release that lock.
        if (connection != null)
            if (((connection.implConnection == null) || (connection.implConnection.connectionState == 1)))
                connection = null;

        // Next, check to see whether connection is alive.
        if (connection == null)
            throw exceptions.getException(6009);
    }

    /**
     * Lazy pattern shared by most scalar getters: lock the connection, check it is open, call
     * initializeNonResultSetMetaData with this getter's entry number (1 here) only while the field
     * is null, then unbox. If the initializer leaves the field null, booleanValue throws a
     * NullPointerException instead of returning a default.
     */
    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        // Because the connection object is the lock, two threads using this metadata object never
        // run the lazy fill of the same field at the same time.
        synchronized (connection) {
            checkOpen();
            if (metaData.allProceduresAreCallable == null)
                metaData.initializeNonResultSetMetaData(1);

            return metaData.allProceduresAreCallable.booleanValue();
        }
    }

    /**
     * Same lazy read as allProceduresAreCallable, with entry 2 filling allTablesAreSelectable
     * before it is unboxed.
     */
    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.allTablesAreSelectable == null)
                metaData.initializeNonResultSetMetaData(2);

            return metaData.allTablesAreSelectable.booleanValue();
        }
    }

    /**
     Returns the URL for this database. User names, passwords, the server
     name, the port number and the application key are left out of the
     property list.

     @return <code>String</code> which is the URL for this database
     */
    @Override
    public String getURL() throws SQLException {
        // Takes the lock and checks the connection, then assembles the URL from the connection's
        // driver name and property list rather than from the cache.
        synchronized (connection) {
            checkOpen();

            String url;
            url = "jdbc:macromedia_direct:" + connection.driverName.toLowerCase() + ":";

            String servername = connection.connectionProperties.get("serverName");
            // The host part appears only for a non-empty serverName, and the port is checked only
            // inside that branch, so a port number without a server name adds nothing here.
            if (servername != null && servername.length() > 0) {
                url += "//" + servername;
                String portNumber = connection.connectionProperties.get("portNumber");
                if (portNumber != null && portNumber.length() > 0) {
                    url += ":" + portNumber;
                }
            }

            // Every property name is visited in the order the enumeration yields, and the checks
            // below use equals, so only these exact uppercase spellings are filtered out.
            Enumeration e = connection.connectionProperties.propertyNames();
            String key = null, val = null;
            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                // User names, passwords, new password, server, port, application key and proxy
                // credentials never reach the URL; any other key is appended, and a null value is
                // appended as the text null.
                if (!(key.equals("USER")) && !(key.equals("NEWPASSWORD")) && !(key.equals("PASSWORD")) && !(key.equals("SERVERNAME")) &&
                        !(key.equals("PORTNUMBER")) && !(key.equals("APPLICATIONKEY")) && !(key.equals("PROXYUSER")) &&
                        !(key.equals("PROXYPASSWORD"))) {
                    val = connection.connectionProperties.get(key);

                    // SPYATTRIBUTES is dropped only when its value starts with the generic-log
                    // prefix; any other value for it is appended like a normal property.
                    if (key.equals("SPYATTRIBUTES")) {
                        if (val != null && val.startsWith("(log=(generic)")) {
                            continue;
                        }
                    }
                    // Each kept property adds ";KEY=value"; for example, key LOGINTIMEOUT with
                    // value 30 adds ";LOGINTIMEOUT=30" after the host part.
                    url += ";" + key + "=" + val;
                }
            }

            return url;
        }
    }

    /**
     * Unlike the lazy getters, the user name comes from a cache method on every call, with no null
     * test or initializer entry here.
     */
    @Override
    public String getUserName() throws SQLException {
        synchronized (connection) {
            checkOpen();
            return metaData.getUserName();
        }
    }

    /**
     * Entry 3 fills the read-only flag; supportsBatchUpdates reports the negation of this value,
     * so a change here changes both answers.
     */
    @Override
    public boolean isReadOnly() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.isReadOnly == null)
                metaData.initializeNonResultSetMetaData(3);

            return metaData.isReadOnly.booleanValue();
        }
    }

    /**
     * Entry 4 fills nullsAreSortedHigh; the four null-sort getters use separate fields and entries
     * 4 through 7, so each is filled independently of the others.
     */
    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.nullsAreSortedHigh == null)
                metaData.initializeNonResultSetMetaData(4);

            return metaData.nullsAreSortedHigh.booleanValue();
        }
    }

    /**
     * Entry 5 fills nullsAreSortedLow; if the initializer leaves it unset, the unboxing throws a
     * NullPointerException.
     */
    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.nullsAreSortedLow == null)
                metaData.initializeNonResultSetMetaData(5);

            return metaData.nullsAreSortedLow.booleanValue();
        }
    }

    /**
     * Entry 6 fills nullsAreSortedAtStart on first use; later calls return the stored Boolean
     * without calling the initializer again.
     */
    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.nullsAreSortedAtStart == null)
                metaData.initializeNonResultSetMetaData(6);

            return metaData.nullsAreSortedAtStart.booleanValue();
        }
    }

    /**
     * Entry 7 fills nullsAreSortedAtEnd; like every lazy getter, it raises the closed-connection
     * error from checkOpen before touching the cache.
     */
    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.nullsAreSortedAtEnd == null)
                metaData.initializeNonResultSetMetaData(7);

            return metaData.nullsAreSortedAtEnd.booleanValue();
        }
    }

    /**
     * String getters differ from the Boolean ones: if entry 8 leaves databaseProductName null,
     * that null is returned as is, and because the test repeats on each call the initializer runs
     * again next time.
     */
    @Override
    public String getDatabaseProductName() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.databaseProductName == null)
                metaData.initializeNonResultSetMetaData(8);

            return metaData.databaseProductName;
        }
    }

    /**
     * Entry 9 fills databaseProductVersion; a null left by the initializer is returned unchanged
     * and retried on the next call.
     */
    @Override
    public String getDatabaseProductVersion() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.databaseProductVersion == null)
                metaData.initializeNonResultSetMetaData(9);

            return metaData.databaseProductVersion;
        }
    }

    /**
     * Read straight from the connection, not the cache; the same name, lowercased, starts the
     * driver part of getURL and picks the properties file in readIntProperty.
     */
    @Override
    public String getDriverName() throws SQLException {
        synchronized (connection) {
            checkOpen();
            return connection.driverName;
        }
    }

    /**
     * Takes no lock and runs no open check; the answer comes entirely from the connection's own
     * getDriverVersion.
     */
    @Override
    public String getDriverVersion() throws SQLException {
        return connection.getDriverVersion();
    }

    /**
     * Reads driverMajorVersion from the properties files without a lock or open check; the result
     * is -1 when the value cannot be read, because readIntProperty absorbs every exception.
     */
    @Override
    public int getDriverMajorVersion() {
        return readIntProperty("driverMajorVersion", connection);
    }

    /**
     * Same lookup as getDriverMajorVersion for the key driverMinorVersion, again -1 on any
     * failure.
     */
    @Override
    public int getDriverMinorVersion() {
        return readIntProperty("driverMinorVersion", connection);
    }

    /**
     Returns the Service Pack number for this JDBC driver.

     @return <code>int</code> which is the Service Pack number
     for this JDBC driver
     */
    int getServicePackNumber() {
        // Package-private; uses the same two-file lookup for the key servicePackNumber, with -1 on
        // any failure.
        return readIntProperty("servicePackNumber", connection);
    }

    /**
     Reads an integer property from the driver specific properties file,
     falling back to base.properties. Returns -1 if the value can't be read.
     */
    static int readIntProperty(String prop, Object obj) {
        // Reads from a file named after the lowercased driver name plus ".properties", found
        // through PropertiesResource relative to the driver's class or to the impl connection's
        // class. If that file lacks the key, base.properties next to this class is tried. For
        // example, a driver named "Foo" and the key driverMajorVersion read foo.properties first.
        try {
            PropertiesResource propertyReader;
            String propertyValue;
            // A BaseDriver supplies its name through ConnectionFactory; anything else is treated
            // as a BaseConnection in the other branch.
            if (obj instanceof BaseDriver) {
                String driverName =
                        ConnectionFactory.extractDriverName((BaseDriver) obj).toLowerCase();
                propertyReader =
                        new PropertiesResource(obj.getClass(),
                                driverName + ".properties");
                propertyValue = propertyReader.getAsProperties().getProperty(prop, "");
            } else {
                // Any object that is not a BaseDriver is cast here; a null, or an object of
                // another type, throws inside the try and ends as -1.
                String driverName =
                        ((BaseConnection) obj).driverName.toLowerCase();
                propertyReader =
                        new PropertiesResource(((BaseConnection) obj).implConnection.getClass(),
                                driverName + ".properties");
                propertyValue = propertyReader.getAsProperties().getProperty(prop, "");
            }
            // getProperty is given an empty-string default, so a missing key gives an empty string
            // rather than null, and that empty string is what sends the lookup on to
            // base.properties.
            if (propertyValue.length() == 0) {
                propertyReader =
                        new PropertiesResource(Class.forName("macromedia.jdbc.sqlserverbase.BaseDatabaseMetaData"), "base.properties");
                propertyValue = propertyReader.getAsProperties().getProperty(prop, "");
            }
            // A value that is still empty, or is not a plain decimal integer, makes parseInt throw
            // and the catch returns -1; for example "3" gives 3, while "" or " 3" give -1.
            return Integer.parseInt(propertyValue);
        } catch (Exception e) {
            // Every failure, including a missing resource or a failed class lookup, yields -1, so
            // a stored -1 cannot be told apart from an error.
            return -1;
        }
    }

    /**
     * Entry 10 fills usesLocalFiles before it is unboxed; a null left behind throws a
     * NullPointerException.
     */
    @Override
    public boolean usesLocalFiles() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.usesLocalFiles == null)
                metaData.initializeNonResultSetMetaData(10);

            return metaData.usesLocalFiles.booleanValue();
        }
    }

    /**
     * Entry 11 fills usesLocalFilePerTable, which is a separate field from usesLocalFiles and
     * filled on its own.
     */
    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.usesLocalFilePerTable == null)
                metaData.initializeNonResultSetMetaData(11);

            return metaData.usesLocalFilePerTable.booleanValue();
        }
    }

    /**
     * Entry 12 fills supportsMixedCaseIdentifiers; the eight identifier-case getters use entries
     * 12 through 19, the unquoted forms first and then the quoted ones.
     */
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsMixedCaseIdentifiers == null)
                metaData.initializeNonResultSetMetaData(12);

            return metaData.supportsMixedCaseIdentifiers.booleanValue();
        }
    }

    /**
     * Entry 13 fills storesUpperCaseIdentifiers, read from the cached Boolean after the first
     * call.
     */
    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.storesUpperCaseIdentifiers == null)
                metaData.initializeNonResultSetMetaData(13);

            return metaData.storesUpperCaseIdentifiers.booleanValue();
        }
    }

    /**
     * Entry 14 fills storesLowerCaseIdentifiers; a null left by the initializer makes booleanValue
     * throw.
     */
    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.storesLowerCaseIdentifiers == null)
                metaData.initializeNonResultSetMetaData(14);

            return metaData.storesLowerCaseIdentifiers.booleanValue();
        }
    }

    /**
     * Entry 15 fills storesMixedCaseIdentifiers on first use and is read directly afterwards.
     */
    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.storesMixedCaseIdentifiers == null)
                metaData.initializeNonResultSetMetaData(15);

            return metaData.storesMixedCaseIdentifiers.booleanValue();
        }
    }

    /**
     * Entry 16 starts the quoted-identifier group and fills supportsMixedCaseQuotedIdentifiers.
     */
    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsMixedCaseQuotedIdentifiers == null)
                metaData.initializeNonResultSetMetaData(16);

            return metaData.supportsMixedCaseQuotedIdentifiers.booleanValue();
        }
    }

    /**
     * Entry 17 fills storesUpperCaseQuotedIdentifiers before it is unboxed.
     */
    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.storesUpperCaseQuotedIdentifiers == null)
                metaData.initializeNonResultSetMetaData(17);

            return metaData.storesUpperCaseQuotedIdentifiers.booleanValue();
        }
    }

    /**
     * Entry 18 fills storesLowerCaseQuotedIdentifiers, guarded by the same null test as the other
     * lazy fields.
     */
    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.storesLowerCaseQuotedIdentifiers == null)
                metaData.initializeNonResultSetMetaData(18);

            return metaData.storesLowerCaseQuotedIdentifiers.booleanValue();
        }
    }

    /**
     * Entry 19 fills storesMixedCaseQuotedIdentifiers and closes the identifier-case group.
     */
    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.storesMixedCaseQuotedIdentifiers == null)
                metaData.initializeNonResultSetMetaData(19);

            return metaData.storesMixedCaseQuotedIdentifiers.booleanValue();
        }
    }

    /**
     * Entry 20 fills the identifier quote string; strings are not unboxed, so a null left by the
     * initializer reaches the caller and the fill is retried on the next call.
     */
    @Override
    public String getIdentifierQuoteString() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.identifierQuoteString == null)
                metaData.initializeNonResultSetMetaData(20);

            return metaData.identifierQuoteString;
        }
    }

    /**
     * Entry 21 fills the keyword list; as with the other string fields, a null is passed through
     * rather than turned into an error.
     */
    @Override
    public String getSQLKeywords() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.sqlKeywords == null)
                metaData.initializeNonResultSetMetaData(21);

            return metaData.sqlKeywords;
        }
    }

    /**
     * Entry 22 fills numericFunctions, returned exactly as cached.
     */
    @Override
    public String getNumericFunctions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.numericFunctions == null)
                metaData.initializeNonResultSetMetaData(22);

            return metaData.numericFunctions;
        }
    }

    /**
     * Entry 23 fills stringFunctions, returned exactly as cached with no trimming or reformatting
     * here.
     */
    @Override
    public String getStringFunctions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.stringFunctions == null)
                metaData.initializeNonResultSetMetaData(23);

            return metaData.stringFunctions;
        }
    }

    /**
     * Entry 24 fills systemFunctions; like the other function lists it is read from the cache, not
     * computed in this class.
     */
    @Override
    public String getSystemFunctions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.systemFunctions == null)
                metaData.initializeNonResultSetMetaData(24);

            return metaData.systemFunctions;
        }
    }

    /**
     * Entry 25 fills timeDateFunctions, returned exactly as cached.
     */
    @Override
    public String getTimeDateFunctions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.timeDateFunctions == null)
                metaData.initializeNonResultSetMetaData(25);

            return metaData.timeDateFunctions;
        }
    }

    /**
     * Entry 26 fills the search-string escape, which under the JDBC contract is the text used to
     * escape '_' and '%' in pattern arguments such as the schema and name patterns passed below.
     */
    @Override
    public String getSearchStringEscape() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.searchStringEscape == null)
                metaData.initializeNonResultSetMetaData(26);

            return metaData.searchStringEscape;
        }
    }

    /**
     * Entry 27 fills extraNameCharacters; a null is passed through to the caller.
     */
    @Override
    public String getExtraNameCharacters() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.extraNameCharacters == null)
                metaData.initializeNonResultSetMetaData(27);

            return metaData.extraNameCharacters;
        }
    }

    /**
     * Entry 28 fills supportsAlterTableWithAddColumn; the add and drop questions use entries 28
     * and 29 and are filled independently.
     */
    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsAlterTableWithAddColumn == null)
                metaData.initializeNonResultSetMetaData(28);

            return metaData.supportsAlterTableWithAddColumn.booleanValue();
        }
    }

    /**
     * Entry 29 fills supportsAlterTableWithDropColumn before it is unboxed.
     */
    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsAlterTableWithDropColumn == null)
                metaData.initializeNonResultSetMetaData(29);

            return metaData.supportsAlterTableWithDropColumn.booleanValue();
        }
    }

    /**
     * Entry 30 fills supportsColumnAliasing from the cache.
     */
    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsColumnAliasing == null)
                metaData.initializeNonResultSetMetaData(30);

            return metaData.supportsColumnAliasing.booleanValue();
        }
    }

    /**
     * Entry 31 fills nullPlusNonNullIsNull, answered from the cache alone.
     */
    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.nullPlusNonNullIsNull == null)
                metaData.initializeNonResultSetMetaData(31);

            return metaData.nullPlusNonNullIsNull.booleanValue();
        }
    }

    /**
     * Entry 32 answers the general conversion question; the two-argument overload below does not
     * read this field.
     */
    @Override
    public boolean supportsConvert() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsConvert == null)
                metaData.initializeNonResultSetMetaData(32);

            return metaData.supportsConvert.booleanValue();
        }
    }

    /**
     * Pairwise conversion has no cached field in this class; each call passes both type codes to
     * the cache's supportsConvert while holding the lock.
     */
    @Override
    public boolean supportsConvert(int fromType, int toType)
            throws SQLException {
        synchronized (connection) {
            checkOpen();
            return metaData.supportsConvert(fromType, toType);
        }
    }

    /**
     * Entry 33 fills supportsTableCorrelationNames; the different-names variant below uses entry
     * 34 and its own field.
     */
    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsTableCorrelationNames == null)
                metaData.initializeNonResultSetMetaData(33);

            return metaData.supportsTableCorrelationNames.booleanValue();
        }
    }

    /**
     * Entry 34 fills supportsDifferentTableCorrelationNames.
     */
    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsDifferentTableCorrelationNames == null)
                metaData.initializeNonResultSetMetaData(34);

            return metaData.supportsDifferentTableCorrelationNames.booleanValue();
        }
    }

    /**
     * Entry 35 fills supportsExpressionsInOrderBy.
     */
    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsExpressionsInOrderBy == null)
                metaData.initializeNonResultSetMetaData(35);

            return metaData.supportsExpressionsInOrderBy.booleanValue();
        }
    }

    /**
     * Entry 36 fills supportsOrderByUnrelated.
     */
    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsOrderByUnrelated == null)
                metaData.initializeNonResultSetMetaData(36);

            return metaData.supportsOrderByUnrelated.booleanValue();
        }
    }

    /**
     * Entry 37 fills supportsGroupBy; the three GROUP BY getters use entries 37 to 39, and none of
     * them is derived from another.
     */
    @Override
    public boolean supportsGroupBy() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsGroupBy == null)
                metaData.initializeNonResultSetMetaData(37);

            return metaData.supportsGroupBy.booleanValue();
        }
    }

    /**
     * Entry 38 fills supportsGroupByUnrelated.
     */
    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsGroupByUnrelated == null)
                metaData.initializeNonResultSetMetaData(38);

            return metaData.supportsGroupByUnrelated.booleanValue();
        }
    }

    /**
     * Entry 39 fills supportsGroupByBeyondSelect.
     */
    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsGroupByBeyondSelect == null)
                metaData.initializeNonResultSetMetaData(39);

            return metaData.supportsGroupByBeyondSelect.booleanValue();
        }
    }

    /**
     * Entry 40 fills supportsLikeEscapeClause.
     */
    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsLikeEscapeClause == null)
                metaData.initializeNonResultSetMetaData(40);

            return metaData.supportsLikeEscapeClause.booleanValue();
        }
    }

    /**
     * Entry 41 fills supportsMultipleResultSets; supportsMultipleOpenResults further down is a
     * different field with its own default of false.
     */
    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsMultipleResultSets == null)
                metaData.initializeNonResultSetMetaData(41);

            return metaData.supportsMultipleResultSets.booleanValue();
        }
    }

    /**
     * Entry 42 fills supportsMultipleTransactions.
     */
    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsMultipleTransactions == null)
                metaData.initializeNonResultSetMetaData(42);

            return metaData.supportsMultipleTransactions.booleanValue();
        }
    }

    /**
     * Entry 43 fills supportsNonNullableColumns.
     */
    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsNonNullableColumns == null)
                metaData.initializeNonResultSetMetaData(43);

            return metaData.supportsNonNullableColumns.booleanValue();
        }
    }

    /**
     * Entry 44 fills supportsMinimumSQLGrammar; entries 44 to 46 cover the three grammar levels,
     * each stored separately.
     */
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsMinimumSQLGrammar == null)
                metaData.initializeNonResultSetMetaData(44);

            return metaData.supportsMinimumSQLGrammar.booleanValue();
        }
    }

    /**
     * Entry 45 fills supportsCoreSQLGrammar.
     */
    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsCoreSQLGrammar == null)
                metaData.initializeNonResultSetMetaData(45);

            return metaData.supportsCoreSQLGrammar.booleanValue();
        }
    }

    /**
     * Entry 46 fills supportsExtendedSQLGrammar.
     */
    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsExtendedSQLGrammar == null)
                metaData.initializeNonResultSetMetaData(46);

            return metaData.supportsExtendedSQLGrammar.booleanValue();
        }
    }

    /**
     * Entry 47 fills supportsANSI92EntryLevelSQL; entries 47 to 49 cover the three ANSI92 levels,
     * and no level is derived from another.
     */
    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsANSI92EntryLevelSQL == null)
                metaData.initializeNonResultSetMetaData(47);

            return metaData.supportsANSI92EntryLevelSQL.booleanValue();
        }
    }

    /**
     * Entry 48 fills supportsANSI92IntermediateSQL.
     */
    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsANSI92IntermediateSQL == null)
                metaData.initializeNonResultSetMetaData(48);

            return metaData.supportsANSI92IntermediateSQL.booleanValue();
        }
    }

    /**
     * Entry 49 fills supportsANSI92FullSQL.
     */
    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsANSI92FullSQL == null)
                metaData.initializeNonResultSetMetaData(49);

            return metaData.supportsANSI92FullSQL.booleanValue();
        }
    }

    /**
     * Entry 50 fills supportsIntegrityEnhancementFacility.
     */
    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsIntegrityEnhancementFacility == null)
                metaData.initializeNonResultSetMetaData(50);

            return metaData.supportsIntegrityEnhancementFacility.booleanValue();
        }
    }

    /**
     * Entry 51 fills supportsOuterJoins; full and limited outer joins use entries 52 and 53.
     */
    @Override
    public boolean supportsOuterJoins() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsOuterJoins == null)
                metaData.initializeNonResultSetMetaData(51);

            return metaData.supportsOuterJoins.booleanValue();
        }
    }

    /**
     * Entry 52 fills supportsFullOuterJoins.
     */
    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsFullOuterJoins == null)
                metaData.initializeNonResultSetMetaData(52);

            return metaData.supportsFullOuterJoins.booleanValue();
        }
    }

    /**
     * Entry 53 fills supportsLimitedOuterJoins.
     */
    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsLimitedOuterJoins == null)
                metaData.initializeNonResultSetMetaData(53);

            return metaData.supportsLimitedOuterJoins.booleanValue();
        }
    }

    /**
     * Entry 54 fills the schema term; as a string it may come back null and is then retried on the
     * next call.
     */
    @Override
    public String getSchemaTerm() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.schemaTerm == null)
                metaData.initializeNonResultSetMetaData(54);

            return metaData.schemaTerm;
        }
    }

    /**
     * Entry 55 fills the procedure term, returned as cached.
     */
    @Override
    public String getProcedureTerm() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.procedureTerm == null)
                metaData.initializeNonResultSetMetaData(55);

            return metaData.procedureTerm;
        }
    }

    /**
     * Entry 56 fills the catalog term, returned as cached.
     */
    @Override
    public String getCatalogTerm() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.catalogTerm == null)
                metaData.initializeNonResultSetMetaData(56);

            return metaData.catalogTerm;
        }
    }

    /**
     * Entry 57 fills catalogAtStart; the getter's name carries an is-prefix but the cache field
     * does not.
     */
    @Override
    public boolean isCatalogAtStart() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.catalogAtStart == null)
                metaData.initializeNonResultSetMetaData(57);

            return metaData.catalogAtStart.booleanValue();
        }
    }

    /**
     * Entry 58 fills the catalog separator string, passed through even when null.
     */
    @Override
    public String getCatalogSeparator() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.catalogSeparator == null)
                metaData.initializeNonResultSetMetaData(58);

            return metaData.catalogSeparator;
        }
    }

    /**
     * Entry 59 fills supportsSchemasInDataManipulation; the five schema-usage getters use entries
     * 59 to 63.
     */
    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsSchemasInDataManipulation == null)
                metaData.initializeNonResultSetMetaData(59);

            return metaData.supportsSchemasInDataManipulation.booleanValue();
        }
    }

    /**
     * Entry 60 fills supportsSchemasInProcedureCalls.
     */
    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsSchemasInProcedureCalls == null)
                metaData.initializeNonResultSetMetaData(60);

            return metaData.supportsSchemasInProcedureCalls.booleanValue();
        }
    }

    /**
     * Entry 61 fills supportsSchemasInTableDefinitions.
     */
    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsSchemasInTableDefinitions == null)
                metaData.initializeNonResultSetMetaData(61);

            return metaData.supportsSchemasInTableDefinitions.booleanValue();
        }
    }

    /**
     * Entry 62 fills supportsSchemasInIndexDefinitions.
     */
    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsSchemasInIndexDefinitions == null)
                metaData.initializeNonResultSetMetaData(62);

            return metaData.supportsSchemasInIndexDefinitions.booleanValue();
        }
    }

    /**
     * Entry 63 fills supportsSchemasInPrivilegeDefinitions.
     */
    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsSchemasInPrivilegeDefinitions == null)
                metaData.initializeNonResultSetMetaData(63);

            return metaData.supportsSchemasInPrivilegeDefinitions.booleanValue();
        }
    }

    /**
     * Entry 64 fills supportsCatalogsInDataManipulation; the catalog-usage group mirrors the
     * schema group with entries 64 to 68.
     */
    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsCatalogsInDataManipulation == null)
                metaData.initializeNonResultSetMetaData(64);

            return metaData.supportsCatalogsInDataManipulation.booleanValue();
        }
    }

    /**
     * Entry 65 fills supportsCatalogsInProcedureCalls.
     */
    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsCatalogsInProcedureCalls == null)
                metaData.initializeNonResultSetMetaData(65);

            return metaData.supportsCatalogsInProcedureCalls.booleanValue();
        }
    }

    /**
     * Entry 66 fills supportsCatalogsInTableDefinitions.
     */
    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsCatalogsInTableDefinitions == null)
                metaData.initializeNonResultSetMetaData(66);

            return metaData.supportsCatalogsInTableDefinitions.booleanValue();
        }
    }

    /**
     * Entry 67 fills supportsCatalogsInIndexDefinitions.
     */
    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsCatalogsInIndexDefinitions == null)
                metaData.initializeNonResultSetMetaData(67);

            return metaData.supportsCatalogsInIndexDefinitions.booleanValue();
        }
    }

    /**
     * Entry 68 fills supportsCatalogsInPrivilegeDefinitions.
     */
    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsCatalogsInPrivilegeDefinitions == null)
                metaData.initializeNonResultSetMetaData(68);

            return metaData.supportsCatalogsInPrivilegeDefinitions.booleanValue();
        }
    }

    /**
     * Entry 69 fills supportsPositionedDelete.
     */
    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsPositionedDelete == null)
                metaData.initializeNonResultSetMetaData(69);

            return metaData.supportsPositionedDelete.booleanValue();
        }
    }

    /**
     * Entry 70 fills supportsPositionedUpdate.
     */
    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsPositionedUpdate == null)
                metaData.initializeNonResultSetMetaData(70);

            return metaData.supportsPositionedUpdate.booleanValue();
        }
    }

    /**
     * Entry 71 fills supportsSelectForUpdate.
     */
    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsSelectForUpdate == null)
                metaData.initializeNonResultSetMetaData(71);

            return metaData.supportsSelectForUpdate.booleanValue();
        }
    }

    /**
     * Entry 72 fills supportsStoredProcedures.
     */
    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsStoredProcedures == null)
                metaData.initializeNonResultSetMetaData(72);

            return metaData.supportsStoredProcedures.booleanValue();
        }
    }

    /**
     * Entry 73 fills supportsSubqueriesInComparisons; the four subquery-placement getters use
     * entries 73 to 76, and correlated subqueries use 77.
     */
    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsSubqueriesInComparisons == null)
                metaData.initializeNonResultSetMetaData(73);

            return metaData.supportsSubqueriesInComparisons.booleanValue();
        }
    }

    /**
     * Entry 74 fills supportsSubqueriesInExists.
     */
    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsSubqueriesInExists == null)
                metaData.initializeNonResultSetMetaData(74);

            return metaData.supportsSubqueriesInExists.booleanValue();
        }
    }

    /**
     * Entry 75 fills supportsSubqueriesInIns.
     */
    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsSubqueriesInIns == null)
                metaData.initializeNonResultSetMetaData(75);

            return metaData.supportsSubqueriesInIns.booleanValue();
        }
    }

    /**
     * Entry 76 fills supportsSubqueriesInQuantifieds.
     */
    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsSubqueriesInQuantifieds == null)
                metaData.initializeNonResultSetMetaData(76);

            return metaData.supportsSubqueriesInQuantifieds.booleanValue();
        }
    }

    /**
     * Entry 77 fills supportsCorrelatedSubqueries.
     */
    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsCorrelatedSubqueries == null)
                metaData.initializeNonResultSetMetaData(77);

            return metaData.supportsCorrelatedSubqueries.booleanValue();
        }
    }

    /**
     * Entry 78 fills supportsUnion; UNION ALL is a separate answer from entry 79.
     */
    @Override
    public boolean supportsUnion() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsUnion == null)
                metaData.initializeNonResultSetMetaData(78);

            return metaData.supportsUnion.booleanValue();
        }
    }

    /**
     * Entry 79 fills supportsUnionAll.
     */
    @Override
    public boolean supportsUnionAll() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsUnionAll == null)
                metaData.initializeNonResultSetMetaData(79);

            return metaData.supportsUnionAll.booleanValue();
        }
    }

    /**
     Returns whether cursors are kept open across <code>COMMIT</code>'s,
     which is derived from the result set holdability.

     @return <code>true</code> if open cursors across <code>COMMIT</code>'s
     are supported;
     otherwise, <code>false</code>
     */
    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        // No cache field is involved; for example, a holdability of
        // ResultSet.HOLD_CURSORS_OVER_COMMIT gives true and CLOSE_CURSORS_AT_COMMIT gives false.
        // The lock and the open check happen inside getResultSetHoldability.
        return getResultSetHoldability() == (ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    /**
     * Entry 81 fills supportsOpenCursorsAcrossRollback; unlike the commit case above, the rollback
     * case is read from the cache.
     */
    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsOpenCursorsAcrossRollback == null)
                metaData.initializeNonResultSetMetaData(81);

            return metaData.supportsOpenCursorsAcrossRollback.booleanValue();
        }
    }

    /**
     * Entry 82 fills supportsOpenStatementsAcrossCommit.
     */
    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsOpenStatementsAcrossCommit == null)
                metaData.initializeNonResultSetMetaData(82);

            return metaData.supportsOpenStatementsAcrossCommit.booleanValue();
        }
    }

    /**
     * Entry 83 fills supportsOpenStatementsAcrossRollback.
     */
    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsOpenStatementsAcrossRollback == null)
                metaData.initializeNonResultSetMetaData(83);

            return metaData.supportsOpenStatementsAcrossRollback.booleanValue();
        }
    }

    /**
     * Entry 84 fills maxBinaryLiteralLength; the limit getters unbox an Integer, and under the
     * JDBC contract a result of 0 means no limit or unknown.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxBinaryLiteralLength == null)
                metaData.initializeNonResultSetMetaData(84);

            return metaData.maxBinaryLiteralLength.intValue();
        }
    }

    /**
     * Entry 85 fills maxCharLiteralLength, returned as its int value.
     */
    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxCharLiteralLength == null)
                metaData.initializeNonResultSetMetaData(85);

            return metaData.maxCharLiteralLength.intValue();
        }
    }

    /**
     * Entry 86 fills maxColumnNameLength.
     */
    @Override
    public int getMaxColumnNameLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxColumnNameLength == null)
                metaData.initializeNonResultSetMetaData(86);

            return metaData.maxColumnNameLength.intValue();
        }
    }

    /**
     * Entry 87 fills maxColumnsInGroupBy.
     */
    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxColumnsInGroupBy == null)
                metaData.initializeNonResultSetMetaData(87);

            return metaData.maxColumnsInGroupBy.intValue();
        }
    }

    /**
     * Entry 88 fills maxColumnsInIndex.
     */
    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxColumnsInIndex == null)
                metaData.initializeNonResultSetMetaData(88);

            return metaData.maxColumnsInIndex.intValue();
        }
    }

    /**
     * Entry 89 fills maxColumnsInOrderBy.
     */
    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxColumnsInOrderBy == null)
                metaData.initializeNonResultSetMetaData(89);

            return metaData.maxColumnsInOrderBy.intValue();
        }
    }

    /**
     * Entry 90 fills maxColumnsInSelect.
     */
    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxColumnsInSelect == null)
                metaData.initializeNonResultSetMetaData(90);

            return metaData.maxColumnsInSelect.intValue();
        }
    }

    /**
     * Entry 91 fills maxColumnsInTable.
     */
    @Override
    public int getMaxColumnsInTable() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxColumnsInTable == null)
                metaData.initializeNonResultSetMetaData(91);

            return metaData.maxColumnsInTable.intValue();
        }
    }

    /**
     * Entry 92 fills maxConnections, returned unchanged; this class does not enforce it.
     */
    @Override
    public int getMaxConnections() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxConnections == null)
                metaData.initializeNonResultSetMetaData(92);

            return metaData.maxConnections.intValue();
        }
    }

    /**
     * Entry 93 fills maxCursorNameLength.
     */
    @Override
    public int getMaxCursorNameLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxCursorNameLength == null)
                metaData.initializeNonResultSetMetaData(93);

            return metaData.maxCursorNameLength.intValue();
        }
    }

    /**
     * Entry 94 fills maxIndexLength.
     */
    @Override
    public int getMaxIndexLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxIndexLength == null)
                metaData.initializeNonResultSetMetaData(94);

            return metaData.maxIndexLength.intValue();
        }
    }

    /**
     * Entry 95 fills maxSchemaNameLength.
     */
    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxSchemaNameLength == null)
                metaData.initializeNonResultSetMetaData(95);

            return metaData.maxSchemaNameLength.intValue();
        }
    }

    /**
     * Entry 96 fills maxProcedureNameLength.
     */
    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxProcedureNameLength == null)
                metaData.initializeNonResultSetMetaData(96);

            return metaData.maxProcedureNameLength.intValue();
        }
    }

    /**
     * Entry 97 fills maxCatalogNameLength.
     */
    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxCatalogNameLength == null)
                metaData.initializeNonResultSetMetaData(97);

            return metaData.maxCatalogNameLength.intValue();
        }
    }

    /**
     * Entry 98 fills maxRowSize; whether that size counts large objects is answered separately by
     * entry 99.
     */
    @Override
    public int getMaxRowSize() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxRowSize == null)
                metaData.initializeNonResultSetMetaData(98);

            return metaData.maxRowSize.intValue();
        }
    }

    /**
     * Entry 99 fills maxRowSizeIncludesBlobs, a Boolean among the integer limits, so it is unboxed
     * with booleanValue.
     */
    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxRowSizeIncludesBlobs == null)
                metaData.initializeNonResultSetMetaData(99);

            return metaData.maxRowSizeIncludesBlobs.booleanValue();
        }
    }

    /**
     * Entry 100 fills maxStatementLength.
     */
    @Override
    public int getMaxStatementLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxStatementLength == null)
                metaData.initializeNonResultSetMetaData(100);

            return metaData.maxStatementLength.intValue();
        }
    }

    /**
     * Entry 101 fills maxStatements; the value is adjusted below before returning, so for example
     * a stored 5 comes back as 5 and a stored 0 stays 0, which JDBC reads as no limit or unknown.
     */
    @Override
    public int getMaxStatements() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxStatements == null)
                metaData.initializeNonResultSetMetaData(101);

            int maxstat = metaData.maxStatements.intValue();
            // a stored value of 1 is reported as 0
            return maxstat == 1 ? 0 : maxstat;
        }
    }

    /**
     * Entry 102 fills maxTableNameLength.
     */
    @Override
    public int getMaxTableNameLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxTableNameLength == null)
                metaData.initializeNonResultSetMetaData(102);

            return metaData.maxTableNameLength.intValue();
        }
    }

    /**
     * Entry 103 fills maxTablesInSelect.
     */
    @Override
    public int getMaxTablesInSelect() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxTablesInSelect == null)
                metaData.initializeNonResultSetMetaData(103);

            return metaData.maxTablesInSelect.intValue();
        }
    }

    /**
     * Entry 104 fills maxUserNameLength.
     */
    @Override
    public int getMaxUserNameLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.maxUserNameLength == null)
                metaData.initializeNonResultSetMetaData(104);

            return metaData.maxUserNameLength.intValue();
        }
    }

    /**
     * Entry 105 fills defaultTransactionIsolation; the int is returned as the cache holds it, and
     * JDBC callers compare it with the Connection.TRANSACTION_* constants.
     */
    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.defaultTransactionIsolation == null)
                metaData.initializeNonResultSetMetaData(105);

            return metaData.defaultTransactionIsolation.intValue();
        }
    }

    /**
     * Entry 106 fills supportsTransactions; per-level support is answered by the next method from
     * other entries.
     */
    @Override
    public boolean supportsTransactions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsTransactions == null)
                metaData.initializeNonResultSetMetaData(106);

            return metaData.supportsTransactions.booleanValue();
        }
    }

    /**
     * Each standard isolation level has its own cached flag and entry; the switch picks one by the
     * Connection.TRANSACTION_* code and fills it lazily.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int level)
            throws SQLException {
        synchronized (connection) {
            checkOpen();
            switch (level) {
                // TRANSACTION_NONE is filled by entry 154, the same entry getSQLStateType uses,
                // and is the only level given a fallback.
                case Connection.TRANSACTION_NONE:
                    if (metaData.supportsIsolationNone == null)
                        metaData.initializeNonResultSetMetaData(154);
                    // If entry 154 still leaves the field unset, FALSE is stored in the cache, so
                    // later calls skip the initializer; the other levels have no such default and
                    // throw on a null.
                    if (metaData.supportsIsolationNone == null)
                        metaData.supportsIsolationNone = Boolean.FALSE;
                    return metaData.supportsIsolationNone.booleanValue();
                // Entry numbers are not in level order: READ_UNCOMMITTED uses 108 while
                // READ_COMMITTED uses 107.
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    if (metaData.supportsReadUncommitted == null)
                        metaData.initializeNonResultSetMetaData(108);
                    return metaData.supportsReadUncommitted.booleanValue();

                case Connection.TRANSACTION_READ_COMMITTED:
                    if (metaData.supportsReadCommitted == null)
                        metaData.initializeNonResultSetMetaData(107);
                    return metaData.supportsReadCommitted.booleanValue();

                case Connection.TRANSACTION_REPEATABLE_READ:
                    if (metaData.supportsRepeatableRead == null)
                        metaData.initializeNonResultSetMetaData(109);
                    return metaData.supportsRepeatableRead.booleanValue();

                case Connection.TRANSACTION_SERIALIZABLE:
                    if (metaData.supportsSerializable == null)
                        metaData.initializeNonResultSetMetaData(110);
                    return metaData.supportsSerializable.booleanValue();

                // An unknown level code answers false instead of raising an error, unlike the
                // result-set-type methods further down.
                default:
                    return false;
            }
        }
    }

    /**
     * Entry 111 fills supportsDataDefinitionAndDataManipulationTransactions; the four
     * DDL-in-transaction getters use entries 111 to 114.
     */
    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions()
            throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsDataDefinitionAndDataManipulationTransactions == null)
                metaData.initializeNonResultSetMetaData(111);

            return metaData.supportsDataDefinitionAndDataManipulationTransactions.booleanValue();
        }
    }

    /**
     * Entry 112 fills supportsDataManipulationTransactionsOnly.
     */
    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsDataManipulationTransactionsOnly == null)
                metaData.initializeNonResultSetMetaData(112);

            return metaData.supportsDataManipulationTransactionsOnly.booleanValue();
        }
    }

    /**
     * Entry 113 fills dataDefinitionCausesTransactionCommit.
     */
    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.dataDefinitionCausesTransactionCommit == null)
                metaData.initializeNonResultSetMetaData(113);

            return metaData.dataDefinitionCausesTransactionCommit.booleanValue();
        }
    }

    /**
     * Entry 114 fills dataDefinitionIgnoredInTransactions.
     */
    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.dataDefinitionIgnoredInTransactions == null)
                metaData.initializeNonResultSetMetaData(114);

            return metaData.dataDefinitionIgnoredInTransactions.booleanValue();
        }
    }

    /**
     * Template for most catalog requests: build a ParameterSet and a ColumnOrder, build the column
     * list, try the cache, fall back to SQL, and fall back again to an empty result, then run it
     * all through one metadata query. Request index 5 selects the procedures columns.
     */
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern,
                                   String procedureNamePattern) throws SQLException {
        synchronized (connection) {
            checkOpen();
            // Ids 1 to 3 tag catalog, schema pattern and procedure-name pattern; they match the
            // positions of PROCEDURE_CAT, PROCEDURE_SCHEM and PROCEDURE_NAME in the procedures
            // column list.
            int[] parameterIds = new int[]{1, 2, 3};
            Object[] parameterValues = new Object[]{catalog, schemaPattern, procedureNamePattern};
            // true sits exactly at the two pattern arguments, while the catalog is an exact name;
            // the last constructor argument passes on the cache's stripDoubleQuotesFromValues
            // setting.
            boolean[] stringArgs = new boolean[]{false, true, true};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            // In the procedures column list, positions 1, 2, 3 and 9 are PROCEDURE_CAT,
            // PROCEDURE_SCHEM, PROCEDURE_NAME and SPECIFIC_NAME.
            int[] columnOrderIds = new int[]{1, 2, 3, 9};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            // The same index 5 must be given to getCachedResult, getResultSetSQL and
            // executeMetaDataQuery, or the descriptors will not describe the rows.
            ColumnDescriptors columnDescriptions = createColumnList(5);
            // The cache is asked first, and SQL is built only when it has nothing, so queryString
            // is null whenever cache is set.
            CachedResult cache = metaData.getCachedResult(5, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(5, params, resultColumnOrder);
            // A new statement is created for every call and cast to BaseStatement2, whose
            // executeMetaDataQuery the plain Statement type does not offer.
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            // With neither cached rows nor SQL, an empty result still carries the full column
            // list, so the caller gets zero rows rather than a null or an error.
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            // At this point exactly one of queryString and cache is non-null.
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 5,
                    params, resultColumnOrder, cache);
        }
    }

    /**
     * Same path as getProcedures with request index 6 and a fourth argument, the column-name
     * pattern, which is also marked as a pattern.
     */
    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern,
                                         String procedureNamePattern,
                                         String columnNamePattern) throws SQLException {
        synchronized (connection) {
            checkOpen();
            int[] parameterIds = new int[]{1, 2, 3, 4};
            Object[] parameterValues = new Object[]{catalog, schemaPattern, procedureNamePattern, columnNamePattern};
            boolean[] stringArgs = new boolean[]{false, true, true, true};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            // In the procedure-columns list, position 20 is SPECIFIC_NAME, placed after the
            // catalog, schema and procedure name.
            int[] columnOrderIds = new int[]{1, 2, 3, 20};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(6);
            CachedResult cache = metaData.getCachedResult(6, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(6, params, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 6,
                    params, resultColumnOrder, cache);
        }
    }

    /**
     * Request index 1; the table-type array travels as parameter 4, which matches the TABLE_TYPE
     * position in the tables column list.
     */
    @Override
    public ResultSet getTables(String catalog, String schemaPattern,
                               String tableNamePattern, String[] types) throws SQLException {
        synchronized (connection) {
            checkOpen();
            int[] parameterIds = new int[]{1, 2, 3, 4};
            Object[] parameterValues = new Object[]{catalog, schemaPattern, tableNamePattern, types};
            // The types array is not a pattern, so only the schema and table-name patterns are
            // flagged true.
            boolean[] stringArgs = new boolean[]{false, true, true, false};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            // In the tables column list, positions 4, 1, 2, 3 are TABLE_TYPE, TABLE_CAT,
            // TABLE_SCHEM and TABLE_NAME, so the type comes first in the ordering.
            int[] columnOrderIds = new int[]{4, 1, 2, 3};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(1);
            CachedResult cache = metaData.getCachedResult(1, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(1, params, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            // getTables and getColumns are the only requests here that also hand the cache to the
            // statement before running the query.
            statement.setMetaData(metaData);
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 1,
                    params, resultColumnOrder, cache);
        }
    }

    /**
     * Takes no arguments, so null parameters go to every lookup; index 15 is shared with the
     * two-argument getSchemas further down.
     */
    @Override
    public ResultSet getSchemas() throws SQLException {
        synchronized (connection) {
            checkOpen();
            // In the schemas column list, position 2 is TABLE_CATALOG and 1 is TABLE_SCHEM, so the
            // catalog orders first.
            int[] columnOrderIds = new int[]{2, 1};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(15);
            CachedResult cache = metaData.getCachedResult(15, null, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(15, null, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 15,
                    null, resultColumnOrder, cache);
        }
    }

    /**
     * Request index 8 with no parameters; the single TABLE_CAT column is also the only ordering
     * key.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException {
        synchronized (connection) {
            checkOpen();
            int[] columnOrderIds = new int[]{1};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(8);
            CachedResult cache = metaData.getCachedResult(8, null, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(8, null, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 8,
                    null, resultColumnOrder, cache);
        }
    }

    /**
     * Uses the cache's TableTypeList directly as the cached result, and builds SQL for index 4
     * only when that list is null. No ordering and no empty-result fallback are applied, so if
     * both are null the statement receives neither rows nor SQL.
     */
    @Override
    public ResultSet getTableTypes() throws SQLException {
        synchronized (connection) {
            checkOpen();
            ColumnDescriptors columnDescriptions = createColumnList(4);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            TableTypeList tableTypes = metaData.getTableTypes();
            return statement.executeMetaDataQuery(
                    tableTypes != null ? null : metaData.getResultSetSQL(4, null, null),
                    columnDescriptions, 4, null, null, tableTypes);
        }
    }

    /**
     * Request index 2; ids 1 to 4 match TABLE_CAT, TABLE_SCHEM, TABLE_NAME and COLUMN_NAME in the
     * columns column list.
     */
    @Override
    public ResultSet getColumns(String catalog, String schemaPattern,
                                String tableNamePattern, String columnNamePattern) throws SQLException {
        synchronized (connection) {
            checkOpen();
            int[] parameterIds = new int[]{1, 2, 3, 4};
            Object[] parameterValues = new Object[]{catalog, schemaPattern, tableNamePattern, columnNamePattern};
            boolean[] stringArgs = new boolean[]{false, true, true, true};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            // In the 23-entry columns list, position 17 is ORDINAL_POSITION, so columns sort by
            // table and then by their place within it.
            int[] columnOrderIds = new int[]{1, 2, 3, 17};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(2);
            // In legacy mode column 22 of this call's descriptors is switched to type 12 before
            // the cache lookup, so both the cached path and the SQL path get the changed type; the
            // shared ColumnSpec table is not touched.
            if (connection.legacyMetaDataMode) {
                columnDescriptions.getColumn(22).setType(12);
            }
            CachedResult cache = metaData.getCachedResult(2, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(2, params, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            statement.setMetaData(metaData);
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 2,
                    params, resultColumnOrder, cache);
        }
    }

    /**
     Returns a description of the access rights for a table's columns.
     At least one of the arguments must be non-null.

     @param catalog a catalog name
     @param schema a schema name
     @param table a table name
     @param columnNamePattern a column name pattern
     @return <code>ResultSet</code> - each row is a column privilege description
     */
    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema,
                                         String table,
                                         String columnNamePattern)
            throws SQLException {
        // Request index 9; catalog, schema and table are exact names and only the column name is a
        // pattern.
        synchronized (connection) {
            checkOpen();
            // Rejected only when all four arguments are null; any single non-null argument lets
            // the request through.
            if (catalog == null && table == null && schema == null && columnNamePattern == null) {
                String[] subs = {"getColumnPrivileges"};
                throw exceptions.getException(6002, subs);
            }

            int[] parameterIds = new int[]{1, 2, 3, 4};
            Object[] parameterValues = new Object[]{catalog, schema,
                    table, columnNamePattern};
            // Only the column-name pattern is flagged true, unlike getTablePrivileges, where the
            // schema and table arguments are flagged as patterns.
            boolean[] stringArgs =
                    new boolean[]{false, false, false, true};

            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());

            // Set ORDER BY clause
            int[] columnOrderIds = new int[]{4, 7};

            // In the column-privileges list, positions 4 and 7 are COLUMN_NAME and PRIVILEGE.
            ColumnOrder resultColumnOrder =
                    new ColumnOrder(columnOrderIds);

            // Index 9 selects the eight-column privileges list, which adds COLUMN_NAME to the
            // table-privileges layout.
            ColumnDescriptors columnDescriptions = createColumnList(9);

            // Try to get a CachedResult to use.
            CachedResult cache = metaData.getCachedResult(9,
                    params,
                    resultColumnOrder,
                    columnDescriptions);
            String queryString;
            if (cache != null)
                queryString = null;
            else {
                // Get the query string to use.
                queryString = metaData.getResultSetSQL(9,
                        params,
                        resultColumnOrder);
            }

            BaseStatement2 statement = (BaseStatement2) connection.createStatement();

            if ((cache == null) &&
                    (queryString == null))
                cache = new EmptyCachedResult();

            return statement.executeMetaDataQuery(queryString, columnDescriptions,
                    9,
                    params, resultColumnOrder, cache);
        }
    }

    /**
     Returns a description of the access rights for each table
     available in a catalog.

     @param catalog a catalog name
     @param schema a schema name pattern
     @param table a table name pattern
     @return <code>ResultSet</code> - each row is a table privilege description
     */
    @Override
    public ResultSet getTablePrivileges(String catalog, String schema,
                                        String table) throws SQLException {
        // Request index 16; no argument is required, and all three may be null.
        synchronized (connection) {
            // Make sure connection is still open.
            checkOpen();

            // Set up the parameters to the query.
            int[] parameterIds = new int[]{1, 2, 3};
            Object[] parameterValues = new Object[]{catalog, schema, table};
            // The schema and table arguments are flagged as patterns here, while
            // getColumnPrivileges treats them as exact names.
            boolean[] stringArgs =
                    new boolean[]{false, true, true};

            ParameterSet params =
                    new ParameterSet(parameterIds,
                            parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());

            // Set ORDER BY clause
            int[] columnOrderIds = new int[]{1, 2, 3, 6};

            // In the table-privileges list, position 6 is PRIVILEGE, after the catalog, schema and
            // table name.
            ColumnOrder resultColumnOrder =
                    new ColumnOrder(columnOrderIds);

            // Index 16 selects the seven-column table-privileges list, which has no COLUMN_NAME.
            ColumnDescriptors columnDescriptions = createColumnList(16);

            // Try to get a CachedResult to use.
            CachedResult cache = metaData.getCachedResult(16,
                    params,
                    resultColumnOrder,
                    columnDescriptions);

            String queryString;
            if (cache != null)
                queryString = null;
            else {
                // Get the query string to use.
                queryString = metaData.getResultSetSQL(16,
                        params,
                        resultColumnOrder);
            }

            BaseStatement2 statement = (BaseStatement2) connection.createStatement();

            if ((cache == null) &&
                    (queryString == null))
                cache = new EmptyCachedResult();

            return statement.executeMetaDataQuery(queryString, columnDescriptions,
                    16,
                    params, resultColumnOrder, cache);
        }
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table,
                                          int scope, boolean nullable) throws SQLException {
        // Request index 7; the column list is built after the cache and SQL lookups, because extra
        // columns depend on the parameter set.
        synchronized (connection) {
            checkOpen();
            // && binds tighter than ||, so this throws when the scope is outside 0 to 2 or when
            // the table is null; for example, scope 3 fails, and so does scope 1 with a null
            // table.
            if (scope != 0 && scope != 1 && scope != 2 || table == null) {
                String[] subs = {"getBestRowIdentifier"};
                throw exceptions.getException(6002, subs);
            }
            // Ids 9, 10 and 11 tag catalog, schema and table, 1 tags the scope and 12 the nullable
            // flag; the two primitives are boxed with the Integer and Boolean constructors.
            int[] parameterIds = new int[]{9, 10, 11, 1, 12};
            Object[] parameterValues = new Object[]{catalog, schema, table, new Integer(scope), new Boolean(nullable)};
            boolean[] stringArgs = new boolean[]{false, false, false, false, false};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            int[] columnOrderIds = new int[]{1};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            // The cache lookup gets no descriptors, unlike most requests, since the final column
            // list is not known yet.
            CachedResult cache = metaData.getCachedResult(7, params, resultColumnOrder, null);
            String queryString = cache != null ? null : metaData.getResultSetSQL(7, params, resultColumnOrder);
            // Index 7 gives the eight best-row columns, starting with SCOPE, which the single
            // ordering key 1 refers to.
            ColumnDescriptors columnDescriptions = createColumnList(7);
            // Unless the parameter set omits them, four columns follow the eight best-row ones:
            // table catalog, schema and name as type 12, and NULLABLE as type -7.
            if (!params.omitsTableColumns()) {
                columnDescriptions.addColumn(createColumn(12, "TABLE_CAT"));
                columnDescriptions.addColumn(createColumn(12, "TABLE_SCHEM"));
                columnDescriptions.addColumn(createColumn(12, "TABLE_NAME"));
                columnDescriptions.addColumn(createColumn(-7, "NULLABLE"));
            }
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 7,
                    params, resultColumnOrder, cache);
        }
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        synchronized (connection) {
            // Request index 18 shares the eight best-row columns with index 7; an empty
            // ColumnOrder is passed, and unless the parameter set omits them three table-identity
            // columns are appended.
            checkOpen();
            int[] parameterIds = new int[]{9, 10, 11};
            Object[] parameterValues = new Object[]{catalog, schema, table};
            boolean[] stringArgs = new boolean[]{false, false, false};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            int[] columnOrderIds = new int[0];
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            CachedResult cache = metaData.getCachedResult(18, params, resultColumnOrder, null);
            String queryString = cache != null ? null : metaData.getResultSetSQL(18, params, resultColumnOrder);
            ColumnDescriptors columnDescriptions = createColumnList(18);
            if (!params.omitsTableColumns()) {
                columnDescriptions.addColumn(createColumn(12, "TABLE_CAT"));
                columnDescriptions.addColumn(createColumn(12, "TABLE_SCHEM"));
                columnDescriptions.addColumn(createColumn(12, "TABLE_NAME"));
            }
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 18,
                    params, resultColumnOrder, cache);
        }
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        synchronized (connection) {
            checkOpen();
            // Rejected only when catalog, schema and table are all null; a request naming just a
            // schema still runs.
            if (catalog == null && table == null && schema == null) {
                String[] subs = {"getPrimaryKeys"};
                throw exceptions.getException(6002, subs);
            }
            int[] parameterIds = new int[]{1, 2, 3};
            Object[] parameterValues = new Object[]{catalog, schema, table};
            boolean[] stringArgs = new boolean[]{false, false, false};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            // In the primary-key list, position 4 is COLUMN_NAME, the only ordering key.
            int[] columnOrderIds = new int[]{4};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(14);
            CachedResult cache = metaData.getCachedResult(14, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(14, params, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 14,
                    params, resultColumnOrder, cache);
        }
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        synchronized (connection) {
            checkOpen();
            // Only the table is required; a null catalog or schema is passed through to the
            // parameter set.
            if (table == null) {
                String[] subs = {"getImportedKeys"};
                throw exceptions.getException(6002, subs);
            }
            // Ids 5, 6 and 7 match FKTABLE_CAT, FKTABLE_SCHEM and FKTABLE_NAME in the shared key
            // list, since the given table is the foreign-key side.
            int[] parameterIds = new int[]{5, 6, 7};
            Object[] parameterValues = new Object[]{catalog, schema, table};
            boolean[] stringArgs = new boolean[]{false, false, false};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            // Positions 1, 2, 3 and 9 in the key list are the primary-key table's catalog, schema
            // and name, then KEY_SEQ.
            int[] columnOrderIds = new int[]{1, 2, 3, 9};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(12);
            CachedResult cache = metaData.getCachedResult(12, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(12, params, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 12,
                    params, resultColumnOrder, cache);
        }
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        synchronized (connection) {
            checkOpen();
            // Rejected only when all three arguments are null, unlike getImportedKeys, which
            // requires the table.
            if (catalog == null && table == null && schema == null) {
                String[] subs = {"getExportedKeys"};
                throw exceptions.getException(6002, subs);
            }
            // Ids 1, 2 and 3 match the PKTABLE_* positions, since the given table is the
            // primary-key side.
            int[] parameterIds = new int[]{1, 2, 3};
            Object[] parameterValues = new Object[]{catalog, schema, table};
            boolean[] stringArgs = new boolean[]{false, false, false};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            // Positions 5, 6, 7 and 9 order the rows by the referencing table's catalog, schema
            // and name, then KEY_SEQ.
            int[] columnOrderIds = new int[]{5, 6, 7, 9};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(11);
            CachedResult cache = metaData.getCachedResult(11, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(11, params, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 11,
                    params, resultColumnOrder, cache);
        }
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
                                       String foreignCatalog, String foreignSchema, String foreignTable)
            throws SQLException {
        synchronized (connection) {
            checkOpen();
            // Both table names are required; the catalogs and schemas may be null.
            if (parentTable == null || foreignTable == null) {
                String[] subs = {"getCrossReference"};
                throw exceptions.getException(6002, subs);
            }
            // Ids 1 to 3 tag the primary-key side and 5 to 7 the foreign-key side, matching the
            // PKTABLE_* and FKTABLE_* positions in the key list.
            int[] parameterIds = new int[]{1, 2, 3, 5, 6, 7};
            Object[] parameterValues = new Object[]{parentCatalog, parentSchema, parentTable,
                    foreignCatalog, foreignSchema, foreignTable};
            boolean[] stringArgs = new boolean[]{false, false, false, false, false, false};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            int[] columnOrderIds = new int[]{5, 6, 7, 9};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            // Index 10 shares the 14-column key list with exported (11) and imported (12) keys.
            ColumnDescriptors columnDescriptions = createColumnList(10);
            CachedResult cache = metaData.getCachedResult(10, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(10, params, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 10,
                    params, resultColumnOrder, cache);
        }
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        synchronized (connection) {
            checkOpen();
            ColumnDescriptors columnDescriptions = createColumnList(3);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            // Position 2 in the type-info list is DATA_TYPE; the ordering is given to the cache's
            // getTypeInfo as well as to the query.
            int[] columnOrderIds = new int[]{2};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            // Like getTableTypes, a non-null list from the cache is used as the result itself, and
            // SQL for index 3 is built only when it is null.
            TypeInfoList typeInfo = metaData.getTypeInfo(resultColumnOrder);
            return statement.executeMetaDataQuery(
                    typeInfo != null ? null : metaData.getResultSetSQL(3, null, resultColumnOrder),
                    columnDescriptions, 3, null, resultColumnOrder, typeInfo);
        }
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table,
                                  boolean unique, boolean approximate) throws SQLException {
        synchronized (connection) {
            checkOpen();
            // A null table raises error 6045 instead of the 6002 argument error used by the other
            // catalog methods.
            if (table == null) {
                throw exceptions.getException(6045);
            }
            // Ids 1 to 4 tag catalog, schema, table and the unique flag, matching positions up to
            // NON_UNIQUE; id 14 tags the approximate flag, one past the 13 index-info columns.
            int[] parameterIds = new int[]{1, 2, 3, 4, 14};
            Object[] parameterValues = new Object[]{catalog, schema, table, new Boolean(unique), new Boolean(approximate)};
            boolean[] stringArgs = new boolean[]{false, false, false, false, false};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            // In the index-info list, positions 4, 7, 6 and 8 are NON_UNIQUE, TYPE, INDEX_NAME and
            // ORDINAL_POSITION.
            int[] columnOrderIds = new int[]{4, 7, 6, 8};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            CachedResult cache = metaData.getCachedResult(13, params, resultColumnOrder, null);
            String queryString = cache != null ? null : metaData.getResultSetSQL(13, params, resultColumnOrder);
            ColumnDescriptors columnDescriptions = createColumnList(13);
            // When table columns are not omitted, an APPROXIMATE column of type -7 is appended
            // after the 13 standard columns.
            if (!params.omitsTableColumns()) {
                columnDescriptions.addColumn(createColumn(-7, "APPROXIMATE"));
            }
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 13,
                    params, resultColumnOrder, cache);
        }
    }

    /**
     * An unknown type code raises error 6002 instead of answering false.
     */
    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean supported;
            switch (type) {
                // 1003 and 1004 (ResultSet.TYPE_FORWARD_ONLY and TYPE_SCROLL_INSENSITIVE) are
                // reported as supported without asking the cache.
                case 1003:
                    supported = true;
                    break;
                case 1004:
                    supported = true;
                    break;
                // 1005 (TYPE_SCROLL_SENSITIVE) is supported when entry 116 says so natively, or,
                // failing that, when the impl connection emulates it.
                case 1005:
                    if (metaData.supportsScrollSensitive == null)
                        metaData.initializeNonResultSetMetaData(116);
                    supported = metaData.supportsScrollSensitive.booleanValue();
                    if (!supported && connection.implConnection.emulatesScrollSensitive()) {
                        supported = true;
                    }
                    break;
                default: {
                    String[] subs = {"supportsResultSetType"};
                    throw exceptions.getException(6002, subs);
                }
            }
            return supported;
        }
    }

    /**
     * Valid combinations are the three result-set types with 1007 (CONCUR_READ_ONLY) or 1008
     * (CONCUR_UPDATABLE); any other code for either argument raises error 6002.
     */
    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        synchronized (connection) {
            checkOpen();
            switch (type) {
                case 1003:
                case 1004:
                case 1005: {
                    boolean supported;
                    switch (concurrency) {
                        case 1007:
                            // This nested call takes the same connection monitor again, which Java
                            // allows for the thread already holding it.
                            supported = supportsResultSetType(type);
                            break;
                        // The impl connection's updatable flag is checked first, so when it is
                        // false the type check is skipped; for example, type 1005 with the flag
                        // off returns false without filling entry 116.
                        case 1008:
                            supported = connection.implConnection.updatableResultSetsSupported && supportsResultSetType(type);
                            break;
                        default: {
                            String[] subs = {"supportsResultSetConcurrency"};
                            throw exceptions.getException(6002, subs);
                        }
                    }
                    return supported;
                }
                default: {
                    String[] subs = {"supportsResultSetConcurrency"};
                    throw exceptions.getException(6002, subs);
                }
            }
        }
    }

    /**
     * Own updates are visible only for scroll-sensitive result sets: native support (entries 116,
     * then 119) decides first, and emulation by the impl connection counts as visible.
     */
    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean visible = false;
            switch (type) {
                case 1003:
                case 1004:
                    break;
                case 1005:
                    if (metaData.supportsScrollSensitive == null)
                        metaData.initializeNonResultSetMetaData(116);
                    if (metaData.supportsScrollSensitive.booleanValue()) {
                        if (metaData.ownUpdatesAreVisibleSensitive == null)
                            metaData.initializeNonResultSetMetaData(119);
                        visible = metaData.ownUpdatesAreVisibleSensitive.booleanValue();
                        break;
                    }
                    if (connection.implConnection.emulatesScrollSensitive()) {
                        visible = true;
                    }
                    break;
                default: {
                    String[] subs = {"ownUpdatesAreVisible"};
                    throw exceptions.getException(6002, subs);
                }
            }
            return visible;
        }
    }

    /**
     * Same shape as ownUpdatesAreVisible, with entry 122 for the scroll-sensitive case and
     * emulation again counting as visible.
     */
    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean visible = false;
            switch (type) {
                case 1003:
                case 1004:
                    break;
                case 1005:
                    if (metaData.supportsScrollSensitive == null)
                        metaData.initializeNonResultSetMetaData(116);
                    if (metaData.supportsScrollSensitive.booleanValue()) {
                        if (metaData.ownDeletesAreVisibleSensitive == null)
                            metaData.initializeNonResultSetMetaData(122);
                        visible = metaData.ownDeletesAreVisibleSensitive.booleanValue();
                        break;
                    }
                    if (connection.implConnection.emulatesScrollSensitive()) {
                        visible = true;
                    }
                    break;
                default: {
                    String[] subs = {"ownDeletesAreVisible"};
                    throw exceptions.getException(6002, subs);
                }
            }
            return visible;
        }
    }

    /**
     * Entry 125 decides for scroll-sensitive result sets; unlike updates and deletes, emulation
     * gives no fallback, so without native support the answer is false.
     */
    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean visible = false;
            switch (type) {
                case 1003:
                case 1004:
                    break;
                case 1005:
                    if (metaData.supportsScrollSensitive == null)
                        metaData.initializeNonResultSetMetaData(116);
                    if (metaData.supportsScrollSensitive.booleanValue()) {
                        if (metaData.ownInsertsAreVisibleSensitive == null)
                            metaData.initializeNonResultSetMetaData(125);
                        visible = metaData.ownInsertsAreVisibleSensitive.booleanValue();
                    }
                    break;
                default: {
                    String[] subs = {"ownInsertsAreVisible"};
                    throw exceptions.getException(6002, subs);
                }
            }
            return visible;
        }
    }

    /**
     * Each type has its own flag: forward-only from entry 126, scroll-insensitive from 127 when
     * entry 115 reports support, scroll-sensitive from 128 when entry 116 does.
     */
    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean visible = false;
            switch (type) {
                case 1003:
                    if (metaData.othersUpdatesAreVisibleForwardOnly == null)
                        metaData.initializeNonResultSetMetaData(126);
                    visible = metaData.othersUpdatesAreVisibleForwardOnly.booleanValue();
                    break;
                case 1004:
                    if (metaData.supportsScrollInsensitive == null)
                        metaData.initializeNonResultSetMetaData(115);
                    if (metaData.supportsScrollInsensitive.booleanValue()) {
                        if (metaData.othersUpdatesAreVisibleInsensitive == null)
                            metaData.initializeNonResultSetMetaData(127);
                        visible = metaData.othersUpdatesAreVisibleInsensitive.booleanValue();
                        break;
                    }
                    // Without scroll-insensitive support, the answer for 1004 is the forward-only
                    // answer, obtained by calling this method again with 1003.
                    visible = othersUpdatesAreVisible(1003);
                    break;
                case 1005:
                    if (metaData.supportsScrollSensitive == null)
                        metaData.initializeNonResultSetMetaData(116);
                    if (metaData.supportsScrollSensitive.booleanValue()) {
                        if (metaData.othersUpdatesAreVisibleSensitive == null)
                            metaData.initializeNonResultSetMetaData(128);
                        visible = metaData.othersUpdatesAreVisibleSensitive.booleanValue();
                        break;
                    }
                    if (connection.implConnection.emulatesScrollSensitive()) {
                        visible = true;
                    }
                    break;
                default: {
                    String[] subs = {"othersUpdatesAreVisible"};
                    throw exceptions.getException(6002, subs);
                }
            }
            return visible;
        }
    }

    /**
     * Mirrors othersUpdatesAreVisible with entries 129, 130 and 131, including the fallback to the
     * forward-only answer and to emulation.
     */
    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean visible = false;
            switch (type) {
                case 1003:
                    if (metaData.othersDeletesAreVisibleForwardOnly == null)
                        metaData.initializeNonResultSetMetaData(129);
                    visible = metaData.othersDeletesAreVisibleForwardOnly.booleanValue();
                    break;
                case 1004:
                    if (metaData.supportsScrollInsensitive == null)
                        metaData.initializeNonResultSetMetaData(115);
                    if (metaData.supportsScrollInsensitive.booleanValue()) {
                        if (metaData.othersDeletesAreVisibleInsensitive == null)
                            metaData.initializeNonResultSetMetaData(130);
                        visible = metaData.othersDeletesAreVisibleInsensitive.booleanValue();
                        break;
                    }
                    visible = othersDeletesAreVisible(1003);
                    break;
                case 1005:
                    if (metaData.supportsScrollSensitive == null)
                        metaData.initializeNonResultSetMetaData(116);
                    if (metaData.supportsScrollSensitive.booleanValue()) {
                        if (metaData.othersDeletesAreVisibleSensitive == null)
                            metaData.initializeNonResultSetMetaData(131);
                        visible = metaData.othersDeletesAreVisibleSensitive.booleanValue();
                        break;
                    }
                    if (connection.implConnection.emulatesScrollSensitive()) {
                        visible = true;
                    }
                    break;
                default: {
                    String[] subs = {"othersDeletesAreVisible"};
                    throw exceptions.getException(6002, subs);
                }
            }
            return visible;
        }
    }

    /**
     * Mirrors the other two others-visibility methods with entries 132, 133 and 134, but without
     * the emulation fallback for 1005.
     */
    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean visible;
            switch (type) {
                case 1003:
                    if (metaData.othersInsertsAreVisibleForwardOnly == null)
                        metaData.initializeNonResultSetMetaData(132);
                    visible = metaData.othersInsertsAreVisibleForwardOnly.booleanValue();
                    break;
                case 1004:
                    if (metaData.supportsScrollInsensitive == null)
                        metaData.initializeNonResultSetMetaData(115);
                    if (metaData.supportsScrollInsensitive.booleanValue()) {
                        if (metaData.othersInsertsAreVisibleInsensitive == null)
                            metaData.initializeNonResultSetMetaData(133);
                        visible = metaData.othersInsertsAreVisibleInsensitive.booleanValue();
                        break;
                    }
                    visible = othersInsertsAreVisible(1003);
                    break;
                case 1005:
                    if (metaData.supportsScrollSensitive == null)
                        metaData.initializeNonResultSetMetaData(116);
                    if (metaData.supportsScrollSensitive.booleanValue()) {
                        if (metaData.othersInsertsAreVisibleSensitive == null)
                            metaData.initializeNonResultSetMetaData(134);
                        visible = metaData.othersInsertsAreVisibleSensitive.booleanValue();
                        break;
                    }
                    // Without native scroll-sensitive support, inserts are reported as not
                    // visible, whether or not the impl connection emulates scroll sensitivity.
                    visible = false;
                    break;
                default: {
                    String[] subs = {"othersInsertsAreVisible"};
                    throw exceptions.getException(6002, subs);
                }
            }
            return visible;
        }
    }

    /**
     * Only validates the type code; every valid type answers false, and an invalid one raises
     * error 6002.
     */
    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            switch (type) {
                case 1003:
                case 1004:
                case 1005:
                    break;
                default: {
                    String[] subs = {"updatesAreDetected"};
                    throw exceptions.getException(6002, subs);
                }
            }
            return false;
        }
    }

    /**
     * Deletes are detected only for scroll-sensitive result sets, through entry 140 natively or
     * through emulation by the impl connection.
     */
    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean detected = false;
            switch (type) {
                case 1003:
                case 1004:
                    break;
                case 1005:
                    if (metaData.supportsScrollSensitive == null)
                        metaData.initializeNonResultSetMetaData(116);
                    if (metaData.supportsScrollSensitive.booleanValue()) {
                        if (metaData.deletesAreDetectedSensitive == null)
                            metaData.initializeNonResultSetMetaData(140);
                        detected = metaData.deletesAreDetectedSensitive.booleanValue();
                        break;
                    }
                    if (connection.implConnection.emulatesScrollSensitive()) {
                        detected = true;
                    }
                    break;
                default: {
                    String[] subs = {"deletesAreDetected"};
                    throw exceptions.getException(6002, subs);
                }
            }
            return detected;
        }
    }

    /**
     * Like updatesAreDetected, the type code is only validated and every valid type answers false.
     */
    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            switch (type) {
                case 1003:
                case 1004:
                case 1005:
                    break;
                default: {
                    String[] subs = {"insertsAreDetected"};
                    throw exceptions.getException(6002, subs);
                }
            }
            return false;
        }
    }

    /**
     * Derived rather than cached: batch updates count as supported exactly when the connection is
     * not read-only, and isReadOnly takes the same monitor again.
     */
    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        synchronized (connection) {
            checkOpen();
            return !isReadOnly();
        }
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern,
                             String typeNamePattern, int[] types) throws SQLException {
        synchronized (connection) {
            checkOpen();
            int[] parameterIds = new int[]{1, 2, 3, 4};
            Object[] parameterValues = new Object[]{catalog, schemaPattern, typeNamePattern, types};
            // The type-code array is an int array and is not flagged as a pattern; the schema and
            // type-name patterns are.
            boolean[] stringArgs = new boolean[]{false, true, true, false};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            // In the UDT list, positions 5, 1, 2, 3 are DATA_TYPE, TYPE_CAT, TYPE_SCHEM and
            // TYPE_NAME.
            int[] columnOrderIds = new int[]{5, 1, 2, 3};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(17);
            // Outside legacy mode a BASE_TYPE column of type 5 is added before the cache lookup,
            // so the cached and SQL paths both see seven columns.
            if (!connection.legacyMetaDataMode) {
                columnDescriptions.addColumn(createColumn(5, "BASE_TYPE"));
            }
            CachedResult cache = metaData.getCachedResult(17, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(17, params, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 17,
                    params, resultColumnOrder, cache);
        }
    }

    /**
     * Returns the same BaseConnection this object was initialized with, after the open check.
     */
    @Override
    public Connection getConnection() throws SQLException {
        synchronized (connection) {
            checkOpen();
            return connection;
        }
    }

    // Builds a read-only, non-nullable-unknown result column with the given type and name.
    private ColumnInfo createColumn(int type, String name) {
        // Label and name get the same text, so callers see the given name from either accessor.
        ColumnInfo column = new ColumnInfo(type);
        column.label = name;
        column.name = name;
        setColumnFlags(column);
        return column;
    }

    /**
     * Sets fixed attributes by JDBC type code: 12 (Types.VARCHAR) gets maxLength 128 and is
     * unsigned, 4 and 5 (INTEGER and SMALLINT) are signed, and every other code, such as -7 (BIT),
     * is unsigned.
     */
    private void setColumnFlags(ColumnInfo column) {
        if (column.type == 12) {
            column.maxLength = 128;
            column.isSigned = false;
        } else if (column.type != 4 && column.type != 5) {
            column.isSigned = false;
        } else {
            column.isSigned = true;
        }
        column.isAutoIncrement = false;
        column.isCaseSensitive = false;
        column.isReadOnly = true;
        // 1 is the value of ResultSetMetaData.columnNullable, so every column built here reports
        // itself as nullable, along with read-only, not auto-increment and not case-sensitive.
        column.isNullable = 1;
    }

    /**
     * Defaults to true when entry 145 leaves the field unset; the default is not stored, so the
     * initializer runs again on the next call.
     */
    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.locatorsUpdateCopy == null) {
                metaData.initializeNonResultSetMetaData(145);
                if (metaData.locatorsUpdateCopy == null)
                    return true;
            }
            return metaData.locatorsUpdateCopy.booleanValue();
        }
    }

    /**
     * Entry 146 fills supportsSavepoints, with false as an unstored default when the initializer
     * leaves it null.
     */
    @Override
    public boolean supportsSavepoints() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsSavepoints == null) {
                metaData.initializeNonResultSetMetaData(146);
                if (metaData.supportsSavepoints == null)
                    return false;
            }
            return metaData.supportsSavepoints.booleanValue();
        }
    }

    /**
     * Entry 147 fills supportsNamedParameters, defaulting to false without storing the default.
     */
    @Override
    public boolean supportsNamedParameters() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsNamedParameters == null) {
                metaData.initializeNonResultSetMetaData(147);
                if (metaData.supportsNamedParameters == null)
                    return false;
            }
            return metaData.supportsNamedParameters.booleanValue();
        }
    }

    /**
     * Entry 148 fills supportsMultipleOpenResults, defaulting to false when the field stays unset.
     */
    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsMultipleOpenResults == null) {
                metaData.initializeNonResultSetMetaData(148);
                if (metaData.supportsMultipleOpenResults == null)
                    return false;
            }
            return metaData.supportsMultipleOpenResults.booleanValue();
        }
    }

    /**
     * Entry 149 fills supportsGetGeneratedKeys, defaulting to false when the field stays unset.
     */
    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsGetGeneratedKeys == null) {
                metaData.initializeNonResultSetMetaData(149);
                if (metaData.supportsGetGeneratedKeys == null)
                    return false;
            }
            return metaData.supportsGetGeneratedKeys.booleanValue();
        }
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        // The result is always empty, with the six supertypes columns; the arguments are not read,
        // and only checkOpen runs, without the connection lock.
        checkOpen();
        ColumnDescriptors columnDescriptions = createColumnList(19);
        return ((BaseStatement2) connection.createStatement()).executeMetaDataQuery(null, columnDescriptions, 19,
                null, null, new EmptyCachedResult());
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        // Same as getSuperTypes with request index 20 and its four supertables columns, again
        // ignoring the arguments.
        checkOpen();
        ColumnDescriptors columnDescriptions = createColumnList(20);
        return ((BaseStatement2) connection.createStatement()).executeMetaDataQuery(null, columnDescriptions, 20,
                null, null, new EmptyCachedResult());
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern,
                                   String typeNamePattern, String attributeNamePattern) throws SQLException {
        // Request index 21; ids 1 to 4 match TYPE_CAT, TYPE_SCHEM, TYPE_NAME and ATTR_NAME.
        synchronized (connection) {
            checkOpen();
            int[] parameterIds = new int[]{1, 2, 3, 4};
            Object[] parameterValues = new Object[]{catalog, schemaPattern, typeNamePattern, attributeNamePattern};
            boolean[] stringArgs = new boolean[]{false, true, true, true};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            // In the attributes list, position 16 is ORDINAL_POSITION.
            int[] columnOrderIds = new int[]{1, 2, 3, 16};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(21);
            CachedResult cache = metaData.getCachedResult(21, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(21, params, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 21,
                    params, resultColumnOrder, cache);
        }
    }

    /**
     * Answered entirely by the impl connection for the given holdability code; nothing is cached
     * here.
     */
    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        synchronized (connection) {
            checkOpen();
            return connection.implConnection.supportsResultSetHoldability(holdability);
        }
    }

    /**
     * Comes from the impl connection; supportsOpenCursorsAcrossCommit depends on this value.
     */
    @Override
    public int getResultSetHoldability() throws SQLException {
        synchronized (connection) {
            checkOpen();
            return connection.implConnection.getResultSetHoldability();
        }
    }

    /**
     * Entry 152 fills databaseMajorVersion; like the other Integer fields, a null left by the
     * initializer makes intValue throw.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.databaseMajorVersion == null)
                metaData.initializeNonResultSetMetaData(152);

            return metaData.databaseMajorVersion.intValue();
        }
    }

    /**
     * Entry 153 fills databaseMinorVersion.
     */
    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.databaseMinorVersion == null)
                metaData.initializeNonResultSetMetaData(153);

            return metaData.databaseMinorVersion.intValue();
        }
    }

    /**
     * Reports JDBC 4.0 with a constant major and minor version, no lock and no open check.
     */
    @Override
    public int getJDBCMajorVersion() throws SQLException {
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return 0;
    }

    /**
     * Fills entry 154 when sqlStateType is unset, but the returned value is always 1, whatever the
     * cache holds; the return happens after the lock is released.
     */
    @Override
    public int getSQLStateType() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.sqlStateType == null)
                metaData.initializeNonResultSetMetaData(154);
        }
        return 1;
    }

    /**
     * A constant true, with no lock and no open check.
     */
    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return true;
    }

    /**
     * Entry 161; when the field stays unset the result is -1, which makes getClientInfoProperties
     * leave Action out.
     */
    @Override
    public int getClientActionLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.clientActionLength == null)
                metaData.initializeNonResultSetMetaData(161);
            if (metaData.clientActionLength == null)
                return -1;
            return metaData.clientActionLength.intValue();
        }
    }

    /**
     * Entry 162; -1 when unset, so ClientID is then left out of the client-info result.
     */
    @Override
    public int getClientIDLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.clientIDLength == null)
                metaData.initializeNonResultSetMetaData(162);
            if (metaData.clientIDLength == null)
                return -1;
            return metaData.clientIDLength.intValue();
        }
    }

    /**
     * Entry 163; -1 when unset, so Module is then left out of the client-info result.
     */
    @Override
    public int getClientModuleLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.clientModuleLength == null)
                metaData.initializeNonResultSetMetaData(163);
            if (metaData.clientModuleLength == null)
                return -1;
            return metaData.clientModuleLength.intValue();
        }
    }

    /**
     * Entry 164; unlike the three getters above it defaults to 0, so ProgramID is still listed,
     * with a maximum length of 0.
     */
    @Override
    public int getClientProgramIDLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.clientProgramIDLength == null)
                metaData.initializeNonResultSetMetaData(164);
            if (metaData.clientProgramIDLength == null)
                return 0;
            return metaData.clientProgramIDLength.intValue();
        }
    }

    /**
     * Entry 155; defaults to 0, so ApplicationName is always listed.
     */
    @Override
    public int getClientApplicationNameLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.clientApplicationNameLength == null)
                metaData.initializeNonResultSetMetaData(155);
            if (metaData.clientApplicationNameLength == null)
                return 0;
            return metaData.clientApplicationNameLength.intValue();
        }
    }

    /**
     * Entry 156; defaults to 0, so ClientHostName is always listed.
     */
    @Override
    public int getClientHostNameLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.clientHostNameLength == null)
                metaData.initializeNonResultSetMetaData(156);
            if (metaData.clientHostNameLength == null)
                return 0;
            return metaData.clientHostNameLength.intValue();
        }
    }

    /**
     * Entry 157; defaults to 0, so ClientUser is always listed.
     */
    @Override
    public int getClientUserLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.clientUserLength == null)
                metaData.initializeNonResultSetMetaData(157);
            if (metaData.clientUserLength == null)
                return 0;
            return metaData.clientUserLength.intValue();
        }
    }

    /**
     * Entry 158; defaults to 0, so AccountingInfo is always listed.
     */
    @Override
    public int getClientAccountingInfoLength() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.clientAccountingInfoLength == null)
                metaData.initializeNonResultSetMetaData(158);
            if (metaData.clientAccountingInfoLength == null)
                return 0;
            return metaData.clientAccountingInfoLength.intValue();
        }
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        // Builds the client-info rows from the eight length getters in a fixed alphabetical order
        // and hands the list to the query as its cached result, with no SQL. This method takes no
        // lock of its own, but each getter locks and checks the connection.
        ColumnDescriptors columnDescriptions = createColumnList(22);
        BaseStatement2 statement = (BaseStatement2) connection.createStatement();
        ClientInfoPropertyList properties = new ClientInfoPropertyList();
        // a length of -1 means the property isn't supported
        addClientInfoProperty(properties, "AccountingInfo", getClientAccountingInfoLength());
        addClientInfoProperty(properties, "Action", getClientActionLength());
        addClientInfoProperty(properties, "ApplicationName", getClientApplicationNameLength());
        addClientInfoProperty(properties, "ClientHostName", getClientHostNameLength());
        addClientInfoProperty(properties, "ClientID", getClientIDLength());
        addClientInfoProperty(properties, "ClientUser", getClientUserLength());
        addClientInfoProperty(properties, "Module", getClientModuleLength());
        addClientInfoProperty(properties, "ProgramID", getClientProgramIDLength());
        return statement.executeMetaDataQuery(null, columnDescriptions, 22, null, null, properties);
    }

    /**
     * Skips a property only when the length is exactly -1; 0 and positive lengths each add a row.
     * For example, Action at -1 is left out, while ProgramID at 0 gets a row with MAX_LEN 0, an
     * empty default value and the cache's description.
     */
    private void addClientInfoProperty(ClientInfoPropertyList properties, String name, int length) {
        if (length != -1) {
            ClientInfoProperty property = new ClientInfoProperty();
            property.name = name;
            property.maxLength = new Integer(length);
            property.defaultValue = "";
            property.description = metaData.getClientInfoDescription(property.name);
            properties.add(property);
        }
    }

    /**
     * Entry 160; defaults to false, without storing it, when the field stays unset.
     */
    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.autoCommitFailureClosesAllResultSets == null)
                metaData.initializeNonResultSetMetaData(160);
            if (metaData.autoCommitFailureClosesAllResultSets == null)
                return false;
            return metaData.autoCommitFailureClosesAllResultSets.booleanValue();
        }
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern,
                                  String functionNamePattern) throws SQLException {
        // Request index 23; position 6 in the functions list is SPECIFIC_NAME, the last ordering
        // key.
        synchronized (connection) {
            checkOpen();
            int[] parameterIds = new int[]{1, 2, 3};
            Object[] parameterValues = new Object[]{catalog, schemaPattern, functionNamePattern};
            boolean[] stringArgs = new boolean[]{false, true, true};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            int[] columnOrderIds = new int[]{1, 2, 3, 6};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(23);
            CachedResult cache = metaData.getCachedResult(23, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(23, params, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 23,
                    params, resultColumnOrder, cache);
        }
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern,
                                        String functionNamePattern, String columnNamePattern) throws SQLException {
        // Request index 24; in the 17-column function-columns list, position 17 is SPECIFIC_NAME.
        synchronized (connection) {
            checkOpen();
            int[] parameterIds = new int[]{1, 2, 3, 4};
            Object[] parameterValues = new Object[]{catalog, schemaPattern, functionNamePattern, columnNamePattern};
            boolean[] stringArgs = new boolean[]{false, true, true, true};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            int[] columnOrderIds = new int[]{1, 2, 3, 17};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(24);
            CachedResult cache = metaData.getCachedResult(24, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(24, params, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 24,
                    params, resultColumnOrder, cache);
        }
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        synchronized (connection) {
            checkOpen();
            int[] parameterIds = new int[]{1, 2};
            // Values are listed schema first, so id 1 is the schema pattern and id 2 the catalog,
            // matching TABLE_SCHEM and TABLE_CATALOG in the schemas list.
            Object[] parameterValues = new Object[]{schemaPattern, catalog};
            boolean[] stringArgs = new boolean[]{true, false};
            ParameterSet params = new ParameterSet(parameterIds,
                    parameterValues, stringArgs, metaData.stripDoubleQuotesFromValues());
            int[] columnOrderIds = new int[]{2, 1};
            ColumnOrder resultColumnOrder = new ColumnOrder(columnOrderIds);
            ColumnDescriptors columnDescriptions = createColumnList(15);
            CachedResult cache = metaData.getCachedResult(15, params, resultColumnOrder, columnDescriptions);
            String queryString = cache != null ? null : metaData.getResultSetSQL(15, params, resultColumnOrder);
            BaseStatement2 statement = (BaseStatement2) connection.createStatement();
            if ((cache == null) && (queryString == null))
                cache = new EmptyCachedResult();
            return statement.executeMetaDataQuery(queryString, columnDescriptions, 15,
                    params, resultColumnOrder, cache);
        }
    }

    /**
     * Entry 159; defaults to true, without storing it, when the field stays unset.
     */
    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (metaData.supportsStoredFunctionsUsingCallSyntax == null)
                metaData.initializeNonResultSetMetaData(159);
            if (metaData.supportsStoredFunctionsUsingCallSyntax == null)
                return true;
            return metaData.supportsStoredFunctionsUsingCallSyntax.booleanValue();
        }
    }

    /**
     * Always raises error 6137 naming this method, without checking the connection.
     */
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        String[] subs = {"DatabaseMetaData.getRowIdLifetime()"};
        throw exceptions.getException(6137, subs);
    }

    /**
     * Always raises error 6137 naming this method, regardless of its arguments.
     */
    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        String[] subs = {"DatabaseMetaData.getPseudoColumns()"};
        throw exceptions.getException(6137, subs);
    }

    /**
     * A constant false, with no lock or open check.
     */
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }

    /**
     * Delegates to WrapperSupport with this object as the wrapper.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return WrapperSupport.isWrapperFor(iface, this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        Object unwrapped = WrapperSupport.unwrap(iface, this);
        // A null from WrapperSupport becomes an SQLException with SQLState HY000; the cast to T is
        // unchecked because of erasure, so a wrong type shows up only where the caller uses the
        // value.
        if (unwrapped == null) {
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
        }
        return (T) unwrapped;
    }

    /**
     * Name and JDBC type code of one metadata result column; both are set once by the constructor
     * and exposed only through getters.
     */
    static public class ColumnSpec {
        String name = null;
        int type = 0;

        ColumnSpec(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public int getType()
        {
            return type;
        }
    }

    /**
     * Column tables, one per request kind, shared by all instances; getColumnSpecs builds each on
     * first request and returns the same array afterwards, so callers must not change its
     * contents.
     */
    private static ColumnSpec[] tablesColumns = null;
    private static ColumnSpec[] columnsColumns = null;
    private static ColumnSpec[] typeInfoColumns = null;
    private static ColumnSpec[] tableTypesColumns = null;
    private static ColumnSpec[] proceduresColumns = null;
    private static ColumnSpec[] procedureColumnsColumns = null;
    private static ColumnSpec[] bestRowIdentifierColumns = null;
    private static ColumnSpec[] catalogsColumns = null;
    private static ColumnSpec[] privilegesColumns = null;
    private static ColumnSpec[] keysColumns = null;
    private static ColumnSpec[] indexInfoColumns = null;
    private static ColumnSpec[] primaryKeysColumns = null;
    private static ColumnSpec[] schemasColumns = null;
    private static ColumnSpec[] tablePrivilegesColumns = null;
    private static ColumnSpec[] udtsColumns = null;
    private static ColumnSpec[] superTypesColumns = null;
    private static ColumnSpec[] superTablesColumns = null;
    private static ColumnSpec[] attributesColumns = null;
    private static ColumnSpec[] clientInfoPropertiesColumns = null;
    private static ColumnSpec[] functionsColumns = null;
    private static ColumnSpec[] functionColumnsColumns = null;

    /**
     Returns the result set columns for the metadata request with the given index.
     */
    public static ColumnSpec [] getColumnSpecs(int col_id)
    {
        // Maps a request index to its column table: 1 tables, 2 columns, 3 type info, 4 table
        // types, 5 procedures, 6 procedure columns, 7 and 18 best-row and version columns, 8
        // catalogs, 9 column privileges, 10 to 12 keys, 13 index info, 14 primary keys, 15
        // schemas, 16 table privileges, 17 UDTs, 19 supertypes, 20 supertables, 21 attributes, 22
        // client info, 23 functions, 24 function columns.
        switch (col_id) {
            case 1:
                if (tablesColumns == null) {
                    // Ten columns, all type 12; getTables orders by positions 4, 1, 2, 3.
                    tablesColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TABLE_CAT"),
                            new ColumnSpec(12,"TABLE_SCHEM"),
                            new ColumnSpec(12,"TABLE_NAME"),
                            new ColumnSpec(12,"TABLE_TYPE"),
                            new ColumnSpec(12,"REMARKS"),
                            new ColumnSpec(12,"TYPE_CAT"),
                            new ColumnSpec(12,"TYPE_SCHEM"),
                            new ColumnSpec(12,"TYPE_NAME"),
                            new ColumnSpec(12,"SELF_REFERENCING_COL_NAME"),
                            new ColumnSpec(12,"REF_GENERATION")};
                }
                return tablesColumns;
            case 2:
                if (columnsColumns == null) {
                    // Twenty-three columns; position 17, ORDINAL_POSITION, is the last ordering
                    // key used by getColumns.
                    columnsColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TABLE_CAT"),
                            new ColumnSpec(12,"TABLE_SCHEM"),
                            new ColumnSpec(12,"TABLE_NAME"),
                            new ColumnSpec(12,"COLUMN_NAME"),
                            new ColumnSpec(4,"DATA_TYPE"),
                            new ColumnSpec(12,"TYPE_NAME"),
                            new ColumnSpec(4,"COLUMN_SIZE"),
                            new ColumnSpec(4,"BUFFER_LENGTH"),
                            new ColumnSpec(4,"DECIMAL_DIGITS"),
                            new ColumnSpec(4,"NUM_PREC_RADIX"),
                            new ColumnSpec(4,"NULLABLE"),
                            new ColumnSpec(12,"REMARKS"),
                            new ColumnSpec(12,"COLUMN_DEF"),
                            new ColumnSpec(4,"SQL_DATA_TYPE"),
                            new ColumnSpec(4,"SQL_DATETIME_SUB"),
                            new ColumnSpec(4,"CHAR_OCTET_LENGTH"),
                            new ColumnSpec(4,"ORDINAL_POSITION"),
                            new ColumnSpec(12,"IS_NULLABLE"),
                            new ColumnSpec(12,"SCOPE_CATLOG"),
                            new ColumnSpec(12,"SCOPE_SCHEMA"),
                            new ColumnSpec(12,"SCOPE_TABLE"),
                            new ColumnSpec(5,"SOURCE_DATA_TYPE"),
                            new ColumnSpec(12,"IS_AUTOINCREMENT"),
                    };
                }
                return columnsColumns;
            case 3:
                if (typeInfoColumns == null) {
                    // Eighteen columns, with DATA_TYPE at position 2 as the ordering key for
                    // getTypeInfo.
                    typeInfoColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TYPE_NAME"),
                            new ColumnSpec(4,"DATA_TYPE"),
                            new ColumnSpec(4,"PRECISION"),
                            new ColumnSpec(12,"LITERAL_PREFIX"),
                            new ColumnSpec(12,"LITERAL_SUFFIX"),
                            new ColumnSpec(12,"CREATE_PARAMS"),
                            new ColumnSpec(5,"NULLABLE"),
                            new ColumnSpec(-7,"CASE_SENSITIVE"),
                            new ColumnSpec(5,"SEARCHABLE"),
                            new ColumnSpec(-7,"UNSIGNED_ATTRIBUTE"),
                            new ColumnSpec(-7,"FIXED_PREC_SCALE"),
                            new ColumnSpec(-7,"AUTO_INCREMENT"),
                            new ColumnSpec(12,"LOCAL_TYPE_NAME"),
                            new ColumnSpec(5,"MINIMUM_SCALE"),
                            new ColumnSpec(5,"MAXIMUM_SCALE"),
                            new ColumnSpec(4,"SQL_DATA_TYPE"),
                            new ColumnSpec(4,"SQL_DATETIME_SUB"),
                            new ColumnSpec(4,"NUM_PREC_RADIX")};
                }
                return typeInfoColumns;
            case 4:
                if (tableTypesColumns == null) {
                    tableTypesColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TABLE_TYPE")};
                }
                return tableTypesColumns;
            case 5:
                if (proceduresColumns == null) {
                    proceduresColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"PROCEDURE_CAT"),
                            new ColumnSpec(12,"PROCEDURE_SCHEM"),
                            new ColumnSpec(12,"PROCEDURE_NAME"),
                            new ColumnSpec(4,"RESERVED_1"),
                            new ColumnSpec(4,"RESERVED_2"),
                            new ColumnSpec(4,"RESERVED_3"),
                            new ColumnSpec(12,"REMARKS"),
                            new ColumnSpec(5,"PROCEDURE_TYPE"),
                            new ColumnSpec(12,"SPECIFIC_NAME")};
                }
                return proceduresColumns;
            case 6:
                if (procedureColumnsColumns == null) {
                    procedureColumnsColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"PROCEDURE_CAT"),
                            new ColumnSpec(12,"PROCEDURE_SCHEM"),
                            new ColumnSpec(12,"PROCEDURE_NAME"),
                            new ColumnSpec(12,"COLUMN_NAME"),
                            new ColumnSpec(5,"COLUMN_TYPE"),
                            new ColumnSpec(4,"DATA_TYPE"),
                            new ColumnSpec(12,"TYPE_NAME"),
                            new ColumnSpec(4,"PRECISION"),
                            new ColumnSpec(4,"LENGTH"),
                            new ColumnSpec(5,"SCALE"),
                            new ColumnSpec(5,"RADIX"),
                            new ColumnSpec(5,"NULLABLE"),
                            new ColumnSpec(12,"REMARKS"),
                            new ColumnSpec(12,"COLUMN_DEF"),
                            new ColumnSpec(4,"SQL_DATA_TYPE"),
                            new ColumnSpec(4,"SQL_DATETIME_SUB"),
                            new ColumnSpec(4,"CHAR_OCTET_LENGTH"),
                            new ColumnSpec(4,"ORDINAL_POSITION"),
                            new ColumnSpec(12,"IS_NULLABLE"),
                            new ColumnSpec(12,"SPECIFIC_NAME")};
                }
                return procedureColumnsColumns;
            case 7:
            // Index 18, used by getVersionColumns, shares the eight best-row columns with index 7.
            case 18:
                if (bestRowIdentifierColumns == null) {
                    bestRowIdentifierColumns = new ColumnSpec[]{
                            new ColumnSpec(5,"SCOPE"),
                            new ColumnSpec(12,"COLUMN_NAME"),
                            new ColumnSpec(4,"DATA_TYPE"),
                            new ColumnSpec(12,"TYPE_NAME"),
                            new ColumnSpec(4,"COLUMN_SIZE"),
                            new ColumnSpec(4,"BUFFER_LENGTH"),
                            new ColumnSpec(5,"DECIMAL_DIGITS"),
                            new ColumnSpec(5,"PSEUDO_COLUMN")};
                }
                return bestRowIdentifierColumns;
            case 8:
                if (catalogsColumns == null) {
                    catalogsColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TABLE_CAT")};
                }
                return catalogsColumns;
            case 9:
                if (privilegesColumns == null) {
                    privilegesColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TABLE_CAT"),
                            new ColumnSpec(12,"TABLE_SCHEM"),
                            new ColumnSpec(12,"TABLE_NAME"),
                            new ColumnSpec(12,"COLUMN_NAME"),
                            new ColumnSpec(12,"GRANTOR"),
                            new ColumnSpec(12,"GRANTEE"),
                            new ColumnSpec(12,"PRIVILEGE"),
                            new ColumnSpec(12,"IS_GRANTABLE")};
                }
                return privilegesColumns;
            case 10:
            // Cross reference (10), exported keys (11) and imported keys (12) share one 14-column
            // list: positions 1 to 4 describe the primary-key side, 5 to 8 the foreign-key side,
            // and 9 is KEY_SEQ.
            case 11:
            case 12:
                if (keysColumns == null) {
                    keysColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"PKTABLE_CAT"),
                            new ColumnSpec(12,"PKTABLE_SCHEM"),
                            new ColumnSpec(12,"PKTABLE_NAME"),
                            new ColumnSpec(12,"PKCOLUMN_NAME"),
                            new ColumnSpec(12,"FKTABLE_CAT"),
                            new ColumnSpec(12,"FKTABLE_SCHEM"),
                            new ColumnSpec(12,"FKTABLE_NAME"),
                            new ColumnSpec(12,"FKCOLUMN_NAME"),
                            new ColumnSpec(5,"KEY_SEQ"),
                            new ColumnSpec(5,"UPDATE_RULE"),
                            new ColumnSpec(5,"DELETE_RULE"),
                            new ColumnSpec(12,"FK_NAME"),
                            new ColumnSpec(12,"PK_NAME"),
                            new ColumnSpec(5,"DEFERRABILITY")};
                }
                return keysColumns;
            case 13:
                if (indexInfoColumns == null) {
                    // Thirteen columns; getIndexInfo may append APPROXIMATE as a 14th in its own
                    // descriptor copy.
                    indexInfoColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TABLE_CAT"),
                            new ColumnSpec(12,"TABLE_SCHEM"),
                            new ColumnSpec(12,"TABLE_NAME"),
                            new ColumnSpec(-7,"NON_UNIQUE"),
                            new ColumnSpec(12,"INDEX_QUALIFIER"),
                            new ColumnSpec(12,"INDEX_NAME"),
                            new ColumnSpec(5,"TYPE"),
                            new ColumnSpec(5,"ORDINAL_POSITION"),
                            new ColumnSpec(12,"COLUMN_NAME"),
                            new ColumnSpec(12,"ASC_OR_DESC"),
                            new ColumnSpec(4,"CARDINALITY"),
                            new ColumnSpec(4,"PAGES"),
                            new ColumnSpec(12,"FILTER_CONDITION")};
                }
                return indexInfoColumns;
            case 14:
                if (primaryKeysColumns == null) {
                    primaryKeysColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TABLE_CAT"),
                            new ColumnSpec(12,"TABLE_SCHEM"),
                            new ColumnSpec(12,"TABLE_NAME"),
                            new ColumnSpec(12,"COLUMN_NAME"),
                            new ColumnSpec(5,"KEY_SEQ"),
                            new ColumnSpec(12,"PK_NAME")};
                }
                return primaryKeysColumns;
            case 15:
                if (schemasColumns == null) {
                    // Two columns, schema then catalog, used by both getSchemas overloads.
                    schemasColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TABLE_SCHEM"),
                            new ColumnSpec(12,"TABLE_CATALOG")};
                }
                return schemasColumns;
            case 16:
                if (tablePrivilegesColumns == null) {
                    tablePrivilegesColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TABLE_CAT"),
                            new ColumnSpec(12,"TABLE_SCHEM"),
                            new ColumnSpec(12,"TABLE_NAME"),
                            new ColumnSpec(12,"GRANTOR"),
                            new ColumnSpec(12,"GRANTEE"),
                            new ColumnSpec(12,"PRIVILEGE"),
                            new ColumnSpec(12,"IS_GRANTABLE")};
                }
                return tablePrivilegesColumns;
            case 17:
                if (udtsColumns == null) {
                    udtsColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TYPE_CAT"),
                            new ColumnSpec(12,"TYPE_SCHEM"),
                            new ColumnSpec(12,"TYPE_NAME"),
                            new ColumnSpec(12,"CLASS_NAME"),
                            new ColumnSpec(4,"DATA_TYPE"),
                            new ColumnSpec(12,"REMARKS")};
                }
                return udtsColumns;
            case 19:
                if (superTypesColumns == null) {
                    superTypesColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TYPE_CAT"),
                            new ColumnSpec(12,"TYPE_SCHEM"),
                            new ColumnSpec(12,"TYPE_NAME"),
                            new ColumnSpec(12,"SUPERTYPE_CAT"),
                            new ColumnSpec(12,"SUPERTYPE_SCHEM"),
                            new ColumnSpec(12,"SUPERTYPE_NAME")};
                }
                return superTypesColumns;
            case 20:
                if (superTablesColumns == null) {
                    superTablesColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TABLE_CAT"),
                            new ColumnSpec(12,"TABLE_SCHEM"),
                            new ColumnSpec(12,"TABLE_NAME"),
                            new ColumnSpec(12,"SUPERTABLE_NAME")};
                }
                return superTablesColumns;
            case 21:
                if (attributesColumns == null) {
                    attributesColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"TYPE_CAT"),
                            new ColumnSpec(12,"TYPE_SCHEM"),
                            new ColumnSpec(12,"TYPE_NAME"),
                            new ColumnSpec(12,"ATTR_NAME"),
                            new ColumnSpec(4,"DATA_TYPE"),
                            new ColumnSpec(12,"ATTR_TYPE_NAME"),
                            new ColumnSpec(4,"ATTR_SIZE"),
                            new ColumnSpec(4,"DECIMAL_DIGITS"),
                            new ColumnSpec(4,"NUM_PREC_RADIX"),
                            new ColumnSpec(4,"NULLABLE"),
                            new ColumnSpec(12,"REMARKS"),
                            new ColumnSpec(12,"ATTR_DEF"),
                            new ColumnSpec(4,"SQL_DATA_TYPE"),
                            new ColumnSpec(4,"SQL_DATETIME_SUB"),
                            new ColumnSpec(4,"CHAR_OCTET_LENGTH"),
                            new ColumnSpec(4,"ORDINAL_POSITION"),
                            new ColumnSpec(12,"IS_NULLABLE"),
                            new ColumnSpec(12,"SCOPE_CATALOG"),
                            new ColumnSpec(12,"SCOPE_SCHEMA"),
                            new ColumnSpec(12,"SCOPE_TABLE"),
                            new ColumnSpec(5,"SOURCE_DATA_TYPE")};
                }
                return attributesColumns;
            case 22:
                if (clientInfoPropertiesColumns == null) {
                    clientInfoPropertiesColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"NAME"),
                            new ColumnSpec(4,"MAX_LEN"),
                            new ColumnSpec(12,"DEFAULT_VALUE"),
                            new ColumnSpec(12,"DESCRIPTION"),
                    };
                }
                return clientInfoPropertiesColumns;
            case 23:
                if (functionsColumns == null) {
                    functionsColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"FUNCTION_CAT"),
                            new ColumnSpec(12,"FUNCTION_SCHEM"),
                            new ColumnSpec(12,"FUNCTION_NAME"),
                            new ColumnSpec(12,"REMARKS"),
                            new ColumnSpec(5,"FUNCTION_TYPE"),
                            new ColumnSpec(12,"SPECIFIC_NAME"),
                    };
                }
                return functionsColumns;
            case 24:
                if (functionColumnsColumns == null) {
                    functionColumnsColumns = new ColumnSpec[]{
                            new ColumnSpec(12,"FUNCTION_CAT"),
                            new ColumnSpec(12,"FUNCTION_SCHEM"),
                            new ColumnSpec(12,"FUNCTION_NAME"),
                            new ColumnSpec(12,"COLUMN_NAME"),
                            new ColumnSpec(5,"COLUMN_TYPE"),
                            new ColumnSpec(4,"DATA_TYPE"),
                            new ColumnSpec(12,"TYPE_NAME"),
                            new ColumnSpec(4,"PRECISION"),
                            new ColumnSpec(4,"LENGTH"),
                            new ColumnSpec(5,"SCALE"),
                            new ColumnSpec(5,"RADIX"),
                            new ColumnSpec(5,"NULLABLE"),
                            new ColumnSpec(12,"REMARKS"),
                            new ColumnSpec(4,"CHAR_OCTET_LENGTH"),
                            new ColumnSpec(4,"ORDINAL_POSITION"),
                            new ColumnSpec(12,"IS_NULLABLE"),
                            new ColumnSpec(12,"SPECIFIC_NAME")};
                }
                return functionColumnsColumns;
            default:
                // An unknown index gets a new empty array each time, so createColumnList then
                // builds an empty column list rather than failing.
                return new ColumnSpec[]{
                };

        }
    }

    /**
     * Turns the shared specs into new ColumnInfo objects on every call, so per-request edits such
     * as the legacy retyping in getColumns or the columns added in getUDTs never reach the static
     * tables.
     */
    private ColumnDescriptors createColumnList(int index) {
        ColumnDescriptors columns = new ColumnDescriptors();

        ColumnSpec[] columnSpecs = getColumnSpecs(index);

        for(ColumnSpec columnSpec : columnSpecs) {
            ColumnInfo ci = new ColumnInfo(columnSpec.getType());
            // Name and label are set to the same spec name, as in createColumn.
            ci.name = ci.label = columnSpec.getName();
            // The same fixed flags as for columns added through createColumn, so built-in and
            // appended columns describe themselves alike.
            setColumnFlags(ci);
            columns.addColumn(ci);
        }

        return columns;
    }
}
