/*
 * Keeps application sessions in Redis through a Jedis connection pool, one hash per session key
 * (cfid_cftoken) whose fields are application names and whose values are serialized SessionScope
 * objects. Each write also stores metadata under cf:sessions:metadata:<key>, adds the key to a
 * global set and a per-node set, and stores an expiry in epoch seconds in this node's timeout
 * hash, which is mirrored in memory in sessionTimeouts. cleanUp walks the timeout hashes of the
 * nodes the discovery manager hands it, deletes expired entries and fires session-end events.
 * Session counts run as Lua scripts on the server, called through evalsha.
 */
package coldfusion.session.external;

import coldfusion.log.CFLogs;
import coldfusion.monitor.memory.SessionMemoryMonitor;
import coldfusion.runtime.SessionKeyObject;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.session.AbstractSessionStorage;
import coldfusion.runtime.session.SessionEndEventInvoker;
import coldfusion.runtime.session.external.SessionMetadata;
import coldfusion.runtime.session.external.SessionSerializer;
import coldfusion.session.NodeDiscoveryManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisDataException;

public class RedisSessionStorage extends AbstractSessionStorage {
	
	private static final String SESSION_METADATA_BASE_KEY = "cf:sessions:metadata";//hash
	
	private static final String SESSION_KEY_LIST = "cf:sessions:keylist";//set for getting all keys
	
	private static final String NODE_SESSION_LIST = "cf:sessions:nodes:";//prefix of the per-node session key set
	
	private static final String  NODE_TIMEOUT_LIST = "cf:timeout:nodes:";//prefix of the per-node timeout hash for clean up
	
	private static final String SESSION_TIMEOUT_BASE_KEY = "cf:sessions:timeout";
	
	private JedisPool connectionPool = null;
	
	NodeDiscoveryManager nodeDiscoveryManager;
	
	/**
	 * Both per-node keys end with this node's name, so each node writes only its own set and its
	 * own timeout hash.
	 */
	private String node_seession_set_key;
	
	private String node_timeout_set_key;
	
	private RedisConfig redisConfig = null;
	
	/**
	 * In-memory copy of this node's timeout hash, with field <cfid_cftoken>_<appName> and value
	 * expiry as Long epoch seconds. It is seeded from Redis in the constructor and kept in step by
	 * setSession, updateLastAccess and remove. cleanUp reads it in place of Redis for this node.
	 */
	private ConcurrentHashMap<String, Object> sessionTimeouts = new ConcurrentHashMap<String, Object>();	
	 
	 private int expiredSessionCount;
	
	 private boolean scriptExist = false;
	
	 /**
	  * For each key in the global set, HGETALL returns fields and values as one flat list, so the
	  * count is twice the number of stored app sessions; getSessionCount halves it.
	  */
	 private static final String getSessionCountScript="local count=0 local s={} local r={} r=redis.call('smembers','cf:sessions:keylist') for k,v in pairs(r) do s=redis.call('hgetall',v) for _ in pairs(s) do count=count+1 end end return count";
	 
	/**
	 * Counts session keys whose hash has a field named ARGV[1], the app name. pcall keeps a key of
	 * the wrong type from aborting the script, because its error result is not a string and so is
	 * not counted.
	 */
	private static final String getActiveSessionCountScript="local count=0 local s=nil local r={} r=redis.call('smembers','cf:sessions:keylist') for k,v in pairs(r) do s=redis.pcall('hget',v,ARGV[1]) if type(s)=='string' then count=count+1 end end return count";
	
	/**
	 * Identifiers passed to evalsha for the two scripts above, once loadScripts has registered
	 * them.
	 */
	private String getSessionCountScriptSha1Digest="4f60d91b08e6c2cdd22ad79959f9c345b028f3fa";
	
	private String getActiveSessionCountScriptSha1Digest="5a30de33eba6943cef53b052a925711b7054ddbb";
	
	public RedisSessionStorage(RedisConfig config, NodeDiscoveryManager dm) {
		connectionPool = new JedisPool(new JedisPoolConfig(),config.getHost(), config.getPort(), config.getTimeout(), config.getPassword(), config.getDatabase(),config.isSSL());
		redisConfig = config;
		expiredSessionCount = 0;
		// The pool already holds the password, so it is cleared from the config; getRedisConfig
		// then returns the config without it.
		config.setPassword(null);
		nodeDiscoveryManager =  dm;
		node_seession_set_key = getNodeSessionListKey(nodeDiscoveryManager.getNode().getName());
		node_timeout_set_key = getNodeTimeoutListKey(nodeDiscoveryManager.getNode().getName());
		try(Jedis  jedis = connectionPool.getResource();) {
			// Reloads the expiries this node wrote earlier, so sessions stored before a restart
			// still time out. Values that don't parse as long are skipped.
			Map<String, String> redisSessionTimeouts = jedis.hgetAll(node_timeout_set_key);
			String key;
			String value;
			
			for (Entry<String, String> entry : redisSessionTimeouts.entrySet()) {
				key = entry.getKey();
				value = entry.getValue();
				try {
					sessionTimeouts.put(key, Long.parseLong(value));
				} catch (NumberFormatException e) {
				}		
			}
		}
	
	}
	
	public RedisConfig getRedisConfig() {
		return redisConfig;
	}
	
	public void test(String host,int port,String password,String... args){
		testConnection(host,port,password,false,false,args);
	}
	
	public void test(String host,int port,String password,boolean isCluster, String... args){
		testConnection(host,port,password,isCluster,false,args);
	}

	/**
	 * Non-cluster: connects, authenticates only for a non-blank password, pings, then writes and
	 * deletes a key named test to check write access; any Jedis exception reaches the caller.
	 * Cluster: only builds a JedisCluster from the one seed node and closes it, logging a failure
	 * to close.
	 */
	public static void testConnection(String host, int port, String password,boolean isCluster,boolean ssl,
			String... args) {	

		if(!isCluster) {
		Jedis connection = null;
		try {
			connection = new Jedis(host, port,ssl);

			if (password != null && !password.trim().equalsIgnoreCase("")) {
				connection.auth(password);
			}

			connection.ping();

			connection.set("test", "test");

			connection.del("test");

		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		} else {
			
			JedisCluster con = null;
			try {
	            Set<HostAndPort> jedisClusterNode = new HashSet<HostAndPort>();
	            jedisClusterNode.add(new HostAndPort(host, port));
				con = new JedisCluster(jedisClusterNode,new JedisPoolConfig());
			} finally {
				if(con !=null) 
					try
					{ 
						con.close();
						} catch(IOException e) {
							CFLogs.SERVER_LOG.error(e);
						}
			}
			
			
		}
	}
	
	public SessionScope getSession(String appName, String key) throws IOException {		
		try(Jedis jedis = connectionPool.getResource();) {
			return getSession(appName, key,jedis);
						
		}		
	}
	
	/**
	 * Returns null when the session hash or its app field is absent.
	 */
	private SessionScope getSession(String appName, String key,Jedis jedis) throws IOException{
		byte[] serializedSession = jedis.hget(key.getBytes(), appName.getBytes());
		
		if (serializedSession != null) {
			return (SessionScope) SessionSerializer.deSerialize(serializedSession);
		}
		
		return null;
		
	}

	public void setSession(String appName, String key, SessionScope s) throws IOException {		
		
		try(Jedis jedis = connectionPool.getResource();) {
			jedis.hset(key.getBytes(), appName.getBytes(),	SessionSerializer.serialize(s));
			// Metadata holds the write time in ms and the idle limit, converted from seconds to
			// ms.
			SessionMetadata metadata = new SessionMetadata(System.currentTimeMillis(), s.getMaxInactiveInterval() * 1000L);
			jedis.hset(getSessionMetadataKey(key), appName.getBytes(), SessionSerializer.serialize(metadata));
			// Expiry in epoch seconds: written at 1000000 s with a 1800 s limit, it gives 1001800.
			long ttl = (System.currentTimeMillis()/1000)+ s.getMaxInactiveInterval();
			// Dropping the 20-character prefix cf:sessions:timeout: leaves just the session key,
			// so the field becomes <key>_<appName>, the form that remove and cleanUp rely on.
			String sessionKey = getSessionTimeoutKey(key).substring(20)+"_"+appName;//20 = length of SESSION_TIMEOUT_BASE_KEY + ":"
			sessionTimeouts.put(sessionKey, ttl);
			jedis.hset(node_timeout_set_key,sessionKey,String.valueOf(ttl));
			jedis.sadd(SESSION_KEY_LIST, key);
			jedis.sadd(node_seession_set_key, key);
					
		}		
	}	
	
	private String getNodeSessionListKey(String key){
		return NODE_SESSION_LIST+key;
	}
	
	private String getNodeTimeoutListKey(String key){
		return NODE_TIMEOUT_LIST+key;
	}
	
	private byte[] getSessionMetadataKey(String key) {
		return (SESSION_METADATA_BASE_KEY + ":" + key).getBytes();
	}
	
	private String getSessionTimeoutKey(String key) {
		return SESSION_TIMEOUT_BASE_KEY + ":" + key;
	}

	public void remove(String key, String appName) {		
		try(Jedis jedis = connectionPool.getResource();) {
			remove(key,appName,jedis);
									
		}		
	}
	
	/**
	 * Deletes this app's session, metadata and timeout entry. The key leaves the global set and
	 * this node's set only once its hash has no app field left. Only this node's timeout hash is
	 * touched.
	 */
	private void remove(String key, String appName,Jedis jedis) {
		jedis.hdel(getSessionMetadataKey(key),appName.getBytes());
		jedis.hdel(key.getBytes(), appName.getBytes());
		jedis.hdel(node_timeout_set_key,key+"_"+appName);
		sessionTimeouts.remove(key+"_"+appName);
		if (jedis.hlen(key.getBytes()) <= 0) {
			jedis.srem(SESSION_KEY_LIST, key);
			jedis.srem(node_seession_set_key, key);
		}		
	}
	
	/**
	 * Reads the session before deleting it, so cleanUp can pass it to the session-end handler. A
	 * deserialization failure becomes a RuntimeException, and the entry is then left in place.
	 */
	private SessionScope getAndRemove(String key, String appName,Jedis jedis) {
		SessionScope sessionScope = null;
		try {
			sessionScope = getSession(appName,key,jedis);
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
		remove(key, appName,jedis);
		return sessionScope;
	}

	/**
	 * Always returns null; session-end events are fired inside through invokeSessionEnd.
	 */
	public List<SessionEndEventInvoker> cleanUp() {		
		boolean redisDebug =false;
		String redisPerfCheck = System.getProperty("redisperfcheck");
		// Setting the system property redisperfcheck to true logs how long each node's pass took.
		if(redisPerfCheck !=null && Boolean.valueOf(redisPerfCheck)) {
			redisDebug =true;
		}
		Iterator<String> nodes =  nodeDiscoveryManager.getNodesForSessionCleanup();
		
		
		
		if(nodes !=null) {
			if(nodes.hasNext()) {
				Jedis jedis =connectionPool.getResource();
				try{
					while(nodes.hasNext()) {
						String node = nodes.next();
						Map<String, ?> allNodesto = null;
						// Other nodes' expiries are read from Redis as strings, while this node's
						// come from the in-memory map as Long values, hence the two-way conversion
						// below.
						if(!node.equalsIgnoreCase(nodeDiscoveryManager.getNode().getName())) {
							allNodesto = jedis.hgetAll(getNodeTimeoutListKey(node));
						} else {
							// Entries can be removed from this ConcurrentHashMap while it is being
							// iterated, because its iterator is weakly consistent.
							allNodesto = sessionTimeouts;
						}					
						long currentTimeMillis = System.currentTimeMillis();
						long currentTimeSeconds = currentTimeMillis/1000;
						for (Entry<String, ?> sessionMetadataToTimeout : allNodesto.entrySet()) {
		                    String sessionKeyWithApp = sessionMetadataToTimeout.getKey();
		                    
		                    Object timeoutObj = sessionMetadataToTimeout.getValue();
		                    long timeout = timeoutObj instanceof String? Long.parseLong((String)timeoutObj):(long) timeoutObj ;
		                    
		                    // The test is strictly earlier than the current second, so an expiry
		                    // equal to now waits for the next pass.
		                    if (timeout < currentTimeSeconds) {
		                       
		                    	// entries are keyed as cfid_cftoken_appName
		                    	int firstUnderScoreIndex = sessionKeyWithApp.indexOf('_');
		                    	if(firstUnderScoreIndex>=0 && sessionKeyWithApp.length()>=(firstUnderScoreIndex +1)) {
		                    	
		                    	
		                    	// The session key runs to the second underscore: 100_abc_shop
		                    	// gives key 100_abc and app shop. With no second underscore the
		                    	// first one splits instead: 100_abc gives key 100 and app abc.
		                    	int appSplitIndex =  sessionKeyWithApp.indexOf("_",(firstUnderScoreIndex+1));
		                        if (appSplitIndex == -1) appSplitIndex = firstUnderScoreIndex ;                        
		                        String sessionKey = sessionKeyWithApp.substring(0, appSplitIndex);
		                        
		                        String appName ;
		                        if(appSplitIndex>=0 && sessionKeyWithApp.length()>=(appSplitIndex +1)) {
		                        	appName = sessionKeyWithApp.substring(appSplitIndex+1);
		                        } else {
		                        	appName = "";
		                        }
		                        SessionScope sessionScope =getAndRemove(sessionKey, appName,jedis);
		                        // Needed for other nodes' hashes, since remove clears only this
		                        // node's timeout hash.
		                        jedis.hdel(getNodeTimeoutListKey(node), sessionKeyWithApp);
		                        expiredSessionCount++;
		                        invokeSessionEnd(sessionScope, appName);
		                    	}

		                    }
		                }
						if(redisDebug) {
							CFLogs.SERVER_LOG.info("Local Timedout sessions dealt with in :" + (System.currentTimeMillis() - currentTimeMillis) + " milliseconds");
						}
					}
				}finally {
					// Returns the connection to the pool even when an exception ends the loop.
					connectionPool.returnResourceObject(jedis);
				}
			} 
		}
		return null;
	}

	public int getActiveSessionCount(String appName) throws IOException {
		// A null app name counts the sessions of every app instead.
		if (appName == null) {
			return getSessionCount();
		}
		
		return _getSessionCount(getActiveSessionCountScriptSha1Digest,getActiveSessionCountScript,Collections.emptyList(), Collections.singletonList(appName));
	
	}	
	
	/**
	 * Registers both scripts on first use per instance, then runs the script by digest. If the
	 * server answers NOSCRIPT because the script is not in its cache, the full text is sent with
	 * eval instead. Other Redis errors are rethrown.
	 */
	private int _getSessionCount(String sha1Digest,String script,List<String> keys,List<String> args) {
		Jedis jedis = null;
		try{
			jedis = connectionPool.getResource();
			if(!scriptExist) {
				loadScripts(jedis);
			}	
			return  ((Long)jedis.evalsha(sha1Digest, keys, args)).intValue();	
			
		}catch(JedisDataException jde) {
			if((jde.getMessage().toUpperCase().indexOf("NOSCRIPT") !=-1) && jedis !=null) {
				CFLogs.SERVER_LOG.info("error in script caching");
				return ((Long)jedis.eval(script, keys, args)).intValue();
			}
			throw jde;
		}finally {
			if(jedis !=null) {
				jedis.close();
			}
		}
	}

	private void loadScripts(Jedis jedis) {
		jedis.scriptLoad(getSessionCountScript);			
		jedis.scriptLoad(getActiveSessionCountScript);
		scriptExist = true;
	}
	
	/**
	 * Returns every app's session for one session key, keyed by app name, and deserializes each
	 * value.
	 */
	public ConcurrentMap<String, Object> getApplicationSessionMap(String key) throws IOException {
		ConcurrentHashMap<String, Object> appSessionMap = null;
		try(Jedis jedis = connectionPool.getResource();) {
			Map<byte[], byte[]> sessionsAppsKeys = jedis.hgetAll(key.getBytes());
			if (sessionsAppsKeys != null) {
				Set<byte[]> appNameKeys = sessionsAppsKeys.keySet();
				appSessionMap = new ConcurrentHashMap<String, Object>();
				for (byte[] app : appNameKeys) {
					appSessionMap.put(new String(app), SessionSerializer.deSerialize(sessionsAppsKeys.get(app)));
				}
			}
			
			return appSessionMap;
						
		}		
		
	}

	/**
	 * Scans every key in the global set and keeps those with a field for appName, keyed by tracker
	 * session id. This costs one HGET per stored session key.
	 */
	public ConcurrentMap<String, Object> getAppSessions(String appName) throws IOException {
		ConcurrentMap<String, Object> appSessions = new ConcurrentHashMap<String, Object>();
		try(Jedis jedis = connectionPool.getResource();) {
			Set<String> sessionKeys = jedis.smembers(SESSION_KEY_LIST);
			if(sessionKeys != null) {
				SessionScope session = null;
				byte[] obj;
				for(String sessionKey : sessionKeys) {
					obj = jedis.hget(sessionKey.getBytes(), appName.getBytes());
					if(obj != null) {
						session = (SessionScope) SessionSerializer.deSerialize(obj);
						appSessions.put(session.getTrackerSessionId(), session);
					}
				}
			}
		}	
		
		return appSessions;
	}

	/**
	 * Map keys are app names, and each entry is written under the given session key through
	 * setSession.
	 */
	public void setAppSession(String key, ConcurrentMap<String, Object> sessions) throws IOException {
		if(sessions != null && sessions.size() > 0) {
			for(Entry<String, Object> sessionEntry : sessions.entrySet()) {
				setSession(sessionEntry.getKey(), key, (SessionScope) sessionEntry.getValue());
			}
		}
		
	}

	public int getSessionCount() throws IOException {
		// Halved because the script counts fields and values together: two sessions with one app
		// each yield 4, which becomes 2.
		return _getSessionCount(getSessionCountScriptSha1Digest,getSessionCountScript,Collections.emptyList(),Collections.emptyList())/2;
	}

	public Set<SessionKeyObject> getSessionKeyObjects() {
		return null;
	}

	public Set<String> getSessionKeys() {
		try(Jedis jedis = connectionPool.getResource();) {
			return jedis.smembers(SESSION_KEY_LIST);
						
		}	
	}	

	/**
	 * Checks the global set, so a session stored by any node is found.
	 */
	public boolean sessionExists(String m_cfid, String m_cftoken) {		
		try(Jedis jedis = connectionPool.getResource();) {
			return jedis.sismember(SESSION_KEY_LIST, getKey(m_cfid, m_cftoken));
						
		}	
	}	
	
	private String getKey(SessionScope scope) {
		return getKey((String) scope.get("cfid"), (String) scope.get("cftoken"));
	}

	private String getKey(String m_cfid, String m_cftoken) {
		StringBuilder builder = new StringBuilder();
		builder.append(m_cfid).append('_').append(m_cftoken);
		return builder.toString();
	}

	@Override
	public boolean isMomoryTrackingSupported() {
		return false;
	}

	@Override
	public SessionMemoryMonitor getSessionMemoryMonitor() {
		return null;
	}

	@Override
	public void updateLastAccess(SessionScope session) throws IOException {
		try {
			try(Jedis jedis = connectionPool.getResource();) {
				jedis.hset(getKey(session).getBytes(), session.getAppName().getBytes(),
						SessionSerializer.serialize(session));
				SessionMetadata metadata = new SessionMetadata(System.currentTimeMillis(),
						session.getMaxInactiveInterval() * 1000L);
				jedis.hset(getSessionMetadataKey(getKey(session)), session.getAppName().getBytes(),
						SessionSerializer.serialize(metadata));
				long ttl = (System.currentTimeMillis() / 1000) + session.getMaxInactiveInterval();
				String sessionKey = getSessionTimeoutKey(getKey(session)).substring(20) + "_" + session.getAppName();// 20 = length of SESSION_TIMEOUT_BASE_KEY + ":"
				sessionTimeouts.put(sessionKey, ttl);
				jedis.hset(node_timeout_set_key, sessionKey, String.valueOf(ttl));
			}
		} catch (Exception e) {
			CFLogs.SECURITY_LOG.error("Unable to save session to redis", e);
		}
	}

	@Override
	public int getExpiredSessionCount() throws IOException {
		return expiredSessionCount;
	}

	@Override
	public void clearExpiredSessionCount() {
		expiredSessionCount =0;
		
	}
}
