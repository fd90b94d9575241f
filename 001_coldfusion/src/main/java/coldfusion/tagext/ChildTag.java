package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A tag that works inside an enclosing tag of the given class (cfmailparam, cfmailpart in
 * cfmail). The ancestor is found as soon as the parent is set, so attribute setters may
 * read it.
 */
public abstract class ChildTag extends GenericTag {

	private final Class ancestorClass;

	protected BodyContent bodyContent;

	protected ChildTag(Class ancestorClass) {
		this.ancestorClass = ancestorClass;
	}

	public void setParent(Tag t) {
		super.setParent(t);
		Tag ancestor = TagSupport.findAncestorWithClass(this, ancestorClass);
		if (ancestor == null) {
			throw new ApplicationException("The tag " + tagNameFromClass() + " must be inside a "
					+ ancestorClass.getSimpleName() + ".");
		}
		setAncestor(ancestor);
	}

	protected abstract void setAncestor(Tag ancestor);

	public void setBodyContent(BodyContent b) {
		bodyContent = b;
	}

	public void doInitBody() throws JspException {
	}

	public int doAfterBody() throws JspException {
		return SKIP_BODY;
	}

	public void release() {
		bodyContent = null;
		super.release();
	}
}
