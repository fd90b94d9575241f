package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.ce.CekTable;
import macromedia.jdbc.sqlserver.tds.RpcParamWriter;
import macromedia.jdbc.sqlserver.tds.TdsStatementRequest;
import macromedia.jdbc.sqlserverbase.BulkLoad;
import macromedia.jdbc.sqlserverbase.BulkRows;
import macromedia.jdbc.sqlserverbase.ConnectionInfo;
import macromedia.jdbc.sqlserverbase.LicenseChecker;

/**
 * Loads rows into a table: for each batch of rows an INSERT BULK naming the table's columns, then a bulk load
 * (0x07) request written by RpcParamWriter (COLMETADATA, a ROW a row, DONE). The licence's row limit holds.
 */
public class BulkLoader extends BulkLoad {

    private static String footprint = "$Revision$";

    // bulkLoadOptions bits and the INSERT BULK hints they give
    private static final int[] OPTION_BITS = {2, 4, 16, 32, 64};
    private static final String[] OPTION_HINTS = {"KEEP_IDENTITY", "TABLOCK", "CHECK_CONSTRAINTS", "FIRE_TRIGGERS", "KEEP_NULLS"};

    private final TdsMessage statement;
    private String tableName;
    private ResultColumn[] columns;
    private CekTable columnMetadata;
    private BulkRows rows;
    private int batchSize;
    private int bulkLoadOptions;
    private ConnectionInfo warnings;

    public BulkLoader(TdsMessage statement) {
        this.statement = statement;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setColumns(ResultColumn[] columns) {
        this.columns = columns;
    }

    public void setColumnMetadata(CekTable columnMetadata) {
        this.columnMetadata = columnMetadata;
    }

    public void setRows(BulkRows rows) {
        this.rows = rows;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setBulkLoadOptions(int bulkLoadOptions) {
        this.bulkLoadOptions = bulkLoadOptions;
    }

    public void setWarnings(ConnectionInfo warnings) {
        this.warnings = warnings;
    }

    /**
     * Sends the rows to the server.
     */
    public void doBulkLoad() throws SQLException {
        long limit = LicenseChecker.getBulkLoadRowLimit();
        if (limit != -1 && rows.size() > limit) {
            throw statement.exceptions.getException(6177, new String[] {String.valueOf(rows.size()), String.valueOf(limit)});
        }
        int[] ordinals = new int[columns.length];
        for (int i = 0; i < ordinals.length; i++) {
            ordinals[i] = i;
            if (columns[i].nativeTypeCode == 106 || columns[i].nativeTypeCode == 108) {
                columns[i].precisionValue = 17; // the writer sends a decimal as its sign and 16 bytes
            }
        }
        RpcParamWriter writer = new RpcParamWriter(statement.tdsConnection, statement.tdsOutput, statement.tdsContext,
            rows, tableName, columns, ordinals, warnings, true, columnMetadata);
        String insertBulk = insertBulkStatement();
        int batch = batchSize > 0 ? batchSize : Integer.MAX_VALUE;
        for (boolean more = rows.next(); more; ) {
            TdsStatementRequest request = new TdsStatementRequest(statement.tdsConnection, statement.tdsOutput, statement.tdsContext);
            request.setStatementText(insertBulk);
            request.handleStatement(null);
            try {
                request.readAllTokens(3, warnings);
            } finally {
                request.releaseStream();
            }
            writer.prepareForRequest();
            writer.writeParams();
            try {
                for (int n = 0; more && n < batch; n++) {
                    writer.buildParamValues();
                    more = rows.next();
                }
            } finally {
                // a value that can't be converted ends the message too, with the rows before it
                try {
                    writer.sendDone();
                } finally {
                    writer.releaseStream();
                }
            }
        }
    }

    // INSERT BULK table ([column] type, ...) WITH (hints)
    private String insertBulkStatement() {
        StringBuilder sql = new StringBuilder("insert bulk ").append(tableName).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "[" : ", [").append(columns[i].name.replace("]", "]]")).append("] ").append(typeName(columns[i]));
        }
        sql.append(')');
        String with = " with (";
        for (int i = 0; i < OPTION_BITS.length; i++) {
            if ((bulkLoadOptions & OPTION_BITS[i]) != 0) {
                sql.append(with).append(OPTION_HINTS[i]);
                with = ", ";
            }
        }
        return with.equals(", ") ? sql.append(')').toString() : sql.toString();
    }

    // The server type of a column as its COLMETADATA described it.
    private static String typeName(ResultColumn c) {
        int length = c.precisionValue;
        boolean max = length == 0xFFFF || length == -1 || length > 8000;
        switch (c.nativeTypeCode) {
            case 38: return length == 1 ? "tinyint" : length == 2 ? "smallint" : length == 8 ? "bigint" : "int";
            case 48: return "tinyint";
            case 52: return "smallint";
            case 56: return "int";
            case 127: return "bigint";
            case 50: case 104: return "bit";
            case 59: return "real";
            case 62: return "float";
            case 109: return length == 4 ? "real" : "float";
            case 60: return "money";
            case 122: return "smallmoney";
            case 110: return length == 4 ? "smallmoney" : "money";
            case 58: return "smalldatetime";
            case 61: return "datetime";
            case 111: return length == 4 ? "smalldatetime" : "datetime";
            case 106: case 108: return "decimal(" + c.precision + "," + c.scale + ")";
            case 40: return "date";
            case 41: return "time(" + c.scale + ")";
            case 42: return "datetime2(" + c.scale + ")";
            case 43: return "datetimeoffset(" + c.scale + ")";
            case -91: return max ? "varbinary(max)" : "varbinary(" + length + ")";
            case -83: return "binary(" + length + ")";
            case -89: return max ? "varchar(max)" : "varchar(" + length + ")";
            case -81: return "char(" + length + ")";
            case -25: return max ? "nvarchar(max)" : "nvarchar(" + length / 2 + ")";
            case -17: return "nchar(" + length / 2 + ")";
            case -15: return "xml";
            case 34: return "image";
            case 35: return "text";
            case 99: return "ntext";
            case 36: return "uniqueidentifier";
            default: return "sql_variant";
        }
    }
}
