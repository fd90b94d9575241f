package coldfusion.tagext.mail;

import coldfusion.mail.MailImpl;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.OutputException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Implementation of MAILPART tag processing.  Associates contents of a MAILPART 
 * as a body part
 */
public class MailPartTag extends ChildTag implements BodyTag {

    protected String charset;

    /**
     * Charset for this part.
     * @param charset charset to set
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * @return the charset value
     */
    public String getCharset() {
        return charset;
    }

    protected String type;

    /**
     * MIME Type of this part; an empty value, PLAIN or TEXT means text/plain
     * @param t type to set
     */
    public void setType(String t) {
        if (t.length() == 0 || t.equalsIgnoreCase("PLAIN") ||
                t.equalsIgnoreCase("TEXT")) {
            type = "text/plain";
        } else if (t.equalsIgnoreCase("HTML")) {
            type = "text/html";
        } else {
            type = t;
        }
    }

    /**
     * @return the mime type for this part
     */
    public String getType() {
        return type;
    }

    protected int wrapText = -1;

    /**
     * Line length at which text should be wrapped.
     * @param wrapText wrapText to set
     */
    public void setWrapText(int wrapText) {
        this.wrapText = wrapText;
    }

    /**
     * @return the value of wrapText
     */
    public int getWrapText() {
        return wrapText;
    }

    private MailTag ancestor;
    private MailImpl impl;

    public MailPartTag() {
        super(MailTag.class);
    }

    protected void setAncestor(Tag ancestor) {
        this.ancestor = (MailTag) ancestor;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        impl = ancestor.getMailImpl();
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() throws JspException {
        try {
            String body = bodyContent.getString();
            impl.addPart(body, type, charset, wrapText);
            bodyContent.clearBody();
        } catch (Exception ex) {
            throw new OutputException(ex);
        }

        return super.doAfterBody();
    }

    public int doEndTag() throws JspException {
        onTagEnd();
        return super.doEndTag();
    }

    public void release() {
        charset = null;
        wrapText = -1;
        ancestor = null;
        impl = null;
        super.release();
    }

}
