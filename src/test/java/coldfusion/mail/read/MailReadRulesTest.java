package coldfusion.mail.read;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.mail.HostImpl;
import coldfusion.mail.IMapImpl;
import coldfusion.mail.PopImpl;
import coldfusion.sql.Table;
import coldfusion.tagext.mail.MsgTag;
import coldfusion.tagext.mail.PopTag;
import coldfusion.tagext.net.MailFilterInfo;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules under cfpop and cfimap: filters -> SearchTerm, startrow/maxrows, the protected folders.
 */
class MailReadRulesTest {

	static GreenMail mail;

	/** Reaches MsgTag's filter rule as cfpop uses it. */
	static class Filters extends PopTag {
		static SearchTerm of(MailFilterInfo info) {
			return createFilters(info, "cfpop");
		}
	}

	@BeforeAll
	static void start() throws Exception {
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "pop3"), new ServerSetup(0, "127.0.0.1", "imap") });
		mail.start();
		GreenMailUser bob = mail.setUser("bob@localhost", "bob", "secret");
		for (int i = 1; i <= 5; i++)
			bob.deliver(message("Mail " + i, new Date()));
	}

	@AfterAll
	static void stop() {
		mail.stop();
	}

	static MimeMessage message(String subject, Date sent) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom("alice@localhost");
		m.setRecipients(Message.RecipientType.TO, "bob@localhost");
		m.setSubject(subject);
		m.setSentDate(sent);
		m.setText("body");
		return m;
	}

	static HostImpl host(String protocol, int port) {
		HostImpl h = new HostImpl(protocol);
		h.setHost("127.0.0.1");
		h.setPort(port);
		return h;
	}

	@Test
	void filtersAndTogether() throws Exception {
		MailFilterInfo info = new MailFilterInfo();
		info.setFromId("alice");
		info.setSubject("report");
		info.setFlag("new");
		info.setFromTimeSent(new Date(System.currentTimeMillis() - 3600000));
		SearchTerm term = Filters.of(info);

		MimeMessage hit = message("Weekly Report", new Date(System.currentTimeMillis() - 60000));
		hit.setFlag(Flags.Flag.RECENT, true);
		assertTrue(term.match(hit));
		MimeMessage seen = message("Weekly Report", hit.getSentDate());
		seen.setFlags(new Flags(Flags.Flag.RECENT), true);
		seen.setFlag(Flags.Flag.SEEN, true);
		assertFalse(term.match(seen), "NEW is recent and unseen");
		MimeMessage future = message("Weekly Report", new Date(System.currentTimeMillis() + 3600000));
		future.setFlag(Flags.Flag.RECENT, true);
		assertFalse(term.match(future), "without a to-time the sent range ends now");
		MimeMessage other = message("Lunch", hit.getSentDate());
		other.setFlag(Flags.Flag.RECENT, true);
		assertFalse(term.match(other));
		assertNull(Filters.of(new MailFilterInfo()), "no filter, no search");
		MailFilterInfo before = new MailFilterInfo();
		before.setToTimeSent(new Date(System.currentTimeMillis() - 3600000));
		assertFalse(Filters.of(before).match(hit), "a to-time alone ends the sent range");

		MailFilterInfo badFlag = new MailFilterInfo();
		badFlag.setFlag("maybe");
		assertThrows(MsgTag.InvalidFlagFilterValueException.class, () -> Filters.of(badFlag));
	}

	@Test
	void filterAttributesChecked() {
		PopTag pop = new PopTag();
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("value", "x");
		assertThrows(MsgTag.InvalidFilterAttributeKeyException.class, () -> pop.addFilter("body", values));
		assertThrows(MsgTag.InvalidFilterAttribComboException.class, () -> pop.addFilter("timeSent", values));
		values.put("value", "");
		assertThrows(MsgTag.EmptyAttributeValueException.class, () -> pop.addFilter("subject", values));
	}

	@Test
	void startRowAndMaxRows() throws Exception {
		PopImpl pop = new PopImpl();
		pop.setMailSource(host("pop3", mail.getPop3().getPort()));
		pop.setUsername("bob");
		pop.setPassword("secret");
		pop.validate_folder();
		pop.setStartMsg(2);
		pop.setMaxRows(2);
		Table t = pop.getMails();
		assertEquals(2, t.getRowCount());
		assertEquals("Mail 2", t.getValue(1, "subject"));
		assertEquals("Mail 3", t.getValue(2, "SUBJECT"));
		pop.setStartMsg(4);
		pop.setMaxRows(10);
		assertEquals(2, pop.getMails().getRowCount(), "maxrows past the end stops at the last mail");
		pop.setStartMsg(6);
		assertEquals("5", assertThrows(ArrayIndexOutOfBoundsException.class, pop::getMails).getMessage());
		pop.clear();
	}

	@Test
	void onlyInboxAndOutboxAreProtected() throws Exception {
		IMapImpl imap = new IMapImpl();
		imap.setMailSource(host("imap", mail.getImap().getPort()));
		imap.setUsername("bob");
		imap.setPassword("secret");
		imap.validate_folder();
		imap.createFolder("Box");
		imap.renameFolder("Box", "In");
		imap.deleteFolder("In");
		assertEquals(1, imap.listAllFolders(null, false).getRowCount());
		assertThrows(IMapImpl.DeleteFolderExistsException.class, () -> imap.deleteFolder("inbox"));
		assertThrows(IMapImpl.RenameFolderDeleteException.class, () -> imap.renameFolder("INBOX", "Outbox"));
		imap.setMsgs(new String[] {"99", "x"});
		assertEquals(0, imap.getMails("INBOX").getRowCount(), "no message has those numbers");
		imap.clear();
	}
}
