package macromedia.jdbc.sqlserverbase;

/**
 * The connection's database metadata: the facts BaseDatabaseMetaData reports (null
 * until initializeNonResultSetMetaData fills the entry with the given index) and the
 * catalogue queries behind the metadata result sets.
 */
public class DatabaseMetaDataCache {
    private static String footprint = "$Revision$";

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

    /**
     Fills the fact with the given index (and those read with it).
     */
    public void initializeNonResultSetMetaData(int index) throws java.sql.SQLException {
        throw new java.sql.SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public boolean supportsConvert(int fromType, int toType) throws java.sql.SQLException {
        throw new java.sql.SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public String getUserName() throws java.sql.SQLException {
        throw new java.sql.SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    /**
     Whether double quotes are taken off the values of the metadata query parameters.
     */
    public boolean stripDoubleQuotesFromValues() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    /**
     The result of the metadata query with the given id when it is known without a query; else null.
     */
    public CachedResult getCachedResult(int queryId, ParameterSet params, ColumnOrder order, ColumnDescriptors columns)
            throws java.sql.SQLException {
        throw new java.sql.SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    /**
     The SQL text of the metadata query with the given id.
     */
    public String getResultSetSQL(int queryId, ParameterSet params, ColumnOrder order) throws java.sql.SQLException {
        throw new java.sql.SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public TableTypeList getTableTypes() throws java.sql.SQLException {
        throw new java.sql.SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public TypeInfoList getTypeInfo(ColumnOrder order) throws java.sql.SQLException {
        throw new java.sql.SQLException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }

    public String getClientInfoDescription(String name) {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 11 (scrollable and updatable cursors, and database metadata)");
    }
}
