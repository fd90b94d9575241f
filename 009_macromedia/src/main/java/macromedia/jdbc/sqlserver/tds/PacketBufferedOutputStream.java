/*
 * Wraps an output stream. When buffering is off, writes go straight through. When buffering is on,
 * each write is classed by its first byte. Some writes are copied into a list behind an 8-byte
 * header whose bytes 2 and 3 carry the running message length. Other writes first send that whole
 * list and then themselves, followed by a flush. setBuffering switches between the two modes.
 */
package macromedia.jdbc.sqlserver.tds;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class PacketBufferedOutputStream extends FilterOutputStream {
	public static String footprint = "$Revision$";

    final private static byte TLS_CHANGE_CIPHER_SPEC = 20;
    final private static byte TLS_ALERT = 21;
    final private static byte TLS_HANDSHAKE = 22;
    final private static byte TLS_APPLICATION_DATA = 23;
	final private static byte STATUS_EOM      = -128;

	boolean buffering = false;
    boolean changeCipherSpecSeen = false;

	/**
	 * The header array is queued by reference as the first list entry, so length updates made in
	 * write after queuing still reach the bytes that flushBufferedPackets sends.
	 */
	byte[]  packetHeader = {
        (byte)18, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0
    };

	ArrayList bufferedPackets = null;
	int messageLength = 0;

	public PacketBufferedOutputStream(OutputStream out) {
		super(out);
		bufferedPackets = new ArrayList();
	}

	/**
	 * Sends queued packets in insertion order, header first, then empties the list so the next
	 * buffered write starts a new header and count.
	 */
	public void flushBufferedPackets() throws IOException {
		if ( bufferedPackets.size() > 0 ) {
			byte[] packet;

			for ( int i = 0; i < bufferedPackets.size(); i++ ) {
				packet = (byte[])bufferedPackets.get(i);
				bufferedPackets.set(i, null);
				out.write(packet, 0, packet.length);
			}

			bufferedPackets.clear();
		}
	}

	@Override
	public void write(byte[] buffer, int off, int length) throws IOException {
		if ( buffering ) {

			if ( bufferedPackets.size() == 0 ) {
				// The first write of a batch restarts the count at the 8 header bytes.
				messageLength = 8;
				bufferedPackets.add(packetHeader);
			}

			messageLength += length;

			// Only the low 16 bits are kept, big-endian; for example 8 + 50 + 50 = 108 gives bytes
			// 0x00 and 0x6C.
			packetHeader[2] = (byte)((messageLength&0xFF00)>>8);
			packetHeader[3] = (byte)((messageLength&0x00FF)>>0);

			// Reading buffer[off] needs length of at least 1, and the handshake case also reads
			// buffer[off+5].
			switch ( buffer[off] ) {
            case TLS_CHANGE_CIPHER_SPEC: {
                // This flag is only ever set to true, so every later handshake write is sent at
                // once.
                changeCipherSpecSeen = true;
                byte[] packet = new byte[length];
                System.arraycopy(buffer, off, packet, 0, length);
                bufferedPackets.add(packet);
            } return;

			// these packet types flush the buffered packets and are sent directly
			case STATUS_EOM:
            case TLS_APPLICATION_DATA:
			case TLS_ALERT: {
                flushBufferedPackets();
                out.write(buffer, off, length);
                flush();
            } return;

            // flush and send if byte 5 is 1 or a type 20 packet was already
            // seen, otherwise keep adding to the batch.
            case TLS_HANDSHAKE: {
                if ( buffer[off+5] == 1 || changeCipherSpecSeen ) {
                    flushBufferedPackets();
                    out.write(buffer, off, length);
                    flush();
                }
                else {
                    byte[] packet = new byte[length];
                    System.arraycopy(buffer, off, packet, 0, length);
                    bufferedPackets.add(packet);
                }
            } return;

            default: {
                byte[] packet = new byte[length];
                System.arraycopy(buffer, off, packet, 0, length);
                bufferedPackets.add(packet);
            } return;
			}

		}
		else {
			// With buffering off, no header is added and no flush is forced.
			out.write(buffer, off, length);
		}
	}

	public void setBuffering(boolean val) {
		buffering = val;
	}
}
