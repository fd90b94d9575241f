/*
 * Starts GreenMail with POP3 and IMAP on free loopback ports and two users, each given the same
 * three mails. It then copies the mail tag library and the read pages into a temporary web root
 * and starts Main on a free HTTP port. Each test fetches JSP pages through page, which puts the
 * mail port and the parameters into the query string, and checks the text dump of a query or the
 * error a tag raised. cfpop deletes from bob's box and cfimap changes carol's, so each test works
 * on its own user.
 */
package coldfusion.mail.read;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.Main;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reading mail tags (cfpop, cfimap) run from the JSP pages of src/test/resources/webroot/read,
 * served by Main, against GreenMail's POP3 and IMAP on loopback ports; each mailbox holds Mail 1 to 3,
 * Mail 2 with the attachment notes.txt.
 */
class MailReadPagesTest {

	@TempDir
	static Path dir;
	static GreenMail mail;
	static Main main;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 on both setups lets the system pick free ports, which page reads back from
		// GreenMail.
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "pop3"), new ServerSetup(0, "127.0.0.1", "imap") });
		mail.start();
		fill(mail.setUser("bob@localhost", "bob", "secret"));
		fill(mail.setUser("carol@localhost", "carol", "secret"));
		// createDirectories makes web and WEB-INF together and returns the WEB-INF path, where the
		// tld goes; the pages are copied one level up into web.
		Path web = Files.createDirectories(dir.resolve("web/WEB-INF"));
		// Both source paths are relative, so the test must run from the folder that holds
		// 001_coldfusion and src.
		Files.copy(Paths.get("001_coldfusion/src/main/webapp/WEB-INF/cfmail.tld"), web.resolve("cfmail.tld"));
		for (File f : new File("src/test/resources/webroot/read").listFiles())
			Files.copy(f.toPath(), dir.resolve("web").resolve(f.getName()));
		// All three properties are set before Main.start; port 0 again means a free port, read
		// back through getHttpPort.
		System.setProperty("coldfusion.http.port", "0");
		System.setProperty("coldfusion.root", dir.resolve("root").toString());
		System.setProperty("coldfusion.webroot", dir.resolve("web").toString());
		main = Main.start();
	}

	static void fill(GreenMailUser user) throws Exception {
		for (int i = 1; i <= 3; i++) {
			MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
			m.setFrom("alice@localhost");
			m.setRecipients(Message.RecipientType.TO, user.getEmail());
			m.setSubject("Mail " + i);
			// Only Mail 2 is multipart, with a text part and a notes.txt part marked as an
			// attachment; the others are plain text.
			if (i == 2) {
				MimeBodyPart text = new MimeBodyPart(), notes = new MimeBodyPart();
				text.setText("body two");
				notes.setText("attached notes");
				notes.setFileName("notes.txt");
				notes.setDisposition(Part.ATTACHMENT);
				m.setContent(new MimeMultipart(text, notes));
			} else
				m.setText("body " + i);
			user.deliver(m);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		main.stop();
		mail.stop();
	}

	/** Fetches a page of the web root; the response text, "500 ..." on an error. */
	static String page(String name, String... params) throws Exception {
		StringBuilder q = new StringBuilder("?port=").append(params.length > 0 && params[0].equals("imap")
				? mail.getImap().getPort() : mail.getPop3().getPort());
		// When the first parameter is the imap flag the count is odd, so i starts at 1 and skips
		// it; the rest are name and value pairs with URL-encoded values.
		for (int i = params.length % 2; i < params.length; i += 2)
			q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + main.getHttpPort() + "/" + name + q).openConnection();
		int code = c.getResponseCode();
		// Codes of 400 and above are read from the error stream and prefixed with the code, which
		// gives the 500 ERROR texts checked below.
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			return code < 400 ? text : code + " " + text;
		}
	}

	@Test
	void cfpop() throws Exception {
		String out = page("pop-headers.jsp", "user", "bob", "password", "secret");
		// The dump starts with the row count and the column list: three rows for the three mails.
		assertTrue(out.startsWith("query [3 rows] date, sentdate, rxddate, size, from, messagenumber,"), out);
		assertTrue(out.contains("rxddate= | size=8 | from=alice@localhost | messagenumber=1 | replyto=alice@localhost | subject=Mail 1"), out);

		// startrow 9 is past the three messages and must fail with the count in the message; the
		// wrong password further down must fail authentication.
		out = page("pop-headers.jsp", "user", "bob", "password", "secret", "startrow", "9");
		assertTrue(out.startsWith("500 ERROR coldfusion.mail.core.MailExceptions$InvalidStartRowException: The start row 9 is greater than the number of messages, 3."), out);
		out = page("pop-headers.jsp", "user", "bob", "password", "wrong");
		assertTrue(out.startsWith("500 ERROR coldfusion.mail.core.MailAuthenticationFailedException"), out);

		Path att = dir.resolve("pop-attachments");
		// Attachments are saved into dir. Mail 2's text part fills body and textbody while
		// htmlbody stays empty, and the file path is compared by real path.
		out = page("pop-getall.jsp", "user", "bob", "password", "secret", "dir", att.toString());
		assertTrue(out.contains("body=body two | textbody=body two | htmlbody= |"), out);
		assertTrue(out.contains("attachments=notes.txt | attachmentfiles=" + att.toRealPath().resolve("notes.txt") + " |"), out);
		assertEquals("attached notes", Files.readString(att.resolve("notes.txt")));

		assertEquals("deleted 1", page("pop-delete.jsp", "user", "bob", "password", "secret", "num", "1"));
		// UIDs stay with their mail, message numbers close up: UID 3 is now message 2
		out = page("pop-pick.jsp", "user", "bob", "password", "secret", "uid", "3", "num", "1");
		// Splitting on "query " gives an empty leading piece plus one piece for each of the two
		// queries, hence length 3.
		String[] picked = out.split("query ");
		assertEquals(3, picked.length, out);
		assertTrue(picked[1].startsWith("[1 rows]") && picked[1].contains("messagenumber=2 | replyto=alice@localhost | subject=Mail 3"), out);
		assertTrue(picked[2].startsWith("[1 rows]") && picked[2].contains("messagenumber=1 | replyto=alice@localhost | subject=Mail 2"), out);
	}

	@Test
	void cfimap() throws Exception {
		Path att = dir.resolve("imap-attachments");
		// The imap flag makes page use the IMAP port and is then skipped as a parameter.
		String out = page("imap.jsp", "imap", "user", "carol", "password", "secret", "dir", att.toString());
		assertTrue(out.endsWith("closed"), out);
		// Splits at each section label: the text before headers is part 0, so five sections make
		// six parts.
		String[] parts = out.split("\\s*\\b(headers|all|folders|old|after): ");
		assertEquals(6, parts.length, out);
		assertTrue(parts[1].startsWith("query [3 rows] sentdate, rxddate, size, lines, answered,"), parts[1]);
		assertTrue(parts[1].contains("seen=no | from=alice@localhost | messagenumber=1 |"), parts[1]);
		// After the page's markRead, message 1 reads as seen while message 2 does not.
		assertTrue(parts[2].contains("seen=yes | from=alice@localhost | messagenumber=1 |")
				&& parts[2].contains("seen=no | from=alice@localhost | messagenumber=2 |"), "markRead marks message 1 only: " + parts[2]);
		assertTrue(parts[2].contains("attachments=notes.txt | attachmentfiles=" + att.toRealPath().resolve("notes.txt")), parts[2]);
		// Mail 1 went to Archive, renamed Old
		assertTrue(parts[3].startsWith("query [2 rows] FULLNAME, NAME, TOTALMESSAGES, UNREAD, NEW"), parts[3]);
		assertTrue(parts[3].contains("FULLNAME=INBOX | NAME=INBOX | TOTALMESSAGES=2") && parts[3].contains("FULLNAME=Old | NAME=Old | TOTALMESSAGES=1"), parts[3]);
		assertTrue(parts[4].startsWith("query [1 rows] sentdate,") && parts[4].contains("subject=Mail 1"), parts[4]);
		// Mail 2 deleted, Old deleted
		assertTrue(parts[5].startsWith("query [1 rows]") && parts[5].contains("FULLNAME=INBOX | NAME=INBOX | TOTALMESSAGES=1 |"), parts[5]);

		// A connection name the page was never given is invalid, while with login parameters and
		// connection c the tag reports a closed connection instead.
		out = page("imap-noconn.jsp", "connection", "nope");
		assertTrue(out.startsWith("500 ERROR coldfusion.mail.core.MailExceptions$InvalidConnectionException"), out);
		out = page("imap-noconn.jsp", "imap", "user", "carol", "password", "secret", "connection", "c");
		assertTrue(out.startsWith("500 ERROR coldfusion.mail.core.MailExceptions$ClosedConnectionException"), out);
	}
}
