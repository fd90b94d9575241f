package tdsserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for SQL Server's encrypted connections (TLS negotiated in PRELOGIN, MS-TDS 2.2.6.5): the server
 * certificate comes from the keystore the setting tds.keystore names (PKCS12, password tds.keystore.password,
 * default "changeit"); when that file is missing a self-signed certificate for localhost / 127.0.0.1 is made there
 * with the JDK's keytool at start (default file: a temporary one for the run). The answer to the client's
 * ENCRYPTION option is SQL Server's: OFF -> OFF (only LOGIN7 travels in TLS), ON or REQ -> ON (everything does),
 * NOT_SUP -> NOT_SUP. The handshake's records travel inside PRELOGIN (0x12) packets.
 */
public final class TdsTls {

	private static SSLContext context;
	private static String keystore;

	private final Socket socket;
	private volatile OutputStream out;
	private InputStream in;
	private volatile int mode = 2;
	private boolean handshaken;
	private SSLSocket ssl; // held while the session lives: a collected one would close itself over the socket

	TdsTls(Socket socket) {
		this.socket = socket;
	}

	/** The keystore file of the run's certificate (a trust store for clients). */
	public static synchronized String keystore() throws IOException {
		if (keystore == null) {
			String path = System.getProperty("tds.keystore");
			if (path == null) {
				File f = File.createTempFile("tds-cert", ".p12");
				f.delete();
				f.deleteOnExit();
				path = f.getPath();
			}
			if (!new File(path).exists()) {
				Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "tds",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost", "-ext",
					"SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", path, "-storepass", password(),
					"-keypass", password()).redirectErrorStream(true).start();
				String output = new String(p.getInputStream().readAllBytes());
				try {
					if (p.waitFor() != 0) {
						throw new IOException("keytool: " + output);
					}
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			keystore = path;
		}
		return keystore;
	}

	public static String password() {
		return System.getProperty("tds.keystore.password", "changeit");
	}

	/** The server's TLS context (the HTTPS stand-ins use it too). */
	static synchronized SSLContext context() throws IOException {
		if (context == null) {
			try (InputStream f = new FileInputStream(keystore())) {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(f, password().toCharArray());
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, password().toCharArray());
				SSLContext c = SSLContext.getInstance("TLS");
				c.init(kmf.getKeyManagers(), null, null);
				context = c;
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		return context;
	}

	/** The stream the session writes its answers to (TLS once the handshake is done in ON mode). */
	OutputStream out() throws IOException {
		return out != null ? out : socket.getOutputStream();
	}

	/** The stream the reader reads messages from now. */
	InputStream in() throws IOException {
		return in != null ? in : socket.getInputStream();
	}

	/** The ENCRYPTION byte answered to the PRELOGIN just read. */
	int mode() {
		return mode;
	}

	/** Reads the client's ENCRYPTION option of a PRELOGIN message (type byte first) before it is answered. */
	void inspect(byte[] m) {
		if (m[0] != 0x12 || handshaken) {
			return;
		}
		for (int i = 1; i + 5 <= m.length && (m[i] & 0xFF) != 0xFF; i += 5) {
			if (m[i] == 1) {
				int client = m[1 + ((m[i + 1] & 0xFF) << 8 | m[i + 2] & 0xFF)] & 0xFF;
				mode = client == 2 ? 2 : client == 0 ? 0 : 1;
			}
		}
	}

	/** After a message was queued: runs the handshake after an answered PRELOGIN; ends login-only TLS after LOGIN7. */
	void next(int type) throws IOException {
		if (type == 0x12 && mode != 2 && !handshaken) {
			handshaken = true;
			Framing framing = new Framing(socket);
			ssl = (SSLSocket) context().getSocketFactory().createSocket(framing, null, socket.getPort(), false);
			ssl.setUseClientMode(false);
			ssl.setEnabledProtocols(new String[] {"TLSv1.2"}); // as SQL Server over TDS 7.x: no TLS 1.3 tickets after the handshake
			ssl.startHandshake();
			framing.framed = false;
			in = ssl.getInputStream();
			if (mode == 1) {
				out = ssl.getOutputStream();
			}
		} else if (type == 0x10 && mode == 0 && handshaken) {
			in = socket.getInputStream();
		}
	}

	/** The socket under the TLS layer: while framed, its bytes travel in PRELOGIN packets. */
	private static final class Framing extends Socket {
		private final Socket socket;
		volatile boolean framed = true;
		private int left;

		Framing(Socket socket) {
			this.socket = socket;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			InputStream raw = socket.getInputStream();
			return new InputStream() {
				@Override
				public int read() throws IOException {
					byte[] b = new byte[1];
					return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					if (!framed) {
						return raw.read(b, off, len);
					}
					while (left == 0) {
						byte[] h = raw.readNBytes(8);
						if (h.length < 8) {
							return -1;
						}
						left = ((h[2] & 0xFF) << 8 | h[3] & 0xFF) - 8;
					}
					int n = raw.read(b, off, Math.min(len, left));
					if (n > 0) {
						left -= n;
					}
					return n;
				}
			};
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			OutputStream raw = socket.getOutputStream();
			return new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					write(new byte[] {(byte) b}, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					if (!framed) {
						raw.write(b, off, len);
						return;
					}
					for (int done = 0; done < len; ) {
						int n = Math.min(len - done, 4088);
						byte[] p = new byte[n + 8];
						p[0] = 0x12;
						p[1] = (byte) (done + n >= len ? 1 : 0);
						p[2] = (byte) ((n + 8) >> 8);
						p[3] = (byte) (n + 8);
						System.arraycopy(b, off + done, p, 8, n);
						raw.write(p);
						done += n;
					}
				}

				@Override
				public void flush() throws IOException {
					raw.flush();
				}
			};
		}

		@Override
		public boolean isConnected() {
			return true;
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
		public int getPort() {
			return socket.getPort();
		}

		@Override
		public void setSoTimeout(int timeout) {
		}

		@Override
		public synchronized void close() throws IOException {
			socket.close();
		}
	}
}
