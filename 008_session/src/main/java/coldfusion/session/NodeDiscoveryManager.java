/*
 * Tracks which cluster nodes are alive by exchanging UDP multicast messages, and treats the live
 * node whose name sorts lowest as master. Once started, the heartbeat task sends this node's name
 * every second. Each heartbeat received puts the sender into an Ehcache cache whose entries expire
 * after 30 seconds without a new put; the cache listener then drops that name from liveNodes.
 * Names are only ever added to allNodes, so the master derives dead nodes as allNodes minus
 * liveNodes for session cleanup and relays that list in its heartbeats. The shared sets are
 * guarded by this object's monitor.
 */
package coldfusion.session;

import coldfusion.runtime.session.CFNode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public class NodeDiscoveryManager {

	private static final String NODE_STOPPED = "X";
	private static final String HEART_BEAT = "P";
	private static final String MASTER_NODE = "M";
	private static final String NODE_DISCOVEERY_CACHE = "cf_nodes";
	/**
	 * Seconds a node may stay silent before its cache entry expires; at one heartbeat per second
	 * this allows about thirty missed beats.
	 */
	private static final int IDLE_NODE_EVECTION_TIME = 30;
	private static final int INITIAL_HEARTBEAT_DELAY = 5;

	/**
	 * Group address and port can be overridden through system properties; the receiving socket and
	 * every sent packet both use them.
	 */
	private static final String DEFAULT_DISCOVERY_HOST = System.getProperty(
			"coldfusion.session.redis.discovery_host", "231.0.0.1");
	private static final int DEFAULT_DISCOVERY_PORT = Integer.getInteger(
			"coldfusion.session.redis.discovery_port", 4446);

	// UDP multicast group and multicast socket bound to that group
	private InetAddress group;
	private MulticastSocket socket;
	private int port;
	private CFNode node;
	// Denotes if the node has beeen shut-down
	private volatile boolean shutdown;
	private ExecutorService receiver;
	private ScheduledExecutorService heartBeat;
	// Denotes the complete list of all the nodes
	private TreeSet<String> allNodes = new TreeSet<>();
	// Denotes the list of live nodes
	private SortedSet<String> liveNodes = new TreeSet<>();
	private Cache nodeCache;
	// List of dead nodes, used for session clean up
	private TreeSet<String> nodesToCleanUp = new TreeSet<>();

	/**
	 * Creates an instance of this particular class object
	 */
	public NodeDiscoveryManager() throws IOException {
		node = new CFNode();
		CacheManager mgr = CacheManager.newInstance();
		nodeCache = new Cache(NODE_DISCOVEERY_CACHE + ":" + node.getName(), 0, false, false,
				IDLE_NODE_EVECTION_TIME, IDLE_NODE_EVECTION_TIME);
		mgr.addCache(nodeCache);
		nodeCache.getCacheConfiguration().setTimeToLiveSeconds(
				IDLE_NODE_EVECTION_TIME);
		nodeCache.getCacheConfiguration().setTimeToIdleSeconds(
				IDLE_NODE_EVECTION_TIME);
		nodeCache.getCacheEventNotificationService().registerListener(
				new NodeCacheEventListener());
		// The own node goes into the live sets but not into the cache, so it never expires
		// locally.
		addNewNode(node.getName(), false);
		group = InetAddress.getByName(DEFAULT_DISCOVERY_HOST);
		socket = new MulticastSocket(DEFAULT_DISCOVERY_PORT);
		socket.joinGroup(group);
		heartBeat = Executors.newScheduledThreadPool(1);
		receiver = Executors.newSingleThreadExecutor();
	}

	public void startReceivingMessages() throws IOException {
		receiver.execute(new MessageReciever());
	}

	/**
	 * Starts the timer task periodically for each Node
	 */
	public void startHeartBeat() {
		// The first beat goes out after five seconds, then one every second at a fixed rate.
		heartBeat.scheduleAtFixedRate(new HeartBeat(), INITIAL_HEARTBEAT_DELAY,
				1, TimeUnit.SECONDS);
	}

	/**
	 * Broadcasts that a node has been stopped
	 */
	public void broadcastNodeStopped(CFNode node) {
		try {
			String s = NODE_STOPPED + "," + node.getName();
			socket.send(createDatagramMessage(s));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shuts down broadcaster.
	 */
	public void shutdown() {
		// The flag is set first so that a pending heartbeat sends nothing and the receive loop
		// ends.
		shutdown = true;
		heartBeat.shutdownNow();
		receiver.shutdownNow();
		// This is sent before the socket closes because sending needs the open socket; receivers
		// then drop this node at once instead of waiting for expiry.
		broadcastNodeStopped(node);
		// Closing unblocks socket.receive with an IOException, after which the receiver loop sees
		// the flag and exits.
		socket.close();
	}

	/**
	 * Processes a message received from the multicast message
	 */
	private synchronized void processMessage(String message) {
		// Ehcache expires only on a read: drop the nodes silent for IDLE_NODE_EVECTION_TIME (a heartbeat puts its node anew)
		nodeCache.evictExpiredElements();
		// For example, the master heartbeat "P,M,a$c,a" becomes "M,a$c,a" here; "$" is at index 3,
		// so the sender is "a", and "c" and "a" are added to allNodes.
		if (message.startsWith(HEART_BEAT)) {
			message = message.substring(2);

			int index = message.indexOf("$");
			// Requiring "$" at index 2 or later keeps substring(2, index) within bounds.
			if (message.startsWith(MASTER_NODE + ",") && index >= 2) {
				String nodeName = message.substring(2, index);
				if (!nodeName.equals(node.getName())) {
					processNode(nodeName);
					StringTokenizer tokenizer = new StringTokenizer(
							message.substring(index + 1), ",");
					while (tokenizer.hasMoreTokens()) {
						addNodeToMainList(tokenizer.nextToken());
					}
				}
			} else {
				// A plain heartbeat "P,b" has already been cut to "b", the sender's name.
				processNode(message);
			}

		} else if (message.startsWith(NODE_STOPPED)) {
			// "X,b" yields "b"; this node's own stop message, looped back by multicast, is
			// ignored.
			String nodeName = message.substring(2);
			if (node != null && !nodeName.equals(node.getName())) {
				removeNode(nodeName);
			}
		}
	}

	private void addNodeToMainList(String nextToken) {
		allNodes.add(nextToken);
	}

	private void processNode(String nodeName) {
		if (node == null || !nodeName.equals(node.getName())) {
			addNewNode(nodeName, true);
		}
	}

	private void removeNode(String nodeName) {
		// liveNodes is updated directly because a cache removal reaches notifyElementRemoved,
		// which does nothing.
		liveNodes.remove(nodeName);
		nodeCache.remove(nodeName);
	}

	/**
	 * Creates a {@link DatagramPacket} instance
	 */
	private DatagramPacket createDatagramMessage(String s) {
		// The packet goes to the same group and port the socket listens on, so this node also
		// receives its own messages.
		return new DatagramPacket(s.getBytes(), s.length(), group,
				DEFAULT_DISCOVERY_PORT);
	}

	/**
	 * Notifies the Node is still alive.
	 * 
	 */
	private class HeartBeat implements Runnable {

		@Override
		public void run() {
			if (!NodeDiscoveryManager.this.shutdown) {
				if (NodeDiscoveryManager.this.node != null) synchronized (NodeDiscoveryManager.this) {
					try {
						// Whichever live name sorts lowest acts as master; every node decides this
						// from its own liveNodes view.
						if ((liveNodes.first())
								.equals(NodeDiscoveryManager.this.node
										.getName())) {
							NodeDiscoveryManager.this.node.setMaster(true);
							StringBuilder heartBeat = new StringBuilder(
									HEART_BEAT);
							heartBeat.append(",").append(MASTER_NODE)
									.append(",")
									.append(NodeDiscoveryManager.this.node.getName())
									.append("$");
							// The list appended is whatever getNodesForSessionCleanup last stored,
							// so it is empty ("P,M,a$") until that method runs.
							if (NodeDiscoveryManager.this.nodesToCleanUp != null
									&& NodeDiscoveryManager.this.nodesToCleanUp
											.size() > 0) {
								for (Iterator<String> itr = NodeDiscoveryManager.this.nodesToCleanUp
										.iterator(); itr.hasNext();) {
									heartBeat.append(itr.next());
									if (itr.hasNext()) {
										heartBeat.append(",");
									}
								}
							}
							socket.send(createDatagramMessage(heartBeat
									.toString()));

						} else {
							// A non-master sends only "P,<name>".
							NodeDiscoveryManager.this.node.setMaster(false);
							String s = HEART_BEAT + ","
									+ NodeDiscoveryManager.this.node.getName();
							socket.send(createDatagramMessage(s));
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	private class NodeCacheEventListener implements CacheEventListener {

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		@Override
		public void dispose() {
		}

		@Override
		public void notifyElementEvicted(Ehcache cache, Element element) {
			// The element value is the node name stored by addNewNode, so expiry or eviction
			// removes that node from liveNodes.
			synchronized (NodeDiscoveryManager.this) {
				liveNodes.remove(element.getObjectValue());
			}
		}

		@Override
		public void notifyElementExpired(Ehcache cache, Element element) {
			synchronized (NodeDiscoveryManager.this) {
				liveNodes.remove(element.getObjectValue());
			}
		}

		@Override
		public void notifyElementPut(Ehcache cache, Element element)
				throws CacheException {
		}

		@Override
		public void notifyElementRemoved(Ehcache cache, Element element)
				throws CacheException {
		}

		@Override
		public void notifyElementUpdated(Ehcache cache, Element element)
				throws CacheException {
		}

		@Override
		public void notifyRemoveAll(Ehcache cache) {
		}

	}

	/**
	 * Represents a Multicast message Receiver.
	 * 
	 */
	private class MessageReciever implements Runnable {

		public MessageReciever() throws IOException {
			// Do nothing
		}

		@Override
		public void run() {
			byte[] buffer = new byte[65509];
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
			String message = null;
			while (!NodeDiscoveryManager.this.shutdown) {
				try {
					socket.receive(dp);
					// Only the received length is decoded, so bytes left in the buffer from
					// earlier packets are ignored.
					message = new String(dp.getData(), 0, dp.getLength());
					processMessage(message);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private synchronized void addNewNode(String nodeName, boolean addToCache) {
		allNodes.add(nodeName);
		liveNodes.add(nodeName);
		if (addToCache) {
			// Putting a new element for each heartbeat restarts its 30-second lifetime, which
			// keeps a node counted as live while it keeps beating.
			Element nodeElement = new Element(nodeName, nodeName);
			nodeCache.put(nodeElement);
		}
	}

	public synchronized Iterator<String> getNodesForSessionCleanup() {
		try {
			if (liveNodes.size() > 0) {
				TreeSet<String> temp = null;
				// For example, with allNodes {a, b, c} and liveNodes {a, b}, the copy becomes {c},
				// then {a, c} once the master's own name is added.
				if (node.isMaster()) {
					temp = (TreeSet<String>) allNodes.clone();
					temp.removeAll(liveNodes);
					temp.add(node.getName());
					nodesToCleanUp = temp;
				} else {
					// A non-master cleans up only its own sessions.
					nodesToCleanUp.clear();
					nodesToCleanUp.add(node.getName());
				}
				return nodesToCleanUp.iterator();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned when liveNodes is empty or when the computation throws.
		return null;
	}

	public CFNode getNode() {
		return node;
	}

}
