/*
 * Keeps one Logger per name, made on the first request and shared by every later caller of that
 * name.
 */
package coldfusion.server;

import coldfusion.log.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the server's named logs.
 */
public class LoggingService {

	private final ConcurrentHashMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

	public Logger getLogger(String name) {
		return loggers.computeIfAbsent(name, Logger::new);
	}
}
