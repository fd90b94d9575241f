package coldfusion.mail;

import coldfusion.sql.QueryTableMetaData;

/**
 * The columns of an EmailTable: the requested header and body fields.
 */
public class EmailTableMetaData extends QueryTableMetaData {

	public EmailTableMetaData(String[] names) {
		super(names);
	}
}
