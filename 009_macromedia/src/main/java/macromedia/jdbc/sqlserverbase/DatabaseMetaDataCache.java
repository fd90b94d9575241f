package macromedia.jdbc.sqlserverbase;

/**
 * The connection's database metadata: the facts BaseDatabaseMetaData reports (null
 * until initializeNonResultSetMetaData fills the entry with the given index) and the
 * catalogue queries behind the metadata result sets. The queries call SQL Server's
 * catalogue procedures (sp_tables, sp_columns, sp_pkeys, sp_fkeys, ...), the documented
 * way to read its catalogue; the metadata cursor (CursorMetadataColumn) gives their rows
 * the JDBC shape.
 */
public class DatabaseMetaDataCache {
    private static String footprint = "$Revision$";

    private final BaseConnection connection;

    public Boolean allProceduresAreCallable;
    public Boolean allTablesAreSelectable;
    public Boolean autoCommitFailureClosesAllResultSets;
    public Boolean catalogAtStart;
    public String catalogSeparator;
    public String catalogTerm;
    public Integer clientAccountingInfoLength;
    public Integer clientActionLength;
    public Integer clientApplicationNameLength;
    public Integer clientHostNameLength;
    public Integer clientIDLength;
    public Integer clientModuleLength;
    public Integer clientProgramIDLength;
    public Integer clientUserLength;
    public Boolean dataDefinitionCausesTransactionCommit;
    public Boolean dataDefinitionIgnoredInTransactions;
    public Integer databaseMajorVersion;
    public Integer databaseMinorVersion;
    public String databaseProductName;
    public String databaseProductVersion;
    public Integer defaultTransactionIsolation;
    public Boolean deletesAreDetectedSensitive;
    public String extraNameCharacters;
    public String identifierQuoteString;
    public Boolean isReadOnly;
    public Boolean locatorsUpdateCopy;
    public Integer maxBinaryLiteralLength;
    public Integer maxCatalogNameLength;
    public Integer maxCharLiteralLength;
    public Integer maxColumnNameLength;
    public Integer maxColumnsInGroupBy;
    public Integer maxColumnsInIndex;
    public Integer maxColumnsInOrderBy;
    public Integer maxColumnsInSelect;
    public Integer maxColumnsInTable;
    public Integer maxConnections;
    public Integer maxCursorNameLength;
    public Integer maxIndexLength;
    public Integer maxProcedureNameLength;
    public Integer maxRowSize;
    public Boolean maxRowSizeIncludesBlobs;
    public Integer maxSchemaNameLength;
    public Integer maxStatementLength;
    public Integer maxStatements;
    public Integer maxTableNameLength;
    public Integer maxTablesInSelect;
    public Integer maxUserNameLength;
    public Boolean nullPlusNonNullIsNull;
    public Boolean nullsAreSortedAtEnd;
    public Boolean nullsAreSortedAtStart;
    public Boolean nullsAreSortedHigh;
    public Boolean nullsAreSortedLow;
    public String numericFunctions;
    public Boolean othersDeletesAreVisibleForwardOnly;
    public Boolean othersDeletesAreVisibleInsensitive;
    public Boolean othersDeletesAreVisibleSensitive;
    public Boolean othersInsertsAreVisibleForwardOnly;
    public Boolean othersInsertsAreVisibleInsensitive;
    public Boolean othersInsertsAreVisibleSensitive;
    public Boolean othersUpdatesAreVisibleForwardOnly;
    public Boolean othersUpdatesAreVisibleInsensitive;
    public Boolean othersUpdatesAreVisibleSensitive;
    public Boolean ownDeletesAreVisibleSensitive;
    public Boolean ownInsertsAreVisibleSensitive;
    public Boolean ownUpdatesAreVisibleSensitive;
    public String procedureTerm;
    public String schemaTerm;
    public String searchStringEscape;
    public String sqlKeywords;
    public Integer sqlStateType;
    public Boolean storesLowerCaseIdentifiers;
    public Boolean storesLowerCaseQuotedIdentifiers;
    public Boolean storesMixedCaseIdentifiers;
    public Boolean storesMixedCaseQuotedIdentifiers;
    public Boolean storesUpperCaseIdentifiers;
    public Boolean storesUpperCaseQuotedIdentifiers;
    public String stringFunctions;
    public Boolean supportsANSI92EntryLevelSQL;
    public Boolean supportsANSI92FullSQL;
    public Boolean supportsANSI92IntermediateSQL;
    public Boolean supportsAlterTableWithAddColumn;
    public Boolean supportsAlterTableWithDropColumn;
    public Boolean supportsCatalogsInDataManipulation;
    public Boolean supportsCatalogsInIndexDefinitions;
    public Boolean supportsCatalogsInPrivilegeDefinitions;
    public Boolean supportsCatalogsInProcedureCalls;
    public Boolean supportsCatalogsInTableDefinitions;
    public Boolean supportsColumnAliasing;
    public Boolean supportsConvert;
    public Boolean supportsCoreSQLGrammar;
    public Boolean supportsCorrelatedSubqueries;
    public Boolean supportsDataDefinitionAndDataManipulationTransactions;
    public Boolean supportsDataManipulationTransactionsOnly;
    public Boolean supportsDifferentTableCorrelationNames;
    public Boolean supportsExpressionsInOrderBy;
    public Boolean supportsExtendedSQLGrammar;
    public Boolean supportsFullOuterJoins;
    public Boolean supportsGetGeneratedKeys;
    public Boolean supportsGroupBy;
    public Boolean supportsGroupByBeyondSelect;
    public Boolean supportsGroupByUnrelated;
    public Boolean supportsIntegrityEnhancementFacility;
    public Boolean supportsIsolationNone;
    public Boolean supportsLikeEscapeClause;
    public Boolean supportsLimitedOuterJoins;
    public Boolean supportsMinimumSQLGrammar;
    public Boolean supportsMixedCaseIdentifiers;
    public Boolean supportsMixedCaseQuotedIdentifiers;
    public Boolean supportsMultipleOpenResults;
    public Boolean supportsMultipleResultSets;
    public Boolean supportsMultipleTransactions;
    public Boolean supportsNamedParameters;
    public Boolean supportsNonNullableColumns;
    public Boolean supportsOpenCursorsAcrossRollback;
    public Boolean supportsOpenStatementsAcrossCommit;
    public Boolean supportsOpenStatementsAcrossRollback;
    public Boolean supportsOrderByUnrelated;
    public Boolean supportsOuterJoins;
    public Boolean supportsPositionedDelete;
    public Boolean supportsPositionedUpdate;
    public Boolean supportsReadCommitted;
    public Boolean supportsReadUncommitted;
    public Boolean supportsRepeatableRead;
    public Boolean supportsSavepoints;
    public Boolean supportsSchemasInDataManipulation;
    public Boolean supportsSchemasInIndexDefinitions;
    public Boolean supportsSchemasInPrivilegeDefinitions;
    public Boolean supportsSchemasInProcedureCalls;
    public Boolean supportsSchemasInTableDefinitions;
    public Boolean supportsScrollInsensitive;
    public Boolean supportsScrollSensitive;
    public Boolean supportsSelectForUpdate;
    public Boolean supportsSerializable;
    public Boolean supportsStoredFunctionsUsingCallSyntax;
    public Boolean supportsStoredProcedures;
    public Boolean supportsSubqueriesInComparisons;
    public Boolean supportsSubqueriesInExists;
    public Boolean supportsSubqueriesInIns;
    public Boolean supportsSubqueriesInQuantifieds;
    public Boolean supportsTableCorrelationNames;
    public Boolean supportsTransactions;
    public Boolean supportsUnion;
    public Boolean supportsUnionAll;
    public String systemFunctions;
    public String timeDateFunctions;
    public Boolean usesLocalFilePerTable;
    public Boolean usesLocalFiles;

    public DatabaseMetaDataCache(BaseConnection connection) {
        this.connection = connection;
    }

    /**
     Fills the fact with the given index (and those read with it): SQL Server's facts are
     known without a query, so all of them are filled at once.
     */
    public void initializeNonResultSetMetaData(int index) throws java.sql.SQLException {
        allProceduresAreCallable = allTablesAreSelectable = Boolean.TRUE;
        isReadOnly = Boolean.FALSE;
        nullsAreSortedHigh = nullsAreSortedAtStart = nullsAreSortedAtEnd = Boolean.FALSE;
        nullsAreSortedLow = Boolean.TRUE;
        usesLocalFiles = usesLocalFilePerTable = Boolean.FALSE;
        // the default collation is case-insensitive: names are kept as written and compared without case
        supportsMixedCaseIdentifiers = supportsMixedCaseQuotedIdentifiers = Boolean.FALSE;
        storesUpperCaseIdentifiers = storesLowerCaseIdentifiers = Boolean.FALSE;
        storesUpperCaseQuotedIdentifiers = storesLowerCaseQuotedIdentifiers = Boolean.FALSE;
        storesMixedCaseIdentifiers = storesMixedCaseQuotedIdentifiers = Boolean.TRUE;
        identifierQuoteString = "\"";
        sqlKeywords = "BACKUP,BREAK,BROWSE,BULK,CHECKPOINT,CLUSTERED,COMPUTE,CONTAINS,CONTAINSTABLE,DATABASE,DBCC,DENY,"
            + "DISK,DISTRIBUTED,DUMMY,DUMP,ERRLVL,EXIT,FILE,FILLFACTOR,FREETEXT,FREETEXTTABLE,FUNCTION,HOLDLOCK,"
            + "IDENTITY_INSERT,IDENTITYCOL,IF,KILL,LINENO,LOAD,NOCHECK,NONCLUSTERED,OFF,OFFSETS,OPENDATASOURCE,"
            + "OPENQUERY,OPENROWSET,OPENXML,OVER,PERCENT,PIVOT,PLAN,PRINT,PROC,RAISERROR,READTEXT,RECONFIGURE,"
            + "REPLICATION,RESTORE,RETURN,REVERT,ROWCOUNT,ROWGUIDCOL,RULE,SAVE,SECURITYAUDIT,SEMANTICKEYPHRASETABLE,"
            + "SETUSER,SHUTDOWN,STATISTICS,TABLESAMPLE,TEXTSIZE,TOP,TRAN,TRIGGER,TRUNCATE,TRY_CONVERT,TSEQUAL,"
            + "UNPIVOT,UPDATETEXT,USE,WAITFOR,WHILE,WITHIN GROUP,WRITETEXT";
        numericFunctions = "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,"
            + "RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
        stringFunctions = "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,"
            + "SOUNDEX,SPACE,SUBSTRING,UCASE";
        systemFunctions = "DATABASE,IFNULL,USER";
        timeDateFunctions = "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,"
            + "QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
        searchStringEscape = "\\";
        extraNameCharacters = "$#@";
        supportsAlterTableWithAddColumn = supportsAlterTableWithDropColumn = supportsColumnAliasing = Boolean.TRUE;
        nullPlusNonNullIsNull = supportsConvert = supportsTableCorrelationNames = Boolean.TRUE;
        supportsDifferentTableCorrelationNames = Boolean.FALSE;
        supportsExpressionsInOrderBy = supportsOrderByUnrelated = supportsGroupBy = Boolean.TRUE;
        supportsGroupByUnrelated = supportsGroupByBeyondSelect = supportsLikeEscapeClause = Boolean.TRUE;
        supportsMultipleResultSets = supportsMultipleTransactions = supportsNonNullableColumns = Boolean.TRUE;
        supportsMinimumSQLGrammar = supportsCoreSQLGrammar = Boolean.TRUE;
        supportsExtendedSQLGrammar = Boolean.FALSE;
        supportsANSI92EntryLevelSQL = Boolean.TRUE;
        supportsANSI92IntermediateSQL = supportsANSI92FullSQL = Boolean.FALSE;
        supportsIntegrityEnhancementFacility = Boolean.TRUE;
        supportsOuterJoins = supportsFullOuterJoins = supportsLimitedOuterJoins = Boolean.TRUE;
        schemaTerm = "schema";
        procedureTerm = "stored procedure";
        catalogTerm = "database";
        catalogAtStart = Boolean.TRUE;
        catalogSeparator = ".";
        supportsSchemasInDataManipulation = supportsSchemasInProcedureCalls = supportsSchemasInTableDefinitions = Boolean.TRUE;
        supportsSchemasInIndexDefinitions = supportsSchemasInPrivilegeDefinitions = Boolean.TRUE;
        supportsCatalogsInDataManipulation = supportsCatalogsInProcedureCalls = supportsCatalogsInTableDefinitions = Boolean.TRUE;
        supportsCatalogsInIndexDefinitions = supportsCatalogsInPrivilegeDefinitions = Boolean.TRUE;
        // positioned changes go through the result set (updateRow, deleteRow), not by cursor name
        supportsPositionedDelete = supportsPositionedUpdate = Boolean.FALSE;
        supportsSelectForUpdate = Boolean.FALSE;
        supportsStoredProcedures = Boolean.TRUE;
        supportsSubqueriesInComparisons = supportsSubqueriesInExists = supportsSubqueriesInIns = Boolean.TRUE;
        supportsSubqueriesInQuantifieds = supportsCorrelatedSubqueries = supportsUnion = supportsUnionAll = Boolean.TRUE;
        supportsOpenCursorsAcrossRollback = Boolean.FALSE;
        supportsOpenStatementsAcrossCommit = supportsOpenStatementsAcrossRollback = Boolean.TRUE;
        maxBinaryLiteralLength = maxCharLiteralLength = maxColumnsInGroupBy = maxColumnsInOrderBy = Integer.valueOf(0);
        maxConnections = maxStatementLength = maxStatements = Integer.valueOf(0);
        maxColumnNameLength = maxCursorNameLength = maxSchemaNameLength = maxProcedureNameLength = Integer.valueOf(128);
        maxCatalogNameLength = maxTableNameLength = maxUserNameLength = Integer.valueOf(128);
        maxColumnsInIndex = Integer.valueOf(16);
        maxColumnsInSelect = Integer.valueOf(4096);
        maxColumnsInTable = Integer.valueOf(1024);
        maxIndexLength = Integer.valueOf(900);
        maxRowSize = Integer.valueOf(8060);
        maxRowSizeIncludesBlobs = Boolean.FALSE;
        maxTablesInSelect = Integer.valueOf(256);
        defaultTransactionIsolation = Integer.valueOf(java.sql.Connection.TRANSACTION_READ_COMMITTED);
        supportsTransactions = supportsReadCommitted = supportsReadUncommitted = Boolean.TRUE;
        supportsRepeatableRead = supportsSerializable = Boolean.TRUE;
        supportsDataDefinitionAndDataManipulationTransactions = Boolean.TRUE;
        supportsDataManipulationTransactionsOnly = Boolean.FALSE;
        dataDefinitionCausesTransactionCommit = dataDefinitionIgnoredInTransactions = Boolean.FALSE;
        // insensitive cursors are static, sensitive ones keyset cursors: rows changed or deleted by others
        // (and by this result set) show, rows inserted do not
        supportsScrollInsensitive = supportsScrollSensitive = Boolean.TRUE;
        ownUpdatesAreVisibleSensitive = ownDeletesAreVisibleSensitive = Boolean.TRUE;
        ownInsertsAreVisibleSensitive = Boolean.FALSE;
        othersUpdatesAreVisibleForwardOnly = othersUpdatesAreVisibleInsensitive = Boolean.FALSE;
        othersDeletesAreVisibleForwardOnly = othersDeletesAreVisibleInsensitive = Boolean.FALSE;
        othersInsertsAreVisibleForwardOnly = othersInsertsAreVisibleInsensitive = othersInsertsAreVisibleSensitive = Boolean.FALSE;
        othersUpdatesAreVisibleSensitive = othersDeletesAreVisibleSensitive = deletesAreDetectedSensitive = Boolean.TRUE;
        locatorsUpdateCopy = Boolean.TRUE;
        supportsSavepoints = supportsGetGeneratedKeys = Boolean.TRUE;
        supportsMultipleOpenResults = supportsNamedParameters = Boolean.FALSE;
        supportsIsolationNone = Boolean.FALSE;
        sqlStateType = Integer.valueOf(java.sql.DatabaseMetaData.sqlStateSQL);
        // the names the login gives SQL Server (its program_name and host_name); the others are not kept
        clientApplicationNameLength = clientHostNameLength = Integer.valueOf(128);
        clientAccountingInfoLength = clientUserLength = clientProgramIDLength = Integer.valueOf(-1);
        clientActionLength = clientIDLength = clientModuleLength = Integer.valueOf(-1);
        supportsStoredFunctionsUsingCallSyntax = Boolean.TRUE;
        autoCommitFailureClosesAllResultSets = Boolean.FALSE;
        if (databaseProductVersion == null) {
            databaseProductName = connection.implConnection.getDatabaseProductName();
            databaseProductVersion = connection.implConnection.getDatabaseProductVersion();
        }
        // major and minor version: the first "15.0" of the version text
        java.util.regex.Matcher version = java.util.regex.Pattern.compile("(\\d+)\\.(\\d+)").matcher(databaseProductVersion);
        boolean found = version.find();
        databaseMajorVersion = Integer.valueOf(found ? Integer.parseInt(version.group(1)) : 0);
        databaseMinorVersion = Integer.valueOf(found ? Integer.parseInt(version.group(2)) : 0);
    }

    // JDBC types by the group CONVERT takes them in: 0 characters, 1 numbers, 2 binary, 3 dates and times
    private static int convertGroup(int type) {
        switch (type) {
            case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NCHAR: case java.sql.Types.NVARCHAR: case java.sql.Types.LONGNVARCHAR:
                return 0;
            case java.sql.Types.BIT: case java.sql.Types.TINYINT: case java.sql.Types.SMALLINT: case java.sql.Types.INTEGER:
            case java.sql.Types.BIGINT: case java.sql.Types.REAL: case java.sql.Types.FLOAT: case java.sql.Types.DOUBLE:
            case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC:
                return 1;
            case java.sql.Types.BINARY: case java.sql.Types.VARBINARY: case java.sql.Types.LONGVARBINARY:
                return 2;
            case java.sql.Types.DATE: case java.sql.Types.TIME: case java.sql.Types.TIMESTAMP:
                return 3;
            default:
                return -1;
        }
    }

    /** Whether CONVERT (the {fn CONVERT} escape) takes fromType to toType. */
    public boolean supportsConvert(int fromType, int toType) throws java.sql.SQLException {
        int from = convertGroup(fromType), to = convertGroup(toType);
        if (from < 0 || to < 0)
            return false;
        // anything goes to and from characters; numbers and binary convert to each other; dates only to dates
        return from == 0 || to == 0 || from == to || from + to == 3 && from != 3 && to != 3;
    }

    /** The login name of the connection. */
    public String getUserName() throws java.sql.SQLException {
        return connection.connectionProperties.get("user");
    }

    /**
     Whether double quotes are taken off the values of the metadata query parameters:
     a quoted identifier names the object as written.
     */
    public boolean stripDoubleQuotesFromValues() {
        return true;
    }

    /**
     The result of the metadata query with the given id when it is known without a query; else null:
     SQL Server's come from its catalogue procedures (a query without one, user-defined types or
     attributes, has no rows).
     */
    public CachedResult getCachedResult(int queryId, ParameterSet params, ColumnOrder order, ColumnDescriptors columns)
            throws java.sql.SQLException {
        return null;
    }

    /**
     The SQL text of the metadata query with the given id: an EXEC of SQL Server's catalogue
     procedure with the arguments given (an omitted one matches all); null when there is none.
     */
    public String getResultSetSQL(int queryId, ParameterSet params, ColumnOrder order) throws java.sql.SQLException {
        switch (queryId) {
            case 1: {
                String[] types = (String[]) params.getValue(4);
                String typeList = null;
                if (types != null) {
                    StringBuilder list = new StringBuilder();
                    for (int i = 0; i < types.length; i++)
                        list.append(i == 0 ? "'" : ",'").append(types[i].replace("'", "''")).append('\'');
                    typeList = list.toString();
                }
                return exec("sp_tables", new String[] {"table_name", "table_owner", "table_qualifier", "table_type"},
                    pattern(params.getValue(3)), pattern(params.getValue(2)), params.getValue(1), typeList);
            }
            case 2:
                return exec("sp_columns", new String[] {"table_name", "table_owner", "table_qualifier", "column_name", "ODBCVer"},
                    pattern(params.getValue(3)), pattern(params.getValue(2)), params.getValue(1), pattern(params.getValue(4)), "3");
            case 3:
                return exec("sp_datatype_info_100", new String[] {"ODBCVer"}, "3");
            case 5:
            case 23:
                return exec("sp_stored_procedures", new String[] {"sp_name", "sp_owner", "sp_qualifier"},
                    pattern(params.getValue(3)), pattern(params.getValue(2)), params.getValue(1));
            case 6:
            case 24:
                return exec("sp_sproc_columns", new String[] {"procedure_name", "procedure_owner", "procedure_qualifier",
                    "column_name", "ODBCVer"}, pattern(params.getValue(3)), pattern(params.getValue(2)), params.getValue(1),
                    pattern(params.getValue(4)), "3");
            case 7:
            case 18: {
                String scope = null, nullable = null;
                if (queryId == 7) {
                    scope = ((Integer) params.getValue(1)).intValue() == java.sql.DatabaseMetaData.bestRowTemporary ? "C" : "T";
                    nullable = ((Boolean) params.getValue(12)).booleanValue() ? "U" : "O";
                }
                return exec("sp_special_columns", new String[] {"table_name", "table_owner", "table_qualifier", "col_type",
                    "scope", "nullable", "ODBCVer"}, params.getValue(11), params.getValue(10), params.getValue(9),
                    queryId == 7 ? "R" : "V", scope, nullable, "3");
            }
            case 8:
                return exec("sp_databases", new String[0]);
            case 9:
                return exec("sp_column_privileges", new String[] {"table_name", "table_owner", "table_qualifier", "column_name"},
                    params.getValue(3), params.getValue(2), params.getValue(1), pattern(params.getValue(4)));
            case 10:
            case 11:
            case 12:
                return exec("sp_fkeys", new String[] {"pktable_name", "pktable_owner", "pktable_qualifier", "fktable_name",
                    "fktable_owner", "fktable_qualifier"}, params.getValue(3), params.getValue(2), params.getValue(1),
                    params.getValue(7), params.getValue(6), params.getValue(5));
            case 13:
                return exec("sp_statistics", new String[] {"table_name", "table_owner", "table_qualifier", "is_unique",
                    "accuracy"}, params.getValue(3), params.getValue(2), params.getValue(1),
                    ((Boolean) params.getValue(4)).booleanValue() ? "Y" : "N", ((Boolean) params.getValue(14)).booleanValue() ? "Q" : "E");
            case 14:
                return exec("sp_pkeys", new String[] {"table_name", "table_owner", "table_qualifier"},
                    params.getValue(3), params.getValue(2), params.getValue(1));
            case 15: {
                // the schemas of the current database (the ISO view)
                Object schemaPattern = params == null ? null : params.getValue(1);
                return "SELECT SCHEMA_NAME AS TABLE_SCHEM, DB_NAME() AS TABLE_CATALOG FROM INFORMATION_SCHEMA.SCHEMATA"
                    + (schemaPattern == null ? "" : " WHERE SCHEMA_NAME LIKE N'" + pattern(schemaPattern).replace("'", "''") + "'")
                    + order.getOrderByClause();
            }
            case 16:
                return exec("sp_table_privileges", new String[] {"table_name", "table_owner", "table_qualifier"},
                    pattern(params.getValue(3)), pattern(params.getValue(2)), params.getValue(1));
            default:
                return null;
        }
    }

    // A JDBC search pattern as a pattern of the catalogue procedures: % when none is given; the
    // escaped wildcards (\_ and \%) become the bracketed ones their LIKE knows ([_] and [%]).
    private static String pattern(Object value) {
        if (value == null)
            return "%";
        return ((String) value).replace("\\\\", "\u0000").replace("\\_", "[_]").replace("\\%", "[%]").replace("\u0000", "\\");
    }

    // EXEC procedure @name = N'value', ... for the values given (a null one is left out).
    private static String exec(String procedure, String[] names, Object... values) {
        StringBuilder sql = new StringBuilder("EXEC ").append(procedure);
        boolean first = true;
        for (int i = 0; i < names.length; i++) {
            if (values[i] == null)
                continue;
            sql.append(first ? " @" : ", @").append(names[i]).append(" = N'").append(values[i].toString().replace("'", "''")).append('\'');
            first = false;
        }
        return sql.toString();
    }

    /** SQL Server's table types, in the order JDBC sorts them. */
    public TableTypeList getTableTypes() throws java.sql.SQLException {
        TableTypeList list = new TableTypeList(connection);
        list.add(new String[] {"SYSTEM TABLE"});
        list.add(new String[] {"TABLE"});
        list.add(new String[] {"VIEW"});
        return list;
    }

    /** The data types come from the server (sp_datatype_info_100): null. */
    public TypeInfoList getTypeInfo(ColumnOrder order) throws java.sql.SQLException {
        return null;
    }

    /** The description of a client info property (DatabaseMetaData.getClientInfoProperties). */
    public String getClientInfoDescription(String name) {
        if (name.equals("ApplicationName"))
            return "The name of the application, which SQL Server keeps as the session's program name.";
        if (name.equals("ClientHostName"))
            return "The name of the client host, which SQL Server keeps as the session's host name.";
        return "The " + name + " client information.";
    }
}
