package coldfusion.aws.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.aws.lambda.client.CFLambdaClient;
import coldfusion.aws.lambda.client.CFLambdaServiceConfig;
import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.VendorCredentialService;
import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.osgi.services.AwsLambdaService;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.serverless.LambdaException;
import coldfusion.server.TestServer;
import coldfusion.util.RB;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import lambdastub.LambdaStubServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/**
 * The Lambda bundle's jobs, run through the started program and its framework against the Lambda stand-in.
 */
class LambdaJobsTest {

	@TempDir
	static Path functions;
	static LambdaStubServer stub;
	static AwsLambdaService service;
	static final AWSCredential CREDENTIAL = new AWSCredential("AKIDTEST", "secret", "eu-west-1");

	@BeforeAll
	static void start() throws Exception {
		function("echo", "cat");
		function("hello", "printf '\"hello\"'");
		stub = new LambdaStubServer(0, functions.toFile());
		System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + stub.getPort());
		service = TestServer.service(AwsLambdaService.class);
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	static void function(String name, String body) throws Exception {
		Path p = Files.writeString(functions.resolve(name), "#!/bin/sh\n" + body + "\n");
		p.toFile().setExecutable(true);
	}

	static Struct struct(Object... kv) {
		Struct s = new Struct();
		for (int i = 0; i < kv.length; i += 2)
			s.put((String) kv[i], kv[i + 1]);
		return s;
	}

	static Array array(Object... values) {
		Array a = new Array();
		for (Object v : values)
			a.add(v);
		return a;
	}

	static CFLambdaClient client(Struct config) {
		CloudServiceProducer producer = service.getLambdaProducer();
		return (CFLambdaClient) producer.getServiceHandle(CREDENTIAL, service.getLambdaServiceConfig(config));
	}

	@Test
	void theBundleRegistersTheServiceAndItsStopUnregistersIt() throws Exception {
		BundleContext context = TestServer.get().getBundleContext();
		assertTrue(service instanceof AwsLambdaServiceImpl);
		Activator activator = new Activator();
		activator.start(context);
		assertEquals(2, context.getServiceReferences(AwsLambdaService.class, null).size());
		activator.stop(context);
		assertEquals(1, context.getServiceReferences(AwsLambdaService.class, null).size());
	}

	@Test
	void theConfigurationReachesTheClientAndAnEnumValueIsChecked() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> answerAsProxy(proxy));
			Struct config = struct("serviceName", "LAMBDA",
					"clientOverrideConfig", struct("apiCallTimeout", 20, "headers", struct("X-Test", "one"),
							"retryPolicy", struct("numRetries", 2,
									"retryCondition", struct("type", "onStatusCode", "statusCodes", array(500, 503)),
									"backoffStrategy", struct("type", "fixedDelay", "strategy", struct("fixedDelay", 0.1)))),
					"httpClientConfig", struct("proxyConfiguration",
							struct("endpoint", "http://127.0.0.1:" + proxy.getLocalPort(), "useSystemPropertyValues", false)));
			CFLambdaServiceConfig built = (CFLambdaServiceConfig) service.getLambdaServiceConfig(config);
			assertEquals(Duration.ofSeconds(20), built.getClientOverrideConfiguration().apiCallTimeout().get());
			assertEquals(2, built.getClientOverrideConfiguration().retryPolicy().get().numRetries());
			Struct result = client(config).InvokeFunction("echo");
			assertEquals("proxied", result.get("payload"));
			String head = request.get();
			assertTrue(head.startsWith("POST http://127.0.0.1:" + stub.getPort() + "/2015-03-31/functions/echo/invocations"), head);
			assertTrue(head.contains("\nX-Test: one\r"), head);
		}
		FieldValidationFailedException e = assertThrows(FieldValidationFailedException.class,
				() -> service.getLambdaServiceConfig(struct("serviceName", "EC2")));
		assertTrue(e.getMessage().contains("serviceName"), e.getMessage());
	}

	/** Takes one request as an HTTP proxy would, answers it itself and returns its head. */
	static String answerAsProxy(ServerSocket proxy) {
		try (Socket s = proxy.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			StringBuilder head = new StringBuilder();
			for (String line; !(line = in.readLine()).isEmpty();)
				head.append(line).append("\r\n");
			s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 7\r\nConnection: close\r\n\r\nproxied"
					.getBytes(StandardCharsets.ISO_8859_1));
			return head.toString();
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Test
	void theProducerWantsARegionAndCachesTheClientOfAPair() {
		CloudServiceProducer producer = service.getLambdaProducer();
		CFLambdaServiceConfig config = (CFLambdaServiceConfig) service.getLambdaServiceConfig(new Struct());
		ValidationException e = assertThrows(ValidationException.class,
				() -> producer.getServiceHandle(new AWSCredential("AKIDTEST", "secret", " "), config));
		assertEquals(RB.getString(VendorCredentialService.class, "AWSRegionNotFound"), e.getMessage());
		assertNotEquals("AWSRegionNotFound", e.getMessage());
		assertSame(producer.getServiceHandle(CREDENTIAL, config),
				service.getLambdaProducer().getServiceHandle(new AWSCredential("AKIDTEST", "secret", "eu-west-1"), config));
	}

	@Test
	void invokeRunsTheFunctionOnItsPayload() {
		CFLambdaClient client = client(new Struct());
		Struct result = client.InvokeFunction("hello");
		assertEquals(200, result.get("statusCode"));
		assertEquals("\"hello\"", result.get("payload"));
		result = client.InvokeFunction("echo", struct("payload", struct("name", "A \"q\"", "n", 3, "tags", array("x", true))));
		assertEquals(200, result.get("statusCode"));
		assertEquals("{\"n\":3,\"name\":\"A \\\"q\\\"\",\"tags\":[\"x\",true]}", result.get("payload"));
		LambdaException.LambdaServiceException e = assertThrows(LambdaException.LambdaServiceException.class,
				() -> client.InvokeFunction("nosuch"));
		assertTrue(e.getMessage().contains("Function not found"), e.getMessage());
	}

	@Test
	void listFunctionsPagesByMarker() {
		CFLambdaClient client = client(new Struct());
		Struct all = client.ListFunctions();
		assertEquals(2, ((Array) all.get("functions")).size());
		assertFalse(all.containsKey("nextMarker"));
		Struct first = client.ListFunctions(struct("maxItems", 1));
		assertEquals(1, ((Array) client.ListFunctions(struct("maxItems", 1.0)).get("functions")).size(), "a number as CFML holds it");
		Struct second = client.ListFunctions(struct("maxItems", 1, "marker", first.get("nextMarker")));
		assertEquals("echo", ((Struct) ((Array) first.get("functions")).get(0)).get("functionName"));
		assertEquals("hello", ((Struct) ((Array) second.get("functions")).get(0)).get("functionName"));
		assertNull(second.get("nextMarker"));
	}
}
