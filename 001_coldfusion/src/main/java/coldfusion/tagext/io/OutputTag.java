package coldfusion.tagext.io;

import coldfusion.sql.Table;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.InvalidTagAttributeException;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * cfoutput: writes its body out, once, or once a row of the query named by query (once a
 * group of rows with the same value in the column group). At each row the row's columns
 * are page attributes under their names, so the body reads them; attributes that may
 * name them are processed anew at each row (deferAttributeProcessing).
 */
public class OutputTag extends GenericTag implements BodyTag {

	protected String query;

	protected String group;

	/** Content given without a body. */
	protected String mobileContent;

	protected boolean deferAttributeProcessing = false;

	protected BodyContent bodyContent;

	private transient Table table;

	private int row;

	public void setQuery(String name) {
		query = name;
		deferAttributeProcessing = true;
	}

	public void setGroup(String column) {
		group = column;
	}

	public void setBodyContent(BodyContent b) {
		bodyContent = b;
	}

	public void doInitBody() throws JspException {
	}

	public void processAttributes() throws JspException {
	}

	public int doStartTag() throws JspException {
		if (query != null) {
			Object q = pageContext.findAttribute(query);
			if (!(q instanceof Table)) {
				throw new InvalidTagAttributeException(tagNameFromClass().toUpperCase(), "query", query);
			}
			table = (Table) q;
			row = 1;
			if (table.getRowCount() == 0) {
				return SKIP_BODY;
			}
			startRow();
		}
		return EVAL_BODY_BUFFERED;
	}

	public int doAfterBody() throws JspException {
		if (bodyContent != null) {
			try {
				bodyContent.writeOut(bodyContent.getEnclosingWriter());
				bodyContent.clearBody();
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
		if (table == null) {
			return SKIP_BODY;
		}
		Object groupValue = group == null ? null : table.getValue(row, group);
		row++;
		while (group != null && row <= table.getRowCount() && String.valueOf(groupValue).equals(String.valueOf(table.getValue(row, group)))) {
			row++;
		}
		if (row > table.getRowCount()) {
			return SKIP_BODY;
		}
		startRow();
		return EVAL_BODY_AGAIN;
	}

	private void startRow() throws JspException {
		for (String column : table.getColumnNames()) {
			Object value = table.getValue(row, column);
			if (value == null) {
				pageContext.removeAttribute(column, PageContext.PAGE_SCOPE);
			} else {
				pageContext.setAttribute(column, value);
			}
		}
		if (deferAttributeProcessing) {
			processAttributes();
		}
	}

	public void doFinally() {
		super.doFinally();
		deferAttributeProcessing = query != null;
		table = null;
		row = 0;
	}

	public void release() {
		query = null;
		group = null;
		mobileContent = null;
		deferAttributeProcessing = false;
		bodyContent = null;
		super.release();
	}
}
