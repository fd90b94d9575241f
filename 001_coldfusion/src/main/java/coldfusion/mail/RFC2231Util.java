package coldfusion.mail;

import coldfusion.runtime.RuntimeServiceImpl;

import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.ParameterList;

/**
 * Names an attachment in its Content-Disposition; a name that is not all ASCII is written
 * as RFC 2231 says (filename*=charset''%XX...), so it keeps its characters.
 */
public class RFC2231Util {

	public static void setFileName(MimeBodyPart mbp, String filename, String disposition, String charset)
			throws MessagingException {
		ParameterList params = new ParameterList();
		params.set("filename", filename, charset == null ? RuntimeServiceImpl.getDefaultMailCharset() : charset);
		ContentDisposition cd = new ContentDisposition(disposition == null ? MimeBodyPart.ATTACHMENT : disposition, params);
		mbp.setHeader("Content-Disposition", cd.toString());
	}
}
