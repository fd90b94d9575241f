package macromedia.jdbc.sqlserver.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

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
    // bytes left in the PRELOGIN packet being read
    private int packetRemaining;
    private InputStream in;
    private OutputStream out;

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
        if (in == null) {
            in = new InputStream() {
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    InputStream raw = socket.getInputStream();
                    if (!handshakeInput) {
                        return raw.read(b, off, len);
                    }
                    // a PRELOGIN packet header: type, status, length (big-endian), spid, packet id, window
                    while (packetRemaining == 0) {
                        byte[] header = raw.readNBytes(8);
                        if (header.length < 8) {
                            return -1;
                        }
                        packetRemaining = ((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8;
                    }
                    int n = raw.read(b, off, Math.min(len, packetRemaining));
                    if (n > 0) {
                        packetRemaining -= n;
                    }
                    return n;
                }
            };
        }
        return in;
    }

    @Override
    public OutputStream getOutputStream() {
        if (out == null) {
            out = new OutputStream() {
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    OutputStream raw = socket.getOutputStream();
                    if (!handshakeOutput) {
                        raw.write(b, off, len);
                        return;
                    }
                    // each write goes out as a PRELOGIN message of one or more packets
                    for (int done = 0, id = 1; done < len; id++) {
                        int n = Math.min(len - done, 4096 - 8);
                        byte[] packet = new byte[n + 8];
                        packet[0] = 0x12;
                        packet[1] = (byte) (done + n >= len ? 1 : 0);
                        packet[2] = (byte) ((n + 8) >> 8);
                        packet[3] = (byte) (n + 8);
                        packet[6] = (byte) id;
                        System.arraycopy(b, off + done, packet, 8, n);
                        raw.write(packet);
                        done += n;
                    }
                }

                public void flush() throws IOException {
                    socket.getOutputStream().flush();
                }
            };
        }
        return out;
    }

    /** Sets whether what is read is unwrapped from PRELOGIN packets. */
    public void setHandshakeInput(boolean handshakeInput) {
        this.handshakeInput = handshakeInput;
    }

    /** Sets whether what is written is wrapped in PRELOGIN packets. */
    public void setHandshakeOutput(boolean handshakeOutput) {
        this.handshakeOutput = handshakeOutput;
    }

    // The TLS layer asks the tunnel what it would ask a connected socket.

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    @Override
    public synchronized void close() throws IOException {
        socket.close();
    }
}
