package coldfusion.tagext;

import coldfusion.monitor.beans.TagAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

/**
 * Base of the CFML tags: the JSP tag protocol (page context, parent, id), the end tag flag
 * and the hooks run as a tag starts and ends.
 */
public abstract class GenericTag implements Tag, TryCatchFinally, Serializable {

	private static final long serialVersionUID = 1L;

	protected transient PageContext pageContext;

	/** true when the tag is written with a body and an end tag; JSP pages leave it false. */
	protected boolean hasEndTag = false;

	private Tag parent;

	private String id;

	public void setPageContext(PageContext pc) {
		pageContext = pc;
	}

	public void setParent(Tag t) {
		parent = t;
	}

	public Tag getParent() {
		return parent;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	public void release() {
		pageContext = null;
		parent = null;
		id = null;
		hasEndTag = false;
	}

	public void doCatch(Throwable t) throws Throwable {
		throw t;
	}

	public void doFinally() {
	}

	protected void onTagStart() {
	}

	protected void onTagEnd() {
	}

	protected void onTagEnd(List<TagAttribute> attributes) {
		onTagEnd();
	}

	/** Pairs each attribute name with its value, as the tag monitor records them. */
	protected List<TagAttribute> captureAttributes(List<String> names, List<String> values) {
		List<TagAttribute> attributes = new ArrayList<TagAttribute>();
		for (int i = 0; i < names.size(); i++) {
			attributes.add(new TagAttribute(names.get(i), values.get(i)));
		}
		return attributes;
	}

	protected String convertUpperCase(String s) {
		return s == null ? null : s.toUpperCase();
	}

	/** cfpop for PopTag, cfmailparam for MailParamTag. */
	protected String tagNameFromClass() {
		String name = getClass().getSimpleName();
		if (name.endsWith("Tag")) {
			name = name.substring(0, name.length() - 3);
		}
		return "cf" + name.toLowerCase();
	}
}
