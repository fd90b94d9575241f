/*
 * Wraps the java.util.logging logger of a given name, mapping debug to FINE, info to INFO and
 * every error form to SEVERE.
 */
package coldfusion.log;

import java.util.logging.Level;

/**
 * A named server log, written through java.util.logging.
 */
public class Logger {

	private final java.util.logging.Logger log;

	public Logger(String name) {
		log = java.util.logging.Logger.getLogger(name);
	}

	public void debug(String msg) {
		log.fine(msg);
	}

	public void info(String msg) {
		log.info(msg);
	}

	public void error(String msg) {
		log.severe(msg);
	}

	public void error(Throwable t) {
		// String.valueOf turns a null message into the text null, so the record still has one.
		log.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
	}

	public void error(String msg, Throwable t) {
		log.log(Level.SEVERE, msg, t);
	}
}
