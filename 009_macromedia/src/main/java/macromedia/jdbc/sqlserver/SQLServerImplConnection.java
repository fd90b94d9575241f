package macromedia.jdbc.sqlserver;

import java.net.Socket;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.LoginRequest;
import macromedia.jdbc.sqlserver.tds.RawRequest;
import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserver.tds.TdsStatementRequest;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseConnectionProperties;
import macromedia.jdbc.sqlserverbase.BaseStatement;
import macromedia.jdbc.sqlserverbase.ConnectionBase;

/**
 * The SQL Server implementation connection that ConnectionFactory loads for the
 * driver name "SQLServer": the connection options, the TDS connection (socket,
 * PRELOGIN, LOGIN7) and the per-connection session settings.
 */
public class SQLServerImplConnection extends ConnectionBase {

    private static String footprint = "$Revision$";

    // TEXTSIZE set when a statement has no maximum field size
    public static int defaultTextSize = Integer.MAX_VALUE;

    public TdsConnection tdsConnection;

    // session settings last sent to the server
    public int currentRowCount;
    public int currentTextSize;

    // connection options
    public boolean alwaysReportTriggerResults;
    public boolean alwaysUseServerCursor;
    public boolean readTrailingTokens;
    public boolean useServerSideUpdatableCursors;
    public int cursorImplementation;
    public int cursorType;
    public int paramEncoding;
    public int stringParamMode;
    public int dateTimeInputType;
    public int dateTimeNullInputType;
    public boolean truncateFractionalSeconds;
    public int defaultScale;
    public int serverVersionMode;
    public short variantMaxLength;
    public boolean multiSubnetFailover;
    public boolean integratedSecurity;
    public String servicePrincipalName;
    public boolean isFullSpn;

    // Always Encrypted options
    public int columnEncryption;
    public int columnEncryptionSetting;
    public int encryptableTypeGroup;
    public int describedTypeGroup;
    public int encryptionFallback;

    // XA: true while no distributed transaction is enlisted
    public boolean notEnlisted = true;

    // shared buffer for formatting decimal parameters
    public StringBuilder decimalBuffer = new StringBuilder();

    @Override
    public macromedia.jdbc.sqlserverbase.EscapeTranslator getEscapeTranslator() {
        return new SQLServerEscapeTranslator();
    }

    // the reader of the replies to the connection's own requests (transactions, settings)
    private ConnectionInfo sessionReader;
    private BaseConnection baseConnection;
    private String productVersion;

    /**
     * Opens the connection: the options, the socket and PRELOGIN (TdsConnection),
     * then LOGIN7 with its reply (database, collation and packet size applied).
     */
    @Override
    public void open(BaseConnection connection, BaseConnectionProperties props) throws SQLException {
        baseConnection = connection;
        connectProperties = props;
        exceptions = connection.exceptions;
        alwaysReportTriggerResults = Boolean.parseBoolean(props.get("alwaysReportTriggerResults"));
        alwaysUseServerCursor = "cursor".equalsIgnoreCase(props.get("selectMethod"));
        useServerSideUpdatableCursors = Boolean.parseBoolean(props.get("useServerSideUpdatableCursors"));
        updatableResultSetsSupported = useServerSideUpdatableCursors;
        multiSubnetFailover = Boolean.parseBoolean(props.get("multiSubnetFailover"));
        servicePrincipalName = props.get("servicePrincipalName");
        isFullSpn = servicePrincipalName != null && servicePrincipalName.indexOf('@') >= 0; // a full SPN names its realm
        columnEncryption = "enabled".equalsIgnoreCase(props.get("columnEncryption")) ? 1 : 0; // Always Encrypted (w2-14)
        encryptableTypeGroup = typeGroup(props.get("encryptableTypeGroup"));
        describedTypeGroup = typeGroup(props.get("describedTypeGroup"));
        String server = props.getProperty("serverName", "localhost");
        String instance = props.get("instanceName");
        if (instance != null && instance.length() > 0 && server.indexOf('\\') == -1) {
            server = server + "\\" + instance;
        }
        String user = props.getProperty("user", "");
        tdsConnection = new TdsConnection(server, props.getProperty("portNumber", "1433"), user,
            props.getProperty("authenticationMethod", "auto"), props.get("encryptionMethod"), 0,
            Integer.parseInt(props.getProperty("packetSize", "0")), 0, props.getProperty("codePageOverride", ""),
            props, connection.warnings, exceptions, connection);
        try {
            sessionReader = tdsConnection.createSocketReader();
            LoginRequest login = new LoginRequest(tdsConnection, sessionReader, tdsConnection.getTdsStream(),
                connection.warnings, user, props.getProperty("databaseName", ""),
                props.getProperty("programName", "Macromedia JDBC Driver"), "0",
                props.getProperty("netAddress", "000000000000"), props.getProperty("WSID", ""), props);
            login.handleStatement(null);
            login.releaseStream();
        } catch (SQLException e) {
            try {
                tdsConnection.close();
            } catch (SQLException ignored) {
            }
            connectionState = 1;
            throw e;
        }
    }

    // an Always Encrypted type group option: none (0, and without column encryption), character (1), datetime (2),
    // xml (3), binary (4) or all (5)
    private int typeGroup(String value) {
        return columnEncryption == 0 ? 0 : Math.max(0,
            java.util.Arrays.asList("none", "character", "datetime", "xml", "binary", "all").indexOf(String.valueOf(value).toLowerCase()));
    }

    /** Runs SQL of the connection's own (settings, transactions) and reads its whole reply. */
    public void runSql(String sql) throws SQLException {
        TdsStatementRequest request = new TdsStatementRequest(tdsConnection, sessionReader, tdsConnection.getTdsStream());
        request.setStatementText(sql);
        request.handleStatement(null);
        try {
            request.readAllTokens(3, baseConnection.warnings);
        } finally {
            request.releaseStream();
        }
    }

    @Override
    public void close() throws SQLException {
        if (connectionState != 1) {
            connectionState = 1;
            tdsConnection.close();
        }
    }

    /** Off: each statement opens a transaction that commit or rollback ends. */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        runSql(autoCommit ? "IF @@TRANCOUNT > 0 COMMIT TRAN SET IMPLICIT_TRANSACTIONS OFF"
            : "SET IMPLICIT_TRANSACTIONS ON");
    }

    @Override
    public void commit() throws SQLException {
        runSql("IF @@TRANCOUNT > 0 COMMIT TRAN");
    }

    @Override
    public void rollback() throws SQLException {
        runSql("IF @@TRANCOUNT > 0 ROLLBACK TRAN");
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        String name;
        switch (level) {
            case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED: name = "READ UNCOMMITTED"; break;
            case java.sql.Connection.TRANSACTION_READ_COMMITTED: name = "READ COMMITTED"; break;
            case java.sql.Connection.TRANSACTION_REPEATABLE_READ: name = "REPEATABLE READ"; break;
            case java.sql.Connection.TRANSACTION_SERIALIZABLE: name = "SERIALIZABLE"; break;
            case 4096: name = "SNAPSHOT"; break;
            default: throw exceptions.getException(6002, new String[] {"setTransactionIsolation"});
        }
        runSql("SET TRANSACTION ISOLATION LEVEL " + name);
    }

    @Override
    public void setSavepoint(String name) throws SQLException {
        runSql("IF @@TRANCOUNT = 0 BEGIN TRAN; SAVE TRAN " + name);
    }

    @Override
    public void rollbackToSavepoint(String name) throws SQLException {
        runSql("ROLLBACK TRAN " + name);
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        runSql("USE [" + catalog.replace("]", "]]") + "]");
    }

    @Override
    public BaseStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return new TdsMessage(tdsConnection, resultSetType, resultSetConcurrency, exceptions);
    }

    @Override
    public String getDatabaseProductName() {
        return "Microsoft SQL Server";
    }

    /** The server's @@VERSION text (asked once). */
    @Override
    public String getDatabaseProductVersion() throws SQLException {
        if (productVersion == null) {
            TdsStatementRequest request = new TdsStatementRequest(tdsConnection, sessionReader, tdsConnection.getTdsStream());
            request.setStatementText("SELECT @@VERSION");
            request.handleStatement(null);
            try {
                request.readAllTokens(1, baseConnection.warnings);
                if (request.getResultState() == 2 && request.readRow(baseConnection.warnings)) {
                    productVersion = request.readColumnsUpTo(1, 10).valueHolder.getString(-1, exceptions);
                }
                request.readAllTokens(3, baseConnection.warnings);
            } finally {
                request.releaseStream();
            }
        }
        return productVersion;
    }

    @Override
    public Socket getQueryTimeoutSocket() throws SQLException {
        return tdsConnection.socket;
    }

    @Override
    public void processPendingCancel() throws SQLException {
        TdsMessage cancelled = tdsConnection.getSqlConnectionImpl();
        if (cancelled != null) {
            cancelled.processCancelResponse();
        }
    }

    public boolean isRestrictedServer() {
        return false;
    }

    public boolean describeParametersEnabled() {
        // parameters are described when a described type group is chosen (none by default)
        return describedTypeGroup != 0;
    }

    /** The declared types of all parameters (input, return value, the 2008 date/time types): SQL Server 2008 (TDS 7.3) on. */
    public boolean extendedParameterInfo() {
        return tdsConnection.getTdsVersion() >= 4;
    }

    /**
     * A procedure's parameters from sp_procedure_params_rowset (every SQL Server has it), or from
     * sp_procedure_params_managed (SQL Server 2005 on) with the option useProcedureParamsRowset=false.
     */
    public boolean useProcedureParamsRowset() {
        return !"false".equalsIgnoreCase(connectProperties.get("useProcedureParamsRowset"));
    }

    public boolean useLegacyLongTypes() {
        // long parameters go as the (max) types
        return false;
    }

    /** SQL Server has no CLOB / BLOB types: its long types (text, ntext, image and the (max) types) are its LOBs. */
    @Override
    public boolean enableXlobOnLongVarX() {
        return true;
    }

    /**
     * Describes the columns of a table for a bulk load.
     */
    public ColumnInfoHolder getColumnInfo(String table, String columns) throws SQLException {
        TdsStatementRequest request = new TdsStatementRequest(tdsConnection, sessionReader, tdsConnection.getTdsStream());
        request.setStatementText("SET FMTONLY ON SELECT " + columns + " FROM " + table + " SET FMTONLY OFF");
        request.handleStatement(null);
        try {
            request.readAllTokens(1, baseConnection.warnings);
            ResultColumn[] described = request.resultState == 2 ? request.columns : null;
            request.readAllTokens(3, baseConnection.warnings);
            return new ColumnInfoHolder(described, null);
        } finally {
            request.releaseStream();
        }
    }

    /**
     * The request that sends raw transaction manager requests (XA).
     */
    public RawRequest getRawRequest() throws SQLException {
        return new RawRequest(tdsConnection, sessionReader, tdsConnection.getTdsStream());
    }

    public boolean isColumnEncryptionEnabled() {
        // Always Encrypted is on when the connection asked for it (columnEncryption; off by default)
        return columnEncryption != 0;
    }

    public boolean isColumnEncryptionSupported() {
        // asked for at login, which fails unless the server acknowledged the feature (LoginRequest)
        return columnEncryption != 0;
    }
}
