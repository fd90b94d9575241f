package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.ConnectionInfo;
import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.sqlserverutil.UtilException;

/**
 * Request that sends raw byte data to the database.
 *
 */
public final class RawRequest extends TdsTokenReader {

    private static String footprint = "$Revision$";

    macromedia.jdbc.sqlserverbase.ConnectionInfo responseHandler;

    /**
     * Construct a rawRequest.
     *
     * @param connection The connection to use.
     * @param ci connection information
     * @param s the packet writer
     */
    public RawRequest(TdsConnection connection, ConnectionInfo ci, PacketWriter s) {
        super(connection, ci, s, TdsConstants.TOKEN_TYPE_14);
        responseHandler = connection.connection.warnings;
    }

    /**
     * Sends the contents of rawBytes directly to the database, without validating them.
     *
     * @param rawBytes Raw byte data to send to database
     * @return always 0
     */
    public int sendBytes(byte rawBytes[]) throws SQLException {
        try {
            prepareForRequest();
            connection.setStreamTimeout(statementId);
            transactionHandle.writeShort(1);
            transactionHandle.writeShort(rawBytes.length);
            transactionHandle.writeBytes(rawBytes);

            handleStatement(null);
            readAllTokens(3, responseHandler);
        } catch (UtilException s) {
            throw connection.exceptions.toSQLException(s);
        }

        return 0;
    }

    /**
     * Sends a raw request that carries no data.
     *
     * @return always 0
     */
    public int sendEmpty() throws SQLException {
        try {
            prepareForRequest();
            connection.setStreamTimeout(statementId);
            transactionHandle.writeShort(1);
            transactionHandle.writeShort(0);

            handleStatement(null);
            readAllTokens(3, responseHandler);
        } catch (UtilException s) {
            throw connection.exceptions.toSQLException(s);
        }

        return 0;
    }

    @Override
    public void handleStatement(TdsMessage message) throws SQLException {
        try {
            transactionHandle.flush();
            tokenStream.readPacket();
        } catch (UtilException s) {
            throw connection.connection.translateException(connection.exceptions, s);
        } catch (Error r) {
            connection.connection.close();
            throw r;
        }
    }

}
