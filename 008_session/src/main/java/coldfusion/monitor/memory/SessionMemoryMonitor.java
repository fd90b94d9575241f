package coldfusion.monitor.memory;

/**
 * Tracks the memory held by sessions, for stores that support it (the Redis store does not).
 */
public class SessionMemoryMonitor {
}
