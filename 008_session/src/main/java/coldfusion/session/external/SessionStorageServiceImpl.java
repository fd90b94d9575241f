/*
 * Builds Redis session storage from host, port, password and timeout, and takes the SSL flag from
 * the runtime service. It starts a node discovery manager, which the storage uses to name its
 * per-node keys and to pick the nodes to clean up. The manager listens, sends heartbeats and is
 * shut down by a JVM shutdown hook.
 */
package coldfusion.session.external;

import coldfusion.osgi.services.SessionStorageService;
import coldfusion.server.ServiceFactory;
import coldfusion.session.NodeDiscoveryManager;

import java.io.IOException;

public class SessionStorageServiceImpl implements  SessionStorageService{

	@Override
	public Object getRedisSessionStorage(String sessionStorageHost, int sessionStoragePort, String password, int sessionStorageTimeout) {
		
		NodeDiscoveryManager dm =null;
		try {
			dm = createNodeDiscoveryManager();
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		RedisConfig redisConfig = new RedisConfig(sessionStorageHost, sessionStoragePort);
	
		if (null != password) {
			
			redisConfig.setPassword(password);
		}
		redisConfig.setTimeout(sessionStorageTimeout);
		
		redisConfig.setSSL(ServiceFactory.getRuntimeService().getSessionStorageSSLEnabled());
		
		return new RedisSessionStorage(redisConfig,dm);
	}
	
	@Override
	public void testConnection(String host, int port, String password, boolean debug, boolean ssl, Object params) {
		
		// Always runs the non-cluster check; debug and params are not passed on.
		RedisSessionStorage.testConnection(host, port, password, false, ssl, (String[])null);
	
		
	}
	
	private static NodeDiscoveryManager createNodeDiscoveryManager() throws IOException {
		
		final NodeDiscoveryManager dm = new NodeDiscoveryManager();
		dm.startReceivingMessages();
		dm.startHeartBeat();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {										
					@Override
					public void run() {
						dm.shutdown();
						
					}
				}));
		return dm;
	}

}
