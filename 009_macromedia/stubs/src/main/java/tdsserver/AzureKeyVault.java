package tdsserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for Azure Key Vault (keys API, api-version 7.0) holding RSA keys that serve as Always Encrypted column
 * master keys: HTTPS on 127.0.0.1 (port the setting azure.keyvault.port, 0 = a free one; certificate: TdsTls's),
 * requests need a bearer token the Azure AD stand-in handed out for https://vault.azure.net, else 401 with the
 * WWW-Authenticate challenge naming the authority. GET /keys/{name}/{version} gives the public key (JWK n, e);
 * POST .../decrypt unwraps RSA-OAEP; POST .../verify checks an RS256 signature of a SHA-256 digest.
 * encryptColumnEncryptionKey(...) is what the key administration tools do: it makes a column encryption key's
 * ENCRYPTED_VALUE (version 1, key path, RSA-OAEP ciphertext, signature) with a key held here.
 */
public class AzureKeyVault {

	public static final String RESOURCE = "https://vault.azure.net";
	private static final Pattern PATH = Pattern.compile("/keys/([^/]+)/([^/]+)(/(decrypt|verify))?");
	private static final byte[] SHA256_PREFIX = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65,
		0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

	private final HttpsServer server;
	private final String authority;
	private final Map<String, KeyPair> keys = new ConcurrentHashMap<>(); // "name/version" -> key

	public AzureKeyVault(int port, String authority) throws IOException {
		this.authority = authority;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(TdsTls.context()));
		server.createContext("/keys/", this::handle);
	}

	/** A vault whose tokens come from the given Azure AD stand-in's tenant. */
	public AzureKeyVault(AzureAd ad, String tenant) throws IOException {
		this(Integer.getInteger("azure.keyvault.port", 0), ad.authority(tenant));
	}

	public AzureKeyVault start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Makes an RSA 2048 key; returns its key identifier URL (the column master key path). */
	public String createKey(String name) throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		String version = UUID.randomUUID().toString().replace("-", "");
		keys.put(name + "/" + version, g.generateKeyPair());
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/keys/" + name + "/" + version;
	}

	/** The ENCRYPTED_VALUE of a column encryption key wrapped with the key at keyPath. */
	public byte[] encryptColumnEncryptionKey(String keyPath, byte[] cek) throws GeneralSecurityException {
		KeyPair key = key(keyPath);
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key.getPublic());
		byte[] cipherText = rsa.doFinal(cek);
		byte[] path = keyPath.toLowerCase().getBytes(StandardCharsets.UTF_16LE);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(1);
		b.write(path.length);
		b.write(path.length >> 8);
		b.write(cipherText.length);
		b.write(cipherText.length >> 8);
		b.writeBytes(path);
		b.writeBytes(cipherText);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key.getPrivate());
		s.update(b.toByteArray());
		b.writeBytes(s.sign());
		return b.toByteArray();
	}

	private KeyPair key(String url) {
		Matcher m = PATH.matcher(url.substring(url.indexOf("/keys/")));
		return m.matches() ? keys.get(m.group(1) + "/" + m.group(2)) : null;
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			String auth = x.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Bearer ") || AzureAd.valid(auth.substring(7), RESOURCE) == null) {
				x.getResponseHeaders().set("WWW-Authenticate",
					"Bearer authorization=\"" + authority + "\", resource=\"" + RESOURCE + "\"");
				AzureAd.answer(x, 401, "{\"error\":{\"code\":\"Unauthorized\",\"message\":\"AKV10000: Request is missing a Bearer or PoP token.\"}}");
				return;
			}
			Matcher m = PATH.matcher(x.getRequestURI().getPath());
			KeyPair key = m.matches() ? keys.get(m.group(1) + "/" + m.group(2)) : null;
			if (key == null) {
				AzureAd.answer(x, 404, "{\"error\":{\"code\":\"KeyNotFound\",\"message\":\"A key with (name/id) was not found in this key vault.\"}}");
				return;
			}
			String kid = "https://127.0.0.1:" + server.getAddress().getPort() + "/keys/" + m.group(1) + "/" + m.group(2);
			if (m.group(4) == null) {
				RSAPublicKey pub = (RSAPublicKey) key.getPublic();
				AzureAd.answer(x, 200, "{\"key\":{\"kid\":\"" + kid + "\",\"kty\":\"RSA\",\"key_ops\":[\"decrypt\",\"verify\",\"unwrapKey\"],\"n\":\""
					+ b64(unsigned(pub.getModulus())) + "\",\"e\":\"" + b64(unsigned(pub.getPublicExponent())) + "\"},\"attributes\":{\"enabled\":true}}");
				return;
			}
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String alg = field(body, "alg"), value = field(body, "value");
			if ("decrypt".equals(m.group(4)) && "RSA-OAEP".equals(alg) && value != null) {
				Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
				rsa.init(Cipher.DECRYPT_MODE, key.getPrivate());
				AzureAd.answer(x, 200, "{\"kid\":\"" + kid + "\",\"value\":\"" + b64(rsa.doFinal(Base64.getUrlDecoder().decode(value))) + "\"}");
			} else if ("verify".equals(m.group(4)) && "RS256".equals(alg) && value != null && field(body, "digest") != null) {
				byte[] digest = Base64.getUrlDecoder().decode(field(body, "digest"));
				Signature s = Signature.getInstance("NONEwithRSA");
				s.initVerify(key.getPublic());
				s.update(SHA256_PREFIX);
				s.update(digest);
				boolean ok = digest.length == 32 && s.verify(Base64.getUrlDecoder().decode(value));
				AzureAd.answer(x, 200, "{\"value\":" + ok + "}");
			} else {
				AzureAd.answer(x, 400, "{\"error\":{\"code\":\"BadParameter\",\"message\":\"Unsupported algorithm or missing value.\"}}");
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			AzureAd.answer(x, 400, "{\"error\":{\"code\":\"BadParameter\",\"message\":\"" + e.getClass().getSimpleName() + "\"}}");
		}
	}

	/** A string member of a flat JSON object (the request bodies here are). */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static String b64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static byte[] unsigned(BigInteger n) {
		byte[] b = n.toByteArray();
		return b[0] == 0 && b.length > 1 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
	}
}
