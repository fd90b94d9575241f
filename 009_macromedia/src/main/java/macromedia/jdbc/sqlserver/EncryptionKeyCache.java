package macromedia.jdbc.sqlserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import macromedia.sqlserverutil.NamedThreadFactory;

/**
 * Cache of encryption keys by name.
 *
 */

public class EncryptionKeyCache {
    /**
     * Cached keys; an entry with a positive time to live is cleared and
     * removed once it expires.
     */
    private final Map<String, EncryptionKeyHolder> keys;
    
    List<ScheduledFuture<?>> cleanupTasks = new ArrayList<ScheduledFuture<?>>();

    private static ScheduledExecutorService cleanupExecutor = Executors
            .newScheduledThreadPool(1, new NamedThreadFactory("AEKeyCacheCleanUpThread", true));

    /** 
    * Constructor
    */
    public EncryptionKeyCache() {
        this.keys = new ConcurrentHashMap<>();
    }

    /** 
    * Get the key held for the input keyname
    */
    public EncryptionKeyHolder getKey(String keyName) {
        return keys.get(keyName);
    }

    /** 
    * create a new entry for provided key, expiring after ttl seconds if ttl is positive
    */
    public void putKey(String keyName, EncryptionKeyHolder key, long ttl) {
        keys.put(keyName, key);
        if(ttl>0) {
            ScheduledFuture future=cleanupExecutor.schedule(new KeyExpiryTask(keyName), ttl, TimeUnit.SECONDS);
            cleanupTasks.add(future);
        }
    }

    class KeyExpiryTask implements Runnable {
        private String keyName;

        KeyExpiryTask(String keyName) {
            this.keyName = keyName;
        }

        public void run() {
            if(keys.containsKey(keyName)) {
                keys.get(keyName).clearKeyBytes();
                keys.remove(keyName);
            }
        }
    }
    
    public void cancelCleanupTasks() {
        for(ScheduledFuture future: cleanupTasks) {
            try {
                if(!future.isDone()) {
                    future.cancel(false);
                }
            }
            catch(Exception e) {
                
            }
        }
    }
}
