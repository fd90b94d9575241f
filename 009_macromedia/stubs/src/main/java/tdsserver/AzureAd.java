package tdsserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for Azure Active Directory's token endpoint (a sign-in service, so a plain one): plain HTTP on 127.0.0.1,
 * port the setting azure.ad.port (0 = a free one). POST /{tenant}/oauth2/token with a form body hands out a bearer
 * token for grant_type=client_credentials (client_id / client_secret of a registered application) or
 * grant_type=password (username / password of a registered user), for the resource asked; anything else gets 400
 * or 401 with an OAuth2 error. The token names its subject and resource (valid(...), used by the Key Vault and
 * SQL Server stand-ins of this JVM).
 */
public class AzureAd {

	private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>(); // token -> {subject, resource}
	private static final SecureRandom RANDOM = new SecureRandom();

	private final HttpServer server;
	private final Map<String, String> secrets = new ConcurrentHashMap<>(); // client id or user -> secret

	public AzureAd(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::token);
	}

	public AzureAd() throws IOException {
		this(Integer.getInteger("azure.ad.port", 0));
	}

	public AzureAd start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The authority URL of a tenant ("http://127.0.0.1:port/tenant"). */
	public String authority(String tenant) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + tenant;
	}

	/** Registers an application (client id and secret). */
	public AzureAd addClient(String clientId, String secret) {
		secrets.put("app:" + clientId, secret);
		return this;
	}

	/** Registers a user (name and password). */
	public AzureAd addUser(String user, String password) {
		secrets.put("user:" + user.toLowerCase(), password);
		return this;
	}

	/** The subject a token was handed out to, when it is one of ours for that resource; else null. */
	public static String valid(String token, String resource) {
		String[] t = token == null ? null : TOKENS.get(token);
		return t != null && t[1].equals(resource) ? t[0] : null;
	}

	private void token(HttpExchange x) throws IOException {
		try {
			if (!"POST".equals(x.getRequestMethod()) || !x.getRequestURI().getPath().endsWith("/oauth2/token")) {
				answer(x, 404, "{\"error\":\"not_found\"}");
				return;
			}
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String grant = form.get("grant_type"), resource = form.get("resource"), subject, secret;
			if ("client_credentials".equals(grant)) {
				subject = form.get("client_id");
				secret = secrets.get("app:" + subject);
				if (secret == null || !secret.equals(form.get("client_secret"))) {
					answer(x, 401, "{\"error\":\"invalid_client\",\"error_description\":\"AADSTS7000215: Invalid client secret.\"}");
					return;
				}
			} else if ("password".equals(grant)) {
				subject = form.get("username");
				secret = subject == null ? null : secrets.get("user:" + subject.toLowerCase());
				if (secret == null || !secret.equals(form.get("password"))) {
					answer(x, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"AADSTS50126: Invalid username or password.\"}");
					return;
				}
			} else {
				answer(x, 400, "{\"error\":\"unsupported_grant_type\"}");
				return;
			}
			if (resource == null) {
				answer(x, 400, "{\"error\":\"invalid_request\",\"error_description\":\"resource missing\"}");
				return;
			}
			byte[] raw = new byte[32];
			RANDOM.nextBytes(raw);
			String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
			TOKENS.put(token, new String[] {subject, resource});
			answer(x, 200, "{\"token_type\":\"Bearer\",\"expires_in\":\"3600\",\"resource\":\"" + resource
				+ "\",\"access_token\":\"" + token + "\"}");
		} catch (RuntimeException e) {
			answer(x, 500, "{\"error\":\"server_error\"}");
		}
	}

	static void answer(HttpExchange x, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(status, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}
}
