package coldfusion.session.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.osgi.services.SessionStorageService;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.session.SessionEndEventInvoker;
import coldfusion.runtime.session.SessionStorage;
import coldfusion.session.NodeDiscoveryManager;
import coldfusion.server.TestServer;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * The Redis session store, reached through the service the session bundle registers, against the Redis at
 * 127.0.0.1:${coldfusion.test.redis.port} (6379). Node discovery multicasts: run inside a network namespace.
 */
class SessionStorageJobsTest {

	private static final int PORT = Integer.getInteger("coldfusion.test.redis.port", 6379);

	private static SessionStorageService service;
	private static SessionStorage store;
	private static final List<String> ended = new ArrayList<String>();

	@BeforeAll
	static void createStore() throws Exception {
		try (Jedis jedis = new Jedis("127.0.0.1", PORT)) {
			jedis.flushDB(); // sessions left by an earlier run
		}
		service = TestServer.service(SessionStorageService.class);
		store = (SessionStorage) service.getRedisSessionStorage("127.0.0.1", PORT, null, 2000);
		for (String app : new String[] { "expA", "expB", "nodeApp" })
			SessionEndEventInvoker.register(app, s -> ended.add(s == null ? "no session" : s.getTrackerSessionId()));
	}

	private static SessionScope session(String app, String cfid, String cftoken, int maxInactive, String value) {
		SessionScope s = new SessionScope(app, cfid, cftoken, maxInactive);
		s.put("value", value);
		return s;
	}

	@Test
	void testConnectionPassesOnlyForAReachableRedisAndRightPassword() {
		service.testConnection("127.0.0.1", PORT, null, false, false, null);
		assertThrows(JedisConnectionException.class, () -> service.testConnection("127.0.0.1", 1, null, false, false, null));
		// a password the server does not have is refused too
		assertThrows(JedisDataException.class, () -> service.testConnection("127.0.0.1", PORT, "wrong", false, false, null));
	}

	@Test
	void writtenSessionsReadBackAndRemovingOneLeavesTheOthers() throws Exception {
		int before = store.getSessionCount();
		store.setSession("appA", "11_1", session("appA", "11", "1", 600, "a1"));
		store.setSession("appA", "12_2", session("appA", "12", "2", 600, "a2"));
		store.setSession("appB", "11_1", session("appB", "11", "1", 600, "b1"));
		store.setSession("appB", "12_2", session("appB", "12", "2", 600, "b2"));

		assertEquals("b2", store.getSession("appB", "12_2").get("value"));
		assertNull(store.getSession("appC", "12_2"));
		assertTrue(store.sessionExists("11", "1"));
		assertFalse(store.sessionExists("13", "3"));
		Map<String, Object> apps = store.getApplicationSessionMap("11_1");
		assertEquals("a1", ((SessionScope) apps.get("appA")).get("value"));
		assertEquals("b1", ((SessionScope) apps.get("appB")).get("value"));
		assertEquals(2, apps.size());
		assertEquals("a2", ((SessionScope) store.getAppSessions("appA").get("appA_12_2")).get("value"));
		assertTrue(store.getSessionKeys().contains("11_1") && store.getSessionKeys().contains("12_2"));
		assertEquals(before + 4, store.getSessionCount());
		assertEquals(2, store.getActiveSessionCount("appB"));

		store.remove("12_2", "appB");
		assertNull(store.getSession("appB", "12_2"));
		assertEquals("a2", store.getSession("appA", "12_2").get("value"));
		assertTrue(store.sessionExists("12", "2"));
		assertEquals(1, store.getActiveSessionCount("appB"));
		assertEquals(before + 3, store.getSessionCount());
		store.remove("12_2", "appA");
		assertFalse(store.sessionExists("12", "2"));
	}

	@Test
	void cleanUpEndsEachExpiredSessionOnce() throws Exception {
		store.setSession("expA", "21_1", session("expA", "21", "1", 1, "x"));
		store.setSession("expB", "21_1", session("expB", "21", "1", 1, "y"));
		store.setSession("expA", "22_2", session("expA", "22", "2", 600, "z"));
		Thread.sleep(2100);
		synchronized (ended) {
			ended.clear();
			store.clearExpiredSessionCount();
			store.cleanUp();
			store.cleanUp();
			assertTrue(ended.contains("expA_21_1") && ended.contains("expB_21_1") && ended.size() == 2, ended.toString());
			assertEquals(2, store.getExpiredSessionCount());
		}
		assertFalse(store.sessionExists("21", "1"));
		assertTrue(store.sessionExists("22", "2"));
	}

	@Test
	void theLowestNodeIsMasterAndTheSurvivorEndsAStoppedNodesSessions() throws Exception {
		RedisSessionStorage a = (RedisSessionStorage) store;
		RedisSessionStorage b = (RedisSessionStorage) service.getRedisSessionStorage("127.0.0.1", PORT, null, 2000);
		b.setSession("nodeApp", "31_1", session("nodeApp", "31", "1", 1, "b"));
		boolean aLower = a.nodeDiscoveryManager.getNode().getName().compareTo(b.nodeDiscoveryManager.getNode().getName()) < 0;
		Thread.sleep(6500); // heartbeats start after 5 s, then one a second
		assertEquals(aLower, a.nodeDiscoveryManager.getNode().isMaster());
		assertEquals(!aLower, b.nodeDiscoveryManager.getNode().isMaster());

		b.nodeDiscoveryManager.shutdown();
		Thread.sleep(2100); // a hears the stop, takes over as master and b's session expires
		synchronized (ended) {
			ended.clear();
			a.clearExpiredSessionCount();
			a.cleanUp();
			a.cleanUp();
			assertEquals(List.of("nodeApp_31_1"), ended);
			assertEquals(1, a.getExpiredSessionCount());
		}
		assertFalse(a.sessionExists("31", "1"));
	}

	@Test
	void theSurvivorDropsANodeThatFallsSilentAndEndsItsSessions() throws Exception {
		RedisSessionStorage a = (RedisSessionStorage) store;
		RedisSessionStorage b = (RedisSessionStorage) service.getRedisSessionStorage("127.0.0.1", PORT, null, 2000);
		b.setSession("nodeApp", "41_1", session("nodeApp", "41", "1", 1, "b"));
		try (MulticastSocket s = new MulticastSocket()) { // a node named as the master's mark begins, heard and let expire
			s.send(new DatagramPacket("P,Mars".getBytes(), 6, InetAddress.getByName("231.0.0.1"), 4446));
		}
		Thread.sleep(6500); // a hears b's heartbeats
		Field heartBeat = NodeDiscoveryManager.class.getDeclaredField("heartBeat");
		heartBeat.setAccessible(true);
		((ExecutorService) heartBeat.get(b.nodeDiscoveryManager)).shutdownNow(); // b falls silent without its stop message, as if killed
		Thread.sleep(33000); // 30 s of silence, then a heartbeat of a's
		synchronized (ended) {
			ended.clear();
			a.cleanUp();
			assertEquals(List.of("nodeApp_41_1"), ended);
		}
		assertTrue(a.nodeDiscoveryManager.getNode().isMaster());
	}
}
