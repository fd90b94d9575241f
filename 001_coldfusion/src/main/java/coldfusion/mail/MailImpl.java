/*
 * Collects the parts of one outgoing mail in mutable fields, then createMessage turns them into a
 * JavaMail SMTP message. The parts are servers, addresses, headers, text body parts and
 * attachments. Body parts and attachments are nested as multipart/alternative, related or mixed,
 * depending on how many text parts exist and whether attachments carry a Content-ID. The finished
 * message is then optionally signed and after that encrypted with Bouncy Castle S/MIME. The
 * charset field is shared state read by the address setters, subject encoding and attachment file
 * names, so setContentType should run before them. clear resets content and address fields but
 * leaves failTo, message_id, timeout, port, the server list, the attachment-removal map and the
 * S/MIME settings as they are.
 */
package coldfusion.mail;

import coldfusion.log.Logger;
import coldfusion.mail.core.MailExceptions;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.StringFunc;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StoreService;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.vfs.VFile;
import coldfusion.vfs.VFileDataSource;

import com.ibm.icu.text.IDNA;
import com.sun.mail.smtp.SMTPMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.vfs2.FileObject;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.OutputEncryptor;

import sun.security.pkcs.PKCS7;

public class MailImpl {
	/**
	 * Provider name of the Bouncy Castle provider registered in the static block; key transport,
	 * content encryption, signing and PKCS12 keystores all request it by this name.
	 */
	private static final String BC = "BC"; //$NON-NLS-1$
	/**
	 * Accepted values for encryptionAlgorithm, matched case-insensitively in
	 * setupAlgoForEncryption; any other non-empty value is rejected there.
	 */
	private static final String AES256_CBC = "AES256_CBC"; //$NON-NLS-1$
	private static final String AES192_CBC = "AES192_CBC"; //$NON-NLS-1$
	private static final String RC2_CBC = "RC2_CBC"; //$NON-NLS-1$
	private static final String DES_EDE3_CBC = "DES_EDE3_CBC"; //$NON-NLS-1$
	private static final String AES128_CBC = "AES128_CBC";  //$NON-NLS-1$
	/**
	 * SMTP hosts for this mail; validateServers fills each host's unset values from the global
	 * fields below.
	 */
	protected HostImpl[] source;
	/**
	 * Base MIME type without parameters; addPart falls back to it when a part is added without a
	 * type.
	 */
	protected String mimetype = "text/plain"; //$NON-NLS-1$
	/**
	 * Charset used to encode personal names, the subject and attachment file names; createMessage
	 * sets the runtime default when this and contentType are both still null.
	 */
	protected String charset = null;
	/**
	 * Full Content-Type including parameters; used for a single body part that has no type of its
	 * own.
	 */
	protected String contentType = null;
	protected InternetAddress sender = null;
	protected InternetAddress[] replyTo = null;
	protected InternetAddress[] recipient = null;
	protected InternetAddress[] cc = null;
	protected InternetAddress[] bcc = null;
	/**
	 * Becomes the SMTP envelope sender in createMessage, so bounces go there while the From header
	 * stays the sender.
	 */
	protected String failTo = null;
	protected String subject = null;
	protected String username = null;
	protected String password = null;
	protected String message_id = null;
	/**
	 * -1 means unset; validateServers copies timeout and port only when they differ from -1 and
	 * the host's own value is still -1.
	 */
	protected int timeout = -1;
	protected int port = -1;
	/**
	 * Null means not set; when set, validateServers writes the value to every host, overriding the
	 * host's own setting.
	 */
	protected Boolean useTLS = null;
	protected Boolean useSSL = null;
	/**
	 * Text body parts in the order they were added by addPart; the first one is what getBody
	 * reads.
	 */
	protected Vector bodyparts = new Vector();
	/**
	 * Attachment parts; createMessage treats those with a Content-ID as inline parts of an HTML
	 * body and the rest as ordinary attachments.
	 */
	protected Vector attachments = new Vector();
	/**
	 * javax.mail.Header entries added in order; a Content-Transfer-Encoding entry among them is
	 * also applied to a single-part message.
	 */
	protected ArrayList headers = new ArrayList();
	protected Boolean spoolEnable = null;
	/**
	 * Line length for wrapping text parts; -1 disables wrapping unless addPart is given its own
	 * limit.
	 */
	protected int wrapText = -1;
	protected boolean debug = false;
	private boolean multipart = false; // set to true when multiple body parts are added
	/**
	 * A null value marks a temp file written from binary data; such entries count as removable and
	 * as variable attachments.
	 */
	private Map removeAttachment = Collections.synchronizedMap(new HashMap()); // Within the map, attachment file path is the key, boolean is its value, 
																				// true means it can be removed, otherwise needs to be saved
																				
	protected Boolean sign = null;
	/**
	 * The S/MIME settings below are only read in createMessage, signMail and encryptMail, and
	 * clear does not reset them.
	 */
	protected Boolean encrypt = null;
	protected String recipientCert = null;
	protected String encryptionAlgorithm = null;
	protected String keystoreFile = null;
	protected String keyalias = null;
	protected String keystorePassword = null;
	protected String keyPassword = null;
	private static final String JKS_TYPE = "jks"; //$NON-NLS-1$
	private static final String PKCS12_TYPE= "pkcs12"; //$NON-NLS-1$
	/**
	 * UTS #46 processor with nontransitional mapping and bidi and context checks; _toIDNA2008 uses
	 * it to convert domain names.
	 */
	private static IDNA idn = IDNA.getUTS46Instance(IDNA.CHECK_BIDI | IDNA.CHECK_CONTEXTJ | IDNA.NONTRANSITIONAL_TO_ASCII | IDNA.NONTRANSITIONAL_TO_UNICODE | IDNA.CHECK_CONTEXTO);
	/**
	 * S/MIME capabilities placed as a signed attribute on every signature made by signMail.
	 */
	private static SMIMECapabilityVector capabilities = new SMIMECapabilityVector(); 
	static {
		// Runs once at class load, so the "BC" provider lookups below can succeed before any
		// message is signed or encrypted.
		Security.addProvider(new BouncyCastleProvider());
		capabilities.addCapability(SMIMECapability.dES_EDE3_CBC); 
		capabilities.addCapability(SMIMECapability.rC2_CBC, 128); 
		capabilities.addCapability(SMIMECapability.dES_CBC); 
	}

	/**
	 * Only a path registered earlier can be removable. Its value must be null (a temp file) or
	 * TRUE; an unregistered path returns false.
	 */
	public boolean isRemoveAttachment(String filepath) {
		if (removeAttachment.containsKey(filepath)) {
			// If value is not set, the attachment is removable
			Boolean b = (Boolean) removeAttachment.get(filepath);
			return (b == null || b.booleanValue());
		}
		return false;
	}
	
	public boolean isVarAttachment (String filepath) {
		// Map.get returns null both for a stored null value and for an unknown key, so
		// unregistered paths also report true here.
		return removeAttachment.get(filepath) == null;
	}
	
	/**
	 * The first registration of a path wins; a null flag is stored as FALSE, meaning the file must
	 * be kept after sending.
	 */
	public void addRemoveAttachment (String filepath, Boolean remove) {
		if (remove == null) remove = Boolean.FALSE;
		if (!removeAttachment.containsKey(filepath))
			removeAttachment.put(filepath, remove);
	}
	
	/**
	 * Stores a null value, which isRemoveAttachment reads as removable and isVarAttachment as a
	 * variable attachment.
	 */
	public void addRemoveAttachment (String filepath) {
		if (!removeAttachment.containsKey(filepath))
			removeAttachment.put(filepath, null);		
	}
	
	/**
	 * For "text/html; charset=UTF-8" with cs "ISO-8859-1", the type's own charset wins:
	 * contentType keeps UTF-8 and charset becomes UTF-8. For "text/html" with the same cs,
	 * contentType gets "; charset=ISO-8859-1" added. If both charsets are null, the charset field
	 * keeps its old value.
	 */
	public void setContentType(String typeString, String cs) {
		String csParam = null;
		try {
			ContentType ct = new ContentType(typeString);
			mimetype = ct.getBaseType();
			csParam = ct.getParameter("charset"); //$NON-NLS-1$
			if (csParam == null && cs != null) {
				ct.setParameter("charset", cs); //$NON-NLS-1$
			}
			contentType = ct.toString();
		}
		catch (ParseException e) {
			// something strange about the content type set it to default
			mimetype = "text/plain"; //$NON-NLS-1$
			// On a parse failure the stored type carries no charset parameter, but the charset
			// field is still updated from cs below.
			contentType = "text/plain"; //$NON-NLS-1$
		}
		if (csParam != null) {
			charset = csParam;
		}
		else {
			if (cs != null) {
				charset = cs;
			}
		}
	}

	public String getContentType() {
		return contentType;
	}

	public HostImpl[] getServers() {
		return source;
	}

	public void setServers(HostImpl[] list) {
		source = list;
	}

	// copies global params to servers if set
	public void validateServers() {
		for (int i = 0; i < source.length; i++) {
			HostImpl host = source[i];
			if (username != null && host.getUsername() == null
					&& password != null && host.getPassword() == null) {
				host.setUsername(username);
				host.setPassword(password);
			}
			if (timeout != -1 && host.getTimeout() == -1) {
				host.setTimeout(timeout);
			}
			if (port != -1 && host.getPort() == -1) {
				host.setPort(port);
			}
			if (useTLS != null) {
				host.setUseTLS(useTLS.booleanValue());
			}
			if (useSSL != null) {
				host.setUseSSL(useSSL.booleanValue());
			}
		}
	}

	/**
	 * Every address setter encodes personal names with the charset current at call time; a later
	 * setContentType does not re-encode them.
	 */
	public void setSender(InternetAddress s) {
		sender = encodePersonalInfo(s);
	}

	public InternetAddress getSender() {
		return sender;
	}

	public void setRecipient(InternetAddress[] r) {
		recipient = encodePersonalInfo(r);
	}

	public void setSpoolEnable(boolean bEnable) {
		spoolEnable = Boolean.valueOf(bEnable);
	}

	public Boolean getSpoolEnable() {
		return spoolEnable;
	}

	public Boolean getUseTLS() {
		return useTLS;
	}

	public void setUseTLS(boolean useTLS) {
		this.useTLS = useTLS;
	}

	public Boolean getUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public void setWrapText(int limit) {
		wrapText = limit;
	}
	public InternetAddress[] getRecipient() {
		return recipient;
	}

	public void setCc(InternetAddress[] r) {
		cc = encodePersonalInfo(r);
	}

	public InternetAddress[] getCc() {
		return cc;
	}

	public void setBcc(InternetAddress[] r) {
		bcc = encodePersonalInfo(r);
	}

	public InternetAddress[] getBcc() {
		return bcc;
	}

	public void setReplyTo(InternetAddress[] addr) {
		replyTo = encodePersonalInfo(addr);
	}

	public InternetAddress[] getReplyTo() {
		return replyTo;
	}

	public void setFailTo(String s) {
		failTo = s;
	}

	public String getFailTo() {
		return failTo;
	}

	public void setSubject(String s) {
		subject = s;
	}

	public String getSubject() {
		return subject;
	}

	public void setUsername(String s) {
		username = s;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String p) {
		password = p;
	}
	
	/**
	 * With encrypted true the given value is decrypted with the mail spool service's seed before
	 * it is stored.
	 */
	public void setPassword(String p, boolean encrypted) {
		password = p;
		
		if (encrypted) {
			MailSpooler spooler = (MailSpooler) ServiceFactory.getMailSpoolService();
			String seed = spooler.getSeed();
			password = PasswordUtils.decryptPassword(password, seed);		
		}
	}

	public String getPassword() {
		return password;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getPort() {
		return port;
	}

	public void setMessage_id(String message_id) {
		this.message_id = message_id;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setDebug(boolean d) {
		debug = d;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isMultipart() {
		return multipart;
	}

	public void setMultipart(boolean multipart) {
		this.multipart = multipart;
	}

	/**
	 * Non-strict parse; on an AddressException null is returned instead of an exception, so
	 * callers must check for null.
	 */
	public static InternetAddress[] setInternetAddress(String addr) {
		InternetAddress[] rs = null;
		try {
			rs = InternetAddress.parse(addr, false);
		} catch (AddressException ex) {

		}
		return rs;
	}
	
	/**
	 * Domains are converted to ASCII first (see toIDNEmail), so addresses with non-ASCII domains
	 * can be parsed.
	 */
	public static InternetAddress[] setInternetAddress(String addr, int idnaVersion) {
		InternetAddress[] rs = null;
		try {
			String idnEmail = toIDNEmail(addr, idnaVersion);
			rs = InternetAddress.parse(idnEmail, false);
		} catch (AddressException ex) {

		}
		return rs;
	}
	
	private static String toIDNEmail(String address, int idnaVersion) {
		if (address != null) {
			// If there is no non-ASCII character, no need for IDNA conversion
			if (StringFunc.isAllASCII(address)) return address;
			String[] emailAddresses = address.split(","); //$NON-NLS-1$
			StringBuilder builder = new StringBuilder();
			for (int i=0; i<emailAddresses.length; i++) {
				String email = emailAddresses[i];
				// lastIndexOf finds the final "<", so a display name that itself contains "<"
				// stays part of the personal name.
				int emailStartIndex = email.lastIndexOf("<"); //$NON-NLS-1$
				int emailEndIndex;
				if (emailStartIndex > -1 && (emailEndIndex = email.indexOf(">", emailStartIndex)) > -1) { //$NON-NLS-1$
					String personalName = email.substring(0, emailStartIndex);
					String emailAddress = _toIDNEmail(email.substring(emailStartIndex+1, emailEndIndex), idnaVersion);
					builder.append(personalName).append("<").append(emailAddress).append(">").append(","); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				} else {
					builder.append(_toIDNEmail(email, idnaVersion));
					if (i+1 != emailAddresses.length) builder.append(","); //$NON-NLS-1$
				}
			}
			return builder.toString();
		}
		return null;
	}

	/**
	 * Splits at the first "@"; with no "@", or "@" as the last character, the text is returned
	 * unchanged. idnaVersion 2003 selects java.net.IDN, and any other value selects the UTS #46
	 * processor.
	 */
	private static String _toIDNEmail(String email, int idnaVersion) {
		int idx = email.indexOf("@"); //$NON-NLS-1$
		if (idx == -1 || idx == email.length() - 1) return email;
		String local = email.substring(0, idx);
		String domain = email.substring(idx+1);
		return local + "@" + (idnaVersion==2003? _toIDNA2003(domain): _toIDNA2008(domain)); //$NON-NLS-1$
	}
	
	private static String _toIDNA2003(String email) {		
		return IDN.toASCII(email);
	}
		
	/**
	 * If the UTS #46 conversion reports any error, the domain is returned unconverted rather than
	 * failing.
	 */
	private static String _toIDNA2008(String email) {
		StringBuilder builder = new StringBuilder();
		IDNA.Info info = new IDNA.Info();		
		StringBuilder idnEmail = idn.nameToASCII(email, builder, info);
		if(!info.hasErrors()) 
			return idnEmail.toString();		
		return email;				
	}

	public void setEncrypt(Boolean encrypt) {
		this.encrypt = encrypt;
	}

	public Boolean getEncrypt() {
		return encrypt;
	}

	public void setRecipientCert(String recipientCert) {
		this.recipientCert = recipientCert;
	}
	
	public String getecipientCert() {
		return recipientCert;
	}

	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}
	
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public void setSign(Boolean sign) {
		this.sign = sign;
	}

	public Boolean getSign() {
		return sign;
	}

	public void setKeystoreFile(String keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	public String getKeystoreFile() {
		return keystoreFile;
	}

	public void setKeyalias(String keyalias) {
		this.keyalias = keyalias;
	}

	public String getKeyalias() {
		return keyalias;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	/**
	 * Steps run in a fixed order: defaults, addresses and subject, extra headers, body structure,
	 * saveChanges, signing, then encryption, so the signed message is what gets encrypted. A
	 * custom Message-ID is written last, after the steps that call saveChanges.
	 */
	public Message createMessage(Session session) throws MessagingException {
		if (charset == null && contentType == null) {
			charset = RuntimeServiceImpl.getDefaultMailCharset();
			contentType = "text/plain; charset=" + charset; //$NON-NLS-1$
		}
		// An SMTPMessage is needed because setEnvelopeFrom below is only available on that type.
		MimeMessage message = new SMTPMessage(session);
		message.setFrom(sender);
		if (replyTo != null) {
			message.setReplyTo(replyTo);
		}
		// Sets failTo address
		if (failTo != null) {
			((SMTPMessage) message).setEnvelopeFrom(failTo);
		}
		if (recipient != null) {
			message.setRecipients(Message.RecipientType.TO, recipient);
		}
		if (cc != null) {
			message.setRecipients(Message.RecipientType.CC, cc);
		}
		if (bcc != null) {
			message.setRecipients(Message.RecipientType.BCC, bcc);
		}
		if (subject != null) {
			try {
				// For ISO-2022-JP the subject is pre-encoded by encodeIfJapanese. A failure is
				// only printed, and the message is built without a subject.
				message.setSubject(encodeIfJapanese(subject), charset);
			}
			catch (MessagingException e) {
				e.printStackTrace();
			}
		}

		message.setSentDate(new Date());
		Header contentTransferEncoding = null;
		// Extra headers are copied in insertion order; the last Content-Transfer-Encoding header
		// seen is kept for the single-part case.
		for (int i=0; i < headers.size(); i++) {
			Header header = (Header)headers.get(i);
			message.addHeader(header.getName(), header.getValue());
			if (header.getName().equalsIgnoreCase("Content-Transfer-Encoding")) { //$NON-NLS-1$
				contentTransferEncoding = header;
			}
		}

		MimeMultipart mixed = null;
		List<BodyPart> attachmentParts = new ArrayList<BodyPart>();
		// Example: one text part, one HTML part, one attachment with a Content-ID and one without.
		// The result is mixed[alternative[text, related[html, inline]], file].
		if (bodyparts.size() > 1) {
			MimeMultipart alternative = new MimeMultipart("alternative"); //$NON-NLS-1$
			List<BodyPart> inlineBodyParts = new ArrayList<BodyPart>();
			
			// The mixed wrapper is only built when attachments exist; its first child holds the
			// alternative multipart.
			if (attachments.size() > 0) {
				mixed = new MimeMultipart("mixed"); //$NON-NLS-1$
				MimeBodyPart alternatvePart = new MimeBodyPart();
				alternatvePart.setContent(alternative);
				mixed.addBodyPart(alternatvePart);
			
				for (int i=0; i < attachments.size(); i++) {
					MimeBodyPart mimeBodyPart = (MimeBodyPart)attachments.elementAt(i);
					if (mimeBodyPart.getContentID() != null) {
						inlineBodyParts.add(mimeBodyPart);
					} else {
						attachmentParts.add(mimeBodyPart);
					}
				}
			}
			
			for (int i=0; i<bodyparts.size(); i++) {
				BodyPart bodyPart = (BodyPart)bodyparts.elementAt(i);
				String[] header = bodyPart.getHeader("Content-Type"); //$NON-NLS-1$
				// Inline parts are only attached to parts whose first Content-Type header matches
				// text/html; plain text parts go into alternative unchanged.
				if (inlineBodyParts.size() > 0 && header != null && header.length > 0) {
					ContentType partContentType = new ContentType(header[0]);
					if (partContentType.match("text/html")) { //$NON-NLS-1$
						MimeMultipart related = new MimeMultipart("related"); //$NON-NLS-1$
						related.addBodyPart(bodyPart);
						
						// The HTML part is moved into the related multipart and replaced by a new
						// wrapper part, so alternative receives related in its place.
						bodyPart = new MimeBodyPart();
						
						// Adds inline attachment body parts
						for (BodyPart inlineBodyPart: inlineBodyParts) {
							related.addBodyPart(inlineBodyPart);
						}
						bodyPart.setContent(related);
					}
				}
					
				alternative.addBodyPart(bodyPart);
			}
			// Without attachments the alternative multipart becomes the message content directly,
			// and mixed stays null.
			if (mixed == null) message.setContent(alternative);
			// bodyparts Vector contension more than one MimeBodyParts
			// create alternative MimeMultipart and add all the MimeBodyParts
			// if attahcements exists then add the alternative mp to mixed and
			// add all the
			// attachments
		} else if (bodyparts.size() == 1 && attachments.size() > 0) {
			// With one body part and attachments, the body (wrapped in related if inline parts
			// exist) is the first child of mixed, and ordinary attachments follow.
			mixed = new MimeMultipart("mixed"); //$NON-NLS-1$
			List<BodyPart> inlineBodyParts = new ArrayList<BodyPart>();
			for (int i=0; i < attachments.size(); i++) {
				MimeBodyPart mimeBodyPart = (MimeBodyPart)attachments.elementAt(i);
				if (mimeBodyPart.getContentID() != null) {
					inlineBodyParts.add(mimeBodyPart);
				} else {
					attachmentParts.add(mimeBodyPart);
				}
			}
			
			if (!inlineBodyParts.isEmpty()) {
				MimeMultipart related = new MimeMultipart("related"); //$NON-NLS-1$
				MimeBodyPart relatedPart = new MimeBodyPart();
				related.addBodyPart((BodyPart)bodyparts.elementAt(0));
				// Adds inline attachment body parts
				for (BodyPart inlineBodyPart: inlineBodyParts) {
					related.addBodyPart(inlineBodyPart);
				}
				relatedPart.setContent(related);
				mixed.addBodyPart(relatedPart);
			} else {
				mixed.addBodyPart((BodyPart)bodyparts.elementAt(0));
			}
		} else if (bodyparts.size() == 1) {
			// With exactly one part and no attachments, the message is single-part, taking the
			// part's content and type; contentType is used when the part has no type.
			try {
				BodyPart bodyPart = (BodyPart) bodyparts.elementAt(0); 
				String cType = bodyPart.getContentType();
				if (cType == null || cType.trim().isEmpty()) cType = contentType;
				message.setContent(bodyPart.getContent(), cType); 
				if (contentTransferEncoding != null) {
					// setHeader replaces the earlier addHeader copy, so exactly one
					// Content-Transfer-Encoding value remains.
					message.setHeader("Content-Transfer-Encoding",  //$NON-NLS-1$
					contentTransferEncoding.getValue());
				}
			} catch (Exception e) {
				throw new MessagingException(e.getMessage());
			}
		} else {
			// No body part at all is an error, even when attachments exist.
			throw new MessagingException("missing body for message"); //$NON-NLS-1$
		}
		if (mixed != null) {
			// Ordinary attachments are added after the body part, so the body is always the first
			// child of mixed.
			if (attachmentParts.size() > 0) {
				for (BodyPart bodyPart: attachmentParts) {
					mixed.addBodyPart(bodyPart);
				}
			}
			message.setContent(mixed);
		}
		
		// Headers and content are finalized before signing, so the signature covers the final
		// body.
		message.saveChanges();
		if (sign != null && sign.booleanValue()) {
			message = signMail(message, session);
		} 
			
		if (encrypt != null && encrypt.booleanValue()) {
			// Encryption needs a recipient certificate file path; null or empty throws before any
			// encryption work.
			if (recipientCert == null
					|| (recipientCert != null && recipientCert.length() <= 0)) {
				throw new MailExceptions.RecipientCertificateException();
			}
			message = encryptMail(message, recipientCert, encryptionAlgorithm);
		}
		
		if (message_id!=null) {
			message.setHeader("Message-ID", message_id); //$NON-NLS-1$
		}

		return message;
	}
	// ////////////////Encryption stuff
	private MimeMessage encryptMail(MimeMessage message,
			String recipientCertificate, String algorithm) {

		// Encrypts for the first certificate found only. Application exceptions pass through
		// unchanged, and any other failure becomes a MailEncryptionException.
		try {

			ASN1ObjectIdentifier algo = setupAlgoForEncryption(algorithm);
			X509Certificate[] certs = loadPublicCertificate(recipientCertificate);

			if (certs == null) {
				throw new MailExceptions.UnrecoverablePublicKeyException(RB.getString(this, "PublicKeyError")); //$NON-NLS-1$
			}

			SMIMEEnvelopedGenerator genEnc = new SMIMEEnvelopedGenerator();
			
			genEnc.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
		              certs[0]).setProvider(BC));
			
			OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(algo).setProvider(BC).build();
			
			MimeBodyPart mp = genEnc.generate(message, encryptor);

			// Copying the original keeps its headers; only the content and type are replaced by
			// the enveloped S/MIME part.
			MimeMessage encryptedMessage = new MimeMessage(message);
			encryptedMessage.setContent(mp.getContent(), mp.getContentType());

			encryptedMessage.saveChanges();
			return encryptedMessage;
		}catch (ApplicationException ae){
			throw ae;
		}catch (Exception e) {			
			throw new MailExceptions.MailEncryptionException(e);
		}

	}

	/**
	 * Null or empty selects RC2_CBC. For example, "aes256_cbc" maps to AES256_CBC and "AES" throws
	 * UnsupportedAlgorithmException.
	 */
	private ASN1ObjectIdentifier setupAlgoForEncryption(String algorithm) {
		ASN1ObjectIdentifier algo = null;

		if (algorithm != null && algorithm.length() > 0) {
			if (algorithm.equalsIgnoreCase(DES_EDE3_CBC)) {
				algo = CMSAlgorithm.DES_EDE3_CBC;
			} else if (algorithm.equalsIgnoreCase(RC2_CBC)) {
				algo = CMSAlgorithm.RC2_CBC;
			} else if (algorithm.equalsIgnoreCase(AES128_CBC)) {
				algo = CMSAlgorithm.AES128_CBC;
			} else if (algorithm.equalsIgnoreCase(AES192_CBC)) {
				algo = CMSAlgorithm.AES192_CBC;
			} else if (algorithm.equalsIgnoreCase(AES256_CBC)) {
				algo = CMSAlgorithm.AES256_CBC;
			} else {
				throw new MailExceptions.UnsupportedAlgorithmException(algorithm);
			}

		} else {
			algo = CMSAlgorithm.RC2_CBC;
		}
		return algo;
	}

	/**
	 * First reads the file as a PKCS7 bundle. On any failure the error is logged and the file is
	 * read again as a single X.509 certificate.
	 */
	private X509Certificate[] loadPublicCertificate(String recipientCertificate) throws IOException {

		X509Certificate[] certs = null;
		try {
			PKCS7 p7 = new PKCS7(new FileInputStream(recipientCertificate));
			certs = p7.getCertificates();
		} catch (Exception e) {
			Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.mail");  //$NON-NLS-1$
			logger.error(e.getMessage());
			// Not a PKCS7 file, fall back to a plain X.509 certificate
			certs = loadX509PublicCertificate(recipientCertificate, certs);
		}

		return certs;
	}

	/**
	 * Returns a one-element array holding the parsed certificate; a read or parse failure becomes
	 * an UnrecoverablePublicKeyException.
	 */
	private X509Certificate[] loadX509PublicCertificate(String recipientCertificate, X509Certificate[] certs) throws IOException {

		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(recipientCertificate);
			CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
			if (cert != null) {
				if (certs == null) {
					certs = new X509Certificate[1];
				}
				certs[0] = cert;
			}
		} catch (Exception ex) {
			throw new MailExceptions.UnrecoverablePublicKeyException(ex);
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}

		return certs;
	}

	private MimeMessage signMail(MimeMessage message, Session session) {

		// The keystore path must name an existing file before any password is checked.
		if (keystoreFile == null || keystoreFile.trim().length() == 0 ||!(new File(keystoreFile).exists())) {
			throw new MailExceptions.KeyStoreNotFoundException(keystoreFile);
		}
		// If key password not supplied, same as keystore password
		if (keyPassword == null) {
			// The defaulted key password is written to the field, so it also applies to later
			// calls on this object.
			keyPassword = keystorePassword;
		}
		KeyStore keystore = getKeyStore(keystoreFile, keystorePassword);

		try {
			// With no alias given, the first alias in the keystore is used and stored in the
			// field.
			if (keyalias == null || keyalias.trim().length() == 0) {
				// get first key alias from keystore
				keyalias = getKeyAlias(keystore);
			}

			Certificate[] chain = keystore.getCertificateChain(keyalias);
			if (chain == null || chain.length == 0) {
				throw new MailExceptions.KeyNotFoundException(keyalias);
			}
			
			PrivateKey privateKey;
			try {
				privateKey = (PrivateKey) keystore.getKey(keyalias,
						keyPassword.toCharArray());
			} catch (UnrecoverableKeyException e) {
				throw new MailExceptions.UnrecoverablePrivateKeyException(e);
			}
			ASN1EncodableVector attributes = new ASN1EncodableVector();
			
			X509Certificate certificate = (X509Certificate)chain[0];
			// The issuer and serial of the signing certificate form the encryption-key-preference
			// attribute, which names the key to use for encrypted replies.
			String issuerName = certificate.getIssuerDN().getName();
			
			IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(new X500Name(issuerName), certificate.getSerialNumber());

			attributes.add(new SMIMEEncryptionKeyPreferenceAttribute(issuerAndSerialNumber)); 
			attributes.add(new SMIMECapabilitiesAttribute(capabilities)); 
			
			SMIMESignedGenerator signer = new SMIMESignedGenerator();
			// DSA keys are signed with SHA256withDSA; every other key algorithm gets
			// SHA256withRSA.
			String hashingAlgo = "DSA".equals(privateKey.getAlgorithm()) ? "SHA256withDSA" : "SHA256withRSA"; //$NON-NLS-1$ //$NON-NLS-2$
			SignerInfoGenerator signerInfo = new JcaSimpleSignerInfoGeneratorBuilder()
														.setProvider(BC)
														.setSignedAttributeGenerator(new AttributeTable(attributes))
														.build(hashingAlgo, privateKey, certificate);
			
			signer.addSignerInfoGenerator(signerInfo);
			List<Certificate> certList = new ArrayList<Certificate>();
			// Only the signing certificate is embedded, not the rest of its chain.
			certList.add(chain[0]);
			signer.addCertificates(new JcaCertStore(certList));
			MimeMultipart signedMsgMultiPart = signer.generate(message);
			MimeMessage signedMessage = new MimeMessage(session);

			// Copying the headers from the original message
			Enumeration headers = message.getAllHeaderLines();

			// The original header lines are copied one by one onto the new message, which then
			// gets the signed multipart as its content.
			while (headers.hasMoreElements()) {
				// Add all of the headers from your original MimeMessage
				signedMessage.addHeaderLine((String) headers.nextElement());
			}
		
			signedMessage.setContent(signedMsgMultiPart);
			signedMessage.saveChanges();
			return signedMessage;

		}catch (ApplicationException ae){
			throw ae;    
		}catch (Exception e) {			
			throw new MailExceptions.MailSignException(e);
		}

	}

	/**
	 * Returns the first alias in enumeration order, or null for an empty keystore.
	 */
	private String getKeyAlias(KeyStore keystore) throws KeyStoreException {
		Enumeration aliases = keystore.aliases();

		if (aliases.hasMoreElements()) {
			return (String) aliases.nextElement();
		}
		return null;
	}

	/**
	 * Tries JKS first and PKCS12 second. ApplicationExceptions are rethrown as they are, and a
	 * PKCS12 failure of any other kind becomes an InvalidKeystoreException.
	 */
	private KeyStore getKeyStore(String keystoreFile, String keystorePassword) {
		try {
			return getKeyStore(keystoreFile, keystorePassword, JKS_TYPE);
		}catch (ApplicationException e) {			
			throw e;
		}catch (Exception e) {			
			try {
				return getKeyStore(keystoreFile, keystorePassword, PKCS12_TYPE);
			}catch (ApplicationException e1) {			
				throw e1;
			}catch (Throwable t) {
				throw new MailExceptions.InvalidKeystoreException(t);
			}
		}
	}

	private KeyStore getKeyStore(String keystoreFile, String keystorePassword,
			String storeType) throws Exception {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(keystoreFile);
			// Reference comparison works here only because the shown callers pass the PKCS12_TYPE
			// constant itself; PKCS12 is loaded through the BC provider.
			KeyStore keystore = (storeType == PKCS12_TYPE ? KeyStore.getInstance(
					storeType, BC) : KeyStore.getInstance(storeType));
			keystore.load(fis, keystorePassword.toCharArray());
			return keystore;
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

	}

	/**
	 * Returns the input unchanged unless charset is ISO-2022-JP. In that case it is B-encoded, or
	 * left as is if the encoding is unsupported.
	 */
	private String encodeIfJapanese(String input) {
		if (!("ISO-2022-JP".equalsIgnoreCase(charset)))
			return input;

		try {
				String encodedString = MimeUtility.encodeText(input, charset, "B");  //$NON-NLS-1$
				return encodedString;

		} catch (UnsupportedEncodingException e) {
			return input;
		}
	}

	protected void finalize() throws Throwable {
		try {
			// Runs clear when the object is garbage collected, then the superclass finalizer even
			// if clear throws.
			clear();
		}
		finally {
			super.finalize();
		}
	}

	public void clear() {
		mimetype = "text/plain"; //$NON-NLS-1$
		charset = null;
		contentType = null;
		sender = null;
		replyTo = null;
		recipient = null;
		cc = null;
		bcc = null;
		subject = null;
		username = null;
		password = null;
		bodyparts.clear();
		attachments.clear();
		headers.clear();
		spoolEnable = null;
		useSSL = null;
		useTLS = null;
		wrapText = -1;
		debug = false;
		multipart = false;
	}

	/**
	 * With type "text/html", cs null and charset "UTF-8", the part gets "text/html;
	 * charset=UTF-8". A charset already inside type overrides cs. A wrap of -1 falls back to
	 * wrapText.
	 */
	public void addPart(String text, String type, String cs, int wrap)
			throws MessagingException, UnsupportedEncodingException {
		if (cs == null) {
			cs = charset;
		}
		if (type == null) {
			type = mimetype;
		}
		ContentType ct;
		try {			
			ct = new ContentType(type);
			String csParam = ct.getParameter("charset"); //$NON-NLS-1$
			if (csParam == null && cs != null) {
				ct.setParameter("charset", cs); //$NON-NLS-1$
			}
			if (csParam != null) {
				cs = csParam;
			}
		}
		catch (ParseException e) {			
			// default to text/plain			
			ct = new ContentType("text/plain"); //$NON-NLS-1$
		}
		if (wrap == -1) {
			wrap = wrapText;
		}

		MimeBodyPart mbp = new MimeBodyPart();

		if (wrap != -1) {
			text = StringFunc.Wrap(text, wrap, false);
		}
		mbp.setDataHandler(new DataHandler(new StringDataSource(text, ct
				.toString(), cs)));
		mbp.setHeader("Content-Type", ct.toString()); //$NON-NLS-1$
		
		bodyparts.add(mbp);
		// Adding a second part marks the mail as multipart; clear resets the flag.
		if (bodyparts.size() > 1) {
			setMultipart(true);
		}
	}

	public String getBody() throws MessagingException, IOException {
		String sb = null;
		// Vector.get on an empty list throws, so at least one part must exist. Non-text parts or
		// other content types yield null.
		BodyPart bp = (BodyPart) bodyparts.get(0);
		if (bp != null && bp.isMimeType("text/*")) { //$NON-NLS-1$
			Object content = bp.getContent();
			if (content instanceof String) {
				sb = (String)content;
			} else if (content instanceof StringInputStream) {
				StringInputStream sin = (StringInputStream)content;
				sb = sin.toString();
			}
		}
		return sb;
	}

	public String[] getBodyParts() throws MessagingException, IOException {
		int num = bodyparts.size();
		if (num == 0) {
			return null;
		}
		String[] parts = new String[num];
		// Array slots stay null for non-text parts or content that is neither a String nor a
		// StringInputStream.
		for (int i = 0; i < num; i++) {
			BodyPart bp = (BodyPart) bodyparts.get(i);
			if (bp != null && bp.isMimeType("text/*")) { //$NON-NLS-1$
				Object content = bp.getContent();
				if (content instanceof String) {
					parts[i] = (String) content;
				} else if (content instanceof StringInputStream) {
					StringInputStream sin = (StringInputStream) content;
					parts[i] = sin.toString();
				}
			}
		}
		return parts;
	}

	public String[] getBodyTypes() throws MessagingException {
		int num = bodyparts.size();
		if (num == 0) {
			return null;
		}
		String[] types = new String[num];
		for (int i = 0; i < num; i++) {
			BodyPart bp = (BodyPart) bodyparts.get(i);
			// Non-text parts leave null in their slot, keeping indexes aligned with getBodyParts.
			if (bp != null && bp.isMimeType("text/*")) { //$NON-NLS-1$
				Object ct = bp.getContentType();
				types[i] = (String)ct;
			}
		}
		return types;
	}

	public int getBodyPartsSize() {
		return bodyparts.size();
	}

	public void setAttachment(File file, Boolean remove) throws MessagingException {
		// remove says whether the file may be deleted after sending; null is stored as keep.
		setAttachment(file, null, null, null, remove, null);
	}
	
	public void setAttachment(File file, String type, String disposition, String id, Boolean remove, String filename)
			throws MessagingException {
		// The absolute path is registered before the part is built, so the removal decision is
		// tracked even if building fails later.
		addRemoveAttachment(file.getAbsolutePath(), remove);
		MimeBodyPart mbp = new MimeBodyPart();
		mbp.setDataHandler(new DataHandler(new VFileDataSource(file)));
		// To store Non-ASCII string for attachment file name
		if (filename == null || filename.trim().isEmpty()) {
			// When no file name is given, the file's own name is used, shortened for S3 objects by
			// getFileName.
			filename = getFileName(file);
		}
		RFC2231Util.setFileName(mbp, filename, disposition, charset);
		
		setAttachment(mbp, type, id);
	}

	private String getFileName(File file) {
		String fileName = file.getName();
		// For S3 file objects only the text after the last "/" is kept; for example
		// "bucket/dir/a.pdf" becomes "a.pdf". A trailing "/" keeps the whole name.
		if (file instanceof VFile) {
			VFile vfile = (VFile) file;
			FileObject fileObject = vfile.getFileObject();
			StoreService storeService = 
				(StoreService)ServiceFactory.getStoreService(false);
			if (storeService != null && 
				storeService.isInstanceOfS3FileObject(fileObject)) {
				int index = fileName.lastIndexOf("/"); //$NON-NLS-1$
				if (index > -1 && index < fileName.length() - 1) {
					return fileName.substring(index+1);
				}
			}
		}
		return fileName;
	}

	public void setAttachment(final byte[] binAttach, final String fileName, final String type,
			final String disposition, final String id, Boolean remove, final PageContext pageContext)
			throws MessagingException {
		
		// The bytes are written to a new temp file inside a privileged block. IO and messaging
		// errors come back as a message string and are rethrown as MessagingException outside it.
		String msg = (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				String msg = null;
				String tempFileStr = Utils.getTempFile(pageContext, "cf");
				File tempFile = new File(tempFileStr);
				try {
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(tempFile));
					bos.write(binAttach);
					bos.close();
					MimeBodyPart mbp = new MimeBodyPart();
					mbp.setDataHandler(new DataHandler(new FileDataSource(tempFile)));
					RFC2231Util.setFileName(mbp, fileName, disposition, charset);
					// The temp path is registered with a null flag, so it counts as removable
					// after sending.
					addRemoveAttachment(tempFileStr);
					setAttachment(mbp, type, id);
				} catch (IOException e) {
					msg = e.getLocalizedMessage();
				} catch (MessagingException e) {
					msg = e.getLocalizedMessage();
				}
				return msg;
			}
		});
		
		if (msg != null) {
			throw new MessagingException(msg);
		}
	}
	
	private void setAttachment(MimeBodyPart mbp, String type,
			String id) throws MessagingException {
		
		// A type or Content-ID given here replaces the header set earlier; a Content-ID makes
		// createMessage treat the part as inline.
		if (type != null) {
			mbp.setHeader("Content-Type", type);  //$NON-NLS-1$ 
		}
		if (id != null) {
			mbp.setHeader("Content-ID", id);  //$NON-NLS-1$ 
		}
		attachments.addElement(mbp);
	}

	public void setAttachment(URL url) throws MessagingException {
		setAttachment(url, null, null, null, null);
	}
	
	public void setAttachment(URL url, String type, String disposition,
			String id, String filename) throws MessagingException {
		MimeBodyPart mbp = new MimeBodyPart();
		mbp.setDataHandler(new DataHandler(new URLDataSource(url)));
		
		if (filename == null || filename.trim().isEmpty()) {
			String urlstr = url.toString();
			filename = urlstr.substring(urlstr.lastIndexOf("/") + 1);
			if (filename.length() == 0) {
				filename = "url.txt"; //$NON-NLS-1$
			}
		}
		mbp.setFileName(filename);
		
		if (type != null) {
			mbp.setHeader("Content-Type", type); //$NON-NLS-1$
		}		
		if (disposition != null) {
			mbp.setDisposition(disposition);
		}		
		if (id != null) {
			mbp.setHeader("Content-ID", id);  //$NON-NLS-1$ 
		}
		
		attachments.addElement(mbp);
	}

	public Map getAttachements() throws MessagingException {
		HashMap map = null;

		// Keys are the URL string or absolute file path; parts with other data source types are
		// skipped. A duplicate key keeps the later part, and no attachments gives null.
		if (attachments.size() > 0) {
			map = new HashMap();
			for (int i=0; i<attachments.size(); i++) {
				MimeBodyPart mimeBodyPart = (MimeBodyPart)attachments.elementAt(i);
				String filename = null;
				DataHandler dh = mimeBodyPart.getDataHandler();
				DataSource ds = dh.getDataSource();
				if (ds instanceof URLDataSource) {
					filename = ((URLDataSource)ds).getURL().toString();
				} else if (ds instanceof FileDataSource) {
					filename = ((FileDataSource)ds).getFile().getAbsolutePath();
				}
				if (filename != null) {
					map.put(filename, mimeBodyPart);
				}
			}
		}
		return (map);
	}

	public void setHeader(String name, String value) throws MessagingException, UnsupportedEncodingException {
		// Reply-To is parsed into addresses (null on a parse error). Content-Type replaces
		// contentType without touching charset. X-Mailer replaces any earlier X-Mailer, and other
		// names are appended, so duplicates are kept.
		if (name.equalsIgnoreCase("reply-to")) {  //$NON-NLS-1$
			setReplyTo(setInternetAddress(value));
		} else if (name.equalsIgnoreCase("content-type")) {  //$NON-NLS-1$
			contentType = MimeUtility.encodeText(value);
		} else {
			if (name.equalsIgnoreCase("X-Mailer")) headers.removeIf(o -> ((Header) o).getName().equalsIgnoreCase(name)); //$NON-NLS-1$
			Header h = new Header(name, MimeUtility.encodeText(value));
			headers.add(h);
		}
	}

	public Header[] getHeaders() throws MessagingException {
		Header[] ret = new Header[headers.size()];
		headers.toArray(ret);
		return ret;
	}

	/**
	 * Personal names are re-encoded with the current charset on the caller's own address objects.
	 * An unsupported charset leaves an address as it was.
	 */
	private InternetAddress[] encodePersonalInfo(InternetAddress[] addresses) {
		if (addresses == null) 
			return null;
		for (int i=0; i<addresses.length;i++) {
			try {
				addresses[i].setPersonal(addresses[i].getPersonal(), charset);
			} catch (UnsupportedEncodingException e) {
				// Preserve the original setting if unsupported encoding is used
			}
		} 
		
		return addresses;
	}
	
	
	private InternetAddress encodePersonalInfo(InternetAddress address) {
		if (address == null)
			return null;	

		try {
			address.setPersonal(address.getPersonal(), charset);
		} catch (UnsupportedEncodingException e) {
			// Preserve the original setting if unsupported encoding is used
		}
	
	
		return address;
	}

}
