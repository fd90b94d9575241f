package macromedia.jdbc.sqlserver;

import java.io.InputStream;
import java.io.Reader;
import java.net.Socket;

import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.Ucs2Codec;
import macromedia.sqlserverutil.UtilException;

/**
 * ConnectionInfo reads the server's TDS response packets from the socket: the
 * counterpart of PacketWriter. Little-endian numbers, byte arrays, strings in the
 * codec of the column being read, and PLP chunked streams for large values.
 */
public final class ConnectionInfo {
    private static String footprint = "$Revision$";

    private final TdsConnection connection;
    private Socket socket;
    private final int timeout;
    private final Ucs2Codec ucs2Codec;

    // codec of the value being read (set by the value classes around a read)
    public ByteCodec codec;
    public ByteCodec transliterator;

    /**
     * Constructs a reader on the connection's socket.
     *
     * @param connection the TDS connection
     * @param socket the socket (or tunnel) to read from
     * @param timeout the read timeout
     * @param ucs2Codec the codec for UCS-2 text
     */
    public ConnectionInfo(TdsConnection connection, Socket socket, int timeout, Ucs2Codec ucs2Codec) {
        this.connection = connection;
        this.socket = socket;
        this.timeout = timeout;
        this.ucs2Codec = ucs2Codec;
    }

    /** Sets the socket to read from (after the TLS handshake has changed it). */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /** Reads the first packet of the server's response. */
    public void readPacket() throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Discards what is left of the current response. */
    public void reset() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Closes the reader. */
    public void close() {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public byte readByte() throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public short readUnsignedByte() throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public short readShort() throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public int readUnsignedShort() throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public int readInt() throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public int readIntBigEndian() throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public long readLong() throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public float readFloat() throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public void readBytes(byte[] buffer, int offset, int length) throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    public void skip(int length) throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Reads length bytes of UCS-2 text. */
    public String readString(int length) throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Reads length bytes decoded with the transliterator into chars; returns the char count. */
    public int readChars(int length, char[] chars) throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Same as readChars, for a value's char array. */
    public int readTransliterated(int length, char[] chars) throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 9 (connect and run SQL)");
    }

    /** Reads the total length of a PLP (chunked) value. */
    public int readChunkLength() throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    public InputStream readStream(int length, boolean chunked) throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    public BaseData readValue(int length, boolean chunked) throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    public InputStream getBinaryStream(int length, boolean chunked) throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }

    public Reader getCharacterStream(int length, boolean chunked) throws UtilException {
        throw new UnsupportedOperationException("Not implemented yet: waits for issue 12 (LOBs and JDBC escapes)");
    }
}
