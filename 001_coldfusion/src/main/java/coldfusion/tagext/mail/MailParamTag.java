/*
 * Handles one mail parameter tag nested in a MailTag and pushes its data into the MailImpl that
 * the enclosing tag owns. The setters store attributes first, removing CR and LF from value, type,
 * content ID and disposition. The file attribute is only resolved in doStartTag, through
 * setFileHelper and resolveUrl, into a URL or a File. doStartTag then takes one branch in a fixed
 * order: binary content, then URL, then local file, and otherwise an address or header chosen by
 * name. setAncestor must run before doStartTag, and release resets every field so the instance can
 * be reused.
 */
package coldfusion.tagext.mail;

import coldfusion.mail.MailImpl;
import coldfusion.mail.core.MailAttachmentException;
import coldfusion.mail.core.MailHeaderException;
import coldfusion.mail.core.UnsupportedMimeAttachException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.ResourceNotFoundException;
import coldfusion.util.URLDecoder;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.net.URL;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Implementation of MAILPARAM tag processing.  Associates
 * parameters with th mail message
 */
public final class MailParamTag extends ChildTag {

    /**
     * When no attachment source resolves, this selects which address, subject, content type or
     * header doStartTag sets; "mimeattach" makes value a file path instead.
     */
    private String name;
    private String value;
    /**
     * url_obj, bin_obj and file_obj are alternative attachment sources, and doStartTag uses only
     * the first one that is non-null, in the order bin_obj, url_obj, file_obj.
     */
    private URL url_obj;
    private byte[] bin_obj;
    private File file_obj;
    private String file_type;
    private MailImpl impl;
    /**
     * The enclosing MailTag, set by setAncestor; it supplies the MailImpl, the charset for content
     * and the default remove flag.
     */
    private MailTag t;


    /**
     * Raw file attribute, kept unresolved until doStartTag; it is also the attachment name for
     * binary content when fileName is null or empty.
     */
    private String userEnterSetFileName;
    /**
     * Always held wrapped in angle brackets, as setContentID guarantees.
     */
    private String ContentID;
    private String ContentDispo;

    public MailParamTag() {
        super(MailTag.class);
    }

    /**
     * Name of the Parameter
     *
     * @param name name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return name of parameter
     */
    public String getName() {
        return name;
    }

    /**
     * Set the value of the mail parameter
     *
     * @param v mail parameter value to set
     */
    public void setValue(String v) {
        // Line breaks are removed because the value may end up as a mail header value.
        value = Utils.stripCRLF(v);
    }

    /**
     * @return the value of the mail parameter
     */
    public String getValue() {
        return value;
    }

    /**
     * Assign the value for setFile attribute
     *
     * @param url url to set
     */
    public void setFile(String url) {
        // Only stored here, so that resolution in doStartTag sees the final decode setting
        // whatever order the attributes are set in.
        userEnterSetFileName = url;
    }

    /**
     * Tries in turn a URL, a VFS file, the servlet real path and finally a runtime mapping;
     * whatever File remains is left for doStartTag to test with isFile.
     */
    private void setFileHelper(String url) {
        String charset = null;
        String url_save = url;

        // Decoding uses the response charset when one is set, and any decoding failure restores
        // the undecoded string.
        if (decode == true) {
            try {
                charset = ((javax.servlet.ServletResponse) (pageContext
                        .getResponse())).getCharacterEncoding();
                if (charset != null) {
                    url = URLDecoder.decode(url, charset);
                } else {
                    url = URLDecoder.decode(url);
                }
            } catch (java.lang.Exception e) {
                url = url_save;
            }
        }

        url_obj = resolveUrl(url);
        if (url != null) {
            if (url_obj == null) {
                // File lookups go back to the undecoded string, so decoding only affects URL
                // resolution.
                url = url_save;
                file_obj = VFSFileFactory.getFileObject(url);
                if (!file_obj.isFile()) {
                    try {
                        // If getRealPath yields nothing usable, the File constructor throws and
                        // the path is reported as not found.
                        file_obj = new File(pageContext.getServletContext().getRealPath(url));

                    } catch (Exception ex) {
                        throw new ResourceNotFoundException(url);
                    }
                    if (!file_obj.isFile()) {
                        // FILE NOT FOUND => URL MAY BE VIRTUAL

                        Map mappings = ServiceFactory.getRuntimeService()
                                .getMappings();

                        // Example: "images\logo.png" becomes "images/logo.png", index is 6 and
                        // firstChar is 'i', giving curVirtPath "/images" and subPath "/logo.png";
                        // "/images/logo.png" gives the same pair with index 7.
                        String _url = url.replace('\\', '/');
                        int index = _url.indexOf('/', 1);
                        char firstChar = _url.charAt(0);

                        String curVirtPath = null;
                        String subPath = null;

                        // A single-segment path such as "/logo.png" has no second slash, so no
                        // mapping lookup happens and file_obj keeps the real-path File.
                        if (index > 0) {
                            if (firstChar != '/') {
                                curVirtPath = "/" + _url.substring(0, index);
                            } else {
                                curVirtPath = _url.substring(0, index);
                            }
                            subPath = _url.substring(index);
                        }

                        if (curVirtPath != null && subPath != null) {
                            String curPhysPath = (String) mappings
                                    .get(curVirtPath);

                            // Without a mapping for the first segment, file_obj keeps the last
                            // candidate, which doStartTag rejects if it is not a file.
                            if (curPhysPath != null) {
                                file_obj = VFSFileFactory
                                        .getFileObject(curPhysPath + subPath);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @return value of "file" attribute
     */
    public String getFile() {
        return userEnterSetFileName;
    }

    /**
     * Set the attachment content
     *
     * @param binObj binary content
     */
    public void setContent(Object binObj) {
        // The charset comes from the enclosing tag only if setAncestor already ran; otherwise the
        // cast gets a null charset.
        String charset = (t != null) ? t.getCharset() : null;
        bin_obj = Cast._Binary(binObj, charset);
        if (bin_obj == null) {
            // A null result means the value could not be converted to binary content.
            throw new UnsupportedMimeAttachException("content");
        }
    }

    /**
     * Whether to remove the attachment after processing
     *
     * @param remove boolean to remove attachments
     */
    public void setRemove(boolean remove) {
        // Stored boxed, so null means the attribute was not given and the file branch falls back
        // to the MailTag setting.
        removeAttachment = remove;
    }

    /**
     * Value of the MIME type
     *
     * @param t type
     */
    public void setType(String t) {
        file_type = Utils.stripCRLF(t);
    }

    /**
     * Set CID for inline attachments
     *
     * @param id cid to set
     */
    public void setContentID(String id) {
        // Example: "logo" becomes "<logo>", while "<logo>" is kept as is; CR and LF are stripped
        // in both cases.
        if (id.startsWith("<") && id.endsWith(">")) {
            ContentID = Utils.stripCRLF(id);
        } else {
            ContentID = "<" + Utils.stripCRLF(id) + ">";
        }
    }

    /**
     * Setting the disposition for the attachment
     *
     * @param s mail disposition attachment to set
     */
    public void setDisposition(String s) {
        ContentDispo = Utils.stripCRLF(s);
    }

    /**
     * @return filename of the attachments
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets filename of the attachment
     *
     * @param fileName filename to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Whther to decode the file name set
     *
     * @param decode boolean for decode
     */
    public void setDecode(boolean decode) {
        this.decode = decode;
    }

    /**
     * Relative paths resolve against the servlet path of the current request, and the include
     * attribute takes precedence so an included page resolves against its own path.
     */
    protected URL resolveUrl(String url) {

        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();

        String path = (String) req
                .getAttribute("javax.servlet.include.servlet_path");
        if (path == null) {
            path = req.getServletPath();
        }

        return resolveUrl(path, url);
    }

    /**
     * Returns null on any failure, and setFileHelper treats null as a signal to try the
     * filesystem.
     */
    private URL resolveUrl(String refpath, String url) {

        URL u = null;

        // ABSOLUTE OR JNDI REFERENCE PASSED
        if (url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("ftp://")) {
            try {
                u = new URL(url);
            } catch (Exception ex) {
                return null;
            }
        } else if (url.startsWith("java:comp/env/url")) {

            try {
                InitialContext ctx = new InitialContext();
                // Both a failed lookup and a bound object that is not a URL end here with null.
                u = (URL) ctx.lookup(url);
            } catch (Exception ex) {
                return null;
            }
        }

        // RELATIVE
        else {
            // RELATIVE PATH
            if (!url.startsWith("/")) {
                // RELATIVE PATH CONNECTOR
                int last = refpath.lastIndexOf("/");
                if (last != -1) {
                    // Example: refpath "/mail/send.cfm" with url "att/a.txt" gives
                    // "/mail/att/a.txt".
                    url = refpath.substring(0, last) + "/" + url;
                }
            }

            try {
                // getResource returns null when no resource exists at that path, which again leads
                // to the file fallbacks.
                u = pageContext.getServletContext().getResource(url);
            } catch (Exception ex) {
                return null;
            }
        }

        return u;
    }

    private Boolean removeAttachment = null;
    private String fileName;
    /**
     * Decoding is on by default, and release restores true.
     */
    private boolean decode = true;

    /**
     * Clears every attribute and resolved object, then calls the superclass release and onTagEnd.
     */
    public void release() {
        name = null;
        value = null;
        url_obj = null;
        bin_obj = null;
        file_obj = null;
        file_type = null;
        impl = null;
        t = null;
        ContentID = null;
        ContentDispo = null;
        userEnterSetFileName = null;
        removeAttachment = null;
        fileName = null;
        decode = true;
        super.release();
        onTagEnd();
    }

    protected void setAncestor(Tag t) {
        this.t = (MailTag) t;
    }

    public int doStartTag() throws JspException {
        onTagStart();

        // When content is given, it takes precedence and the file attribute is never resolved.
        if ((bin_obj == null) && userEnterSetFileName != null) {
            setFileHelper(userEnterSetFileName);
        }
        // Needs t from setAncestor; the MailImpl is shared with the enclosing tag and sibling
        // tags.
        impl = t.getMailImpl();

        // CHECK IF ANY OF THE ATTRIBUTES HAVE BEEN SUPPLIED
        if ((name == null || (name.equalsIgnoreCase("mimeattach")
                && userEnterSetFileName != null))
                && bin_obj == null && url_obj == null
                && (file_obj == null || !file_obj.isFile())) {
            // Throws when nothing resolved and either name is missing or name is mimeattach with a
            // file attribute given; name="X-Priority" with no file passes on to the header branch.
            throw new ResourceNotFoundException(userEnterSetFileName);
        }

        if (bin_obj != null) {

            // Binary content needs a name, from fileName or from the file attribute.
            if (userEnterSetFileName == null && fileName == null) {
                throw new MailFileAttachException();
            }

            try {
                // fileName is used unless it is null or empty, in which case the file attribute
                // text names the attachment.
                impl.setAttachment(bin_obj,
                        (fileName != null && !fileName.isEmpty()) ? fileName
                                : userEnterSetFileName, file_type,
                        ContentDispo, ContentID, Boolean.TRUE, pageContext);
            } catch (Exception ex) {
                throw new MailAttachmentException(ex);
            }

        } else {
            if (url_obj != null) {
                try {
                    impl.setAttachment(url_obj, file_type, ContentDispo,
                            ContentID, fileName);
                } catch (Exception ex) {
                    throw new MailAttachmentException(ex);
                }
            } else {
                if (file_obj != null) {
                    try {
                        // The tag's own remove flag overrides the MailTag default only when it was
                        // set.
                        Boolean remove = removeAttachment == null
                                ? t.getRemoveAttachment()
                                : removeAttachment;
                        impl.setAttachment(file_obj, file_type, ContentDispo,
                                ContentID, remove, fileName);
                    } catch (Exception ex) {
                        throw new MailAttachmentException(ex);
                    }
                } else {
                    // Every address or header branch needs a non-empty name and a non-null value.
                    if (name == null || name.length() == 0 || value == null) {
                        throw new InvalidTagAttributeException("CFMAILPARAM",
                                "name", name);

                    }

                    if (name.equalsIgnoreCase("from")) {
                        InternetAddress[] fromAddress = MailImpl
                                .setInternetAddress(value);

                        // Only the first parsed address becomes the sender, and a blank value
                        // leaves the sender unchanged.
                        if (fromAddress != null && value.trim().length() > 0) {
                            impl.setSender(fromAddress[0]);

                        }
                    } else if (name.equalsIgnoreCase("to")) {

                        impl.setRecipient(MailImpl.setInternetAddress(value));
                    } else if (name.equalsIgnoreCase("cc")) {
                        impl.setCc(MailImpl.setInternetAddress(value));
                    } else if (name.equalsIgnoreCase("bcc")) {
                        impl.setBcc(MailImpl.setInternetAddress(value));
                    } else if (name.equalsIgnoreCase("subject")) {
                        impl.setSubject(value);
                    } else if (name.equalsIgnoreCase("type")
                            || name.equalsIgnoreCase("content-type")) {
                        impl.setContentType(value, null);
                    } else if (name.equalsIgnoreCase("mimeattach")) {
                        // Treats value as a path: first as a VFS file, then as a web path through
                        // getRealPath. The tag's own remove flag is passed as is, possibly null,
                        // without the MailTag fallback.
                        File file = VFSFileFactory.getFileObject(value);

                        if (file.isFile()) {
                            try {
                                impl.setAttachment(file, file_type,
                                        ContentDispo, ContentID,
                                        removeAttachment, fileName);

                            } catch (Exception ex) {
                                throw new MailAttachmentException(ex);
                            }
                        } else {
                            // FILE NOT FOUND => URL MAY BE VIRTUAL
                            try {
                                impl.setAttachment(
                                        new File(pageContext
                                                .getServletContext()
                                                .getRealPath(value)),
                                        file_type, ContentDispo, ContentID,
                                        removeAttachment, fileName);

                            } catch (Exception ex) {
                                throw new MailAttachmentException(ex);
                            }

                        }
                    } else if (name.equalsIgnoreCase("mailerid")) {
                        try {
                            // The name "mailerid" maps onto the X-Mailer header.
                            impl.setHeader("X-Mailer", value);
                        } catch (Exception ex) {
                            throw new MailHeaderException(ex);
                        }
                    } else if (name.equalsIgnoreCase("Message-ID")) {
                        try {
                            impl.setMessage_id(value);
                        } catch (Exception ex) {
                            throw new MailHeaderException(ex);
                        }
                    } else {
                        // CATCH ALL FOR OTHER HEADERS NOT NORMALLY ADDED BY
                        // THE MAILER
                        // SUCH AS X-PROORITY

                        try {
                            // Any other name is set as a header exactly as written, with its value
                            // already stripped of CR and LF.
                            impl.setHeader(name, value);
                        } catch (Exception ex) {
                            throw new MailHeaderException(ex);
                        }
                    }
                }

            }
        }
        // Tag content is never evaluated, because all data arrives through attributes.
        return SKIP_BODY;
    }

    /**
     * Signaled when attachment content is supplied without a file name
     *
     */
    public class MailFileAttachException extends ApplicationException {
    }
}
