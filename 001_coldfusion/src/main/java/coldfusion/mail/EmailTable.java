/*
 * Builds a query table with one row per mail message, filling each requested column from that
 * message's headers, flags, folder UID, body text or attachments. populate drives the work: it
 * sets the attachment path and unique-name flag, and parses the accept list, before the message
 * loop. Inside the loop the body and attachment helpers walk the MIME tree recursively.
 * getAttachmentName and getAttachmentPath return tab-prefixed lists that populate trims and
 * splits. Files are written only after isWithinPath and isSafe both approve the target, and isSafe
 * logs each part it rejects.
 */
package coldfusion.mail;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.util.IOUtils;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import com.beetstra.jutf7.CharsetProvider;
import com.sun.mail.imap.IMAPBodyPart;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.util.MimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**********************************************************************
   This class represents the CF query object table, and creates it from
   the given email messages.  
***********************************************************************/

class EmailTable extends QueryTable  {

    /**
     * Read once when the class loads from the coldfusion.mail.faultyserver system property; when
     * true, populate reads headers and bodies from an in-memory copy of each message.
     */
    private static final boolean faultyServer = 
        Boolean.getBoolean("coldfusion.mail.faultyserver");

	// Image files that are embedded are accounted into attachments.
    private final String attachment_separator = "\t";
    /**
     * Default name for image parts that carry no file name; getFilename appends the image subtype,
     * e.g. "Embedded Image.png".
     */
    private final String embedded_image_filename = "Embedded Image";

    // attachments 
    protected String attachment_path; // save all attachments here, if set
    /**
     * Set by populate on every call and passed to Utils.getFullName when a named attachment is
     * saved.
     */
    protected boolean unique_filenames = false;

    /**
       Fills the table with one row per message, using the requested columns.
    */
    public void populate(Folder folder, String[] attrNames,Message[] msgs, String path,boolean unique, String accept) 
        throws MessagingException  {

	    // save the path and unique flag for attachments.
        attachment_path = path; 
		// Both fields must be set before the loop because getAttachmentPath reads them for every
		// message.
		unique_filenames = unique;
        
		// create the meta data
        meta = new EmailTableMetaData(attrNames);
        // col_count and col_names come from the metadata, so their order fixes both the column
        // order and the order in which the branches below run for each row.
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();

        // must make a call to prepare for data (before adding it)
        ensureCapacity(msgs.length);

        Object col_data[];
        MimeMessage msg;
		MimeMessage cmsg;

        // Built by the attachments branch and read by the cids branch, so the cids column reflects
        // the current row only when attachments comes earlier in col_names.
        Struct cidTable = null;
		String accepted[] = null;
		// The accept list is parsed only when attachments will be saved. parseAccept runs outside
		// the try below, so its InvalidValException reaches the caller unwrapped.
		if ( attachment_path != null ) 
		{
			accepted = parseAccept(accept);
		}

        // process the messages
		try {
			for (int i=0; i < msgs.length; i++) 
        	{
                cmsg = (MimeMessage) msgs[i];
				// msg serves header, flag and body reads; cmsg stays the folder's own message for
				// message number, received date, line count and UID, which a copy does not carry.
				msg = cmsg;
				
				if (faultyServer) {
                    // The MimeMessage copy constructor reads the whole source message into memory,
                    // so later content reads come from the copy and not from the server.
                    msg = new MimeMessage(cmsg);
				}

            	Flags msgFlgs = msg.getFlags();
            	col_data = new Object[col_count];

            	// fill in the column data (fixed precedence)
            	for (int j=0; j < col_count; j++) 
            	{
					// Column names match case-insensitively, and the first matching branch wins;
					// any name not listed falls to the last branch and is read as a raw header.
					if ("date".equalsIgnoreCase(col_names[j])) 
                		col_data[j] = msg.getHeader("Date", null);
					else if ("from".equalsIgnoreCase(col_names[j]))
					{
						String from = msg.getHeader("From", ",");
						// A missing From header falls back to Sender; when both are absent,
						// decode(null) stores null.
						if(from == null)
                    		from = msg.getHeader("Sender", ",");
                    	col_data[j] = decode(from);
					}
					else if ("messagenumber".equalsIgnoreCase(col_names[j]))
                    	col_data[j] = new Integer(cmsg.getMessageNumber());
            		else if ("sentdate".equalsIgnoreCase(col_names[j]))
            		{
                		// A message with no sent date leaves this column null instead of raising
                		// an error.
                		if(msg.getSentDate() != null)
                    		col_data[j] = new OleDateTime(msg.getSentDate()).toString();
					}
            		else if ("rxddate".equalsIgnoreCase(col_names[j]))
                    	col_data[j] = new OleDateTime(cmsg.getReceivedDate()).toString();
            		else if ("size".equalsIgnoreCase(col_names[j]))
                    	col_data[j] = new Integer(msg.getSize());
            		else if ("lines".equalsIgnoreCase(col_names[j]))
                    {
                		try {
                            // getLineCount returns -1 when the count is unknown; that value, or a
                            // failed lookup, is stored as 0.
                            if (cmsg.getLineCount() > -1)
                                col_data[j] = new Integer(cmsg.getLineCount());
                            else 
                                col_data[j] = new Integer(0);
                        } catch (MessagingException me) {
                            col_data[j] = new Integer(0);
                        }
					}
                    else if ("answered".equalsIgnoreCase(col_names[j]))
                    {
                    	// Each flag column holds the string "yes" or "no" and never a boolean; the
                    	// same pattern repeats for the six flags below.
                    	if (msgFlgs.contains(Flags.Flag.ANSWERED))
                        	col_data[j] = "yes";
                    	else
                        	col_data[j] = "no";
                    }
                    else if ("deleted".equalsIgnoreCase(col_names[j]))
                    {
                    	if (msgFlgs.contains(Flags.Flag.DELETED))
                        	col_data[j] = "yes";
                    	else
                        	col_data[j] = "no";
                    }
                    else if ("draft".equalsIgnoreCase(col_names[j]))
                    {
                    	if (msgFlgs.contains(Flags.Flag.DRAFT))
                        	col_data[j] = "yes";
                    	else
                        	col_data[j] = "no";
                    }
                    else if ("flagged".equalsIgnoreCase(col_names[j]))
                    {
                    	if (msgFlgs.contains(Flags.Flag.FLAGGED))
                        	col_data[j] = "yes";
                    	else
                        	col_data[j] = "no";
                    }
                    else if ("recent".equalsIgnoreCase(col_names[j]))
                    {
                    	if (msgFlgs.contains(Flags.Flag.RECENT))
                        	col_data[j] = "yes";
                    	else
                        	col_data[j] = "no";
                    }
                    else if ("seen".equalsIgnoreCase(col_names[j]))
                    {
                    	if (msgFlgs.contains(Flags.Flag.SEEN))
                        	col_data[j] = "yes";
                    	else
                        	col_data[j] = "no";
                    }
                    else if ("replyto".equalsIgnoreCase(col_names[j]))
                    {
                    	// Reply-To falls back first to From, then to Sender.
                    	String replyto = msg.getHeader("Reply-To", ",");
                    	if(replyto == null)
                        	replyto = msg.getHeader("From", ",");
						if(replyto == null)
                        	replyto = msg.getHeader("Sender", ",");
                    	col_data[j] = decode(replyto);
					}
                    else if ("subject".equalsIgnoreCase(col_names[j]))
                        col_data[j] = msg.getSubject();
                    else if ("cc".equalsIgnoreCase(col_names[j]))
                        col_data[j] = decode(msg.getHeader("CC", ","));
                    else if ("to".equalsIgnoreCase(col_names[j]))
                        col_data[j] = decode(msg.getHeader("To", ","));
                    else if ("header".equalsIgnoreCase(col_names[j]))
                    {
                        // Joins every header as "Name: value" with CRLF between them; trim drops
                        // the final CRLF.
                        StringBuffer buf = new StringBuffer();
                        Enumeration headers = msg.getAllHeaders();
                        while (headers.hasMoreElements()) {
                            Header hdr = (Header)headers.nextElement();
                            buf.append(hdr.getName());
                            buf.append(": ");
                            buf.append(hdr.getValue());
                            buf.append("\r\n");
                        }
                        col_data[j] = buf.toString().trim();
                    }
                    else if ("messageid".equalsIgnoreCase(col_names[j]))
                    {
                    	col_data[j] = decode(msg.getHeader("Message-ID", ","));
                    }
					else if ("uid".equalsIgnoreCase(col_names[j]))
					{
						// Folders other than IMAP and POP3 leave the UID as an empty string. An
						// IMAP UID is a number turned into text.
						String uid = "";

						if (folder instanceof IMAPFolder)
                        {
                        	IMAPFolder pf = (IMAPFolder)folder;
                        	uid = pf.getUID(cmsg) +"";
                        }
                        else if (folder instanceof POP3Folder) 
                        {
                        	POP3Folder pf = (POP3Folder)folder;
							uid = pf.getUID(cmsg);
						}
                    	col_data[j] = uid;
					}
                    else if ("body".equalsIgnoreCase(col_names[j]))
                    {
						try {
							// Any MessagingException while reading the body yields an empty
							// column, so one bad message does not abort the whole table.
							col_data[j] = getPartBody(msg);
						} catch (MessagingException e) {
							col_data[j] = "";
						}
                    }
                    else if ("textbody".equalsIgnoreCase(col_names[j]))
                    {
						try {
							// getText returns null when the message has no text/plain part outside
							// attachments; that null is stored as the value.
							col_data[j] = getText(msg, "plain");
						} catch (MessagingException e) {
							col_data[j] = "";
						}
                    }
                    else if ("htmlbody".equalsIgnoreCase(col_names[j]))
                    {
						try {
							col_data[j] = getText(msg, "html");
						} catch (MessagingException e) {
							col_data[j] = "";
						}
                    }
                    else if ("attachments".equalsIgnoreCase(col_names[j]))
                    {      
						// Entries arrive as "\tname" or "\tname [cid:id]"; the leading tab is
						// stripped before the list is split.
						String data = getAttachmentName(msg);
						if (data.startsWith("\t"))
							data = data.substring(1);

						cidTable = new Struct();
						StringTokenizer st = new StringTokenizer(data, "\t");
						List<String> attachments = new ArrayList<String>();
                        while (st.hasMoreTokens())
                        {
                            String token = st.nextToken();
							// An image entry is split into its name and content ID, e.g. "logo.png
							// [cid:abc]" gives key "logo.png" and value "abc".
							int indx = token.indexOf(" [cid:");
							if (indx != -1)
							{
								String key = token.substring(0 , indx);
								// indx + 6 skips the six characters of " [cid:", and length() - 1
								// drops the closing bracket.
								String value = token.substring(indx + 6, token.length() - 1);
								cidTable.put(key, value.substring(0, value.length()));
								attachments.add(key); //only the image name.
							}
                        	else
								attachments.add(token);
                        }
                        
                        // The column holds only the names joined by tabs; the content IDs go to
                        // cidTable.
                        col_data[j] = Utils.join("\t", attachments);
                    }
                    else if("cids".equalsIgnoreCase(col_names[j]) )
                    {
                    	col_data[j] = cidTable;
                    }
					else if ("attachmentfiles".equalsIgnoreCase(col_names[j]))
					{
						// With no attachment path nothing is saved, and the column stays null.
						if ( attachment_path != null ) 
						{
							// isRoot is true so that the message's own top-level body is not saved
							// as a file.
							String data = getAttachmentPath(msg, attachment_path, unique_filenames, true, accept, accepted); 

							if (data.startsWith("\t"))
								data = data.substring(1);

							col_data[j] = data;
						}
					}
                    else
                    	col_data[j] = decode(msg.getHeader(col_names[j], ","));
                }

                // add the row into the table 
				addRow(col_data);
            }
		}
		catch (Exception ex) {
            // Every other exception is wrapped in a MessagingException with the original as its
            // cause, so callers handle one type.
            if (ex instanceof MessagingException)
                throw (MessagingException)ex;
			else
                throw new MessagingException(ex.getMessage(), ex);
		}
	}


    /**
        Decodes the string using MimeUtility. Values containing quoted
        encoded words are parsed as addresses first and decoded one by one.
    */
    private String decode(String s) throws Exception{
    
        // Null passes straight through, so a missing header becomes a null column.
        if(s == null){
            return null;
        }
    
        // A quoted encoded word such as "=?...?=" inside a display name is first parsed as an
        // address list so that each address is decoded on its own. If parsing fails, the whole
        // string is decoded as text.
        if(s.indexOf("\"=?") != -1){
            try{
                InternetAddress[] ia = InternetAddress.parse(s);
                return toString(ia);
            }catch(javax.mail.internet.AddressException ae){
                return MimeUtility.decodeText(s);
            }
        }
        else
            return MimeUtility.decodeText(s);
    }

    /**
     * Joins the decoded string forms of the given addresses with commas.
     **/
    private String toString(Object[] array) throws Exception{
        // Returns an empty string for a null array; otherwise the addresses are joined with commas
        // and no spaces.
        StringBuffer buffer = new StringBuffer();
        if (array != null)        {
            for (int i = 0; i < array.length; i++) {
                if (i != 0)
                    buffer.append(',');
                String addr = array[i].toString();
                buffer.append(MimeUtility.decodeText(addr));
            }
        }
        return buffer.toString();
    }

    /**
     * Return the content of a Part as a String.
     * Handles conversion from MimePart to MimeMessage
     * if encountered in the Part.
     */
    protected String getPartBody(Part p) throws MessagingException {
		// A null part yields an empty string. Content errors return a readable message in place of
		// the body.
		if( p == null )
			return "";

		Object content;
		String filename;
		try {
			content = getContentIncludingAdditionalCharsets(p);
			filename = null;
		} catch (IOException e) {
			return "Unable to retrieve message content: " + e.toString();
		}

		try {
			// A failed name lookup counts as no file name, so the part is treated as inline.
			filename = getFilename(p); 
		} catch(Exception e1) {}

		// Inline text parts supply their content directly; named text parts are attachments and
		// add nothing.
		if (p.isMimeType("text/*") && (filename == null)) {
			if (content instanceof String)
				return (String) content;

			return "";
		}

		if (p.isMimeType("multipart/*")) {
        
			StringBuffer buffer = new StringBuffer();        
			if(! (content instanceof Multipart))
				return "";

            Multipart mp = (Multipart) content;
            int count = mp.getCount();
            for (int i = 0; i < count; i++) {
                BodyPart bp = mp.getBodyPart(i);
				buffer.append(getPartBody(bp));

                // For alternative and report multiparts only the first subpart is used, so a
                // plain-text version and its HTML twin are not both appended. Other multiparts
                // concatenate every subpart.
                if (p.isMimeType("multipart/alternative")) {
                    break;
				} else if (p.isMimeType("multipart/report")) {
                    break;
                }
            }

			return buffer.toString();

        }

		// An embedded message is unwrapped and its own body is extracted recursively.
		if (p.isMimeType("message/rfc822")) {
            if(! (content instanceof Part))
				return "";

			return getPartBody((Part) content);
        }

		if ((content instanceof String) && (filename == null))
			return (String) content;

		// Binary stream content and any named part contribute an empty string; other unnamed
		// content falls back to its toString form.
		if (content instanceof InputStream)
			return "";

		if (filename == null)
			return content.toString();

		return "";
	}

    /**
     * Tries the standard decoding first and falls back only when the JDK does not know the part's
     * charset.
     */
    private Object getContentIncludingAdditionalCharsets( Part p ) throws IOException, MessagingException 
    {
        try {
            return p.getContent(); 
        } catch (UnsupportedEncodingException savedException) {

            // fall back to the additional charsets for encodings the JDK does not know
            InputStream in = p.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c;

            // Reads the raw, transfer-decoded bytes one at a time into memory before any charset
            // decoding.
            while ((c = in.read()) != -1) {
                out.write(c);
            }
            byte[] bytes = out.toByteArray();

            ContentType ct = new ContentType(p.getContentType());
            String charset = ct.getParameter("charset");

            // Looks the charset up in the jutf7 provider; when it does not know the charset
            // either, the original exception is rethrown.
            CharsetProvider provider = new CharsetProvider();
            Charset cs = provider.charsetForName(charset);
            if (cs != null) {
                CharsetDecoder d = cs.newDecoder();
                // Malformed or unmappable bytes are dropped instead of failing. If decoding still
                // throws, the bytes are read as US-ASCII.
                d.onMalformedInput(CodingErrorAction.IGNORE);
                d.onUnmappableCharacter(CodingErrorAction.IGNORE);
            
                try {
                
                    CharBuffer outBytes = d.decode( ByteBuffer.wrap(bytes) );
                    return outBytes.toString();

                } catch (CharacterCodingException e) {
                    return new String(bytes, "US-ASCII");
                }

             } else {
                 throw savedException;
             }
        }
    }

    /**
     * Return the "text" attachment from a part.
     * Recursively iterates through the parts looking for a
     * text attachment. If no text attachment is found, it
     * returns null.
     */
    private String getText(Part p, String type) throws MessagingException {
		// Depth-first search for the first part of MIME type text/<type>, e.g. text/html for type
		// "html". Returns null when none is found.
		if (p == null)
			return null;

		String disp = null;
		try {
			disp = p.getDisposition();
		} catch (MessagingException e) {}
		// Parts marked as attachments are skipped even when their type matches, so an attached
		// .txt file is not taken as the text body.
		if ((disp != null) && (disp.equalsIgnoreCase(Part.ATTACHMENT)))
			return null;

        try {
			String t = "text/" + type;
            if (p.isMimeType(t)) {

				Object content;
				try {
					content = getContentIncludingAdditionalCharsets(p);
				} catch (IOException e) {
					return "Unable to retrieve message content: "
						+ e.toString();
				}
				
				if (content instanceof String)
					return (String) content;
				else
					return "";
            }

            if (p.isMimeType("multipart/*")) {
				// Multipart content is read with plain getContent, so the extra-charset fallback
				// applies only to the matching text part itself.
				Object content = p.getContent();

				if (!(content instanceof Multipart))
					return "";
					
                Multipart mp = (Multipart) content;
                int count = mp.getCount();

                for (int i = 0; i < count; i++) {
                    BodyPart bp = mp.getBodyPart(i);
                    // The first subpart that yields a non-null result ends the search; later
                    // alternatives are ignored.
                    String ret = getText(bp, type);
                    if (ret != null)
                        return ret;
                }

                return null;
            }
        } catch (IOException ioex) {
            // A read failure is treated the same as finding no text part.
            return null;
        }

        return null;
    }

    /**
     * Return the attachment file names from a part.
     */

    protected String getAttachmentName(Part p) 
	{
		try {
			// Returns the names as one string, each prefixed by a tab; the caller strips the first
			// tab and splits on the rest.
			if(p == null)
				return "";

            String filename = null;
            try { filename = getFilename(p);} catch(Exception e) {}

            // A text part counts as an attachment only when it has a file name; unnamed text is
            // inline body.
            if ((p.isMimeType("text/*")) && (filename != null))
			{
				return "\t" + filename;
			} else if (p.isMimeType("message/rfc822")) {
                // ignore encapsulated messages
                return "";
            } else if (p.isMimeType("multipart/*")) {
				StringBuffer buffer = new StringBuffer();

                try {
                    Multipart mp = (Multipart) p.getContent();
                    int count = mp.getCount();

                    for (int i = 0; i < count; i++) {
                        BodyPart bodyPart = null;
                        
                        try {
                            bodyPart = mp.getBodyPart(i);
                        } catch (MessagingException e) {
                            // A subpart that cannot be read is skipped, and its siblings are still
                            // listed.
                            continue;
                        }
						buffer.append(getAttachmentName(bodyPart));
                    }
                } catch (MessagingException e) {

				}
				
				return buffer.toString();
            } else if(p.isMimeType("image/*")) {
				// add info for embedded images too
				String cid = null;

                try {
					// The content ID is appended so populate can build the cids map; a failed
					// lookup records "error" as the ID.
					String s = ((MimeBodyPart) p).getContentID();
					if (s != null)
						cid = " [cid:" + s + "]";

                } catch (MessagingException e) {
					cid = " [cid:error]";
				}

                // getFilename already names unnamed images, so this default applies only when that
                // lookup threw.
                if (filename == null)
					filename = embedded_image_filename;

				return "\t" + filename + ((cid != null) ? cid : "");
			} else {
				// Parts of other types are listed only when they carry a file name.
				if (filename == null)
					return "";

				return "\t" + filename;
			}
		}
		catch (MessagingException me) { return ""; }
		catch (IOException f) { return ""; }
    }

    /**
     *  Return the attachment files from a part.
	 *  save them on the file system in the path.
	 *  if unique flag is true, then optionally
	 *  ensure uniqueness of file names on the file
	 *  system.
     */
    protected String getAttachmentPath(Part p, String path, 
		boolean unique, boolean isRoot, String accept, String accepted[]) 
	{
		// Saves each qualifying part under path and returns the tab-prefixed canonical paths of
		// the files written. isRoot is true only for the top-level call.
		if(p == null)
			return "";    

		String filename = null;
		
		try
		{ 
			filename = getFilename(p); 
		} 
		catch(Exception e) {}

		try
		{
			if ((p.isMimeType("text/*")) && (filename != null))
			{
				// With unique set, Utils.getFullName may choose a different name so an existing
				// file is not overwritten.
				File f = Utils.getFullName(path, filename, unique);
				if ( isWithinPath(path, f) && isSafe(p, f.getCanonicalPath(), accept, accepted) ) 
				{
					IOUtils.saveFile(f, p.getInputStream());
					return "\t" + f.getCanonicalPath();
				} else {
					return "";
				}
			}
			else if (p.isMimeType("message/rfc822")) 
			{
				// A top-level message/rfc822 is not written out. An encapsulated message deeper in
				// the tree is saved whole as a file.
				if (isRoot)
					return "";

				return writeMessageToFile(p, filename, path, unique, accept, accepted);
			}
			else if (p.isMimeType("multipart/*")) 
			{
				StringBuffer buffer = new StringBuffer();

				try 
				{
					Multipart mp = (Multipart) p.getContent();
					int count = mp.getCount();

					for (int i = 0; i < count; i++)
					{
						BodyPart bodyPart = null;

						try 
						{
							bodyPart = mp.getBodyPart(i);
						} 
						catch (MessagingException e) 
						{
							continue;
						}

						// Subparts are visited with isRoot false, so unnamed binary parts and
						// nested messages inside the multipart can be saved.
						buffer.append(getAttachmentPath(bodyPart, path, unique, false, accept, accepted));
					}
				} 
				catch (MessagingException e) { }

				return buffer.toString();
			}

			try 
			{
				File f;

				if (filename == null)
				{
					// nothing to save for the root part or non-stream content
					if (isRoot || !(p.getContent() instanceof InputStream)) return "" ;

					// Generated names use the current time in milliseconds, and uniqueness is
					// forced so two parts saved in the same millisecond get distinct files.
					filename = "ATT" + System.currentTimeMillis() + ".att";
					f = Utils.getFullName(path, filename, true);
				} 
				else 
				{
					f = Utils.getFullName(path, filename, unique);
				}
				
				// Both checks must pass; a part that fails either is skipped and the method
				// returns an empty string.
				if ( isWithinPath(path, f) && isSafe(p, f.getCanonicalPath(), accept, accepted) )
				{
					InputStream in = p.getInputStream();
					IOUtils.saveFile(f, in);
					return "\t" + f.getCanonicalPath();
				}
			} 
			catch (IOException fnf) 
			{
				// ignore if unable to read input
				// we do not write empty files.
				return "";
			} 
			catch (MessagingException me) { return ""; }
		}
		catch (MessagingException me) { return ""; }
		catch (IOException f) { return ""; }

		return "";
	}

	private static boolean isWithinPath(String path, File f) throws IOException
	{
		// The base gets a trailing separator so a sibling such as /data/attX is not accepted for
		// base /data/att. Canonical paths resolve ".." before comparing, so /data/att/../x is
		// rejected.
		String base = new File(path).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	private String[] parseAccept(String accept)
	{
		// A non-blank value shorter than two characters other than "*" is rejected, e.g. "x"
		// throws InvalidValException.
		if ( accept != null && (accept.length() < 2 && !accept.equals("*") &&  !accept.trim().equals("") )) 
		{
			throw new InvalidValException();
		}	
		else if (accept == null || accept.equals("*") || accept.trim().equals("")) 
		{
			// A missing, blank or "*" value means accept everything, encoded as the single token
			// "*".
			return new String [] {"*"};
		}
		else 
		{
			return accept.split(",");
		}
	}

	private boolean isSafe(Part p, String filename, String accept, String accepted[])
	{
		// A null list or the lone "*" token accepts every part without logging.
		if ( accepted == null || (accepted.length == 1 && accepted[0].equals("*")) ) 
		{
			//accept all
			return true;
		} 
		else 
		{
			boolean isSafe = false;

			for(String thisTok : accepted)
			{
				if(thisTok.startsWith("."))
				{
					//file extension, compared case-insensitively
					String ext = thisTok.substring(1, thisTok.length()).toLowerCase();
					String lFilename = filename.toLowerCase();
					isSafe = lFilename.endsWith(ext);
				}
				else
				{
					try
					{
						isSafe = p.isMimeType(thisTok);
					} 
					catch (MessagingException e){}
				}
				// The first matching token decides; a MIME check that throws counts as no match.
				if(isSafe) break;
			}

			if ( !isSafe )
			{
				try
				{
					String contentType = p.getContentType();
					
					// For IMAP parts the logged content type drops its parameters, e.g.
					// "text/plain; charset=x" is logged as "text/plain".
					if (p instanceof IMAPMessage || p instanceof IMAPBodyPart) 
					{
						ContentType cType = new ContentType(contentType);
			            cType.setParameterList(null);
			            contentType = cType.toString();
					}  
					// A rejection is only logged; the caller learns of it solely from the false
					// return and skips the part.
					InvalidAttachmentTypeException e = new InvalidAttachmentTypeException(contentType, accept);
					CFLogs.SERVER_LOG.error(e);
				}
				catch(MessagingException e)
				{
					InvalidAttachmentTypeException e1 = new InvalidAttachmentTypeException("", accept);
					CFLogs.SERVER_LOG.error(e1);
				}
			}
			return isSafe;
		}
	}

	private String writeMessageToFile(Part p, String filename, String path, boolean unique, String accept, String accepted[]) 
		throws IOException, MessagingException
	{
		// Only content that parses as a MimeMessage is written; anything else yields an empty
		// string.
		Object msg = p.getContent();

		if(msg == null || !(msg instanceof MimeMessage))
			return "";

		MimeMessage mimeMessage = (MimeMessage)msg;
		File f;
		if (filename == null) 
		{
			// Unnamed messages get a time-based .eml name, and uniqueness is forced as for other
			// generated names.
			filename = "ATT" + System.currentTimeMillis() + ".eml";
			f = Utils.getFullName(path, filename, true);
		} 
		else 
		{
			f = Utils.getFullName(path, filename, unique);
		}
		
		OutputStream fos = null;
		try
		{
			if (isWithinPath(path, f) && isSafe(p, f.getCanonicalPath(), accept, accepted))
			{
				// The output stream comes from VFSFileFactory, so the path may refer to a virtual
				// file system as well as local disk.
				fos = VFSFileFactory.getOutputStream(f.getAbsolutePath());
				mimeMessage.writeTo(fos);
				return "\t" + f.getCanonicalPath();
			}
			else return "";
		}
		catch(Exception e)
		{
			// Any failure while writing returns an empty string, so the file is left out of the
			// result list.
			e.printStackTrace();
			return "";
		}
		finally
		{
			try
			{
				// The stream is closed whether or not the write succeeded, and a close failure is
				// ignored.
				if(fos != null) fos.close();
			}
			catch(IOException io){}
		}
	}

    /**
     * Returns the decoded file name of a part; embedded images without
     * a name get a default one.
     **/
    private String getFilename(Part p) throws Exception{
        // An image part with no name gets a default built from its type, e.g. "image/png" becomes
        // "Embedded Image.png".
        String filename = _getFileName(p);
        if(p.isMimeType("image/*") && (filename == null)){
            String imgFormat = p.getContentType().substring(6);
            filename = embedded_image_filename+"."+imgFormat;
        }
        if(filename != null){
            String conType = null;
            try{
                // if decoding yields nothing, re-read the raw name using the part's charset
                conType = p.getContentType();
                ContentType cType = new ContentType(conType);
                String charset = cType.getParameter("charset");
                String save_filename = new String(filename);
                int len = save_filename.length();
                // Encoded words are decoded. If a non-empty raw name decodes to an empty string,
                // it is rebuilt from its bytes in the part's charset, or in UTF8 when none is
                // given, read back with the platform default charset.
                filename = MimeUtility.decodeText(filename);
                if(len >0 && filename.equals("")){
                    if(charset != null && charset.length() > 0)
                        filename = new String(save_filename.getBytes(charset));
                    else
                        filename = new String(save_filename.getBytes("UTF8"));
                }
            }catch(java.io.UnsupportedEncodingException e){
                // An unknown charset falls back to the UTF8 re-read. Parse and other errors keep
                // whatever name was decoded so far.
                try{ filename = new String(filename.getBytes("UTF8")); }catch(java.lang.Exception e1){}
            }catch(javax.mail.internet.ParseException pe){
            }catch(java.lang.Exception e){
            }
        }
        return filename;
    }

    // For IMAP parts the file name is read from the headers, falling back to the Content-Type header.
    private static String _getFileName(Part part) 
        throws MessagingException {
        // IMAP parts read the headers directly; every other part uses Part.getFileName.
        if ((part instanceof IMAPMessage) || (part instanceof IMAPBodyPart)){
            // the filename comes from the Content-Disposition header or,
            // when that is missing, from the "name" parameter of the Content-Type header.
            String filename = null;
            String s = null;
            // Only the first Content-Disposition header is used, and its filename parameter takes
            // precedence.
            String[] dispos = part.getHeader("Content-Disposition");
            if(dispos != null && dispos.length > 0 ){
                s = dispos[0];
            }
            if(s != null){
                ContentDisposition cd = new ContentDisposition(s);
                filename = cd.getParameter("filename");
            }
            if(filename == null){
                String[] ctypes = part.getHeader("Content-Type");
                if(ctypes != null && ctypes.length>0){
                    s = ctypes[0];// Use first.
                    if (part instanceof MimePart)
                        s = MimeUtil.cleanContentType((MimePart)part, s);
                    if(s != null){
                        try{
                            ContentType ct = new ContentType(s);
                            filename = ct.getParameter("name");
                        }catch(ParseException pe){
                        }
                    }
                }
            }
            return filename;
        }else{
            return part.getFileName();
        }
    }

	/**
	 * Thrown by parseAccept when the accept value is too short to be a valid extension or MIME
	 * type.
	 */
	public static class InvalidValException extends ApplicationException
	{
		private static final long serialVersionUID = 1L;

		InvalidValException()
		{
		}
	}

    /**
     * Built and logged by isSafe for each rejected part; it carries the part's content type and
     * the accept list that rejected it.
     */
    public static class InvalidAttachmentTypeException extends ApplicationException
    {
		private static final long serialVersionUID = 1L;
		private String accept;
        private String mimeType;
        public InvalidAttachmentTypeException(String mimeType)
        {
            super();
            this.mimeType = mimeType;
        }
        public InvalidAttachmentTypeException(String mimeType, String accept)
        {
            super();
            this.accept = accept;
            this.mimeType = mimeType;
        }
        public void setAccept(String accept)
        {
            this.accept = accept;
        }
        public String getAccept()
        {
            return accept;
        }
        public String getMimeType()
        {
            return mimeType;
        }
    }
}
