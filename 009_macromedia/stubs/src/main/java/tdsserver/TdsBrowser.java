package tdsserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SQL Server Browser service (MC-SQLR): a UDP responder on 127.0.0.1, port the setting
 * tds.browser.port (default 1434), that answers CLNT_UCAST_INST (0x04, instance name) for a known instance, and
 * CLNT_BCAST_EX / CLNT_UCAST_EX (0x02 / 0x03) for all, with SVR_RESP (0x05, length, "ServerName;...;tcp;PORT;;").
 * An unknown instance gets no answer, as from the real service.
 */
public class TdsBrowser implements Runnable {

	private final DatagramSocket socket;
	private final Map<String, Integer> instances = new ConcurrentHashMap<>();

	public TdsBrowser(int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public TdsBrowser() throws IOException {
		this(Integer.getInteger("tds.browser.port", 1434));
	}

	/** Names an instance listening on a TCP port (a TdsServer's getPort()). */
	public TdsBrowser addInstance(String name, int tcpPort) {
		instances.put(name.toUpperCase(), tcpPort);
		return this;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public TdsBrowser start() {
		Thread t = new Thread(this, "tds-browser-" + getPort());
		t.setDaemon(true);
		t.start();
		return this;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				socket.receive(p);
				StringBuilder answer = new StringBuilder();
				int type = buffer[0];
				if (type == 4 && p.getLength() > 1) {
					String name = new String(buffer, 1, p.getLength() - 1, StandardCharsets.ISO_8859_1).replace("\0", "");
					Integer port = instances.get(name.toUpperCase());
					if (port != null) {
						answer.append(describe(name.toUpperCase(), port));
					}
				} else if (type == 2 || type == 3) {
					instances.forEach((name, port) -> answer.append(describe(name, port)));
				}
				if (answer.length() == 0) {
					continue;
				}
				byte[] text = answer.toString().getBytes(StandardCharsets.ISO_8859_1);
				byte[] r = new byte[text.length + 3];
				r[0] = 5;
				r[1] = (byte) text.length;
				r[2] = (byte) (text.length >> 8);
				System.arraycopy(text, 0, r, 3, text.length);
				socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
			}
		} catch (IOException e) {
			// closed
		}
	}

	private static String describe(String name, int port) {
		return "ServerName;TDSSERVER;InstanceName;" + name + ";IsClustered;No;Version;15.0.2000.5;tcp;" + port + ";;";
	}

	public void close() {
		socket.close();
	}
}
