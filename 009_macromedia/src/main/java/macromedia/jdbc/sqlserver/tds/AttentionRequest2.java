package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.jdbc.sqlserverbase.ConnectionInfo;
import macromedia.sqlserverutil.UtilException;

/** This fires off an attention request to the server. */
public final class AttentionRequest2 extends TdsTokenReader {

    private static String footprint = "$Revision$";

    /** Constructs a new AttentionRequest2. */
    public AttentionRequest2(
        TdsConnection tdsCon,
        macromedia.jdbc.sqlserver.ConnectionInfo conn,
        PacketWriter transactionHandle) {
        super(tdsCon, conn, transactionHandle, 13);
    }

    @Override
    public void handleStatement(TdsMessage curMessage) throws SQLException {
        try {
            synchronized (connection) {
                prepareForRequest();
                connection.setStreamTimeout(statementId);
                transactionHandle.flush();
            }

            // Read the reply; its tokens are not processed here.
            tokenStream.readPacket();

        } catch (UtilException e) {
            throw connection.connection.translateException(connection.exceptions, e);
        }
    }

	public void handleReply(ConnectionInfo packetHandler) throws SQLException {
		// nothing to do for this request
	}
}
