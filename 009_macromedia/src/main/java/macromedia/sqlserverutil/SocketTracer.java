package macromedia.sqlserverutil;

import java.net.Socket;

/**
 * Writes one line per traced socket event to standard error: the peer, the byte count and what happened.
 */
public final class SocketTracer
{
    private SocketTracer()
    {
    }

    public static void trace(Socket socket, int byteCount, String event, boolean outgoing)
    {
        System.err.println("[TDS " + (outgoing ? "->" : "<-") + " " + (socket == null ? "?" : socket.getRemoteSocketAddress())
            + "] " + event + " (" + byteCount + " bytes)");
    }
}
