/*
 * Opens the driver's network connections: createSocket makes the plain TCP socket to the server,
 * and createSslSocket layers TLS over a TunnelStream so the handshake and encrypted records pass
 * through that stream. Numeric settings come from a Properties object, where a missing or
 * unparsable value reads as 0. Each I/O or security failure is reported as UtilException 1018,
 * with host and port in the message.
 */
package macromedia.sqlserverutil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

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
        // Created unconnected so buffer sizes and TCP_NODELAY are set before connect; a receive
        // buffer set after connecting may not change the advertised TCP window.
        Socket socket = new Socket();
        try
        {
            int send = intProperty(props, "SOCKETDEFAULTSENDBUFFERSIZE");
            int receive = intProperty(props, "SOCKETDEFAULTRECEIVEBUFFERSIZE");
            if (send > 0)
                socket.setSendBufferSize(send);
            if (receive > 0)
                socket.setReceiveBufferSize(receive);
            // TCP_NODELAY sends small TDS packets at once instead of holding them back to coalesce
            // them.
            socket.setTcpNoDelay(true);
            // A LOGINTIMEOUT of 30 becomes 30000 ms; 0 stays 0, which Socket.connect takes as no
            // limit.
            socket.connect(new InetSocketAddress(host, port), intProperty(props, "LOGINTIMEOUT") * 1000);
            return socket;
        }
        catch (IOException e)
        {
            // Closes the unconnected socket so its descriptor is released; a failure while closing
            // is dropped so that the connect error is the one reported.
            try
            {
                socket.close();
            }
            catch (IOException ignored)
            {
            }
            // For example, "localhost:1433: Connection refused" becomes the text of message 1018.
            throw new UtilException(1018, host + ":" + port + ": " + e.getMessage());
        }
    }

    private static int intProperty(Properties props, String name)
    {
        String value = props == null ? null : props.getProperty(name);
        try
        {
            // A missing props object, a missing key, or text that isn't an integer all give 0;
            // blanks are trimmed first, so " 8192 " gives 8192.
            return value == null ? 0 : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * A TLS socket whose handshake and records run through the tunnel stream (TDS encryption). The server's
     * certificate is checked against TRUSTSTORE (TRUSTSTOREPASSWORD), else the JVM's trust store, and must name the
     * host; TRUSTSERVERCERTIFICATE=true takes it as it is.
     */
    public static Socket createSslSocket(String host, int port, TunnelStream tunnel, boolean autoClose, Object trust,
        Properties props) throws UtilException, SQLException
    {
        try
        {
            // Left null, SSLContext.init falls back to the JVM's default trust managers.
            TrustManager[] managers = null;
            boolean trustAll = props != null && "true".equalsIgnoreCase(props.getProperty("TRUSTSERVERCERTIFICATE"));
            if (trustAll)
                managers = new TrustManager[] {new X509TrustManager()
                {
                    public void checkClientTrusted(X509Certificate[] chain, String authType)
                    {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType)
                    {
                    }

                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return new X509Certificate[0];
                    }
                }};
            else if (props != null && props.getProperty("TRUSTSTORE") != null)
            {
                String password = props.getProperty("TRUSTSTOREPASSWORD");
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream in = new FileInputStream(props.getProperty("TRUSTSTORE")))
                {
                    store.load(in, password == null ? null : password.toCharArray());
                }
                // These trust managers accept only chains that lead to a certificate in the loaded
                // store.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(store);
                managers = factory.getTrustManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, managers, null);
            // The TLS socket is layered on the tunnel, so handshake bytes are written and read
            // through it; autoClose decides whether closing the TLS socket also closes the tunnel.
            SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(tunnel, host, port, autoClose);
            // Host-name checking is turned on only when the chain is verified; the HTTPS algorithm
            // requires the certificate to name host.
            if (!trustAll)
            {
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
            }
            // Forcing the handshake here makes certificate and protocol failures surface from this
            // call rather than on the first read or write.
            socket.startHandshake();
            return socket;
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new UtilException(1018, "TLS with " + host + ":" + port + ": " + e.getMessage());
        }
    }
}
