package macromedia.jdbc.sqlserver.tds;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Socket handed to the SSL socket factory for an encrypted connection: while the
 * handshake flags are set, the TLS records it carries travel inside TDS PRELOGIN
 * packets on the underlying socket; afterwards it passes bytes straight through.
 */
public final class TunnelStream extends Socket {

    private static String footprint = "$Revision$";

    private final Socket socket;
    private boolean handshakeInput;
    private boolean handshakeOutput;

    /**
     * Constructs a tunnel over the connection's socket.
     *
     * @param socket the connected socket
     */
    public TunnelStream(Socket socket) {
        this.socket = socket;
    }

    @Override
    public InputStream getInputStream() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }

    @Override
    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 14 (Always Encrypted, encrypted connections, instance lookup, sign-in modes)");
    }

    /** Sets whether what is read is unwrapped from PRELOGIN packets. */
    public void setHandshakeInput(boolean handshakeInput) {
        this.handshakeInput = handshakeInput;
    }

    /** Sets whether what is written is wrapped in PRELOGIN packets. */
    public void setHandshakeOutput(boolean handshakeOutput) {
        this.handshakeOutput = handshakeOutput;
    }
}
