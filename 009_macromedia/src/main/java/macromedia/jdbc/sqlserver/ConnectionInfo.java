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
        this.in = null;
    }

    // the packet being read: its data from pos to end; lastPacket when it ends the response
    private java.io.InputStream in;
    private final byte[] header = new byte[8];
    private byte[] packet = new byte[4096];
    private int pos;
    private int end;
    private boolean lastPacket = true;
    // packets of the response read ahead from the socket (bufferRest), and whether they reach its end
    private java.util.ArrayDeque<byte[]> readAhead = new java.util.ArrayDeque<byte[]>();
    private boolean readAheadComplete;

    /** Reads the first packet of the server's response. */
    public void readPacket() throws UtilException {
        lastPacket = false;
        pos = end = 0;
        readAhead.clear();
        readAheadComplete = false;
        nextPacket();
    }

    /**
     * Reads the rest of the response off the socket into memory, so that the
     * connection can send another request while this response is still read.
     */
    public void bufferRest() throws UtilException {
        if (lastPacket || readAheadComplete) {
            return;
        }
        try {
            while (!readAheadComplete) {
                readFully(header, 8);
                int length = ((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8;
                byte[] p = new byte[length + 1];
                p[0] = header[1];
                readFully(p, 1, length);
                readAhead.add(p);
                readAheadComplete = (header[1] & 1) != 0;
            }
        } catch (java.io.InterruptedIOException e) {
            throw new UtilException(1018, UtilException.getMessageText(1033, null));
        } catch (java.io.IOException e) {
            throw new UtilException(1018, e.toString());
        }
    }

    // Reads the next packet of the response into the buffer.
    private void nextPacket() throws UtilException {
        if (lastPacket) {
            throw new UtilException(1002);
        }
        if (!readAhead.isEmpty()) {
            byte[] p = readAhead.poll();
            packet = p;
            pos = 1;
            end = p.length;
            lastPacket = (p[0] & 1) != 0;
            return;
        }
        try {
            readFully(header, 8);
            int length = ((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8;
            if (length < 0) {
                throw new UtilException(1018, "bad packet length");
            }
            if (packet.length < length) {
                packet = new byte[Math.max(length, 4096)];
            }
            readFully(packet, 0, length);
            pos = 0;
            end = length;
            lastPacket = (header[1] & 1) != 0;
        } catch (java.io.InterruptedIOException e) {
            throw new UtilException(1018, UtilException.getMessageText(1033, null));
        } catch (java.io.IOException e) {
            throw new UtilException(1018, e.toString());
        }
    }

    private void readFully(byte[] b, int length) throws java.io.IOException, UtilException {
        readFully(b, 0, length);
    }

    private void readFully(byte[] b, int offset, int length) throws java.io.IOException, UtilException {
        if (in == null) {
            in = socket.getInputStream();
        }
        for (int n = offset; n < offset + length; ) {
            int r = in.read(b, n, offset + length - n);
            if (r < 0) {
                throw new UtilException(1018, "the server closed the connection");
            }
            n += r;
        }
    }

    // Makes sure a byte is there to read.
    private void fill() throws UtilException {
        while (pos >= end) {
            nextPacket();
        }
    }

    /** True when every byte of the response has been read. */
    public boolean atEnd() {
        return pos >= end && lastPacket;
    }

    /** Discards what is left of the current response. */
    public void reset() {
        if (readAheadComplete) {
            lastPacket = true;
        }
        readAhead.clear();
        try {
            while (!lastPacket) {
                nextPacket();
            }
        } catch (UtilException e) {
            lastPacket = true;
        }
        pos = end = 0;
    }

    /** Closes the reader. */
    public void close() {
        readAhead.clear();
        pos = end = 0;
        lastPacket = true;
    }

    public byte readByte() throws UtilException {
        fill();
        return packet[pos++];
    }

    public short readUnsignedByte() throws UtilException {
        fill();
        return (short) (packet[pos++] & 0xFF);
    }

    public short readShort() throws UtilException {
        return (short) readUnsignedShort();
    }

    /** A big-endian unsigned short (the PRELOGIN option lengths). */
    public int readShortBigEndian() throws UtilException {
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    public int readUnsignedShort() throws UtilException {
        return readUnsignedByte() | readUnsignedByte() << 8;
    }

    public int readInt() throws UtilException {
        return readUnsignedShort() | readUnsignedShort() << 16;
    }

    public int readIntBigEndian() throws UtilException {
        return readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
    }

    public long readLong() throws UtilException {
        return (readInt() & 0xFFFFFFFFL) | (long) readInt() << 32;
    }

    public float readFloat() throws UtilException {
        return Float.intBitsToFloat(readInt());
    }

    public void readBytes(byte[] buffer, int offset, int length) throws UtilException {
        while (length > 0) {
            fill();
            int n = Math.min(length, end - pos);
            System.arraycopy(packet, pos, buffer, offset, n);
            pos += n;
            offset += n;
            length -= n;
        }
    }

    public void skip(int length) throws UtilException {
        while (length > 0) {
            fill();
            int n = Math.min(length, end - pos);
            pos += n;
            length -= n;
        }
    }

    /** Reads length bytes of UCS-2 text. */
    public String readString(int length) throws UtilException {
        byte[] b = new byte[length];
        readBytes(b, 0, length);
        return ucs2Codec.decode(b, 0, length);
    }

    /** Reads length bytes decoded with the transliterator into chars; returns the char count. */
    public int readChars(int length, char[] chars) throws UtilException {
        byte[] b = connection.getScratchBytes(length);
        readBytes(b, 0, length);
        ByteCodec c = transliterator != null ? transliterator : ucs2Codec;
        return c.decode(b, 0, length, chars, 0);
    }

    /** Same as readChars, for a value's char array. */
    public int readTransliterated(int length, char[] chars) throws UtilException {
        return readChars(length, chars);
    }

    /** Reads the total length of a TEXT, NTEXT or IMAGE value (after its text pointer). */
    public int readChunkLength() throws UtilException {
        return readInt();
    }

    /**
     * The next value's bytes: length bytes, or (chunked) the PLP chunks up to
     * the terminator, the PLP total length already read. The value is read at
     * once, so the caller may go on reading the row.
     */
    public InputStream readStream(int length, boolean chunked) throws UtilException {
        return new java.io.ByteArrayInputStream(readAll(length, chunked));
    }

    /** The next value as a string value decoded with codec. */
    public BaseData readValue(int length, boolean chunked) throws UtilException {
        byte[] b = readAll(length, chunked);
        macromedia.jdbc.sqlserverbase.StringData value = new macromedia.jdbc.sqlserverbase.StringData();
        try {
            value.setData(10, (codec != null ? codec : ucs2Codec).decode(b, 0, b.length));
        } catch (java.sql.SQLException e) {
            throw new UtilException(1018, e.getMessage());
        }
        return value;
    }

    public InputStream getBinaryStream(int length, boolean chunked) throws UtilException {
        return readStream(length, chunked);
    }

    /** The next value's characters, decoded with the transliterator. */
    public Reader getCharacterStream(int length, boolean chunked) throws UtilException {
        byte[] b = readAll(length, chunked);
        return new java.io.StringReader((transliterator != null ? transliterator : ucs2Codec).decode(b, 0, b.length));
    }

    private byte[] readAll(int length, boolean chunked) throws UtilException {
        if (!chunked) {
            byte[] b = new byte[length];
            readBytes(b, 0, length);
            return b;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(length > 0 ? length : 8192);
        for (int chunk = readInt(); chunk != 0; chunk = readInt()) {
            while (chunk > 0) {
                fill();
                int n = Math.min(chunk, end - pos);
                out.write(packet, pos, n);
                pos += n;
                chunk -= n;
            }
        }
        return out.toByteArray();
    }
}
