package coldfusion.sql;

/**
 * The column labels of a QueryTable.
 */
public class QueryTableMetaData {

	private final String[] labels;

	public QueryTableMetaData(String[] labels) {
		this.labels = labels;
	}

	public int getColumnCount() {
		return labels.length;
	}

	public String[] getColumnLabels() {
		return labels;
	}
}
