/*
 * Serves the Lambda Invoke and ListFunctions HTTP calls on the loopback address from a folder of
 * executables. handle sends each request, by method and path, to invoke or list, and answers
 * anything else with a 404. function decides which files count as functions, arn builds their ARNs
 * from the request's signing region, and error and send write every JSON response. invoke runs the
 * program as a child process: it feeds the payload on standard input, collects standard output and
 * standard error on background futures, and bounds the run with the timeout.
 */
package lambdastub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the AWS Lambda service (API 2015-03-31), serving on 127.0.0.1 the two calls the client in
 * 002_lambda makes: Invoke (POST /2015-03-31/functions/{name}/invocations) and ListFunctions
 * (GET /2015-03-31/functions/?Marker=&MaxItems=). Each function is an executable file in the folder given
 * at start, the function's name being the file's: it is run with the payload on its standard input, and
 * what it writes on its standard output is the result. A non-zero exit or running past the timeout
 * (system property lambdastub.timeout, seconds, default 3) is a function error, as Lambda reports it.
 * Start: java -cp CLASSPATH lambdastub.LambdaStubServer PORT FOLDER, then point the SDK at it with
 * -Daws.endpointUrl=http://127.0.0.1:PORT
 */
public class LambdaStubServer {

	private static final String PATH = "/2015-03-31/functions";
	private static final Pattern INVOKE = Pattern.compile(PATH + "/([^/]+)/invocations");
	private static final Pattern NAME = Pattern.compile("[a-zA-Z0-9_-]{1,64}");
	/**
	 * Takes the third slash-separated part of a SigV4 Credential, the region:
	 * Credential=KEY/DAY/eu-west-1/lambda/aws4_request gives eu-west-1.
	 */
	private static final Pattern REGION = Pattern.compile("Credential=[^/]+/[^/]+/([^/]+)/");
	/** The account the functions' ARNs name: this stand-in's own. */
	private static final String ACCOUNT = "000000000000";

	private final HttpServer server;
	private final File folder;
	/**
	 * Whole seconds, read once per server. It bounds each run and is reported as each function's
	 * Timeout in listings.
	 */
	private final int timeout = Integer.getInteger("lambdastub.timeout", 3);

	public LambdaStubServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		// The cached pool gives each concurrent request its own thread, so one slow function does
		// not hold up other calls.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Matcher m = INVOKE.matcher(path);
			if ("POST".equals(ex.getRequestMethod()) && m.matches())
				invoke(ex, m.group(1));
			else if ("GET".equals(ex.getRequestMethod()) && (path.equals(PATH) || path.equals(PATH + "/")))
				list(ex);
			else
				error(ex, 404, "UnknownOperationException", "No operation " + ex.getRequestMethod() + " " + path);
		} catch (Exception e) {
			// Exceptions from either operation become a 500 ServiceException carrying the
			// exception's text. The finally block then closes the exchange on every path.
			error(ex, 500, "ServiceException", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void invoke(HttpExchange ex, String name) throws Exception {
		File program = function(name);
		if (program == null) {
			error(ex, 404, "ResourceNotFoundException", "Function not found: " + arn(ex, name));
			return;
		}
		String type = ex.getRequestHeaders().getFirst("X-Amz-Invocation-Type");
		// DryRun only checks that the function exists: it answers 204 with no body and does not
		// run the program.
		if ("DryRun".equals(type)) {
			ex.sendResponseHeaders(204, -1);
			return;
		}
		byte[] payload = ex.getRequestBody().readAllBytes();
		// For Event calls the 202 goes out before the program runs. The run still completes on
		// this thread, and its output and any failure are dropped at the return below.
		if ("Event".equals(type))
			ex.sendResponseHeaders(202, -1);
		Process p = new ProcessBuilder(program.getAbsolutePath()).directory(folder).start();
		// Both output streams are drained by futures started before the payload is written. A
		// program that writes a lot before reading, or fills one stream, therefore cannot stall on
		// a full pipe.
		CompletableFuture<byte[]> out = read(p.getInputStream());
		CompletableFuture<byte[]> err = read(p.getErrorStream());
		try (OutputStream in = p.getOutputStream()) {
			in.write(payload);
		} catch (IOException notRead) {
			// the function does not read its payload
		}
		String failure = null;
		// A run past the timeout is killed and waited for until the process is gone. Its result
		// becomes Lambda's timeout error body instead of its output.
		if (!p.waitFor(timeout, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor();
			failure = "{\"errorMessage\":\"Task timed out after " + timeout + " seconds\",\"errorType\":\"Sandbox.Timedout\"}";
		} else if (p.exitValue() != 0) {
			failure = "{\"errorMessage\":\"Runtime exited with error: exit status " + p.exitValue()
					+ "\",\"errorType\":\"Runtime.ExitError\"}";
		}
		if ("Event".equals(type))
			return;
		// On success the body is all of standard output, once its reader reaches end of stream. On
		// failure it is the JSON error, marked by the Unhandled header, while the status stays
		// 200.
		byte[] result = failure == null ? out.get() : failure.getBytes(StandardCharsets.UTF_8);
		if (failure != null)
			ex.getResponseHeaders().add("X-Amz-Function-Error", "Unhandled");
		if ("Tail".equals(ex.getRequestHeaders().getFirst("X-Amz-Log-Type"))) {
			byte[] log = err.get();
			// Keeps only the last 4096 bytes of standard error, so 10000 bytes of log become bytes
			// 5904 to 9999.
			log = Arrays.copyOfRange(log, Math.max(0, log.length - 4096), log.length);
			ex.getResponseHeaders().add("X-Amz-Log-Result", Base64.getEncoder().encodeToString(log));
		}
		ex.getResponseHeaders().add("X-Amz-Executed-Version", "$LATEST");
		send(ex, 200, result);
	}

	private void list(HttpExchange ex) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		// MaxItems defaults to 50. A value that is not an integer makes parseInt throw, which
		// handle reports as a 500.
		int maxItems = query.containsKey("MaxItems") ? Integer.parseInt(query.get("MaxItems")) : 50;
		String marker = query.get("Marker");
		String[] names = folder.list();
		Arrays.sort(names);
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder json = new StringBuilder();
		String last = null;
		String nextMarker = null;
		int listed = 0;
		for (String name : names) {
			if (function(name) == null || (marker != null && name.compareTo(marker) <= 0))
				continue;
			// Paging example: with functions a, b and c and MaxItems=2, a and b are listed, then c
			// finds listed equal to 2, so NextMarker is b. A later request with Marker=b skips a
			// and b and lists c.
			if (listed++ == maxItems) {
				nextMarker = last;
				break;
			}
			File f = new File(folder, name);
			json.append(json.length() == 0 ? "" : ",").append("{\"FunctionName\":\"").append(name)
					.append("\",\"FunctionArn\":\"").append(arn(ex, name))
					.append("\",\"Runtime\":\"provided\",\"Handler\":\"").append(name)
					.append("\",\"CodeSize\":").append(f.length())
					.append(",\"CodeSha256\":\"").append(Base64.getEncoder().encodeToString(
							MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))))
					.append("\",\"LastModified\":\"").append(iso.format(new Date(f.lastModified())))
					.append("\",\"Timeout\":").append(timeout).append(",\"Version\":\"$LATEST\"}");
			last = name;
		}
		send(ex, 200, ("{\"Functions\":[" + json + "]" + (nextMarker == null ? "" : ",\"NextMarker\":\"" + nextMarker + "\"")
				+ "}").getBytes(StandardCharsets.UTF_8));
	}

	/** The function's program, or null when there is none of that name. */
	private File function(String name) {
		File f = new File(folder, name);
		// A name counts only if it is 1 to 64 letters, digits, underscores or hyphens and names a
		// regular, executable file directly in the folder.
		return NAME.matcher(name).matches() && f.isFile() && f.canExecute() ? f : null;
	}

	/** The function's ARN, in the region the request was signed for. */
	private static String arn(HttpExchange ex, String name) {
		Matcher m = REGION.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		// Without an Authorization header, String.valueOf gives "null", which does not match, so
		// the region falls back to us-east-1.
		return "arn:aws:lambda:" + (m.find() ? m.group(1) : "us-east-1") + ":" + ACCOUNT + ":function:" + name;
	}

	private static void error(HttpExchange ex, int status, String type, String message) throws IOException {
		ex.getResponseHeaders().add("x-amzn-ErrorType", type);
		// Backslashes are escaped before quotes; the other order would double the backslashes just
		// added in front of each quote.
		send(ex, status, ("{\"Type\":\"User\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"")
				+ "\"}").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
		// An empty body is sent with length -1, which HttpServer takes as no body at all; a length
		// of 0 would mean a chunked body.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	private static CompletableFuture<byte[]> read(InputStream in) {
		return CompletableFuture.supplyAsync(() -> {
			try (InputStream s = in) {
				return s.readAllBytes();
			} catch (IOException e) {
				return new byte[0];
			}
		});
	}

	public static void main(String[] args) throws IOException {
		// Arguments are the port, where 0 picks any free one, and the folder. The port actually
		// bound is printed.
		LambdaStubServer stub = new LambdaStubServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Lambda stand-in on 127.0.0.1:" + stub.getPort() + " running " + new File(args[1]).getAbsolutePath());
	}
}
