package coldfusion.sql;

/**
 * A query result: named columns and numbered rows (from 1, as in CFML).
 */
public interface Table {

	int getRowCount();

	String[] getColumnNames();

	/** The value at the given row (1 based) of the named column; columns match without regard to case. */
	Object getValue(int row, String column);
}
