package coldfusion.sql;

import java.util.ArrayList;

/**
 * The CFML query object: rows of values under named columns. Subclasses fill meta, col_count
 * and col_names, then add rows; toString shows the columns and rows as a dump would.
 */
public class QueryTable implements Table {

	protected QueryTableMetaData meta;

	protected int col_count;

	protected String[] col_names;

	private ArrayList<Object[]> rows = new ArrayList<Object[]>();

	public QueryTable() {
		this(0, new String[0], null);
	}

	/** An empty query with the given columns; the SQL types are not kept, every value is an Object. */
	public QueryTable(int rows, String[] names, String[] sqlTypes) {
		meta = new QueryTableMetaData(names);
		col_count = names.length;
		col_names = names;
		ensureCapacity(rows);
	}

	public void ensureCapacity(int n) {
		rows.ensureCapacity(n);
	}

	public void addRow(Object[] row) {
		rows.add(row);
	}

	public int getRowCount() {
		return rows.size();
	}

	public String[] getColumnNames() {
		return col_names;
	}

	public Object getValue(int row, String column) {
		return rows.get(row - 1)[findColumn(column)];
	}

	public void setValue(int row, String column, Object value) {
		rows.get(row - 1)[findColumn(column)] = value;
	}

	private int findColumn(String column) {
		for (int i = 0; i < col_count; i++) {
			if (col_names[i].equalsIgnoreCase(column)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Column " + column + " is not in the query (" + String.join(", ", col_names) + ")");
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("query [").append(rows.size()).append(" rows] ")
				.append(String.join(", ", col_names));
		for (int r = 0; r < rows.size(); r++) {
			sb.append('\n').append(r + 1).append(':');
			for (int c = 0; c < col_count; c++) {
				sb.append(c == 0 ? " " : " | ").append(col_names[c]).append('=');
				Object v = rows.get(r)[c];
				sb.append(v == null ? "" : v);
			}
		}
		return sb.toString();
	}
}
