package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.ConnectionInfo;
import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.sqlserverutil.UtilException;

/**
 * AttentionRequest sends an attention packet to the server. This class communicates only via TDS
 * streams (not through public methods)
 *
 */


public final class AttentionRequest extends TdsTokenReader {

    private static String footprint = "$Revision$";

    /**
     * Construct an AttentionRequest.
     *
     * @param connection The connection to use.
     * @param ci connection information
     * @param s the packet writer
     */
    public AttentionRequest(TdsConnection connection, ConnectionInfo ci, PacketWriter s) {
        super(connection, ci, s, TdsConstants.PACKET_TYPE_ATTENTION);
    }

    @Override
    public void handleStatement(TdsMessage message) throws SQLException {
        try {
            connection.setStreamTimeout(statementId);
            transactionHandle.flush();
        } catch (UtilException s) {
            throw connection.exceptions.toSQLException(s);
        }
    }

}
