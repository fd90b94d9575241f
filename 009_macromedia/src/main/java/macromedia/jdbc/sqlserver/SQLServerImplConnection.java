package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.RawRequest;
import macromedia.jdbc.sqlserver.tds.TdsConnection;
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

    public boolean isRestrictedServer() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public boolean describeParametersEnabled() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    public boolean extendedParameterInfo() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    public boolean useProcedureParamsRowset() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    public boolean useLegacyLongTypes() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 10 (prepared statements, procedure calls and batches)");
    }

    /**
     * Describes the columns of a table for a bulk load.
     */
    public ColumnInfoHolder getColumnInfo(String table, String columns) throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    /**
     * The request that sends raw transaction manager requests (XA).
     */
    public RawRequest getRawRequest() throws SQLException {
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }

    public boolean isColumnEncryptionEnabled() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }

    public boolean isColumnEncryptionSupported() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }
}
