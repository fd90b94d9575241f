/*
 * Describes one mail server and turns it into a javax.mail Session. parseServer builds SMTP hosts
 * from a comma separated server string and fills in what an entry leaves out from its arguments.
 * getSession then maps the fields onto mail.<protocol>. properties. A port or timeout of -1 means
 * unset and is left out of those properties.
 */
package coldfusion.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;

/**
 * A mail server for one protocol (smtp, pop3, pop3s, imap, imaps): host, port, timeout
 * (seconds), login and TLS/SSL; unset port and timeout are -1.
 */
public class HostImpl {

	/**
	 * Fixed at construction; it forms the mail.<protocol>. prefix of every property getSession
	 * sets and is the transport protocol.
	 */
	private final String protocol;
	private String host;
	private int port = -1;
	private int timeout = -1;
	private String username;
	private String password;
	private boolean useTLS;
	private boolean useSSL;

	public HostImpl(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * The SMTP servers of a comma separated list, each [user:password@]host[:port]; what an
	 * entry leaves out comes from the other arguments (port -1 and timeout -1 leave it unset).
	 */
	public static HostImpl[] parseServer(String server, int port, String user, String pwd, int timeout, Boolean tls,
			Boolean ssl) {
		List<HostImpl> hosts = new ArrayList<HostImpl>();
		// Empty entries, as from a trailing comma, are skipped, so a string with no hosts gives an
		// empty array.
		for (String entry : server.split(",")) {
			entry = entry.trim();
			if (entry.length() == 0)
				continue;
			HostImpl h = new HostImpl("smtp");
			h.setUsername(user);
			h.setPassword(pwd);
			// The last '@' splits the login from the host, so a password may itself contain '@'.
			int at = entry.lastIndexOf('@');
			if (at != -1) {
				String login = entry.substring(0, at);
				// The first ':' splits user from password, so a password may contain ':' but a
				// user name may not; a login without ':' also clears the password argument.
				int colon = login.indexOf(':');
				h.setUsername(colon == -1 ? login : login.substring(0, colon));
				h.setPassword(colon == -1 ? null : login.substring(colon + 1));
				entry = entry.substring(at + 1);
			}
			h.setPort(port);
			// Example: 'a:b@h:25' leaves 'h:25' here, giving host h and port 25; an entry of just
			// 'h' keeps the port argument.
			int colon = entry.lastIndexOf(':');
			if (colon != -1) {
				// A non-numeric port makes parseInt throw NumberFormatException out of
				// parseServer.
				h.setPort(Integer.parseInt(entry.substring(colon + 1).trim()));
				entry = entry.substring(0, colon);
			}
			h.setHost(entry);
			h.setTimeout(timeout);
			// A null flag counts as false.
			h.setUseTLS(tls != null && tls.booleanValue());
			h.setUseSSL(ssl != null && ssl.booleanValue());
			hosts.add(h);
		}
		return hosts.toArray(new HostImpl[hosts.size()]);
	}

	/** A session for this server's protocol with its host, port, timeouts, login and TLS/SSL. */
	public Session getSession() {
		Properties p = new Properties();
		String prefix = "mail." + protocol + ".";
		p.setProperty("mail.transport.protocol", protocol);
		p.setProperty(prefix + "host", host);
		if (port != -1)
			p.setProperty(prefix + "port", String.valueOf(port));
		if (timeout != -1) {
			// Seconds become milliseconds for both the connect and the read timeout: 60 becomes
			// 60000.
			p.setProperty(prefix + "connectiontimeout", String.valueOf(timeout * 1000));
			p.setProperty(prefix + "timeout", String.valueOf(timeout * 1000));
		}
		// Authentication is asked for only when a user name is set.
		if (username != null)
			p.setProperty(prefix + "auth", "true");
		p.setProperty(prefix + "starttls.enable", String.valueOf(useTLS));
		// Requiring STARTTLS whenever it is enabled makes the connection fail rather than go on in
		// plain text.
		p.setProperty(prefix + "starttls.required", String.valueOf(useTLS));
		p.setProperty(prefix + "ssl.enable", String.valueOf(useSSL));
		return Session.getInstance(p);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getUseTLS() {
		return useTLS;
	}

	public void setUseTLS(boolean useTLS) {
		this.useTLS = useTLS;
	}

	public boolean getUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}
}
