package coldfusion.mail;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.sql.Table;
import coldfusion.util.CFDumpable;

import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.MessageNumberTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SearchTerm;

/**
 * IMap object implementation. Objects of this class keep information about the
 * mail host into which the object is connected and the folder to which it is
 * associated.
 *
 */
public class IMapImpl implements CFDumpable {

	/**
	 * This class is the implementation class for the object that holds the
	 * connection information about the mail host.
	 */
	protected HostImpl source;

	protected Session session = null;
	protected String username = null;
	protected String password = null;
	protected Store store = null;
	protected Folder folder = null;
	private String accept = null;

	// These are the available header fields
	private String[] HEADER_FIELDS = { "sentdate", "rxddate", "size", "lines",
			"answered", "deleted", "draft", "flagged", "recent", "seen",
			"from", "messagenumber", "replyto", "subject", "cc", "to",
			"header", "messageid", "uid" };

	// These are the available options for body fields
	private String[] BODY_FIELDS = { "body", "textbody", "htmlbody", "sentdate",
			"rxddate", "size", "lines", "answered", "deleted", "draft",
			"flagged", "recent", "seen", "from", "messagenumber", "replyto",
			"subject", "cc", "to", "header", "attachments", "attachmentfiles",
			"cids", "messageid", "uid" };

	protected String[] fields = HEADER_FIELDS; // default to header fields
	protected String attach_path = null;
	protected boolean unique_filenames = false;
	protected boolean debug = false;

	// uids and msgnums are intended to be used as
	// the matches to be found
	// in the mailbox.
	private String[] uids = null;
	private String[] msgnums = null;
	private int startmsg = 1;
	private int maxrows = 999999;
	private String inbox_folder = "INBOX";

	// Whether to connect with the IMAPS (IMAP over SSL) protocol.
	private boolean useSSL = false;

	private SearchTerm searchTerm = null;

	// Column names for the columns in
	// the query object returned by the
	// "listAllFolders" method
	final static String TITLE_FULLNAME = "FULLNAME";
	final static String TITLE_NAME = "NAME";
	final static String TITLE_TOTALMESSAGES = "TOTALMESSAGES";
	final static String TITLE_UNREAD = "UNREAD";
	final static String TITLE_NEW = "NEW";

	final static String[] columnNamesforlistDir = { TITLE_FULLNAME, TITLE_NAME,
			TITLE_TOTALMESSAGES, TITLE_UNREAD, TITLE_NEW };
	final static String[] columnTypesforlistDir = { "CF_SQL_VARCHAR",
			"CF_SQL_VARCHAR", "CF_SQL_VARCHAR", "CF_SQL_VARCHAR",
			"CF_SQL_VARCHAR" };

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public String getAccept() {
		return accept;
	}

	public SearchTerm getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(SearchTerm searchTerm) {
		this.searchTerm = searchTerm;
	}

	public Store getStore() {
		return store;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	/**
	 * Sets whether the connection is made with the IMAPS (IMAP over SSL)
	 * protocol.
	 *
	 */
	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	/**
	 * Set the HostImpl object associated with this object.
	 *
	 * @param s
	 *            the HostImpl object to associate to this object.
	 */
	public void setMailSource(HostImpl s) {
		this.source = s;
	}

	/** Set the username for login to the mail server. */
	public void setUsername(String s) {
		username = s;
	}

	/** Set the password for login to the mail server. */
	public void setPassword(String p) {
		password = p;
	}

	/**
	 * Sets the file system path at which attachments will be saved into the IMap
	 * object.
	 *
	 * @param p
	 *            the path at which to save attachments (if found) in an e-mail.
	 */
	public void setPath(String p) {
		attach_path = p;
	}

	/**
	 * Enables or disabled the saving of attachments with "unique file names" to
	 * be generated on attachments parsing.
	 *
	 * @param b
	 *            the setting to enable[true] or disable[false] the saving of
	 *            attachments with "unique file names" names.
	 */
	public void setUniqueFilenames(boolean b) {
		unique_filenames = b;
	}

	/** Enables or disables debug for mail connection operations. */
	public void setDebug(boolean d) {
		debug = d;
	}

	/** Set the list of UIDs to be used when retrieving a particular message. */
	public void setUids(String[] uids) {
		this.uids = uids;
	}

	/**
	 * Set the list of message numbers to be used when retrieving a particular
	 * message.
	 */
	public void setMsgs(String[] m) {
		msgnums = m;
	}

	/** Set the offset at which to start retrieval in the message set. */
	public void setStartMsg(int start) {
		startmsg = start;
	}

	/** Set the maximum number of messages to be retrieved in the message set. */
	public void setMaxRows(int max) {
		maxrows = max;
	}

	/** Enable/disable retrieval of message bodies and attachments. */
	public void setBody(boolean b) {
		if (b) {
			fields = BODY_FIELDS;
		} else {
			fields = HEADER_FIELDS;
		}
	}

	/**
	 * This method returns the label of the Imap implementation in CF. This will
	 * be "IMAP Connection"
	 */
	public String getLabel() {
		return "IMAP Connection";
	}

	/**
	 * This method returns the information associated to the connection in a
	 * struct object.
	 */
	public Object getMetadata() {
		Struct temp = new Struct();
		temp.put("SERVER", source.getHost());
		temp.put("PORT", source.getPort());
		temp.put("SSL", useSSL);
		temp.put("CLOSED", (folder == null));
		return temp;
	}

	/*
	 * Closes down the connection (via the clear method) when the object is
	 * garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		clear();
		source = null;
		super.finalize();
	}

	public void clearOperationVar() {
		fields = HEADER_FIELDS;
		attach_path = null;
		unique_filenames = false;
		debug = false;
		startmsg = 1;
		maxrows = 999999;
		msgnums = null;
		uids = null;
	}

	/**
	 * Does a complete close down and clearing of all variables as well as the
	 * connection to the mail server.
	 */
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

		try {
			folder.close(false);
		} catch (Exception e) {
		} finally {
			folder = null;
		}

		try {
			store.close();
		} catch (Exception e) {
		} finally {
			store = null;
		}
	}

	/**
	 * Validates the folder to which this object is associated and connects to
	 * the mail server. If the connection is not made or open all other methods
	 * will fail as they require a connection to the mail server.
	 */
	public void validate_folder() throws javax.mail.MessagingException {
		if (session == null) {
			try {
				session = source.getSession();
			} catch (Exception ex) {
				throw new MessagingException(ex.getMessage());
			}
		}
		// Set the debug option
		session.setDebug(debug);

		// If using IMAPS protocol
		if (useSSL) {
			try {
				session.getProvider("imaps");
			} catch (Exception ex) {
				session.addProvider(new Provider(session.getProvider("imap")
						.getType(), "imaps", "com.sun.mail.imap.IMAPSSLStore",
						"Sun Microsystems, Inc", null));
			}
			store = session.getStore("imaps");
		} else {
			store = session.getStore("imap");
		}

		String host = source.getHost();
		int port = source.getPort();

		if (port == -1) {
			store.connect(host, username, password);
		} else {
			store.connect(host, port, username, password);
		}

		if ((folder = store.getDefaultFolder()) == null) {
			throw new javax.mail.FolderNotFoundException();
		}
	}

	/**
	 * Gets the messages in the given folder (Inbox by default) of this
	 * connected mail server and returns the results in the form of a query
	 * object. The query returned can be configured using the "fields" setting.
	 *
	 * @return query type.
	 */
	public Table getMails(String strFolder) throws MessagingException {
		if (strFolder == null)
			strFolder = inbox_folder;

		Folder tempFolder = null;

		try {
			tempFolder = folder.getFolder(strFolder);
			if (tempFolder == null)
				throw new FolderNotFoundException(strFolder, null);

			tempFolder.open(Folder.READ_ONLY);

			Message[] msgs = getMessages(true, tempFolder);
			EmailTable table = new EmailTable();
			table.populate(tempFolder, fields, msgs, attach_path,
					unique_filenames, accept);
			return table;
		} finally {
			if (tempFolder != null) {
				tempFolder.close(false);
			}
		}
	}

	/**
	 * This method returns a list of the names of all the folders on the IMAP
	 * server to which this object is connected.
	 *
	 */
	public Table listAllFolders(String strFolder, boolean recurse)
			throws MessagingException {

		QueryTable resultTable = new QueryTable(0, columnNamesforlistDir,
				columnTypesforlistDir);

		Folder tempFolder = folder; // Folder object initialized with default
									// mailbox

		if (strFolder != null) {
			tempFolder = folder.getFolder(strFolder);
		}

		if (tempFolder == null) {
			throw new FolderNotFoundException(strFolder, null);
		}

		listFolders(tempFolder, resultTable, recurse);
		return resultTable;
	}

	private void listFolders(Folder tempFolder, QueryTable resultTable,
			boolean recurse) throws MessagingException {

		Folder[] folderList = tempFolder.list();

		if (folderList == null || folderList.length == 0) {
			return;
		}

		for (Folder aFolderList : folderList) {
			try {
				String name = aFolderList.getName();
				String fullName = aFolderList.getFullName();
				QueryFunction.QueryAddRow(resultTable);
				QueryFunction.QuerySetCell(resultTable, TITLE_FULLNAME,
						fullName);
				QueryFunction.QuerySetCell(resultTable, TITLE_NAME, name);
				try {
					int newMessageCount = aFolderList.getNewMessageCount();
					int messageCount = aFolderList.getMessageCount();
					int unreadMessageCount = aFolderList.getUnreadMessageCount();
					QueryFunction.QuerySetCell(resultTable, TITLE_UNREAD,
							unreadMessageCount);
					QueryFunction.QuerySetCell(resultTable, TITLE_TOTALMESSAGES,
							messageCount);
					QueryFunction
							.QuerySetCell(resultTable, TITLE_NEW, newMessageCount);
				} catch (MessagingException ignored) {
				}

				if (recurse) {
					listFolders(aFolderList, resultTable, recurse);
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * deleteFolder() allows the programmer to a delete folder on the mail
	 * server.
	 *
	 * @param strFolder
	 *            specifies the folder name to delete
	 */
	public void deleteFolder(String strFolder)
			throws javax.mail.MessagingException {

		String restrictedFolder = "INBOX, OUTBOX";
		if (java.util.Arrays.asList(restrictedFolder.split(", ")).contains(strFolder.toUpperCase()))
			throw new DeleteFolderExistsException(strFolder);

		Folder tempFolder = folder.getFolder(strFolder);
		if (tempFolder == null) {
			throw new FolderNotFoundException(strFolder, null);
		}

		tempFolder.delete(true);

	}

	/**
	 * This method allows the user to rename the folders on an IMAP mail server.
	 *
	 * @param strFolder
	 *            the name of the folder to be renamed.
	 * @param strNewFolder
	 *            the name of the folder replacing the old folder name.
	 */
	public void renameFolder(String strFolder, String strNewFolder)
			throws javax.mail.MessagingException {
		// In order to rename a folder to a new name, the old folder must exist
		// and the new folder name must not exist.
		String restrictedFolder = "INBOX, OUTBOX";
		if (java.util.Arrays.asList(restrictedFolder.split(", ")).contains(strFolder.toUpperCase())
				|| java.util.Arrays.asList(restrictedFolder.split(", ")).contains(strNewFolder.toUpperCase()))
			throw new RenameFolderDeleteException(strFolder, strNewFolder);

		Folder tempFolder = folder.getFolder(strFolder);
		if (tempFolder == null) {
			throw new FolderNotFoundException(strFolder, null);
		}

		IMAPFolder newFolder = (IMAPFolder) store.getFolder(strNewFolder);
		if (newFolder.exists()) {
			throw new RenameFolderExistsException(strFolder, strNewFolder);
		}

		// If the rename fails, copy the messages back, remove the new folder
		// and report the failure
		boolean success = tempFolder.renameTo(newFolder);
		if (!success) {
			Message[] msgs = getMessages(false, tempFolder);
			newFolder.copyMessages(msgs, tempFolder);
			newFolder.delete(true);
			throw new RenameFolderDeleteException(strFolder, strNewFolder);
		}
	}

	/**
	 * This method creates a folder on the mail server.
	 *
	 * @param strFolder
	 *            specifies the folder name to create on the mail server
	 */
	public void createFolder(String strFolder) throws MessagingException {
		IMAPFolder newFolder = (IMAPFolder) store.getFolder(strFolder);
		if (newFolder.exists()) {
			throw new CreateFolderExistsException(strFolder);
		}
		newFolder.create(Folder.HOLDS_MESSAGES);
	}

	/**
	 * This method moves the messages in a folder to another folder.
	 *
	 * @param strFolder
	 *            source folder
	 * @param strNewFolder
	 *            destination folder
	 */
	public void moveMails(String strFolder, String strNewFolder)
			throws javax.mail.MessagingException {
		IMAPFolder toFolder = null;
		if (strFolder == null)
			strFolder = inbox_folder;

		Folder tempFolder = null;

		try {
			toFolder = (IMAPFolder) folder.getFolder(strNewFolder);
			tempFolder = folder.getFolder(strFolder);

			if (tempFolder == null) {
				throw new FolderNotFoundException(strFolder, null);
			}

			if (toFolder == null) {
				throw new FolderNotFoundException(strNewFolder, null);
			}

			tempFolder.open(Folder.READ_WRITE);
			toFolder.open(Folder.READ_WRITE);
			Message[] msgs = getMessages(false, tempFolder);
			tempFolder.copyMessages(msgs, toFolder); // destination folder
			tempFolder.setFlags(msgs, new Flags(Flags.Flag.DELETED), true);
		} finally {
			if (tempFolder != null) {
				tempFolder.close(true);
			}
			if (toFolder != null) {
				toFolder.close(true);
			}
		}
	}

	/**
	 * This method marks all of the e-mails in a mailbox, Inbox by default, as
	 * "read" or "seen";
	 *
	 * @param strFolder
	 *            which folder to be marked "read"
	 */
	public void markRead(String strFolder) throws javax.mail.MessagingException {
		if (strFolder == null)
			strFolder = inbox_folder;

		Folder tempFolder = null;

		try {
			tempFolder = folder.getFolder(strFolder);

			if (tempFolder == null) {
				throw new FolderNotFoundException(strFolder, null);
			}
			tempFolder.open(Folder.READ_WRITE);
			Message[] msgs = getMessages(false, tempFolder);
			tempFolder.setFlags(msgs, new Flags(Flags.Flag.SEEN), true);
		} finally {
			if (tempFolder != null) {
				tempFolder.close(true);
			}
		}
	}

	/**
	 * This method deletes the messages in a given folder or set of folders.
	 *
	 * @param strFolder
	 *            folder to delete
	 */
	public void deleteMails(String strFolder)
			throws javax.mail.MessagingException {
		if (strFolder == null)
			strFolder = inbox_folder;

		Folder tempFolder = null;
		try {
			tempFolder = folder.getFolder(strFolder);
			if (tempFolder == null) {
				throw new FolderNotFoundException(strFolder, null);
			}

			tempFolder.open(Folder.READ_WRITE);
			Message[] msgs = getMessages(false, tempFolder);
			tempFolder.setFlags(msgs, new Flags(Flags.Flag.DELETED), true);
		} finally {
			if (tempFolder != null) {
				tempFolder.close(true);
			}
		}
	}

	/*
	 * Function Name: getMessages Param: 1. isGet - boolean value, If IMAP
	 * "get" called, then this value is true, else false.
	 *
	 * Return Type: Message[]
	 *
	 * This is a private function call. Called internally.
	 *
	 */
	private Message[] getMessages(final boolean isGet, final Folder folder)
			throws MessagingException {
		int count = folder.getMessageCount();
		if (count == 0) {
			return new Message[] {};
		}
		Message[] msgs;
		if (this.msgnums != null) {
			// get by message numbers
			SearchTerm term = null;
			for (int i = 0; i < msgnums.length; i++) {
				try {
					Integer num = Integer.valueOf(msgnums[i]);
					if (num > 0 && num <= count) {
						if (term == null)
							term = new MessageNumberTerm(num);
						else
							term = new OrTerm(term, new MessageNumberTerm(num));
					}
				} catch (NumberFormatException ex) {
					// eat it
				}
			}
			if (term == null) {
				return new Message[] {};
			}
			msgs = folder.search(term);
		} else if (this.uids != null) {
			// get by UID
			ArrayList<Long> uidsArrayList = new ArrayList<Long>();
			for (int i = 0; i < uids.length; i++) {
				try {
					Long num = Long.valueOf(uids[i]);// may throw
					// NumberFormatException
					if (num > 0) {
						uidsArrayList.add(num);
					}
				} catch (NumberFormatException ex) {
					// eat it
				}
			}

			long[] uidsArray = new long[uidsArrayList.size()];

			int i = 0;
			for (Long uid : uidsArrayList) {
				uidsArray[i++] = uid;
			}

			IMAPFolder iFolder = (IMAPFolder) folder;
			msgs = iFolder.getMessagesByUID(uidsArray);

		} else if (this.searchTerm != null) {
			msgs = folder.search(this.searchTerm);
		} else {
			// get by startmsg, maxcount
			if (startmsg > count) {
				throw new ArrayIndexOutOfBoundsException(
						Integer.toString(count));
			} else {
				int end = startmsg + (maxrows - 1);
				if (end > count) {
					end = count;
				}
				msgs = folder.getMessages(startmsg, end);
			}
		}
		return msgs;
	}

	public class RenameFolderExistsException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String oldFolder;
		public String newFolder;

		RenameFolderExistsException(String oldFolder, String newFolder) {
			super();
			this.oldFolder = oldFolder;
			this.newFolder = newFolder;
		}
	}

	public class RenameFolderDeleteException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String oldFolder;
		public String newFolder;

		RenameFolderDeleteException(String oldFolder, String newFolder) {
			super();
			this.oldFolder = oldFolder;
			this.newFolder = newFolder;
		}
	}

	public class CreateFolderExistsException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String oldFolder;

		CreateFolderExistsException(String oldFolder) {
			super();
			this.oldFolder = oldFolder;
		}
	}

	public class DeleteFolderExistsException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String oldFolder;

		DeleteFolderExistsException(String oldFolder) {
			super();
			this.oldFolder = oldFolder;
		}
	}

}
