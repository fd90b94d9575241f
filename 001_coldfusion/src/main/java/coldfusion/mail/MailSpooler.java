package coldfusion.mail;

import coldfusion.log.Logger;
import coldfusion.mail.core.MailSessionException;
import coldfusion.server.MailSpoolService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * The mail spool service: fills in a cfmail's defaults from the settings file (server,
 * port, timeout, spoolenable, spooldir, interval in seconds; seed, the key of the spooled
 * passwords), and delivers each mail through javax.mail to the first of its servers that
 * takes it. A mail with spoolenable is written into the spool folder and delivered by a
 * timer every interval; one that cannot be delivered there goes to Undelivr beside it.
 * A spool file is the MIME message with its envelope in X-CF- headers.
 */
public class MailSpooler implements MailSpoolService, Observer {

	private static final String SERVER = "X-CF-Server", FAILTO = "X-CF-FailTo", TIMEOUT = "X-CF-Timeout",
			TLS = "X-CF-UseTLS", SSL = "X-CF-UseSSL";

	private static final AtomicLong count = new AtomicLong();

	private final File configFile;
	private final String rootDir;
	private boolean enableWatch = true;
	private long configModified;
	private Properties settings;
	private String seed = UUID.randomUUID().toString();
	private File spoolDir;
	private File undeliveredDir;
	private Timer timer;

	public MailSpooler(File configFile, String rootDir) {
		this.configFile = configFile;
		this.rootDir = rootDir;
	}

	public void setEnableWatch(boolean b) {
		enableWatch = b;
	}

	public String getSeed() {
		return seed;
	}

	public void start() throws ServiceException {
		try {
			loadSettings();
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		timer = new Timer("mail spool", true);
		long interval = Long.parseLong(settings.getProperty("interval", "15")) * 1000;
		timer.schedule(new TimerTask() {
			public void run() {
				if (enableWatch && configFile.lastModified() != configModified) {
					update(null, null);
				}
				deliverSpool();
			}
		}, interval, interval);
	}

	private synchronized void loadSettings() throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(configFile)) {
			p.load(in);
		}
		configModified = configFile.lastModified();
		settings = p;
		seed = p.getProperty("seed", seed);
		spoolDir = new File(rootDir, p.getProperty("spooldir", "Mail/Spool"));
		undeliveredDir = new File(spoolDir.getParentFile(), "Undelivr");
		spoolDir.mkdirs();
		undeliveredDir.mkdirs();
	}

	/** The settings file or the server's passwords changed: read the settings again. */
	public void update(Observable o, Object arg) {
		try {
			loadSettings();
		} catch (IOException e) {
			writeToLog("Cannot read " + configFile + ": " + e, true);
		}
	}

	public void writeToLog(String msg, boolean error) {
		Logger log = ServiceFactory.getLoggingService().getLogger("coldfusion.mail");
		if (error) {
			log.error(msg);
		} else {
			log.info(msg);
		}
	}

	/** Gives the mail the default server, port, timeout and spooling it does not set. */
	public void validate(MailImpl mail) {
		Properties p = settings;
		if (mail.getServers() == null) {
			HostImpl[] hosts = HostImpl.parseServer(p.getProperty("server", "127.0.0.1"), -1, null, null, -1, null, null);
			mail.setServers(ServiceFactory.getLicenseService().allowFastMail() ? hosts : Arrays.copyOf(hosts, 1));
		}
		if (mail.getPort() == -1) {
			mail.setPort(Integer.parseInt(p.getProperty("port", "25")));
		}
		if (mail.getTimeout() == -1) {
			mail.setTimeout(Integer.parseInt(p.getProperty("timeout", "60")));
		}
		if (mail.getSpoolEnable() == null) {
			mail.setSpoolEnable(Boolean.parseBoolean(p.getProperty("spoolenable", "true")));
		}
		mail.validateServers();
	}

	/** Spools the mail or, without spoolenable, delivers it now (an error goes to the page). */
	public void storeMail(MailImpl mail) {
		try {
			if (Boolean.TRUE.equals(mail.getSpoolEnable())) {
				spool(mail);
			} else {
				MessagingException last = null;
				for (HostImpl host : mail.getServers()) {
					Session session = host.getSession();
					session.setDebug(mail.isDebug());
					try {
						send(session, host, mail.createMessage(session), mail.getFailTo());
						last = null;
						break;
					} catch (MessagingException e) {
						last = e;
					}
				}
				if (last != null) {
					throw last;
				}
				writeToLog("Mail " + mail.getSubject() + " sent to " + Arrays.toString(mail.getRecipient()), false);
			}
			removeAttachments(mail);
		} catch (MessagingException | IOException e) {
			writeToLog("Mail " + mail.getSubject() + " failed: " + e, true);
			throw new MailSessionException(e);
		}
	}

	private void spool(MailImpl mail) throws MessagingException, IOException {
		Message msg = mail.createMessage(Session.getInstance(new Properties()));
		for (HostImpl h : mail.getServers()) {
			String login = h.getUsername() == null ? ""
					: h.getUsername() + (h.getPassword() == null ? "" : ":" + PasswordUtils.encryptPassword(h.getPassword(), seed)) + "@";
			msg.addHeader(SERVER, login + h.getHost() + (h.getPort() == -1 ? "" : ":" + h.getPort()));
		}
		HostImpl first = mail.getServers()[0];
		msg.setHeader(TIMEOUT, String.valueOf(first.getTimeout()));
		msg.setHeader(TLS, String.valueOf(first.getUseTLS()));
		msg.setHeader(SSL, String.valueOf(first.getUseSSL()));
		if (mail.getFailTo() != null) {
			msg.setHeader(FAILTO, mail.getFailTo());
		}
		File tmp = new File(spoolDir, "Mail" + System.currentTimeMillis() + "_" + count.incrementAndGet());
		try (OutputStream out = new FileOutputStream(tmp)) {
			msg.writeTo(out);
		}
		File spooled = new File(tmp.getPath() + ".cfmail");
		if (!tmp.renameTo(spooled)) {
			throw new IOException("Cannot move " + tmp + " to " + spooled);
		}
		writeToLog("Mail " + mail.getSubject() + " spooled to " + spooled, false);
	}

	private void removeAttachments(MailImpl mail) throws MessagingException {
		Map attachments = mail.getAttachements();
		if (attachments != null) {
			for (Object path : attachments.keySet()) {
				if (mail.isRemoveAttachment((String) path)) {
					new File((String) path).delete();
				}
			}
		}
	}

	/** Delivers the spooled mail, oldest first. */
	void deliverSpool() {
		File[] files = spoolDir.listFiles((d, name) -> name.endsWith(".cfmail"));
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			try {
				deliverFile(f);
				f.delete();
			} catch (Exception e) {
				writeToLog("Spooled mail " + f.getName() + " could not be delivered: " + e, true);
				f.renameTo(new File(undeliveredDir, f.getName()));
			}
		}
	}

	private void deliverFile(File f) throws MessagingException, IOException {
		MimeMessage msg;
		try (InputStream in = new FileInputStream(f)) {
			msg = new MimeMessage(Session.getInstance(new Properties()), in);
		}
		String[] servers = msg.getHeader(SERVER);
		int timeout = Integer.parseInt(msg.getHeader(TIMEOUT, null));
		Boolean tls = Boolean.valueOf(msg.getHeader(TLS, null));
		Boolean ssl = Boolean.valueOf(msg.getHeader(SSL, null));
		String failTo = msg.getHeader(FAILTO, null);
		for (String h : Arrays.asList(SERVER, TIMEOUT, TLS, SSL, FAILTO)) {
			msg.removeHeader(h);
		}
		MessagingException last = null;
		for (String server : servers) {
			HostImpl host = HostImpl.parseServer(server, -1, null, null, timeout, tls, ssl)[0];
			if (host.getPassword() != null) {
				host.setPassword(PasswordUtils.decryptPassword(host.getPassword(), seed));
			}
			try {
				send(host.getSession(), host, msg, failTo);
				writeToLog("Spooled mail " + f.getName() + " sent to " + Arrays.toString(msg.getAllRecipients()), false);
				return;
			} catch (MessagingException e) {
				last = e;
			}
		}
		throw last;
	}

	private void send(Session session, HostImpl host, Message msg, String failTo) throws MessagingException {
		if (failTo != null) {
			session.getProperties().setProperty("mail.smtp.from", failTo);
		}
		Transport transport = session.getTransport();
		try {
			transport.connect(host.getHost(), host.getPort(), host.getUsername(), host.getPassword());
			transport.sendMessage(msg, msg.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}
