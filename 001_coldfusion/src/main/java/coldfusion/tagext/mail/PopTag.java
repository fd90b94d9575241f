/*
 * Implements the cfpop tag: reads tag attributes and filter settings, then performs one POP3
 * action through a PopImpl. The JSP container calls the setters, then doStartTag. doStartTag
 * builds the HostImpl/PopImpl pair in validate() and normalizes the delimiter. The mail work in
 * handleRequest runs either at once or, when the tag has an end tag, from doEndTag. addFilter,
 * called for nested filter settings, fills filterInfo, and handleRequest turns it into a
 * SearchTerm. release resets the attribute fields so a pooled instance starts clean for the next
 * use.
 */
package coldfusion.tagext.mail;

import coldfusion.mail.HostImpl;
import coldfusion.mail.PopImpl;
import coldfusion.mail.core.MailAuthenticationFailedException;
import coldfusion.mail.core.MailExceptions;
import coldfusion.mail.core.MailSessionException;
import coldfusion.monitor.beans.TagAttribute;
import coldfusion.runtime.RequestMonitor;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.net.MailFilterInfo;
import coldfusion.tagext.net.MailFilterable;
import coldfusion.util.Utils;

import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.AuthenticationFailedException;
import javax.mail.search.SearchTerm;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * This class represents the CFPOP tag.
 */

public class PopTag extends MsgTag implements MailFilterable {

    private static final String CFPOP = "cfpop";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by all instances and returned by getPermission for the tag's permission check.
	 */
	private static final GenericTagPermission tagPermission = new GenericTagPermission(CFPOP);

    protected static final int DEF_START = 1;

    /**
     * -1 is a sentinel for "not set". handleRequest only calls setMaxRows when the value differs
     * from it, and the same applies to DEF_START for setStartMsg.
     */
    protected static final int DEF_MAXROWS = -1;

    protected static final int DEF_TIMEOUT = 60000;

    protected static final int DEF_PORT = 110;
    
    private static final int DEF_PORT_SSL = 995;
    
    protected PopImpl impl;

    protected HostImpl himpl;

    /**
     * Compared case-insensitively in handleRequest. GetAll, GetHeaderOnly, markread and delete
     * each have a branch.
     */
    protected String action = "GetHeaderOnly";

    protected String msgnums;
    
    protected String msgids;
    
    /**
     * Only meaningful together with a UID list. doStartTag rejects a delimiter given without UID
     * and replaces a null or blank delimiter with a comma.
     */
    protected String delimiter = null;

    protected int startrow = DEF_START;

    protected int maxrows = DEF_MAXROWS;

    protected String server;

    /**
     * -1 means no port was given. validate() replaces it with the secure or plain default before
     * the host is configured.
     */
    protected int port = -1;

    protected String username;

    protected String password;

    protected String attachpath;

    protected int timeout = DEF_TIMEOUT;

    protected boolean generateuniquefilenames = false;
    
    protected boolean debug = false;

    private long startTime = 0;

    protected boolean useSSL = false;
    
    private String accept = null;
    
    /**
     * Package-private and filled by addFilter. handleRequest reads it only through createFilters,
     * and release replaces it with a fresh instance.
     */
    MailFilterInfo filterInfo = new MailFilterInfo();

    protected Permission getPermission() {
		return tagPermission;
	}
    
    /**
     * Must run before handleRequest, which uses impl without a null check. Example: secure=true
     * with no port gives protocol pop3s on port 995, while secure=false gives pop3 on port 110. An
     * explicit port is kept in both cases.
     */
    protected void validate() throws JspException {
        if( port == -1 ){
            if( this.useSSL ){
                port = DEF_PORT_SSL;  
            }
            else{
                port = DEF_PORT;
            }
        }
        
        
        if( this.useSSL ){
            himpl = new HostImpl( "pop3s");
        }
        else{
            himpl = new HostImpl( "pop3");
        }
        
        himpl.setHost(server);
        himpl.setPort(port);
        himpl.setTimeout(timeout);
        himpl.setUseSSL( this.useSSL);
        
        // A new PopImpl is built on every call. It receives the host wrapper and all credential,
        // attachment and debug settings copied from this tag's fields.
        impl = new PopImpl();
        impl.setMailSource(himpl);
        impl.setUsername(username);
        impl.setPassword(password);
        impl.setPath(attachpath);
        impl.setUniqueFilenames(generateuniquefilenames);
        impl.setDebug(debug);
        impl.setUseSSL( this.useSSL );
        impl.setAccept(this.accept);
    }

    public void setAccept(String acceptValue){ accept = acceptValue; }
    
    public boolean isUseSSL() {
        return useSSL;
    }

    public void setSecure(final boolean useSSL) {
        this.useSSL = useSSL;
    }

    public void setServer(String serverName) {
        this.server = serverName;
    }

    public String getServer() {
        return this.server;
    }

    public void setPort(int portNumber) {
        this.port = portNumber;
    }

    public int getPort() {
        return this.port;
    }

    public void setAction(String actionName) {
        this.action = actionName;
    }

    public String getAction() {

        return this.action;
    }

    public void setUsername(String userName) {
        this.username = userName;
    }

    public String getUsername() {

        return this.username;
    }

    public void setPassword(String passwordValue) {
        this.password = passwordValue;
    }

    protected String getPassword() {

        return this.password;
    }

    /**
     * The tag's name attribute is stored as the tag id. handleRequest uses that id as the page
     * attribute key for the result table.
     */
    public void setName(String name) {
        setId(name);
    }

    public String getName() {
        return getId();
    }

    public void setMessagenumber(String numbers) {
        this.msgnums = numbers;
    }

    public String getMessagenumber() {

        return this.msgnums;
    }
    
    public void setUID(String uids) {
        this.msgids = uids;
    }

    public String getUID() {

        return this.msgids;
    }
    
    public void setDelimiter(String delimiter){
        this.delimiter = delimiter;
    }
    
    public String getDelimiter(){
        return this.delimiter;
    }

    
    /**
     * The path is resolved right away against pageContext, so the value stored and later passed to
     * PopImpl is the full path, not the raw attribute.
     */
    public void setAttachmentpath(String path) {
        this.attachpath = Utils.getFileFullPath(path, pageContext);
    }

    public String getAttachmentpath() {

        return this.attachpath;
    }

    public void setTimeout(int timeoutValue) {
        this.timeout = timeoutValue;
    }

    public int getTimeout() {

        return this.timeout;
    }

    public void setMaxrows(int maxRowCount) {
        this.maxrows = maxRowCount;
    }

    public int getMaxrows() {

        return this.maxrows;
    }

    public void setStartrow(int startRowNumber) {
        this.startrow = startRowNumber;
    }

    public int getStartrow() {

        return this.startrow;
    }

    public void setGenerateuniquefilenames(boolean uniqueFilenames) {
        this.generateuniquefilenames = uniqueFilenames;
    }

    public boolean isGenerateuniquefilenames() {
        return this.generateuniquefilenames;
    }
    
    public void setDebug(boolean debugEnabled){
        this.debug = debugEnabled;
    }
    
    public boolean isDebug(){
        return this.debug;
    }

    /**
     * Measured from the startTime recorded in doStartTag.
     */
    public long getElapsedTime() {
        return (System.currentTimeMillis() - startTime);
    }

    /**
     * Clears the PopImpl before dropping references and restores every field below to its declared
     * default. A new MailFilterInfo is created so that filters from the previous use are not
     * carried over.
     */
    public void release() {
        if (impl != null)
            impl.clear();
        action = "GetHeaderOnly";
        this.accept = null;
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
        timeout = DEF_TIMEOUT;
        generateuniquefilenames = false;
        startTime = 0;
        filterInfo = new MailFilterInfo();
        super.release();
    }

    public int doStartTag() throws JspException {

        // Registers content handlers for HTML, XML, plain text and multipart MIME types on the
        // JavaBeans Activation Framework default command map. That map is shared process-wide, so
        // these mappings outlive this tag.
        javax.activation.MailcapCommandMap mc = (javax.activation.MailcapCommandMap) javax.activation.CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        
        startTime = System.currentTimeMillis();

        onTagStart();

        validate();
                
        // Example: UID="a;b" with delimiter ";" is accepted. delimiter ";" without UID throws. UID
        // with delimiter "  " falls back to a comma.
        if(delimiter != null && msgids == null){
            throw new IncorrectUseOfDelimiterException(CFPOP);    
        }else if(delimiter == null || (delimiter != null && delimiter.trim().isEmpty())){
            delimiter = COMMA;
        }
                
        // With an end tag, returning 6 instead of SKIP_BODY defers the mail work, and doEndTag
        // calls handleRequest after the body.
        if (this.hasEndTag) {
            return 6;
        }

        handleRequest();

        return Tag.SKIP_BODY;
    }

    /**
     * Runs the deferred request first, then reports action, attachment path and server to the
     * monitor through onTagEnd.
     */
    public int doEndTag() throws JspException {
        super.doEndTag();
        if (this.hasEndTag)
            handleRequest();

        // After validate() the port is always set, so this normally rewrites the server field
        // itself. For example, host becomes host:995 for the monitored value.
        if (this.port != -1)
            server = this.server + ":" + Integer.toString(port);
        List<TagAttribute> tagAttributes = captureAttributes(Arrays.asList(new String[]{"action", "attachment", "server"}), Arrays.asList(new String[]{convertUpperCase(action), convertUpperCase(attachpath), convertUpperCase(server)}));
        onTagEnd(tagAttributes);
        return Tag.EVAL_PAGE;
    }
 
    /**
     * Steps: build filters, prepare the attachment folder, check the request timeout, open and
     * validate the folder, choose the message selection, then run the action inside doPrivileged.
     * Any failure of the action is rethrown as a PopTagException, or as InvalidStartRowException
     * when the row count can be recovered.
     */
    private void handleRequest() {
        // Final local copy so the anonymous PrivilegedExceptionAction classes below can capture
        // it.
        final PopImpl tmpImpl = impl;
        final SearchTerm searchTerm = createFilters(filterInfo, CFPOP);
        
        // Only GetAll writes attachments, so only that action creates the attachment directory
        // when it is missing.
        if (action.equalsIgnoreCase("GetAll") && attachpath != null) {

            java.io.File f = coldfusion.vfs.VFSFileFactory.getFileObject(attachpath);

            if (!f.exists()) {
                f.mkdirs();
            }

            f.canWrite();
        }

        checkTimeout();

        // Authentication failures get their own exception type. Every other failure while
        // validating the folder becomes a MailSessionException.
        try {
            impl.validate_folder();
        } catch (Exception ex) {
            if(ex instanceof AuthenticationFailedException){
                throw new MailAuthenticationFailedException(ex);    
            }
            throw new MailSessionException(ex);
        }

        checkTimeout();
        
        // Only one selection mode is applied, in this order: UIDs, then filters, then message
        // numbers, then startrow/maxrows. For example, a UID list makes any filters and message
        // numbers ignored.
        if( msgids != null){           
            ArrayList<String> uidList = new ArrayList<String>();
            StringTokenizer t;
            // StringTokenizer treats each character of the delimiter as a separator and skips
            // empty tokens. With delimiter ";," the input "a;b,,c" gives a, b, c.
            t =  new StringTokenizer(msgids,delimiter);
            while(t.hasMoreTokens()){
                uidList.add(t.nextToken());
            }
            String[] uids = (String[] )uidList.toArray(new String[0]);
            impl.setUids(uids);
        }else if(searchTerm != null){
            impl.setSearchTerm(searchTerm);
        }else if(msgnums != null){
            ArrayList<String> msgList = new ArrayList<String>();
            StringTokenizer t;
            // Message numbers are always split on commas, whatever delimiter was set.
            t =  new StringTokenizer(msgnums,COMMA);
            while(t.hasMoreTokens()){
                msgList.add(t.nextToken());
            }
            String[] msgs = (String[] )msgList.toArray(new String[0]);
            impl.setMsgs(msgs);
        }else {
            // Only non-default values are passed on, so PopImpl keeps its own defaults otherwise.
            if (startrow != DEF_START) {
                impl.setStartMsg(startrow);
            }
            if (maxrows != DEF_MAXROWS) {
                impl.setMaxRows(maxrows);
            }
        }   
        
        // Body retrieval is requested only for GetAll. GetHeaderOnly also calls getMails, but
        // without setBody.
        if (action.equalsIgnoreCase("GetAll")) {
            impl.setBody(true);
        }

        try {
            coldfusion.sql.Table mailtable = null;

            // The PopImpl calls run inside doPrivileged so they use this code's permissions, not
            // those of the calling page. Any other action value runs none of them and leaves
            // mailtable null.
            if (action.equalsIgnoreCase("GetAll") || action.equalsIgnoreCase("GetHeaderOnly")) {
                mailtable = (coldfusion.sql.Table) java.security.AccessController.doPrivileged(new PrivilegedExceptionAction() {

                    public Object run() throws Exception {
                        return tmpImpl.getMails();
                    }
                });

            } else if (action.equalsIgnoreCase("markread")) {
                java.security.AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        tmpImpl.markRead();
                        return null;
                    }
                });
            } else if (action.equalsIgnoreCase("delete")) {
                java.security.AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        tmpImpl.deleteMails();
                        return null;
                    }
                });
            }
                     
            // Only the fetch actions produce a table, and it is published only when the tag has a
            // name.
            if ( (getId() != null) && (mailtable != null) ){
                pageContext.setAttribute(this.getId(), mailtable);
            }
        } catch (Exception e) {
            Exception ex = e;

            // doPrivileged wraps checked exceptions thrown from run() in
            // PrivilegedActionException. Unwrapping lets the checks below see the real cause.
            if (ex instanceof java.security.PrivilegedActionException) {
                ex = ((PrivilegedActionException) ex).getException();
            }

            // The exception message is read as the number of available rows. For example, message
            // "5" gives InvalidStartRowException(startrow, 5). A non-numeric message falls back to
            // the generic PopTagException.
            if (ex instanceof ArrayIndexOutOfBoundsException) {
                ArrayIndexOutOfBoundsException aiob = (ArrayIndexOutOfBoundsException) ex;
                int numrows = 0;
                
                try {
                    numrows = Integer.parseInt(aiob.getMessage());
                } catch (NumberFormatException nfe) {
                    throw new MailExceptions.PopTagException(ex);
                }
                throw new MailExceptions.InvalidStartRowException(startrow, numrows);
            }
            throw new MailExceptions.PopTagException(ex);
        }
    }

    MailFilterInfo getFilterInfo()
    {
    	return this.filterInfo;
    }
    
	/**
	 * The attribute name is matched in any case. The time attributes need at least one of the
	 * "from" or "to" keys, and every other attribute needs a non-empty String under "value". Flag
	 * values are stored here unchecked and are only validated when createFilters runs in
	 * handleRequest.
	 */
	public void addFilter(String attribName, HashMap<String, Object> values) {
		String uAttribName = attribName.toUpperCase();
		
		if(isValidAttributeName(uAttribName, CFPOP)){
			Object value = values.get(KEY_VALUE);
			Date fromDate = null;
			Date toDate = null;
			// Both bounds are stored even when one is null. createFilters then decides between a
			// two-sided range, from-until-now, or to-only.
			if(uAttribName.equals(KEY_TIMERECEIVED)){
				if(values.containsKey(KEY_FROM)){
					fromDate = coldfusion.runtime.Cast._Date(values.get(KEY_FROM));
				}
				if(values.containsKey(KEY_TO)){
					toDate = coldfusion.runtime.Cast._Date(values.get(KEY_TO));
				}
				if(fromDate != null || toDate != null ){
					this.filterInfo.setFromTimeReceived(fromDate);
					this.filterInfo.setToTimeReceived(toDate);
				}else{
					// When neither bound is given, a plain "value" means the wrong attribute
					// combination was used, which gets the more specific error. Passing nothing at
					// all reports an invalid value.
					if( value != null){
						throw new InvalidFilterAttribComboException("CFPopFilter", "name,from,to" );
					}else{
						throw new InvalidAttributeValueException(KEY_TIMERECEIVED);
					}
				}
			}else if( uAttribName.equals(KEY_TIMESENT)){				
				if(values.containsKey(KEY_FROM)){
					fromDate = coldfusion.runtime.Cast._Date(values.get(KEY_FROM));
				}
				if(values.containsKey(KEY_TO)){
					toDate = coldfusion.runtime.Cast._Date(values.get(KEY_TO));
				}
				if(fromDate != null || toDate != null ){
					this.filterInfo.setFromTimeSent(fromDate);
					this.filterInfo.setToTimeSent(toDate);
				}else{
					if( value != null){
						throw new InvalidFilterAttribComboException("CFPopFilter", "name,from,to" );
					}else{
						throw new InvalidAttributeValueException(KEY_TIMESENT);
					}
				}
			}else{
				// The emptiness test uses toString, so it runs before the type test. For example,
				// an empty String value reports "empty" rather than "not a string".
				if(value == null || value.toString().length() == 0){
					throw new EmptyAttributeValueException(attribName);
				}else if(!(value instanceof String)){	
					throw new InvalidStringValueException(attribName);
				}else{
					if(uAttribName.equals(KEY_FROMID)){
						this.filterInfo.setFromId(value.toString());
					}else if(uAttribName.equals(KEY_TOID)){
						this.filterInfo.setToId(value.toString());
					}else if(uAttribName.equals(KEY_SUBJECT)){
						this.filterInfo.setSubject(value.toString());
					}else if(uAttribName.equals(KEY_FLAG)){
						
						this.filterInfo.setFlag(value.toString());
					}
				}	
			}
		}		
	}

    /**
     * Called before and after the folder validation, so a request that has already timed out stops
     * before contacting the server or before fetching messages.
     */
    public void checkTimeout() throws coldfusion.runtime.RequestTimedOutException {
        if ( RequestMonitor.isRequestTimedOut() )throw new coldfusion.runtime.RequestTimedOutException(tagNameFromClass());
    }
}
