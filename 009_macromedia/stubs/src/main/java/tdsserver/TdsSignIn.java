package tdsserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

import tdsserver.TdsType.Out;

/**
 * Stand-in for SQL Server's sign-in services beyond SQL logins, on the LOGIN7 exchange (MS-TDS 3.2.5.1 / 3.3.5.1):
 * - integrated sign-in (the domain controller's part of NTLM, MS-NLMP): LOGIN7 carries an NTLM NEGOTIATE, the
 *   server answers an SSPI token (0xED) with a CHALLENGE, the client's SSPI message (0x11) an AUTHENTICATE, whose
 *   NTLMv2 (or v1) response is checked against the stand-in's login (its user and password; any domain).
 *   A Kerberos token (not NTLMSSP) is accepted with the key of the server's service principal MSSQLSvc/localhost:PORT
 *   when the KDC stand-in (TdsKerberos) registered it; the client principal signs in.
 * - Azure AD (FEDAUTH feature, ADAL library with the password workflow): the server answers FEDAUTHINFO (0xEE) with
 *   the STS URL (the setting tds.sts.url, the Azure AD stand-in's authority) and the SPN
 *   https://database.windows.net/, the client's FEDAUTH_TOKEN message (0x08) must carry a token that AzureAd handed
 *   out for that resource; a SECURITYTOKEN library login carries the token in LOGIN7 itself.
 * - the column encryption feature (Always Encrypted) is acknowledged (version 1) in FEATUREEXTACK.
 */
final class TdsSignIn {

	static final String FEDAUTH_RESOURCE = "https://database.windows.net/";
	/** The service principals' logins (with their keys) by TdsServer port: set by TdsKerberos. */
	static final Map<Integer, Subject> KERBEROS_SERVICES = new ConcurrentHashMap<>();

	private final TdsServer server;
	private final SecureRandom random = new SecureRandom();
	private ByteBuffer login;
	private byte[] challenge;
	private boolean exchanged, columnEncryption, fedAuth, adal;
	private String signedIn;

	TdsSignIn(TdsServer server) {
		this.server = server;
	}

	/** Whether a LOGIN7 came (a token exchange may be running). */
	boolean pending() {
		return login != null;
	}

	/** Whether the connection asked for Always Encrypted. */
	boolean columnEncryption() {
		return columnEncryption;
	}

	/**
	 * Takes a message of the login (LOGIN7 0x10, SSPI 0x11, FEDAUTH_TOKEN 0x08): either writes the next token of an
	 * exchange to o and returns null (more to come), or returns the LOGIN7 to finish the login with.
	 */
	ByteBuffer step(int type, ByteBuffer b, Out o) {
		if (type == 0x10 && login == null) {
			login = b;
			int sspiLength = b.getShort(80) & 0xFFFF;
			features(b);
			if (sspiLength > 0) {
				exchanged = true;
				byte[] token = new byte[sspiLength];
				b.get(b.getShort(78) & 0xFFFF, token);
				if (!ntlm(token, 1)) {
					signedIn = kerberos(token);
					return b;
				}
				byte[] answer = challenge();
				o.b(0xED);
				o.s(answer.length);
				o.write(answer, 0, answer.length);
				return null;
			}
			if (adal) {
				String sts = System.getProperty("tds.sts.url", "");
				byte[] spn = FEDAUTH_RESOURCE.getBytes(StandardCharsets.UTF_16LE), url = sts.getBytes(StandardCharsets.UTF_16LE);
				o.b(0xEE);
				o.i(4 + 18 + spn.length + url.length);
				o.i(2);
				o.b(1); // SPN
				o.i(spn.length);
				o.i(4 + 18);
				o.b(2); // STS URL
				o.i(url.length);
				o.i(4 + 18 + spn.length);
				o.write(spn, 0, spn.length);
				o.write(url, 0, url.length);
				return null;
			}
			return b;
		}
		if (type == 0x11 && challenge != null) {
			byte[] token = new byte[b.remaining()];
			b.get(token);
			ntlm(token, 3);
		} else if (type == 0x08 && adal) {
			int length = b.getInt(4);
			byte[] token = new byte[length];
			b.get(8, token);
			signedIn = AzureAd.valid(new String(token, StandardCharsets.UTF_16LE), FEDAUTH_RESOURCE);
		}
		return login;
	}

	/** Whether the login may go on: a token exchange signed someone in, or (none ran) the SQL login matches. */
	boolean passes(String user, String password) {
		if (exchanged || fedAuth) {
			return signedIn != null;
		}
		return server.user.equals(user) && server.password.equals(password);
	}

	/** FEATUREEXTACK for the features asked for. */
	void ack(Out o) {
		if (!columnEncryption && !fedAuth) {
			return;
		}
		o.b(0xAE);
		if (columnEncryption) {
			o.b(4);
			o.i(1);
			o.b(1);
		}
		if (fedAuth) {
			o.b(2);
			o.i(0);
		}
		o.b(0xFF);
	}

	/** Reads the feature extension block of LOGIN7 (option flags 3 bit 4). */
	private void features(ByteBuffer b) {
		if ((b.get(27) & 0x10) == 0) {
			return;
		}
		int at = b.getInt(b.getShort(56) & 0xFFFF);
		while (at < b.limit() && (b.get(at) & 0xFF) != 0xFF) {
			int id = b.get(at), length = b.getInt(at + 1);
			if (id == 4) {
				columnEncryption = true;
			} else if (id == 2) {
				fedAuth = true;
				if ((b.get(at + 5) & 0xFE) >> 1 == 1) { // SECURITYTOKEN: the token is here
					byte[] token = new byte[b.getInt(at + 6)];
					b.get(at + 10, token);
					signedIn = AzureAd.valid(new String(token, StandardCharsets.UTF_16LE), FEDAUTH_RESOURCE);
				}
				adal = (b.get(at + 5) & 0xFE) >> 1 == 2;
			}
			at += 5 + length;
		}
	}

	// ---- Kerberos (a GSS-API krb5 AP-REQ)

	private String kerberos(byte[] token) {
		Subject service = KERBEROS_SERVICES.get(server.getPort());
		if (service == null) {
			return null;
		}
		try {
			return Subject.doAs(service, (PrivilegedExceptionAction<String>) () -> {
				GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
				context.acceptSecContext(token, 0, token.length);
				return context.isEstablished() ? context.getSrcName().toString() : null;
			});
		} catch (PrivilegedActionException e) {
			return null;
		}
	}

	// ---- NTLM (MS-NLMP)

	private boolean ntlm(byte[] token, int messageType) {
		if (token.length < 12 || !new String(token, 0, 8, StandardCharsets.US_ASCII).equals("NTLMSSP\0") || token[8] != messageType) {
			return false;
		}
		if (messageType == 3) {
			ByteBuffer m = ByteBuffer.wrap(token).order(ByteOrder.LITTLE_ENDIAN);
			byte[] lm = field(m, 12), nt = field(m, 20), domain = field(m, 28), user = field(m, 36);
			String name = new String(user, StandardCharsets.UTF_16LE);
			try {
				if (name.equalsIgnoreCase(server.user) && verify(lm, nt, domain, name)) {
					signedIn = name;
				}
			} catch (GeneralSecurityException e) {
				// refused
			}
		}
		return true;
	}

	private static byte[] field(ByteBuffer m, int at) {
		int length = m.getShort(at) & 0xFFFF, offset = m.getInt(at + 4);
		return offset + length <= m.limit() ? Arrays.copyOfRange(m.array(), offset, offset + length) : new byte[0];
	}

	private byte[] challenge() {
		challenge = new byte[8];
		random.nextBytes(challenge);
		byte[] name = "TDSSERVER".getBytes(StandardCharsets.UTF_16LE);
		ByteBuffer info = ByteBuffer.allocate(4 * (4 + name.length) + 12 + 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int id : new int[] {2, 1, 4, 3}) { // NetBIOS domain and computer, DNS domain and computer
			info.putShort((short) id).putShort((short) name.length).put(name);
		}
		info.putShort((short) 7).putShort((short) 8).putLong((System.currentTimeMillis() + 11644473600000L) * 10000); // MsvAvTimestamp
		info.putInt(0); // MsvAvEOL
		ByteBuffer m = ByteBuffer.allocate(56 + name.length + info.capacity()).order(ByteOrder.LITTLE_ENDIAN);
		m.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
		m.putShort((short) name.length).putShort((short) name.length).putInt(56);
		m.putInt(0x02898205); // unicode, request target, NTLM, always sign, target type domain, extended security, target info, version
		m.put(challenge).putLong(0);
		m.putShort((short) info.capacity()).putShort((short) info.capacity()).putInt(56 + name.length);
		m.put(new byte[] {10, 0, 0x61, 0x4A, 0, 0, 0, 15}); // version 10.0.19041, NTLM revision 15
		m.put(name).put(info.array());
		return m.array();
	}

	/** An NTLMv2 response (HMAC-MD5 proof over the challenge and the client's blob), else an NTLMv1 one (DES). */
	private boolean verify(byte[] lm, byte[] nt, byte[] domain, String user) throws GeneralSecurityException {
		byte[] ntHash = md4(server.password.getBytes(StandardCharsets.UTF_16LE));
		if (nt.length > 24) {
			byte[] key = hmac(ntHash, concat(user.toUpperCase().getBytes(StandardCharsets.UTF_16LE), domain));
			byte[] proof = hmac(key, concat(challenge, Arrays.copyOfRange(nt, 16, nt.length)));
			return MessageDigest.isEqual(proof, Arrays.copyOf(nt, 16));
		}
		return nt.length == 24 && MessageDigest.isEqual(nt, des(ntHash, challenge));
	}

	static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** DESL: the 16-byte hash padded to 21 bytes, three DES keys of 7 bytes each encrypting the challenge. */
	private static byte[] des(byte[] hash, byte[] data) throws GeneralSecurityException {
		byte[] k = Arrays.copyOf(hash, 21), r = new byte[24];
		for (int i = 0; i < 3; i++) {
			byte[] key = new byte[8];
			for (int bit = 0; bit < 56; bit++) {
				if ((k[i * 7 + bit / 8] & (0x80 >> bit % 8)) != 0) {
					key[bit / 7] |= (byte) (0x80 >> bit % 7);
				}
			}
			Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			System.arraycopy(c.doFinal(data), 0, r, i * 8, 8);
		}
		return r;
	}

	/** MD4 (RFC 1320), which the JDK does not offer. */
	static byte[] md4(byte[] input) {
		int n = (input.length + 8) / 64 + 1;
		byte[] p = Arrays.copyOf(input, n * 64);
		p[input.length] = (byte) 0x80;
		long bits = input.length * 8L;
		for (int i = 0; i < 8; i++) {
			p[n * 64 - 8 + i] = (byte) (bits >>> 8 * i);
		}
		int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
		int[] x = new int[16];
		for (int blk = 0; blk < n; blk++) {
			for (int i = 0; i < 16; i++) {
				int o = blk * 64 + i * 4;
				x[i] = p[o] & 0xFF | (p[o + 1] & 0xFF) << 8 | (p[o + 2] & 0xFF) << 16 | (p[o + 3] & 0xFF) << 24;
			}
			int aa = a, bb = b, cc = c, dd = d;
			int[] s1 = {3, 7, 11, 19}, s2 = {3, 5, 9, 13}, s3 = {3, 9, 11, 15};
			int[] o3 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
			for (int i = 0; i < 16; i++) {
				int t = a + (b & c | ~b & d) + x[i];
				a = d; d = c; c = b; b = Integer.rotateLeft(t, s1[i % 4]);
			}
			for (int i = 0; i < 16; i++) {
				int t = a + (b & c | b & d | c & d) + x[i % 4 * 4 + i / 4] + 0x5a827999;
				a = d; d = c; c = b; b = Integer.rotateLeft(t, s2[i % 4]);
			}
			for (int i = 0; i < 16; i++) {
				int t = a + (b ^ c ^ d) + x[o3[i]] + 0x6ed9eba1;
				a = d; d = c; c = b; b = Integer.rotateLeft(t, s3[i % 4]);
			}
			a += aa; b += bb; c += cc; d += dd;
		}
		byte[] r = new byte[16];
		int[] h = {a, b, c, d};
		for (int i = 0; i < 16; i++) {
			r[i] = (byte) (h[i / 4] >>> 8 * (i % 4));
		}
		return r;
	}
}
