package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.ce.CekTable;
import macromedia.jdbc.sqlserverbase.BulkLoad;
import macromedia.jdbc.sqlserverbase.BulkRows;
import macromedia.jdbc.sqlserverbase.ConnectionInfo;

/**
 * Loads the parameter sets of a batched INSERT into its table with INSERT BULK and a
 * bulk load (0x07) request written by RpcParamWriter.
 */
public class BulkLoader extends BulkLoad {

    private static String footprint = "$Revision$";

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
        throw new SQLException("Not implemented yet: waits for issue 13 (XA transactions and bulk load)");
    }
}
