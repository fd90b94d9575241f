package coldfusion.runtime;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * A tag body's buffer that knows whether it is inside a cfoutput, where the page's
 * expressions are written out.
 */
public abstract class CFOutput extends BodyContent {

	protected boolean cfoutput = false;

	protected CFOutput(JspWriter enclosing) {
		super(enclosing);
	}

	public void cfoutput(boolean on) {
		cfoutput = on;
	}
}
