package macromedia.jdbc.sqlserver;

import macromedia.jdbc.sqlserver.ce.EncryptionMetadata;

class ColumnInfoHolder {
	
	private ResultColumn[] columns;
	
	private EncryptionMetadata metadata;
	
	ColumnInfoHolder(ResultColumn[] columns, EncryptionMetadata metadata) {
		this.columns = columns;
		this.metadata = metadata;
	}
	
	public ResultColumn[] getColumns() {
		return columns;
	}

	public EncryptionMetadata getMetadata() {
		return metadata;
	}

}
