package coldfusion.runtime;

import coldfusion.sql.QueryTable;

/**
 * The CFML query functions.
 */
public class QueryFunction {

	/** Adds an empty row at the end; returns the new row count. */
	public static int QueryAddRow(QueryTable q) {
		q.addRow(new Object[q.getColumnNames().length]);
		return q.getRowCount();
	}

	/** Sets the named column of the last row. */
	public static void QuerySetCell(QueryTable q, String column, Object value) {
		q.setValue(q.getRowCount(), column, value);
	}
}
