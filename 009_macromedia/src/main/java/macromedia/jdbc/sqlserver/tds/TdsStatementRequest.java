package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.ConnectionInfo;
import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.sqlserverutil.UtilException;

/**
 * Sends a statement text to the server and reads the reply.
 */
public final class TdsStatementRequest extends TdsTokenReader {

    private static String footprint = "$Revision$";

    private String statementText = null;

    /**
     * Constructs a new TdsStatementRequest.
     *
     * @param conn the connection
     */
    public TdsStatementRequest(TdsConnection conn, ConnectionInfo connInfo, PacketWriter writer) {
        super(conn, connInfo, writer, 1);
    }

    /**
     * Sets the statement text to send.
     *
     * @param sql the statement text
     */
    public void setStatementText(String sql) {
        statementText = sql;
    }

    /** Sends the statement text to the server and reads the response. */
    @Override
    public void handleStatement(TdsMessage msg) throws SQLException {
        try {

            synchronized (connection) {
                // If this is where we 'discover' a driver cancel, throw the exception
                if ((msg != null && msg.isCommandCancelled())) {
                    // Set the warnings as the statement text if necessary.
                    if ((doneFlag == true) && tdsWriter.value.isNull()) {
                        drainAll(connection.warnings);
                    }
                    // Reset flag
                    msg.setCancelPending(false);
                    msg.setCommandCancelled(false);
                    throw connection.exceptions
                            .getException(6078, "HY008");
                }
                prepareForRequest();
                connection.setStreamTimeout(statementId);
                // write statement text, no Length (BYTELEN-UNICODECHAR)
                transactionHandle.writeUnicode(statementText);
                // send
                transactionHandle.flush();
                // Set flag and okay for cancel
                if (msg != null) {
                    msg.setCancelPending(true);
                }
            }

            // Read response for Statement
            tokenStream.readPacket();
        } catch (UtilException e) {
            // Convert to SQLException.
            throw connection.connection.translateException(connection.exceptions, e);
        } catch (Error error) {
            // Close the connection
            connection.connection.close();
            // Rethrow the error, without attempting to recover
            throw error;
        }
    }
}
