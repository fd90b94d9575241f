/*
 * Tests, without any page or web server, how a server string is parsed into hosts and how
 * MailSpooler sends spooled mail or sets it aside. serverList checks parseServer alone.
 * spoolDelivery builds each mail with the mail helper, which validates it through the spooler
 * before adding the body. It then hands the mails to a started spooler that writes under a
 * temporary directory, with one GreenMail SMTP server and one closed port as targets.
 */
package coldfusion.mail.send;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.mail.HostImpl;
import coldfusion.mail.MailImpl;
import coldfusion.mail.MailSpooler;
import coldfusion.mail.core.MailSessionException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the sending tags rest on: cfmail's server list, and the spooler's delivery of
 * spooled mail (login kept encrypted, a mail that cannot go moved to Undelivr).
 */
class MailSendRulesTest {

	@TempDir
	Path dir;

	@Test
	void serverList() {
		// Entries are split on commas and trimmed, and an entry's own user:password@host:port wins
		// over the defaults. In the second entry the user contains @, so the last @ ends the
		// login. The third entry takes user, pwd and port 25 from the defaults.
		HostImpl[] hosts = HostImpl.parseServer("u:p@one:2525, me@x.org:pw@two ,three", 25, "user", "pwd", 30, Boolean.TRUE, null);
		assertEquals(3, hosts.length);
		assertEquals("one u p 2525", hosts[0].getHost() + " " + hosts[0].getUsername() + " " + hosts[0].getPassword() + " " + hosts[0].getPort());
		assertEquals("two me@x.org pw 25", hosts[1].getHost() + " " + hosts[1].getUsername() + " " + hosts[1].getPassword() + " " + hosts[1].getPort());
		assertEquals("three user pwd 25", hosts[2].getHost() + " " + hosts[2].getUsername() + " " + hosts[2].getPassword() + " " + hosts[2].getPort());
		// The Boolean passed sixth turns on TLS, not SSL, for the third host, which has no
		// settings of its own; the timeout of 30 carries over.
		assertTrue(hosts[2].getUseTLS() && !hosts[2].getUseSSL() && hosts[2].getTimeout() == 30);
		// A default port of -1 stays -1 when the entry gives no port.
		assertEquals(-1, HostImpl.parseServer("h", -1, null, null, -1, null, null)[0].getPort());
	}

	static MailImpl mail(MailSpooler spooler, String server, boolean spool) throws Exception {
		MailImpl m = new MailImpl();
		m.setContentType("text/plain", "UTF-8");
		m.setServers(HostImpl.parseServer(server, -1, null, null, -1, null, null));
		m.setSender(MailImpl.setInternetAddress("a@localhost")[0]);
		m.setRecipient(MailImpl.setInternetAddress("b@localhost"));
		m.setSpoolEnable(spool);
		// The mail is validated before its body is added.
		spooler.validate(m);
		m.addPart("spooled body", null, null, -1);
		return m;
	}

	@Test
	void spoolDelivery() throws Exception {
		GreenMail gm = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		gm.start();
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		try {
			gm.setUser("sp@localhost", "sp", "right");
			// The config names GreenMail's SMTP port and a short interval for the spooler.
			Path config = Files.writeString(dir.resolve("mail.properties"), "port=" + gm.getSmtp().getPort() + "\ninterval=1\n");
			MailSpooler spooler = new MailSpooler(config.toFile(), dir.toString());
			spooler.start();
			String login = "sp:right@127.0.0.1";
			// A mail sent without spooling and with the wrong password fails with
			// MailSessionException inside the lambda.
			assertThrows(MailSessionException.class, () -> spooler.storeMail(mail(spooler, "sp:wrong@127.0.0.1", false)));
			spooler.storeMail(mail(spooler, login, true));
			File spooled = dir.resolve("Mail/Spool").toFile().listFiles()[0];
			// The spool file must not contain the password in plain text.
			assertFalse(Files.readString(spooled.toPath()).contains("right"), "the spooled password is encrypted");
			assertTrue(gm.waitForIncomingEmail(10000, 1));
			assertEquals("spooled body", GreenMailUtil.getBody(gm.getReceivedMessages()[0]));
			// A mail aimed at the closed port cannot be sent. The spooler moves it to
			// Mail/Undelivr, the loop polls up to 5 seconds for that, and the spool must end up
			// empty.
			spooler.storeMail(mail(spooler, "127.0.0.1:" + closed, true));
			File undelivered = dir.resolve("Mail/Undelivr").toFile();
			for (int i = 0; i < 50 && undelivered.list().length == 0; i++)
				Thread.sleep(100);
			assertEquals(1, undelivered.list().length);
			assertEquals(0, dir.resolve("Mail/Spool").toFile().list().length);
		} finally {
			gm.stop();
		}
	}
}
