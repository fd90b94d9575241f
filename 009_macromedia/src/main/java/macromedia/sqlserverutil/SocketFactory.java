package macromedia.sqlserverutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Properties;

import macromedia.jdbc.sqlserver.tds.TunnelStream;

/**
 * Opens the driver's sockets.
 */
public final class SocketFactory
{
    private SocketFactory()
    {
    }

    /**
     * A TCP connection to host:port, with TCP_NODELAY; SOCKETDEFAULTSENDBUFFERSIZE and
     * SOCKETDEFAULTRECEIVEBUFFERSIZE (bytes, 0 = the system's) and LOGINTIMEOUT (seconds, 0 = none)
     * are read from the properties.
     */
    public static Socket createSocket(String host, int port, Properties props) throws UtilException
    {
        Socket socket = new Socket();
        try
        {
            int send = intProperty(props, "SOCKETDEFAULTSENDBUFFERSIZE");
            int receive = intProperty(props, "SOCKETDEFAULTRECEIVEBUFFERSIZE");
            if (send > 0)
                socket.setSendBufferSize(send);
            if (receive > 0)
                socket.setReceiveBufferSize(receive);
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port), intProperty(props, "LOGINTIMEOUT") * 1000);
            return socket;
        }
        catch (IOException e)
        {
            try
            {
                socket.close();
            }
            catch (IOException ignored)
            {
            }
            throw new UtilException(1018, host + ":" + port + ": " + e.getMessage());
        }
    }

    private static int intProperty(Properties props, String name)
    {
        String value = props == null ? null : props.getProperty(name);
        try
        {
            return value == null ? 0 : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** A TLS socket whose handshake and records run through the tunnel stream (TDS encryption). */
    public static Socket createSslSocket(String host, int port, TunnelStream tunnel, boolean autoClose, Object trust,
        Properties props) throws UtilException, SQLException
    {
        throw new SQLException(
            "Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }
}
