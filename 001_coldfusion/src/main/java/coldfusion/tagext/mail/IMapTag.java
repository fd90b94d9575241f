package coldfusion.tagext.mail;

import coldfusion.mail.HostImpl;
import coldfusion.mail.IMapImpl;
import coldfusion.mail.core.MailAuthenticationFailedException;
import coldfusion.mail.core.MailExceptions;
import coldfusion.mail.core.MailSessionException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.sql.Table;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.net.MailFilterInfo;
import coldfusion.tagext.net.MailFilterable;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.mail.AuthenticationFailedException;
import javax.mail.search.SearchTerm;
import javax.servlet.jsp.JspException;

/**
 * Implementation class for tag cfimap
 */
public class IMapTag extends MsgTag implements MailFilterable
{
	private static final String CFIMAP = "cfimap";
	private static final long serialVersionUID = 1L;
	private static final GenericTagPermission tp = new GenericTagPermission(CFIMAP);

	protected static final int DEF_START = 1;
	protected static final int DEF_MAXROWS = -1;
	protected static final int DEF_TIMEOUT = 60000;
	protected static final int DEF_PORT = 143;
	protected static final int DEF_PORT_SSL = 993; //For IMAP over SSL

	protected IMapImpl impl;
	protected HostImpl himpl; //To maintain various parameter values
	// action specifies the tags action. This can be Open, Close, GetAll, GetHeaderOnly, MarkRead, Delete, 
	// ListAllFolders, DeleteFolder, RenameFolder, MoveMail and CreateFolder Defaults to a GetHeaderOnly action.
	protected String action = "GetHeaderOnly";
	protected String msgnums; // indicates the message numbers that need to be retrieved. Does not have a default value
	// The list of unique message ids that need to be retrieved.
	protected String msgids;
	protected String delimiter = null;
	protected int startrow = DEF_START;
	protected int maxrows = DEF_MAXROWS;
	protected String server; //Mail server Address.
	protected int port = -1;
	protected String username; //Name of the User account to access the Mail server.
	protected String password; //Password of the User account to access the Mail server.
	protected String attachpath; //Absolute path of the directory where the attachments <br> would be stored.
	protected String folder = null;
	protected String newFolder = null;
	public String getNewFolder() {
		return newFolder;
	}

	public void setNewFolder(String newFolder) {
		if ((newFolder == null) || ("".equals(newFolder)))
			throw new MailExceptions.EmptyAttributeException("newfolder");
		this.newFolder = newFolder;
	}

	protected int timeout = DEF_TIMEOUT;
	// if there are 2 attachments with the same name, then should it be stored with the same name.
	protected boolean generateuniquefilenames = false;
	protected boolean debug = false;
	private long startTime = 0;
		
	// This attribute decides if the server connection is secure or not.
	// False means that the cfimap tag should not use SSL in communicating with the server
	// True means that the cfimap should use SSL to communicate with the server
	protected boolean useSSL = false;
	private boolean recurse = false;
	private boolean stopOnError = true;
	private String conName = null;
	private String accept = null; 

	protected Permission getPermission()
	{
		return tp;
	}

	protected void validate() throws JspException {
		if ((conName == null || action.equalsIgnoreCase("OPEN"))) {
			// Default Port Numbers: 143 for normal, 993 for SSL
			if (port == -1) {
				if (useSSL) {
					port = DEF_PORT_SSL;
				} else {
					port = DEF_PORT;
				}
			}
			if (useSSL) {
				himpl = new HostImpl("imaps");
			} else {
				himpl = new HostImpl("imap");
			}
			himpl.setHost(server);
			himpl.setPort(port);
			himpl.setTimeout(timeout);
			himpl.setUseSSL(useSSL);			
			impl = new IMapImpl();
			impl.setMailSource(himpl);

			impl.setUsername(username);
			impl.setPassword(password);
			impl.setPath(attachpath);
			impl.setUniqueFilenames(generateuniquefilenames);
			impl.setDebug(debug);
			impl.setUseSSL(useSSL);
			impl.setAccept(accept);
		} else if (conName != null) {
			Object obj = pageContext.findAttribute(conName);
			if (obj == null || !(obj instanceof IMapImpl))
				throw new MailExceptions.InvalidConnectionException(action, conName);
			impl = (IMapImpl) obj;
			// check if the connection is closed.
			if (impl.getFolder() == null || impl.getStore() == null) {
				throw new MailExceptions.ClosedConnectionException(action, conName);
			}		
			impl.setPath(attachpath);
			impl.setUniqueFilenames(generateuniquefilenames);
			impl.setDebug(debug);
			impl.setAccept(accept);
		}
	}
	
	public void setAccept(String accept) {
		this.accept = accept;
	}
	
	public void setStopOnError(boolean stopOnError) {
		this.stopOnError = stopOnError;
	}

	public void setRecurse(boolean recurse) {
		this.recurse = recurse;
	}

	public void setConnection(String conName) {
		this.conName = conName;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setSecure(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String getFolder() {
		return folder;
	}

	/** Specify the folder to operate on. */
	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	/** Specify a password to use for authentication at the mail server. */
	public void setPassword(String password) {
		this.password = password;
	}

	protected String getPassword() {
		return password;
	}

	public void setName(String name) {
		setId(name);
	}

	public String getName() {
		return getId();
	}

	/** Specify a comma separated list of message numbers to be retrieved. */
	public void setMessagenumber(String msgnums) {
		this.msgnums = msgnums;
	}

	public String getMessagenumber() {
		return msgnums;
	}

	public void setUID(String msgids) {
		this.msgids = msgids;
	}

	public String getUID() {
		return msgids;
	}

	/** 
	 * Specify the delimiter separating the message ids. */
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setAttachmentpath(String path) {
		this.attachpath = Utils.getFileFullPath(path, pageContext);
	}

	public String getAttachmentpath() {
		return attachpath;
	}

	/** Specify a timeout value for server connection. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	/** To Specify the maximum number of messages to be retrieved */
	public void setMaxrows(int maxrows) {
		this.maxrows = maxrows;
	}

	public int getMaxrows() {
		return maxrows;
	}

	/** To specify the row to start retrieving the messages */
	public void setStartrow(int startrow) {
		this.startrow = startrow;
	}

	public int getStartrow() {
		return startrow;
	}

	/** Specify whether the file name need to be modified
	  if a duplicate file with the same name already exists. */
	public void setGenerateuniquefilenames(boolean generateuniquefilenames) {
		this.generateuniquefilenames = generateuniquefilenames;
	}

	public boolean isGenerateuniquefilenames() {
		return generateuniquefilenames;
	}

	/** Specify whether you want to debug IMAP communication. */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isDebug() {
		return debug;
	}

	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	/** Method called by jsp engine to release resources used. */
	public void release() {
		if (conName == null && impl != null)
			impl.clear();
		accept = null;
		conName = null;
		action = "GetHeaderOnly";
		msgnums = null;
		msgids = null;
		delimiter = null;
		startrow = DEF_START;
		maxrows = DEF_MAXROWS;
		server = null;
		port = -1;
		username = null;
		password = null;
		attachpath = null;
		folder = null;
		newFolder = null;
		timeout = DEF_TIMEOUT;
		generateuniquefilenames = false;
		recurse = false;
		folder = null;
		startTime = 0;
		filterInfo = new MailFilterInfo();
		useSSL = false;
		stopOnError = true;
		super.release();
	}

	/** Method called by jsp engine to start processing the tag. */
	public int doStartTag() throws JspException {
		startTime = System.currentTimeMillis();
		onTagStart();
		validate();
		if (delimiter != null && msgids == null) {
			throw new IncorrectUseOfDelimiterException(CFIMAP);
		}
		if ((this.delimiter == null) || (this.delimiter != null && this.delimiter.trim().isEmpty())) {
			this.delimiter = ",";
		}

		if (this.hasEndTag)
			return EVAL_PAGE;
		else
			handleRequest();

		return SKIP_BODY;
	}

	/** Method called by jsp engine to end processing the tag. */
	public int doEndTag() throws JspException {
		super.doEndTag();
		if (this.hasEndTag)
			handleRequest();
		if (impl != null)
			impl.clearOperationVar();
		onTagEnd();
		return EVAL_PAGE;
	}

	private void handleRequest() {
		SearchTerm searchTerm = createFilters(filterInfo, CFIMAP);

		if (action.equalsIgnoreCase("GetAll")) {
			if (attachpath != null) {
				File f = VFSFileFactory.getFileObject(attachpath);
				if (!f.exists())
					f.mkdirs();

				f.canWrite();
			}
		}

		checkTimeout();

		// validate the folder if necessary.
		try {
			if (conName == null || action.equalsIgnoreCase("OPEN")) {
				impl.validate_folder();
			}
		} catch (Exception me) {
			if (me instanceof AuthenticationFailedException)
				throw new MailAuthenticationFailedException(me);
			else
				throw new MailSessionException(me);
		}

		checkTimeout();

		if (action.equalsIgnoreCase("OPEN")) {
			this.pageContext.setAttribute(conName, impl);
			return;
		}

		if (action.equalsIgnoreCase("CLOSE")) {
			if (impl != null)
				impl.clear();
			return;
		}

		if (msgids != null) {
			ArrayList<String> list = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(msgids, delimiter);
			while (st.hasMoreTokens()) {
				list.add((String) st.nextToken());
			}
			String[] uids = (String[]) list.toArray(new String[0]);
			impl.setUids(uids);
		} else if (searchTerm != null) {
			impl.setSearchTerm(searchTerm);
		} else if (msgnums != null) {
			ArrayList<String> list = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(msgnums, ",");
			while (st.hasMoreTokens()) {
				list.add((String) st.nextToken());
			}
			String[] msgs = (String[]) list.toArray(new String[0]);
			impl.setMsgs(msgs);
		} else {
			if (startrow != DEF_START) { //Start from this message
				impl.setStartMsg(startrow);
			}
			if (maxrows != DEF_MAXROWS) {//Maximum number of mails
				impl.setMaxRows(maxrows);
			}
		}

		if (action.equalsIgnoreCase("GetAll"))
			impl.setBody(true);

		try {
			//To make use of within PrivilegedExceptionAction.
			final IMapImpl tmpImpl = impl;
			Table mailtable = null;

			if (action.equalsIgnoreCase("GetAll") || action.equalsIgnoreCase("GetHeaderOnly")) {
				mailtable = (Table) AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						return tmpImpl.getMails(folder);
					}
				});
			} else if (action.equalsIgnoreCase("Delete")) {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						tmpImpl.deleteMails(folder);
						return null;
					}
				});

			} else if (action.equalsIgnoreCase("MARKREAD")) {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						tmpImpl.markRead(folder); //Mark this as read
						return null;
					}
				});
			} else if (action.equalsIgnoreCase("LISTALLFOLDERS")) {
				mailtable = (Table) AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						return tmpImpl.listAllFolders(folder, recurse);
					}
				});
			} else if (action.equalsIgnoreCase("MOVEMAIL")) {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						tmpImpl.moveMails(folder, newFolder);
						return null;
					}
				});
			} else if (action.equalsIgnoreCase("DELETEFOLDER")) {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						tmpImpl.deleteFolder(folder);
						return null;
					}
				});
			} else if (action.equalsIgnoreCase("RENAMEFOLDER")) {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						tmpImpl.renameFolder(folder, newFolder);
						return null;
					}

				});
			} else if (action.equalsIgnoreCase("CREATEFOLDER")) {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						tmpImpl.createFolder(folder);
						return null;
					}

				});
			}

			if (getId() != null)
				if (mailtable != null)
					pageContext.setAttribute(getId(), mailtable);
		} catch (Exception rex) {
			Exception ex = rex;
			if (stopOnError) {
				if (ex instanceof PrivilegedActionException) {
					ex = ((PrivilegedActionException) ex).getException();
				}

				if (ex instanceof ArrayIndexOutOfBoundsException) {
					ArrayIndexOutOfBoundsException aiob = (ArrayIndexOutOfBoundsException) ex;
					int numrows = 0;
					try {
						numrows = Integer.parseInt(aiob.getMessage());
					} catch (NumberFormatException nfe) {
						throw new MailExceptions.IMapTagException(ex, action);
					}
					throw new MailExceptions.InvalidStartRowException(startrow, numrows);
				} else if (ex instanceof ApplicationException) {
					throw (ApplicationException) ex;
				} else {
					throw new MailExceptions.IMapTagException(ex, action);
				}
			}
		}		
	}

	MailFilterInfo filterInfo = new MailFilterInfo();

	MailFilterInfo getFilterInfo() {
		return filterInfo;
	}	
	
	public void addFilter(String attribName, HashMap<String,Object> values) {
		String uAttribName = attribName.toUpperCase();
		if (isValidAttributeName(uAttribName, CFIMAP)) {
			Object value = values.get("value");
			Date fromDate =  null;
			Date toDate = null;
			if (uAttribName.equals("TIMERECEIVED")) {
				if (values.containsKey("from"))
					fromDate = Cast._Date(values.get("from"));
				if (values.containsKey("to"))
					toDate = Cast._Date(values.get("to"));
				if (fromDate != null || toDate != null) {
					filterInfo.setFromTimeReceived(fromDate);
					filterInfo.setToTimeReceived(toDate);
				} else {
					if (value != null)
						throw new InvalidFilterAttribComboException("CFIMapFilter","name,from,to");
					else
						throw new InvalidAttributeValueException("TIMERECEIVED");
				}
			} else if (uAttribName.equals("TIMESENT")) {
				if (values.containsKey("from"))
					fromDate = Cast._Date(values.get("from"));
				if (values.containsKey("to"))
					toDate = Cast._Date(values.get("to"));
				if (fromDate != null || toDate != null) {
					filterInfo.setFromTimeSent(fromDate);
					filterInfo.setToTimeSent(toDate);
				} else {
					if (value != null)
						throw new InvalidFilterAttribComboException("CFIMapFilter","name,from,to");
					else
						throw new InvalidAttributeValueException("TIMESENT");
				}
			} else {
				if ((value == null) || ((value.toString().length() == 0)))
					throw new EmptyAttributeValueException(attribName);
				else if (!(value instanceof String))
					throw new InvalidStringValueException(attribName);
	
				if (uAttribName.equals("FROM"))
					filterInfo.setFromId(value.toString());
				else if (uAttribName.equals("TO"))
					filterInfo.setToId(value.toString());
				else if (uAttribName.equals("SUBJECT"))
					filterInfo.setSubject(value.toString());
				else if (uAttribName.equals("FLAG"))
					filterInfo.setFlag(value.toString());
			}
		}
	}
		
	public void checkTimeout() throws RequestTimedOutException
	{
		if(RequestMonitor.isRequestTimedOut())
		{
			throw new RequestTimedOutException(tagNameFromClass());
		}
	}
}
