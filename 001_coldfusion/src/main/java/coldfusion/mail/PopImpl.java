package coldfusion.mail;

import coldfusion.sql.Table;

import com.sun.mail.pop3.POP3Folder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.search.SearchTerm;

/**
 * POP3 object implementation, the twin of IMapImpl for a mailbox that has only
 * its INBOX: connects to the mail host, then reads, marks or deletes the
 * messages chosen by UID, search term, message number or start/max rows.
 */
public class PopImpl {

	protected HostImpl source;

	protected Session session = null;
	protected String username = null;
	protected String password = null;
	protected Store store = null;
	protected Folder folder = null;
	private String accept = null;

	// These are the available header fields
	private String[] HEADER_FIELDS = { "date", "sentdate", "rxddate", "size",
			"from", "messagenumber", "replyto", "subject", "cc", "to",
			"header", "messageid", "uid" };

	// These are the available options for body fields
	private String[] BODY_FIELDS = { "date", "body", "textbody", "htmlbody",
			"sentdate", "rxddate", "size", "from", "messagenumber", "replyto",
			"subject", "cc", "to", "header", "attachments", "attachmentfiles",
			"cids", "messageid", "uid" };

	protected String[] fields = HEADER_FIELDS; // default to header fields
	protected String attach_path = null;
	protected boolean unique_filenames = false;
	protected boolean debug = false;

	private String[] uids = null;
	private String[] msgnums = null;
	private int startmsg = 1;
	private int maxrows = 999999;

	// Whether to connect with the POP3S (POP3 over SSL) protocol.
	private boolean useSSL = false;

	private SearchTerm searchTerm = null;

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public void setSearchTerm(SearchTerm searchTerm) {
		this.searchTerm = searchTerm;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public void setMailSource(HostImpl s) {
		this.source = s;
	}

	public void setUsername(String s) {
		username = s;
	}

	public void setPassword(String p) {
		password = p;
	}

	/** The file system path at which attachments are saved. */
	public void setPath(String p) {
		attach_path = p;
	}

	public void setUniqueFilenames(boolean b) {
		unique_filenames = b;
	}

	public void setDebug(boolean d) {
		debug = d;
	}

	public void setUids(String[] uids) {
		this.uids = uids;
	}

	public void setMsgs(String[] m) {
		msgnums = m;
	}

	public void setStartMsg(int start) {
		startmsg = start;
	}

	public void setMaxRows(int max) {
		maxrows = max;
	}

	/** Enable/disable retrieval of message bodies and attachments. */
	public void setBody(boolean b) {
		fields = b ? BODY_FIELDS : HEADER_FIELDS;
	}

	/** Closes the connection and clears every setting. */
	public void clear() {
		session = null;
		username = null;
		password = null;
		fields = HEADER_FIELDS;
		attach_path = null;
		unique_filenames = false;
		debug = false;
		startmsg = 1;
		maxrows = 999999;
		msgnums = null;
		uids = null;
		searchTerm = null;
		folder = null;

		try {
			store.close();
		} catch (Exception e) {
		} finally {
			store = null;
		}
	}

	/**
	 * Connects to the mail server and finds the INBOX; a bad login throws
	 * AuthenticationFailedException.
	 */
	public void validate_folder() throws MessagingException {
		if (session == null) {
			try {
				session = source.getSession();
			} catch (Exception ex) {
				throw new MessagingException(ex.getMessage());
			}
		}
		session.setDebug(debug);

		store = session.getStore(useSSL ? "pop3s" : "pop3");

		String host = source.getHost();
		int port = source.getPort();

		if (port == -1) {
			store.connect(host, username, password);
		} else {
			store.connect(host, port, username, password);
		}

		folder = store.getFolder("INBOX");
	}

	/** The chosen messages as a query, one row a message with the columns of "fields". */
	public Table getMails() throws MessagingException {
		try {
			folder.open(Folder.READ_ONLY);
			Message[] msgs = getMessages();
			EmailTable table = new EmailTable();
			table.populate(folder, fields, msgs, attach_path, unique_filenames, accept);
			return table;
		} finally {
			if (folder.isOpen()) {
				folder.close(false);
			}
		}
	}

	public void markRead() throws MessagingException {
		setFlag(Flags.Flag.SEEN);
	}

	/** Deletes the chosen messages: the server removes them when the folder closes. */
	public void deleteMails() throws MessagingException {
		setFlag(Flags.Flag.DELETED);
	}

	private void setFlag(Flags.Flag flag) throws MessagingException {
		try {
			folder.open(Folder.READ_WRITE);
			folder.setFlags(getMessages(), new Flags(flag), true);
		} finally {
			if (folder.isOpen()) {
				folder.close(true);
			}
		}
	}

	private Message[] getMessages() throws MessagingException {
		int count = folder.getMessageCount();
		if (count == 0) {
			return new Message[] {};
		}
		Message[] msgs;
		if (msgnums != null) {
			List<Message> list = new ArrayList<Message>();
			for (String m : msgnums) {
				try {
					int num = Integer.parseInt(m.trim());
					if (num > 0 && num <= count) {
						list.add(folder.getMessage(num));
					}
				} catch (NumberFormatException ex) {
					// eat it
				}
			}
			msgs = list.toArray(new Message[0]);
		} else if (uids != null) {
			// POP3 UIDs are strings (UIDL): match them against every message
			msgs = folder.getMessages();
			FetchProfile fp = new FetchProfile();
			fp.add(UIDFolder.FetchProfileItem.UID);
			folder.fetch(msgs, fp);
			List<String> wanted = Arrays.asList(uids);
			List<Message> list = new ArrayList<Message>();
			for (Message msg : msgs) {
				if (wanted.contains(((POP3Folder) folder).getUID(msg))) {
					list.add(msg);
				}
			}
			msgs = list.toArray(new Message[0]);
		} else if (searchTerm != null) {
			msgs = folder.search(searchTerm);
		} else {
			if (startmsg > count) {
				throw new ArrayIndexOutOfBoundsException(String.valueOf(count));
			}
			int end = startmsg + (maxrows - 1);
			if (end > count) {
				end = count;
			}
			msgs = folder.getMessages(startmsg, end);
		}
		return msgs;
	}
}
