package coldfusion.mail.send;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.mail.MailSpooler;
import coldfusion.server.Main;
import coldfusion.server.ServiceFactory;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sending mail tags (cfmail, cfmailparam, cfmailpart) run from JSP pages served by Main,
 * delivering to GreenMail on loopback ports.
 */
class MailSendPagesTest {

	static final String TAGLIB = "<%@ page pageEncoding=\"UTF-8\" %><%@ taglib prefix=\"cf\" uri=\"/WEB-INF/cfmail.tld\" %>";

	@TempDir
	static Path dir;
	static GreenMail mail;
	static Main main;
	static int smtp, smtps, pop3;

	@BeforeAll
	static void start() throws Exception {
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"),
				new ServerSetup(0, "127.0.0.1", "smtps"), new ServerSetup(0, "127.0.0.1", "pop3") });
		mail.start();
		smtp = mail.getSmtp().getPort();
		smtps = mail.getSmtps().getPort();
		pop3 = mail.getPop3().getPort();
		Path web = Files.createDirectories(dir.resolve("web/WEB-INF"));
		Files.copy(Paths.get("001_coldfusion/src/main/webapp/WEB-INF/cfmail.tld"), web.resolve("cfmail.tld"));
		Path config = dir.resolve("mail.properties");
		Files.writeString(config, "server=127.0.0.1\nport=" + smtp + "\ntimeout=10\nspoolenable=false\ninterval=3\n");
		System.setProperty("coldfusion.http.port", "0");
		System.setProperty("coldfusion.root", dir.resolve("root").toString());
		System.setProperty("coldfusion.webroot", dir.resolve("web").toString());
		System.setProperty("coldfusion.mail.config", config.toString());
		main = Main.start();
	}

	@AfterAll
	static void stop() throws Exception {
		main.stop();
		mail.stop();
	}

	@BeforeEach
	void clear() throws Exception {
		mail.purgeEmailFromAllMailboxes();
	}

	/** Writes the page under the web root and fetches it with the query; the response text, "500 ..." on an error. */
	static String page(String name, String body, String... params) throws Exception {
		Files.writeString(dir.resolve("web").resolve(name), TAGLIB + body);
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			q.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + main.getHttpPort() + "/" + name + q).openConnection();
		int code = c.getResponseCode();
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			return code < 400 ? text : code + " " + text;
		}
	}

	/** Waits for n delivered copies (one a recipient) and gives them. */
	static MimeMessage[] received(int n) throws Exception {
		assertTrue(mail.waitForIncomingEmail(10000, n), "mails: " + mail.getReceivedMessages().length);
		return mail.getReceivedMessages();
	}

	static int inbox(String user) throws Exception {
		return mail.getManagers().getImapHostManager().getInbox(mail.getManagers().getUserManager().getUserByEmail(user)).getMessageCount();
	}

	@Test
	void cfmailAttributes() throws Exception {
		mail.setUser("bob@localhost", "bob", "secret");
		String out = page("attrs.jsp", "<cf:cfmail server=\"127.0.0.1\" port=\"${param.port}\" username=\"bob\" password=\"secret\""
				+ " from=\"Ann Äpfel <ann@localhost>\" to=\"bob@localhost, eve@bücher.example\" cc=\"carl@localhost\""
				+ " bcc=\"dora@localhost\" replyTo=\"reply@localhost\" failTo=\"bounce@localhost\" subject=\"Grüße\" type=\"html\""
				+ " charset=\"ISO-8859-1\" priority=\"highest\" wrapText=\"20\">"
				+ "<p>Grüße aus Köln, sagt der Absender</p></cf:cfmail>sent", "port", String.valueOf(smtp));
		assertEquals("sent", out);
		MimeMessage m = received(4)[0];
		assertEquals(1, inbox("dora@localhost"));
		assertEquals(1, inbox("eve@xn--bcher-kva.example"));
		assertEquals("Grüße", m.getSubject());
		assertEquals("Ann Äpfel", ((InternetAddress) m.getFrom()[0]).getPersonal());
		assertEquals("[bob@localhost, eve@xn--bcher-kva.example]", Arrays.toString(m.getRecipients(Message.RecipientType.TO)));
		assertEquals("carl@localhost", m.getRecipients(Message.RecipientType.CC)[0].toString());
		assertNull(m.getHeader("Bcc"));
		assertEquals("reply@localhost", m.getReplyTo()[0].toString());
		assertEquals("<bounce@localhost>", m.getHeader("Return-Path", null));
		assertEquals("1", m.getHeader("X-Priority", null));
		assertTrue(m.getContentType().startsWith("text/html; charset=ISO-8859-1"), m.getContentType());
		String body = (String) m.getContent();
		assertTrue(body.contains("Grüße aus Köln,"), body);
		for (String line : body.split("\r?\n"))
			assertTrue(line.length() <= 20, line);
	}

	@Test
	void usesslAndUsetls() throws Exception {
		SSLContext before = SSLContext.getDefault();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = GreenMail.class.getClassLoader().getResourceAsStream("greenmail.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(trusting);
		try {
			String tag = "<cf:cfmail server=\"127.0.0.1:${param.port}\" useSSL=\"${param.ssl}\" useTLS=\"${param.tls}\" from=\"a@localhost\""
					+ " to=\"b@localhost\" subject=\"secure\">over ${param.ssl ? 'SSL' : 'TLS'}</cf:cfmail>sent";
			assertEquals("sent", page("ssl.jsp", tag, "port", String.valueOf(smtps), "ssl", "true", "tls", "false"));
			assertEquals("over SSL", GreenMailUtil.getBody(received(1)[0]));
			// GreenMail's SMTP has no STARTTLS: usetls will not send in the clear
			String out = page("ssl.jsp", tag, "port", String.valueOf(smtp), "ssl", "false", "tls", "true");
			assertTrue(out.startsWith("500") && out.contains("STARTTLS"), out);
		} finally {
			SSLContext.setDefault(before);
		}
	}

	@Test
	void errorsAndPriorityWords() throws Exception {
		String out = page("noto.jsp", "<cf:cfmail from=\"a@localhost\" subject=\"x\">x</cf:cfmail>");
		assertTrue(out.startsWith("500") && out.contains("CFMAIL") && out.contains("attribute to"), out);
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// without a FastMail licence only the first server is tried
		out = page("servers.jsp", "<cf:cfmail server=\"${param.servers}\" to=\"b@localhost\" from=\"a@localhost\">x</cf:cfmail>",
				"servers", "127.0.0.1:" + closed + ",127.0.0.1:" + smtp);
		assertTrue(out.startsWith("500") && out.contains("Connection refused"), out);
		assertEquals(0, mail.getReceivedMessages().length);
		String[][] words = { { "highest", "1" }, { "urgent", "1" }, { "high", "2" }, { "normal", "3" }, { "low", "4" },
				{ "lowest", "5" }, { "non-urgent", "5" }, { "3", null } };
		for (String[] w : words) {
			mail.purgeEmailFromAllMailboxes();
			page("prio.jsp", "<cf:cfmail to=\"b@localhost\" from=\"a@localhost\" priority=\"${param.p}\">x</cf:cfmail>", "p", w[0]);
			assertEquals(w[1], received(1)[0].getHeader("X-Priority", null), w[0]);
		}
	}

	@Test
	void anEmptyToIsAnAttributeError() throws Exception {
		String out = page("emptyto.jsp", "<cf:cfmail to=\"\" from=\"a@localhost\" subject=\"x\">x</cf:cfmail>");
		assertTrue(out.startsWith("500") && out.contains("CFMAIL") && out.contains("attribute to"), out);
	}

	@Test
	void withoutFastMailOnlyTheFirstDefaultServerIsTried() throws Exception {
		Path config = dir.resolve("mail.properties");
		String settings = Files.readString(config);
		MailSpooler spooler = (MailSpooler) ServiceFactory.getMailSpoolService();
		Files.writeString(config, settings.replace("server=127.0.0.1", "server=127.0.0.1:1,127.0.0.1"));
		spooler.update(null, null);
		try {
			String out = page("default.jsp", "<cf:cfmail to=\"b@localhost\" from=\"a@localhost\">x</cf:cfmail>");
			assertTrue(out.startsWith("500") && out.contains("Connection refused"), out);
			assertEquals(0, mail.getReceivedMessages().length);
		} finally {
			Files.writeString(config, settings);
			spooler.update(null, null);
		}
	}

	@Test
	void cfmailparam() throws Exception {
		Path file = Files.writeString(dir.resolve("report.txt"), "file attachment");
		Path png = Files.write(dir.resolve("logo.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		String out = page("param.jsp", "<cf:cfmail to=\"b@localhost\" from=\"a@localhost\" subject=\"params\" type=\"html\">"
				+ "<img src=\"cid:logo\">"
				+ "<cf:cfmailparam name=\"X-Custom\" value=\"custom value\"/>"
				+ "<cf:cfmailparam name=\"mailerid\" value=\"My Mailer\"/>"
				+ "<cf:cfmailparam file=\"${param.file}\"/>"
				+ "<cf:cfmailparam content=\"${'made in the page'}\" fileName=\"note.txt\" type=\"text/plain\"/>"
				+ "<cf:cfmailparam file=\"${param.png}\" contentID=\"logo\" disposition=\"inline\" type=\"image/png\"/>"
				+ "</cf:cfmail>sent", "file", file.toString(), "png", png.toString());
		assertEquals("sent", out);
		MimeMessage m = received(1)[0];
		assertEquals("custom value", m.getHeader("X-Custom", null));
		assertArrayEquals(new String[] { "My Mailer" }, m.getHeader("X-Mailer"));
		MimeMultipart mixed = (MimeMultipart) m.getContent();
		assertTrue(mixed.getContentType().startsWith("multipart/mixed"));
		MimeMultipart related = (MimeMultipart) mixed.getBodyPart(0).getContent();
		assertTrue(related.getContentType().startsWith("multipart/related"));
		assertTrue(related.getBodyPart(0).isMimeType("text/html"));
		MimeBodyPart image = (MimeBodyPart) related.getBodyPart(1);
		assertEquals("<logo>", image.getContentID());
		assertTrue(image.isMimeType("image/png"));
		assertEquals(3, mixed.getCount());
		assertEquals("report.txt", mixed.getBodyPart(1).getFileName());
		assertEquals("file attachment", GreenMailUtil.getBody(mixed.getBodyPart(1)));
		assertEquals("note.txt", mixed.getBodyPart(2).getFileName());
		assertEquals("made in the page", GreenMailUtil.getBody(mixed.getBodyPart(2)));
		assertTrue(Files.exists(file), "a file attachment stays unless remove is set");
		// name mimeattach attaches the file that value names
		assertEquals("sent", page("mime.jsp", "<cf:cfmail to=\"b@localhost\" from=\"a@localhost\" subject=\"mime\">x"
				+ "<cf:cfmailparam name=\"mimeattach\" value=\"${param.file}\"/></cf:cfmail>sent", "file", file.toString()));
		assertEquals("report.txt", ((MimeMultipart) received(2)[1].getContent()).getBodyPart(1).getFileName());
	}

	@Test
	void cfmailpart() throws Exception {
		String out = page("parts.jsp", "<cf:cfmail to=\"b@localhost\" from=\"a@localhost\" subject=\"parts\">"
				+ "<cf:cfmailpart type=\"text\">plain words</cf:cfmailpart>"
				+ "<cf:cfmailpart type=\"html\"><b>bold words</b></cf:cfmailpart></cf:cfmail>sent");
		assertEquals("sent", out);
		MimeMultipart alt = (MimeMultipart) received(1)[0].getContent();
		assertTrue(alt.getContentType().startsWith("multipart/alternative"), alt.getContentType());
		assertEquals(2, alt.getCount());
		assertEquals("plain words", alt.getBodyPart(0).getContent());
		assertTrue(alt.getBodyPart(1).isMimeType("text/html"));
		assertEquals("<b>bold words</b>", alt.getBodyPart(1).getContent());
	}

	@Test
	void queryOneMailARowOrGroup() throws Exception {
		mail.setUser("qa@localhost", "qa", "pw");
		for (String[] m : new String[][] { { "ann", "first" }, { "ann", "second" }, { "ben", "third" } })
			GreenMailUtil.sendTextEmail("qa@localhost", m[0] + "@localhost", m[1], "x", mail.getSmtp().getServerSetup());
		received(3);
		String out = page("query.jsp", "<cf:cfpop server=\"127.0.0.1\" port=\"${param.port}\" username=\"qa\" password=\"pw\""
				+ " action=\"getHeaderOnly\" name=\"msgs\"/>"
				+ "<cf:cfmail query=\"msgs\" to=\"nobody@localhost\" from=\"qa@localhost\" subject=\"answer\">"
				+ "<cf:cfmailparam name=\"to\" value=\"${from}\"/>Re: ${subject}</cf:cfmail>"
				+ "<cf:cfmail query=\"msgs\" group=\"from\" to=\"groups@localhost\" from=\"qa@localhost\">${from}</cf:cfmail>sent",
				"port", String.valueOf(pop3));
		assertEquals("sent", out);
		MimeMessage[] got = received(8);
		assertEquals(2, inbox("ann@localhost"));
		assertEquals(1, inbox("ben@localhost"));
		assertEquals(2, inbox("groups@localhost"));
		assertEquals(0, Arrays.stream(got).filter(m -> GreenMailUtil.getHeaders(m).contains("nobody@")).count());
		for (String subject : new String[] { "first", "second", "third" })
			assertTrue(Arrays.stream(got).anyMatch(m -> GreenMailUtil.getBody(m).equals("Re: " + subject)), subject);
	}

	@Test
	void spoolenable() throws Exception {
		mail.setUser("sp@localhost", "sp", "spw");
		String tag = "<cf:cfmail spoolenable=\"true\" server=\"${param.server}\" to=\"b@localhost\""
				+ " from=\"sp@localhost\" subject=\"spooled\">later</cf:cfmail>sent";
		assertEquals("sent", page("spool.jsp", tag, "server", "sp:spw@127.0.0.1"));
		File[] spooled = dir.resolve("root/Mail/Spool").toFile().listFiles((d, n) -> n.endsWith(".cfmail"));
		assertEquals(1, spooled.length);
		assertFalse(Files.readString(spooled[0].toPath()).contains("spw"), "the spooled password is encrypted");
		assertEquals(0, mail.getReceivedMessages().length);
		assertEquals("later", GreenMailUtil.getBody(received(1)[0]));
		for (int i = 0; i < 50 && spooled[0].exists(); i++)
			Thread.sleep(100);
		assertFalse(spooled[0].exists());
		// a spooled mail that can't be delivered is moved to Undelivr
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals("sent", page("spool.jsp", tag, "server", "127.0.0.1:" + closed));
		File undelivered = dir.resolve("root/Mail/Undelivr").toFile();
		for (int i = 0; i < 100 && !(undelivered.exists() && undelivered.list().length == 1); i++)
			Thread.sleep(100);
		assertEquals(1, undelivered.list().length);
	}

	static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	@Test
	void smime() throws Exception {
		String ks = dir.resolve("keys.p12").toString(), cer = dir.resolve("cf.cer").toString();
		for (String alg : new String[] { "RSA", "DSA" })
			keytool("-genkeypair", "-alias", alg, "-keyalg", alg, "-keysize", "2048", "-dname", "CN=" + alg, "-validity", "2",
					"-keystore", ks, "-storepass", "changeit", "-keypass", "changeit");
		keytool("-exportcert", "-alias", "RSA", "-keystore", ks, "-storepass", "changeit", "-file", cer);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			keys.load(in, "changeit".toCharArray());
		}
		String tag = "<cf:cfmail to=\"b@localhost\" from=\"a@localhost\" subject=\"smime\" sign=\"${param.sign}\""
				+ " encrypt=\"${!param.sign}\" keystore=\"${param.ks}\" keystorePassword=\"changeit\" keyalias=\"${param.alias}\""
				+ " recipientCert=\"${param.cert}\">secret words</cf:cfmail>sent";
		for (String alias : new String[] { "RSA", "DSA" }) {
			mail.purgeEmailFromAllMailboxes();
			assertEquals("sent", page("smime.jsp", tag, "sign", "true", "ks", ks, "alias", alias, "cert", cer));
			SMIMESigned signed = new SMIMESigned((MimeMultipart) received(1)[0].getContent());
			X509Certificate cert = (X509Certificate) keys.getCertificate(alias);
			for (SignerInformation signer : signed.getSignerInfos().getSigners())
				assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(cert)), alias);
			assertEquals("secret words", signed.getContent().getContent());
		}
		mail.purgeEmailFromAllMailboxes();
		assertEquals("sent", page("smime.jsp", tag, "sign", "false", "ks", ks, "alias", "RSA", "cert", cer));
		MimeMessage m = received(1)[0];
		assertFalse(GreenMailUtil.getBody(m).contains("secret"));
		RecipientInformation ri = new SMIMEEnveloped(m).getRecipientInfos().getRecipients().iterator().next();
		byte[] clear = ri.getContent(new JceKeyTransEnvelopedRecipient((PrivateKey) keys.getKey("RSA", "changeit".toCharArray()))
				.setProvider(new BouncyCastleProvider()));
		assertEquals("secret words", SMIMEUtil.toMimeBodyPart(clear).getContent());
	}
}
