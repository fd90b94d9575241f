/*
 * Pairs a result set's column array with its CekTable metadata and hands both back unchanged
 * through getters after construction.
 */
package macromedia.jdbc.sqlserver;

import macromedia.jdbc.sqlserver.ce.CekTable;

class ColumnInfoHolder {
	
	private ResultColumn[] columns;
	
	private CekTable metadata;
	
	ColumnInfoHolder(ResultColumn[] columns, CekTable metadata) {
		this.columns = columns;
		this.metadata = metadata;
	}
	
	public ResultColumn[] getColumns() {
		return columns;
	}

	public CekTable getMetadata() {
		return metadata;
	}

}
