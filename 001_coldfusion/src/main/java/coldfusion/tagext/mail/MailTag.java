/*
 * Builds an outgoing mail message from tag attributes and body content, then hands it to the mail
 * spool service. The setters normalise attribute values, for example by removing CR/LF and turning
 * semicolons into commas. doStartTag prepares the JavaMail handlers, records the start time and
 * reads the license, and processAttributes calls validate to build a fresh MailImpl. doAfterBody
 * adds the buffered body as a part and stores the mail, possibly looping again over query rows
 * through the superclass, and doEndTag reports the server and attachment to the request monitor.
 * Both release and doFinally call cleanup, so no attribute, credential or MailImpl carries over
 * when the tag instance is reused.
 */
package coldfusion.tagext.mail;

import coldfusion.Version;
import coldfusion.mail.HostImpl;
import coldfusion.mail.MailImpl;
import coldfusion.mail.core.MailAttachmentException;
import coldfusion.mail.core.MailExceptions;
import coldfusion.mail.core.MailHeaderException;
import coldfusion.mail.core.MailSessionException;
import coldfusion.monitor.beans.TagAttribute;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.server.LicenseService;
import coldfusion.server.MailSpoolService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.OutputException;
import coldfusion.tagext.ResourceNotFoundException;
import coldfusion.tagext.io.OutputTag;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.internet.InternetAddress;
import javax.mail.search.SearchTerm;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

public class MailTag extends OutputTag implements BodyTag {

	/**
	 * Default X-Mailer header value, built once at class load from the major version;
	 * processAttributes always sends mailerid as X-Mailer.
	 */
	public static final String DEFAULT_MAILER_ID = "ColdFusion " + Version.getMajor() + " Application Server";

	private static final GenericTagPermission tp = new GenericTagPermission("cfmail");

	/**
	 * Sentinel for "no port attribute given"; validate forwards the port only when it is greater
	 * than this, so any value from 0 upward is passed on.
	 */
	protected static final int INVALID_PORT = -1;

	protected static final int DEF_PORT = 25;

	/**
	 * Sentinel timeout; validate forwards the timeout to impl only when it differs from this
	 * value.
	 */
	protected static final int DEF_TIMEOUT = -1;

	/**
	 * Default X-Priority value; validate maps words to numbers and sets the header only when
	 * priority is not exactly this string.
	 */
	protected static final String DEF_PRIORITY = "3";

	protected String host = null;

	protected int port = INVALID_PORT;

	protected String sender = null;

	protected String recipient = null;

	protected String cc = null;

	protected String bcc = null;

	protected String replyTo = null;

	protected String failTo = null;

	protected String subject = null;

	protected int timeout = DEF_TIMEOUT;

	protected String type;

	protected String attach;

	protected String mailerid = DEFAULT_MAILER_ID;

	protected String priority = DEF_PRIORITY;

	protected boolean debug = false;

	/**
	 * Null means the attribute was absent, so validate leaves impl's own spool setting untouched.
	 */
	protected Boolean spoolEnable = null;

	protected boolean allowFailover = false;

	protected int wrapText = -1;

	protected String username = null;

	protected String password = null;

	protected String charset = null;

	/**
	 * Set through ContainsOutputTag; when true and no group is given, doAfterBody stops instead of
	 * re-evaluating the body for further query rows.
	 */
	private boolean containsOutputTag = false;

	/**
	 * Set in doStartTag and reset to zero by cleanup; getElapsedTime measures from it, so before
	 * the tag starts it returns the full epoch time in milliseconds.
	 */
	private long startTime = 0;

	private boolean useTLS = false;
	private boolean useSSL = false;

	private Boolean removeAttachment = null;

	public Boolean getRemoveAttachment() {
		return this.removeAttachment;
	}

	/**
	 * Treats an absent remove attribute (null) as false, while getRemoveAttachment still exposes
	 * the three states.
	 */
	public boolean isRemoveAttachment() {
		return this.removeAttachment != null && this.removeAttachment;
	}
	
	public void setRemove(boolean b) {
		this.removeAttachment = b;
}
	
	/**
	 * Sign and encrypt stay null unless set, and validate forwards them to impl unchanged as
	 * Boolean objects.
	 */
	private Boolean sign = null;
	private Boolean encrypt = null;
	private String recipientCert = null;
	private String encryptionAlgorithm = null;
	private String keystore = null;
	private String keyalias = null;
	private String keystorePassword = null;
	private String keyPassword = null;

	/**
	 * Created anew by each validate call; until then it is null, so doAfterBody and
	 * processAttributes depend on validate having run first.
	 */
	protected coldfusion.mail.MailImpl impl = null;

	public MailTag() {
		super();
	}

	public void release() {
		cleanup();
		super.release();
	}

	public void doFinally() {
		super.doFinally();
		cleanup();
	}

	/**
	 * Restores every field, including the inherited query and the IDNA version, to its initial
	 * value.
	 */
	private void cleanup() {

		host = null;
		port = INVALID_PORT;
		sender = null;
		recipient = null;
		cc = null;
		bcc = null;
		replyTo = null;
		failTo = null;
		subject = null;
		query = null;
		timeout = DEF_TIMEOUT;
		username = null;
		password = null;
		charset = null;
		spoolEnable = null;
		wrapText = -1;

		containsOutputTag = false;
		allowFailover = false;

		type = null;
		attach = null;
		mailerid = DEFAULT_MAILER_ID;
		priority = DEF_PRIORITY;
		debug = false;
		startTime = 0;
		useTLS = false;
		useSSL = false;

		removeAttachment = null;
		sign = null;
		encrypt = null;
		recipientCert = null;
		encryptionAlgorithm = null;
		keystore = null;
		keystorePassword = null;
		keyPassword = null;
		keyalias = null;
		impl = null;
		idnaVersion = DEFAULT_IDNA_VERSION;
	}

	protected MailImpl getMailImpl() {
		return impl;
	}

	public void ContainsOutputTag(boolean flag) {
		containsOutputTag = flag;
	}

	protected Permission getPermission() {
		return tp;
	}

	public void setServer(String h) {
		host = h;
	}

	public String getServer() {
		return host;
	}

	public void setPort(int p) {
		port = p;
	}

	public int getPort() {
		return port;
	}

	public void setFrom(String o) {
		int index = o.lastIndexOf("<");
		if (index != -1) {
			int eIndex = o.lastIndexOf(">");
			if (eIndex == -1 || eIndex < index) {
				o += ">";
			}
		}
		sender = coldfusion.util.Utils.stripCRLF(o.replace(';', ','));
	}

	public String getFrom() {
		return sender;
	}

	public void setSubject(String s) {
		// Runs of newlines become a single space before CR/LF stripping, so "Hi\n\nthere" becomes
		// "Hi there".
		subject = coldfusion.util.Utils.stripCRLF(s.replaceAll("\n+", " "));
	}

	public String getSubject() {
		return subject;
	}

	public void setTimeout(int t) {
		timeout = t;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Replacing semicolons with commas lets callers separate addresses with either character, and
	 * stripping CR/LF keeps the value on one header line.
	 */
	public void setTo(String addr) {
		recipient = coldfusion.util.Utils.stripCRLF(addr.replace(';', ','));
	}

	public String getTo() {
		return recipient;
	}

	public void setCc(String addr) {
		cc = coldfusion.util.Utils.stripCRLF(addr.replace(';', ','));
	}

	public String getCc() {
		return cc;
	}

	public void setBcc(String addr) {
		bcc = coldfusion.util.Utils.stripCRLF(addr.replace(';', ','));
	}

	public String getBcc() {
		return bcc;
	}

	public void setReplyTo(String addr) {
		replyTo = coldfusion.util.Utils.stripCRLF(addr.replace(';', ','));
	}

	public void setFailTo(String addr) {
		// Unlike the other address setters, semicolons are kept here because the value is passed
		// to impl as a plain string.
		failTo = coldfusion.util.Utils.stripCRLF(addr);
	}

	public void setType(String s) {
		// An empty value, PLAIN or TEXT maps to text/plain, and HTML maps to text/html, ignoring
		// case; any other value is used verbatim as the MIME type, minus CR/LF.
		if (s.length() == 0 || s.equalsIgnoreCase("PLAIN") || s.equalsIgnoreCase("TEXT")) {
			type = "text/plain";
		} else if (s.equalsIgnoreCase("HTML")) {
			type = "text/html";
		} else {
			type = coldfusion.util.Utils.stripCRLF(s);
		}
	}

	public String getType() {
		return type;
	}

	public void setMimeattach(String s) {
		attach = s;
	}

	public Object getMimeattach() {
		return attach;
	}

	public void setMailerid(String s) {
		mailerid = coldfusion.util.Utils.stripCRLF(s);
	}

	public String getMailerid() {
		return mailerid;
	}

	public void setPriority(String pri) {
		priority = pri;
	}

	public String getPriority() {
		return priority;
	}

	public void setSpoolenable(boolean b) {
		spoolEnable = b;
	}

	public void setWrapText(int wrapText) {
		this.wrapText = wrapText;
	}

	public int getWrapText() {
		return wrapText;
	}

	public void setUsername(String u) {
		username = u;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String p) {
		password = p;
	}

	public void setUseTLS(boolean useTLS) {
		this.useTLS = useTLS;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public void setDebug(boolean d) {
		debug = d;
	}

	public boolean isDebug() {
		return debug;
	}
	
	public void setCharset(String charset) {
		this.charset = coldfusion.util.Utils.stripCRLF(charset);
	}
	
	public String getCharset() {
		return  charset;
	}

	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	public void setSign(boolean sign) {
		this.sign = sign;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public String getRecipientCert() {
		return recipientCert;
	}

	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public void setRecipientCert(String recipientCertStr) {
		// Throws at once when the path does not exist, so the field keeps its previous value.
		File recipientCertFile = new File(recipientCertStr);
        if (!recipientCertFile.exists()) {
            throw new MailExceptions.KeyStoreNotFoundException(recipientCertStr);
        }
		this.recipientCert = recipientCertStr;
	}

	public String getKeystore() {
		return keystore;
	}

	public void setKeystore(String keystore) {
		// Same existence check as for the recipient certificate; a missing file raises
		// KeyStoreNotFoundException before the field changes.
		File keystoreFile = new File(keystore);
        if (!keystoreFile.exists()) {
            throw new MailExceptions.KeyStoreNotFoundException(keystore);
        }
		this.keystore = keystore;
	}

	public String getKeyalias() {
		return keyalias;
	}

	public void setKeyalias(String keyalias) {
		this.keyalias = keyalias;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	/**
	 * Creates a new MailImpl and copies the validated attributes into it. The charset is settled
	 * first because the content type and the sender's encoded name both use it.
	 */
	protected void validate() throws JspException {
		MailSpoolService ms = (MailSpoolService)ServiceFactory.getMailSpoolService();
		this.impl = new MailImpl();
		if (this.charset == null) {
			this.charset = coldfusion.runtime.RuntimeServiceImpl.getDefaultMailCharset();
		}

		// Verify that the charset is supported
		try {
	        	"hi".getBytes(this.charset);
		} catch (UnsupportedEncodingException uee) {
			throw new MailExceptions.InvalidCharacterEncodingException(uee.getMessage());
		}
		if (this.type == null) {
			this.impl.setContentType("text/plain", this.charset);
		} else {
			this.impl.setContentType(this.type, this.charset);
		}

		if (port > INVALID_PORT) {
			impl.setPort(port);
		}

		if (timeout != DEF_TIMEOUT) {
			impl.setTimeout(timeout);
		}

		// Credentials are copied here only as a pair; further down both are also set on impl
		// unconditionally, possibly as null.
		if (username != null && password != null) {
			this.impl.setUsername(username);
			this.impl.setPassword(password);
		}

		if (host != null) {
			// parseServer turns the server attribute into one or more hosts, each carrying the
			// port, credentials, timeout and TLS/SSL flags.
			HostImpl[] hosts = coldfusion.mail.HostImpl.parseServer(host, port, username, password, timeout, useTLS ? Boolean.TRUE : Boolean.FALSE,
            useSSL ? Boolean.TRUE : Boolean.FALSE);

			// Failover to further hosts only if FastMail is activated; otherwise keep the first host.
			if (!allowFailover && hosts.length > 1) {
				hosts = new HostImpl[] { hosts[0] };
		ServiceFactory.getLoggingService().getLogger("coldfusion.mail");
			}

			this.impl.setServers(hosts);
			this.impl.setUseTLS(this.useTLS);
			this.impl.setUseSSL(this.useSSL);
		}

		if (subject != null) {
			this.impl.setSubject(subject);
		}


		if (sender != null) {
			// If parsing yields no address or the sender is blank, the whole string becomes the
			// personal name of an address with an empty address part, encoded in the charset.
			// Otherwise only the first parsed address is used.
			InternetAddress[] fromAddress = coldfusion.mail.MailImpl.setInternetAddress(sender, this.idnaVersion);
			if ((fromAddress == null) || (sender.trim().length() <= 0)) {
				try {
					InternetAddress addr = new InternetAddress("", sender, this.charset);
					impl.setSender(addr);
				} catch (UnsupportedEncodingException uee) {
		    throw new javax.servlet.jsp.JspException(uee);
				}
			} else {
				impl.setSender(fromAddress[0]);
			}
		}

		InternetAddress[] rs = null;
		if (recipient != null) {
			rs = coldfusion.mail.MailImpl.setInternetAddress(recipient, this.idnaVersion);
		}
		
		// A missing or unparsable recipient is written to the spool log and raised as an invalid
		// "to" attribute, so impl always gets at least one recipient.
		if (rs != null && rs.length > 0) {
			this.impl.setRecipient(rs);
		} else {
			InvalidTagAttributeException e = new InvalidTagAttributeException("CFMAIL", "to", recipient);
			ms.writeToLog(e.getMessage(), true);
			throw e;
		}

		if (cc != null) {
			this.impl.setCc(coldfusion.mail.MailImpl.setInternetAddress(cc, this.idnaVersion));
		}

		if (bcc != null) {
			this.impl.setBcc(coldfusion.mail.MailImpl.setInternetAddress(bcc, this.idnaVersion));
		}

		if (replyTo != null) {
			this.impl.setReplyTo(coldfusion.mail.MailImpl.setInternetAddress(replyTo, this.idnaVersion));
		}

		if (failTo != null) {
			this.impl.setFailTo(failTo);
		}

		if (spoolEnable != null) {
			this.impl.setSpoolEnable(spoolEnable.booleanValue());
		}

		this.impl.setWrapText(wrapText);
		this.impl.setUsername(username);
		this.impl.setPassword(password);
		this.impl.setDebug(debug);

		if (!DEF_PRIORITY.equals(priority)) {
			// Maps words to X-Priority numbers, ignoring case: highest or urgent becomes 1, high
			// 2, normal 3, low 4, lowest or non-urgent 5. Any other value, such as "2", is sent as
			// given; "High" becomes "2".
			if ("highest".equalsIgnoreCase(priority) || "urgent".equalsIgnoreCase(priority))
				priority = "1";
			else if ("high".equalsIgnoreCase(priority))
				priority = "2";
			else if ("normal".equalsIgnoreCase(priority))
				priority = DEF_PRIORITY;
			else if ("low".equalsIgnoreCase(priority))
				priority = "4";
			else if ("lowest".equalsIgnoreCase(priority) ||
					"non-urgent".equalsIgnoreCase(priority))
				priority = "5";

		try {
			this.impl.setHeader("X-Priority", priority);

		} catch (Exception ex) {
			 throw new MailHeaderException(ex);
		}
	}

	// Signing with a keystore requires a non-empty keystore password; without it the tag fails
	// before any security setting reaches impl.
	if (this.sign != null && this.sign && this.keystore != null && (this.keystorePassword == null || this.keystorePassword.length() == 0)) {
		throw new MailExceptions.InvalidSignAttributesException();
	}
	this.impl.setSign(this.sign);
	this.impl.setEncrypt(this.encrypt);
	this.impl.setEncryptionAlgorithm(this.encryptionAlgorithm);
	this.impl.setRecipientCert(this.recipientCert);
	this.impl.setKeystoreFile(this.keystore);
	this.impl.setKeystorePassword(this.keystorePassword);
	this.impl.setKeyPassword(this.keyPassword);
	this.impl.setKeyalias(this.keyalias);

	}

	/**
	 * Registers the JavaMail content handlers on the default CommandMap at every tag start, then
	 * records the start time and reads the license before attributes are processed.
	 */
	public int doStartTag() throws JspException {
 		MailcapCommandMap mc = (MailcapCommandMap) 
 			CommandMap.getDefaultCommandMap();

  		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
 		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
 		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
 		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
 		mc.addMailcap("message/rfc822;; x-java-content- handler=com.sun.mail.handlers.message_rfc822");

		startTime = System.currentTimeMillis();
        onTagStart();

		LicenseService ls = (LicenseService)ServiceFactory.getLicenseService();
		// The FastMail license decides whether validate keeps failover hosts, so this must be set
		// before processAttributes runs.
		allowFailover = ls.allowFastMail();

		if (!deferAttributeProcessing) {
			processAttributes();
		}

		checkTimeout();
		// The body is buffered rather than written out, so that doAfterBody can read it from
		// bodyContent as the message text.
		return super.doStartTag() == SKIP_BODY ? SKIP_BODY : EVAL_BODY_BUFFERED;
	}

	public void doInitBody() throws JspException {
		// Turns on cfoutput evaluation for the buffered body; doEndTag turns it off again.
		if (bodyContent instanceof CFOutput) {
			((CFOutput) bodyContent).cfoutput(true);
		}
	}

	/**
	 * Runs validate, then lets the spool service check the built message. A MailSessionException
	 * passes through unchanged, and any other failure is wrapped in one.
	 */
	public void processAttributes() throws JspException {
		validate();
		checkTimeout();

		SearchTerm s = null;

		try {			
			MailSpoolService ms = (MailSpoolService)ServiceFactory.getMailSpoolService();
			ms.validate((MailImpl) impl);
		} catch (MailSessionException e) {
			throw e;
		} catch (Exception ex) {
			throw new MailSessionException(ex);
		}
        		
		if (attach != null) {
			// The attachment path is tried as given, then resolved against the web application
			// root; if neither is a regular file, ResourceNotFoundException is raised.
			File file = new File(attach);
			if (file.isFile()) {
			} else {
				file = new File(pageContext.getServletContext().getRealPath(attach));

				if (file.isFile()) {
				} else {
					throw new ResourceNotFoundException(attach);
				}
			}

			try {
				impl.setAttachment(file, removeAttachment);

			} catch (Exception ex) {
				throw new MailAttachmentException(ex);
			}
		}

		try {
			impl.setHeader("X-Mailer", mailerid);

		} catch (Exception ex) {
			throw new MailHeaderException(ex);
		}
	}

	public int doAfterBody() throws JspException {

		MailSpoolService ms =
			(MailSpoolService) ServiceFactory.getMailSpoolService();
		// For a non-multipart message, a multipart content type without parts is rejected. The
		// text comes from the buffered body, falling back to mobileContent when no body was
		// buffered.
		if (!impl.isMultipart()) {
			String ct = impl.getContentType();
			if (ct.toLowerCase().startsWith("multipart/")) {
				throw new MailExceptions.MultipartException();
			}

			String content = mobileContent;
			if (bodyContent != null) {
				content = bodyContent.getString();
			}
			// Empty content is added only when impl has no body parts yet, so a message always
			// gets at least one part. The buffer is cleared after adding so that text from later
			// iterations does not pile up.
			if (((content != null && content.length() > 0) || impl.getBodyPartsSize() == 0)) {
				try {
					impl.addPart(content, type, charset, wrapText);
					if (bodyContent != null) {
						bodyContent.clearBody();
					}
				} catch (Exception ex) {
					throw new OutputException(ex);
				}
			} // else mail with only attachments, no content
		}

		// Hand the message over to the mail spool
		ms.storeMail(impl);

		// The timeout is checked after each hand-off to the spool, so a timed-out request stops
		// further looping over query rows.
		checkTimeout();

		/*
		 * If any of the group tags were specified with <cfmail>
		 * tag loop over the query data. Otherwise we don't want to loop
		 * again since there was no group defined and we want to use
		 * the query specified in the query attribute
		 */

		if (query != null && (group != null || !containsOutputTag))
			return super.doAfterBody();
		else
			return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		
		if (bodyContent instanceof CFOutput) {
			((CFOutput) bodyContent).cfoutput(false);
		}

		// The monitored server value is host alone, or "host:port" when a port was set, for
		// example "smtp.example:587".
		String server = host;

		if (port != INVALID_PORT) {
			server = host + ":" + Integer.toString(port);
	}

		List<TagAttribute> attrs = captureAttributes(Arrays.asList("server", "attachment"), Arrays.asList(convertUpperCase(server), convertUpperCase(attach)));
			onTagEnd(attrs);

		return EVAL_PAGE;
	}

	/**
	 * Called at tag start, after attribute processing and after each spool store; raises
	 * RequestTimedOutException named after this tag once the request monitor reports a timeout.
	 */
	public void checkTimeout() throws RequestTimedOutException {
		if (RequestMonitor.isRequestTimedOut()) {
			throw new RequestTimedOutException(tagNameFromClass());
		}
	}


	/**
	 * Read once from a system property with 2008 as the default; a non-numeric property value
	 * makes class initialization fail.
	 */
	public static final int DEFAULT_IDNA_VERSION =
        Integer.parseInt(System.getProperty("coldfusion.email.idn.version", "2008"));

    private int idnaVersion = DEFAULT_IDNA_VERSION;

    public int getIdnaVersion() {
        return this.idnaVersion;
    }

    public void setIdnaVersion(int idnaVersion) {
        // Only the values 2003 and 2008 are accepted; anything else raises
        // InvalidIDNAVersionException and leaves the current version in place.
        if (!(idnaVersion == 2003 || idnaVersion == 2008)) {
            throw new MailExceptions.InvalidIDNAVersionException();
        }
        this.idnaVersion = idnaVersion;
    }

}
