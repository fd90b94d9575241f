package macromedia.jdbc.sqlserver.tds;

import java.sql.ResultSet;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.ConnectionInfo;
import macromedia.sqlserverutil.UtilException;

/**
 * ServerCursorTds is an implementation class for TDS cursors.
 */
public final class ServerCursorTds extends BatchedTdsCommand {

	private static String footprint = "$Revision$";

	/**
	 * The concurrency requested for the result set.
	 */
	private int resultSetType;

	/**
	 * The requested result set type.
	 */
	private int cursorType2;

	/**
	 * The default fetch size.
	 */
	final static int DEFAULT_FETCH_SIZE = 1024;

	/**
	 * The number of rows fetched at a time.
	 */
	private int fetchSize;

	/**
	 * Used by getResultState to report no data once and data afterwards.
	 */
	private boolean prefetched;

	/**
	 * Indicates that the cursor is not really a server cursor.
	 * This is set when the server reports message 16954.
	 */
	private boolean cursorFallback;

	/**
	 * A cached reader used to run row count queries while the main
	 * response is still being read.
	 */
	private macromedia.jdbc.sqlserver.ConnectionInfo cachedConn;

	// Parameters used to build cursor commands.
	private TdsParameter openCmd;
	private TdsParameter scrollOptCmd;
	private TdsParameter concurrencyCmd;
	private TdsParameter fetchCountCmd;
	private TdsParameter rowCountCmd;
	private TdsParameter opCodeCmd;
	private TdsParameter cursorOptionsCmd;
	// Parameters used for cursor insert, update, delete statments.
	private boolean useServerSideUpdatableCursors;
	private TdsParameter opCmd;
	private TdsParameter sqlBufferCmd;
	private String tableName;
	private TdsParameter flagCmd;
	/**
	 * True if the last cursor operation was a delete.
	 */
	private boolean deletedRowFlag = false;

	private boolean batchMode;

	private static final int FETCH_OPTION_FLAG = 16;

	/**
	 * True if a cursor reopen is pending.
	 */
	private boolean reopenPending;

	/**
	 * True while pending rows are processed.
	 */
	private boolean refreshPending;

	/**
	 * The update mode of the statement.
	 */
	public int updateMode;

	public ServerCursorTds(
		TdsConnection con,
		macromedia.jdbc.sqlserver.ConnectionInfo tdsConnection,
		PacketWriter writer,
		boolean continueCurrRow,
		int cursorType,
		int resultSetType,
		String tableName,
		boolean useServerSideUpdatableCursors,
		int updateMode,
		boolean forxml,
		boolean forBrowse)
	{
		super(con, tdsConnection, writer, continueCurrRow);

		this.cursorType2 = cursorType;
		this.resultSetType = resultSetType;
		this.tableName = tableName;
		this.useServerSideUpdatableCursors = useServerSideUpdatableCursors;
		this.updateMode = updateMode;
		this.forXml = forxml;
		this.forBrowse = forBrowse;

		cursorFallback = false;
		fetchSize = DEFAULT_FETCH_SIZE;
		cachedConn = null;
	}

	/**
	 * Partial rows are supported unless the cursor fell back.
	 */
	@Override
	protected boolean supportsPartialRows() {
		return !cursorFallback;
	}

	public boolean isUpdatableCursor() {
		return (useServerSideUpdatableCursors
			&& resultSetType == ResultSet.CONCUR_UPDATABLE);
	}

	@Override
	public boolean dispatchToken(byte byte1, ConnectionInfo baseInfo)
		throws SQLException {
		try {
			switch (byte1) {
				case 121 :
					returnValue = tokenStream.readInt();
					returnValueSeen = true;

					// A return value of 16 clears the pending reopen.
					if (returnValue == 16)
						reopenPending = false;

					return true;
				default :
					return super.dispatchToken(byte1, baseInfo);
			}
		} catch (UtilException ue) {
			// Take the util exception and make it a base exception.
			throw connection.exceptions.toSQLException(ue);
		}
	}

	/**
	 * Creates the cursor parameters, then the shared ones of BatchedTdsCommand.
	 */
	@Override
	protected void initCommands() {
		openCmd = new TdsParameter(connection, cursorType);
		scrollOptCmd = new TdsParameter(connection, cursorType);
		concurrencyCmd = new TdsParameter(connection, cursorType);
		fetchCountCmd = new TdsParameter(connection, cursorType);
		rowCountCmd = new TdsParameter(connection, cursorType);
		opCodeCmd = new TdsParameter(connection, cursorType);
		cursorOptionsCmd = new TdsParameter(connection, cursorType);

		super.initCommands();
	}

	/**
	 * Set the fetch size, limited by the maximum number of rows.
	 */
	public void setFetchSize(int maxRows, int fetchSize) {
		if (fetchSize > 0) {
			this.fetchSize = fetchSize;
		} else {
			this.fetchSize = DEFAULT_FETCH_SIZE;
		}

		if (maxRows > 0 && maxRows < this.fetchSize) {
			this.fetchSize = maxRows;
		}
	}

	/**
	 * Opens the cursor and reads the open response.
	 */
	@Override
	protected void prepareAndExecute(
		TdsMessage sqlStatement,
		ConnectionInfo baseInfo)
		throws SQLException {
		reset();
		prefetched = false;

		setProcId(3, 0);
		// Cursor handle, returned as output.
		tdsWriter.setOutputAttributes(
			(byte) 38,
			false,
			true,
			4,
			0,
			0,
			null);
		addToBatch(tdsWriter);

		if (params.size() == 0) {
			paramDeclCmd.setOutputAttributes(
				(byte) 99,
				true,
				false,
				0,
				-1,
				0,
				null);
		}

		addToBatch(paramDeclCmd);

		paramValuesCmd.setOutputAttributes(
			(byte) 99,
			true,
			false,
			paramDecls.length(),
			paramDecls.length(),
			0,
			paramDecls);

		addToBatch(paramValuesCmd);

		cursorOptionsCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			1);
		addToBatch(cursorOptionsCmd);

		scrollOptCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			getScrollOptions());
		addToBatch(scrollOptCmd);

		concurrencyCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			getConcurrencyOptions());
		addToBatch(concurrencyCmd);

		handleStatement(sqlStatement);

		this.readAllTokens(4, baseInfo);

		if (cursorFallback) {
			this.readAllTokens(4, baseInfo);
		}
	}

	/**
	 * Queues a fetch on the open cursor.
	 */
	@Override
	protected void fetchCursor(ConnectionInfo baseInfo) throws SQLException {
		prefetched = false;
		if (columns != null && rowsetDepth <= 1) {
			setProcId(4, 2);
		} else {
			setProcId(4, 0);
		}

		// Cursor handle
		tdsWriter.isOutput = false;
		tdsWriter.nullable = true;
		tdsWriter.actualLength = 4;
		addToBatch(tdsWriter);

		openCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			0);
		addToBatch(openCmd);

		scrollOptCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			getScrollOptions());
		addToBatch(scrollOptCmd);

		concurrencyCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			getConcurrencyOptions());
		addToBatch(concurrencyCmd);

		fetchCountCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			this.fetchSize);
		addToBatch(fetchCountCmd);

		// Set reopenPending here since it isn't cleared until we get a return value
		// during the read.
		reopenPending = true;
		refreshPending = false;

		flushParams();
	}

	/**
	 * Close a server cursor.
	 */
	protected void closeCursor(ConnectionInfo baseInfo) throws SQLException {
		setProcId(12, 0);

		// Cursor Handle
		tdsWriter.isOutput = false;
		tdsWriter.nullable = true;
		tdsWriter.actualLength = 4;
		addToBatch(tdsWriter);

		flushParams();
	}

	/**
	 * Opens the cursor with its parameters, then positions it.
	 */
	@Override
	protected void openCursorWithParams(
		TdsMessage sqlStatement,
		ConnectionInfo baseInfo)
		throws SQLException {
		reset();
		prefetched = false;

		setProcId(5, 0);
		// Cursor handle, returned as output.
		tdsWriter.setOutputAttributes(
			(byte) 38,
			false,
			true,
			4,
			0,
			0,
			null);
		addToBatch(tdsWriter);

		openCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			0);
		addToBatch(openCmd);

		if (params.size() == 0) {
			paramDeclCmd.setOutputAttributes(
				(byte) 99,
				true,
				false,
				0,
				-1,
				0,
				null);
		}

		addToBatch(paramDeclCmd);

		paramValuesCmd.setOutputAttributes(
			(byte) 99,
			true,
			false,
			paramDecls.length(),
			paramDecls.length(),
			0,
			paramDecls);
		addToBatch(paramValuesCmd);

		scrollOptCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			getScrollOptions());
		addToBatch(scrollOptCmd);

		concurrencyCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			getConcurrencyOptions());
		addToBatch(concurrencyCmd);

		fetchCountCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			this.fetchSize);
		addToBatch(fetchCountCmd);

		// Set reopenPending here since it isn't cleared until we get a return value
		// during the read.
		reopenPending = true;
		refreshPending = false;

		flushParams();

		handleStatement(sqlStatement);

		positionCursor(baseInfo);
	}

	/**
	 * Queues a reopen of the cursor.
	 */
	@Override
	protected void reopenCursor(ConnectionInfo baseInfo) throws SQLException {
		prefetched = false;
		setProcId(2, 0);

		openCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			0);
		addToBatch(openCmd);

		paramValuesCmd.setOutputAttributes(
			(byte) 99,
			true,
			false,
			paramDecls.length(),
			paramDecls.length(),
			0,
			paramDecls);
		addToBatch(paramValuesCmd);

		scrollOptCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			getScrollOptions());
		addToBatch(scrollOptCmd);

		concurrencyCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			getConcurrencyOptions());
		addToBatch(concurrencyCmd);

		fetchCountCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			true,
			4,
			4,
			0,
			this.fetchSize);
		addToBatch(fetchCountCmd);

		// Param decls (only if parameters exist)
		if (params.size() != 0) {
			addToBatch(paramDeclCmd);
			flushParams();
		}

		reopenPending = true;
		refreshPending = false;
	}

	/**
	 * Reopens the cursor, executes, then positions to the first row.
	 */
	@Override
	protected void reopenAndExecute(
		TdsMessage sqlStatement,
		ConnectionInfo baseInfo)
		throws SQLException {
		reset();

		reopenCursor(baseInfo);
		handleStatement(sqlStatement);

		positionCursor(baseInfo);
	}

	/**
	 * Fetches from the open cursor (or closes a fallback cursor), then positions it.
	 */
	@Override
	protected void fetchAfterBind(TdsMessage sqlStatement, ConnectionInfo baseInfo)
		throws SQLException {
		reset();

		if (cursorFallback) {
			closeCursor(baseInfo);
		} else {
			fetchCursor(baseInfo);
		}

		handleStatement(sqlStatement);

		positionCursor(baseInfo);
	}

	/**
	 * Reads the response and moves a scrollable cursor to the first row.
	 */
	private void positionCursor(ConnectionInfo baseInfo) throws SQLException {
		if (getEffectiveCursorType() == ResultSet.TYPE_FORWARD_ONLY
			&& !isUpdatableCursor()) {
			readAllTokens(1, baseInfo);
		} else {
			this.readAllTokens(4, baseInfo);
			// Fallback and updatable cursors are not moved to the first row.
			if (!cursorFallback && !isUpdatableCursor())
				scrollFirst(baseInfo);
		}
	}

	/**
	 * Executes a cursor fetch operation.
	 * @param fetchType Fetch type
	 * @param rowNumber Row number or row count
	 */
	private void runCursorOp(
		int fetchType,
		int rowNumber,
		ConnectionInfo baseInfo)
		throws SQLException {
		macromedia.jdbc.sqlserver.ConnectionInfo oldTokenstream = null;
		
		try {
			// The position query (256) uses the cached reader so it can run
			// while the main response is being read.
			if (fetchType == 256) {
				oldTokenstream = tokenStream;
				tokenStream = getCachedConnection();
			}
			
			reset();
			sendOpParams(fetchType, rowNumber, baseInfo);
			handleStatement(null);

			if (fetchType == 256) {
				readAllTokens(3, baseInfo);
			} else {
				if (connection.getTdsVersion() >= 2) {
					readAllTokens(1, baseInfo);
				}

				resultState = 2;
			}
			
			deletedRowFlag = false;
		} finally {
			if (fetchType == 256)
				tokenStream = oldTokenstream;
		}
	}

	/**
	 * Sends the parameters for a fetch command.
	 */
	private void sendOpParams(int fetchType, int rowNumber, ConnectionInfo baseInfo)
	    throws SQLException {
	    setProcId(7, 2);
	    batchCount = 0;

	    // Cursor Handle
	    openCmd.isOutput = false;
	    addToBatch(openCmd);

	    // Fetch type
	    opCodeCmd.setOutputAttributesWithValue(
	        (byte) 38,
	        true,
	        false,
	        4,
	        4,
	        0,
	        fetchType);
	    addToBatch(opCodeCmd);

	    // Only absolute (16) and relative (32) fetches take a row number.
	    int rowCount =
	        (fetchType != 16 && fetchType != 32)
	            ? 1
	            : rowNumber;

	    // The position query (256) returns its values as output.
	    boolean isOutput = fetchType == 256;

	    rowCountCmd.setOutputAttributesWithValue(
	        (byte) 38,
	        !isOutput,
	        isOutput,
	        4,
	        4,
	        0,
	        rowCount);
	    addToBatch(rowCountCmd);

	    // Scrolling to first (1) or last (8) without reading fetches no rows.
	    int finalFetchCount =
	        ((fetchType != 1 && fetchType != 8) || rowNumber != 0)
	            ? (getEffectiveCursorType() == ResultSet.TYPE_FORWARD_ONLY
	                && !isUpdatableCursor()
	                ? fetchSize
	                : 1)
	            : 0;

		fetchCountCmd.setOutputAttributesWithValue(
			(byte) 38,
			!isOutput,
			isOutput,
			4,
			4,
			0,
			finalFetchCount);
		addToBatch(fetchCountCmd);
	}

	/**
	 * Reports 2 on the first call and 1 afterwards, unless the cursor fell back.
	 */
	@Override
	public int getResultState() {
		// If this cursor fell back, use the default behavior.
		if (cursorFallback)
			return super.getResultState();

		if (prefetched)
			return 1;
		else {
			prefetched = true;
			return 2;
		}
	}

	/**
	 * Fetches the next row.
	 */
	public boolean fetchNext(ConnectionInfo baseInfo) throws SQLException {
		if (cursorFallback
			|| (getEffectiveCursorType() == ResultSet.TYPE_FORWARD_ONLY
				&& !isUpdatableCursor()))
			return readRow(baseInfo);
		
		runCursorOp(2, 1, baseInfo);
		return readRow(baseInfo);
	}

	/**
	 * Drains remaining results and closes the cursor.
	 */
	@Override
	public void finishCursor(ConnectionInfo baseInfo) throws SQLException {
		if (doneFlag && tdsWriter.value.isNull()) {
			drainAll(baseInfo);
		}

		if (tdsWriter.value == null || tdsWriter.value.isNull()) {
			// No cursor handle, so there is nothing to close.
			return;
		} else {
			reset();
			setProcId(6, 0);

			// Cursor Handle
			tdsWriter.nullable = true;
			tdsWriter.isOutput = false;
			tdsWriter.actualLength = 4;
			addToBatch(tdsWriter);

			handleStatement(null);
			readAllTokens(3, baseInfo);
		}
	}

	/**
	 * Read the next row on this cursor.
	 */
	@Override
	public boolean readRow(ConnectionInfo baseInfo) throws SQLException {
		// Fallback cursors just behave as execution cursors.
		if (cursorFallback)
			return super.readRow(baseInfo);

		// The whole row is read: the position queries that follow use the connection.
		if (super.readRow(baseInfo)) {
			readColumnsUpTo(columns.length, -1);
			return true;
		}

		this.readAllTokens(3, baseInfo);

		// A forward-only cursor with a pending reopen fetches the next rows.
		if (getEffectiveCursorType() == ResultSet.TYPE_FORWARD_ONLY
			&& reopenPending
			&& !refreshPending) {
			runCursorOp(2, 1, baseInfo);

			if (super.readRow(baseInfo)) {
				readColumnsUpTo(columns.length, -1);
				return true;
			}

			this.readAllTokens(3, baseInfo);
		}

		return false;
	}

	/**
	 * Executes a pending cursor reopen.
	 */
	public void reopenOnError(ConnectionInfo baseInfo) throws SQLException {
		if (reopenPending) {
			reset();
			setProcId(9, 0);

			// Cursor handle
			openCmd.isOutput = false;
			addToBatch(openCmd);

			try {
				handleStatement(null);
				readAllTokens(3, baseInfo);
			} catch (SQLException sqle) {
				// Error 16909 is ignored.
				if (sqle.getErrorCode() != 16909)
					throw sqle;
			} finally {
				reopenPending = false;
			}
		}
	}

	/**
	* Fetches the prior row to the current one.
	*/
	public boolean fetchPrior(ConnectionInfo baseInfo) throws SQLException {
		runCursorOp(4, 1, baseInfo);
		return readRow(baseInfo);
	}

	/**
	* Fetches the first row.
	*/
	public boolean fetchFirst(ConnectionInfo baseInfo) throws SQLException {
		runCursorOp(1, 1, baseInfo);
		return readRow(baseInfo);
	}

	/**
	* Fetches the last row in the row set.
	*/
	public boolean fetchLast(ConnectionInfo baseInfo) throws SQLException {
		runCursorOp(8, 1, baseInfo);
		return readRow(baseInfo);
	}

	/**
	* Scrolls the cursor to the first row without reading a row.
	*/
	public void scrollFirst(ConnectionInfo baseInfo) throws SQLException {
		runCursorOp(1, 0, baseInfo);
	}

	/**
	* Scrolls the cursor to the last row without reading a row.
	*/
	public void scrollLast(ConnectionInfo baseInfo) throws SQLException {
		runCursorOp(8, 0, baseInfo);
	}

	/**
	* Fetches the row at the relative position from the current row.
	*/
	public boolean fetchRelative(int pos, ConnectionInfo baseInfo)
	    throws SQLException {
	    runCursorOp(32, pos, baseInfo);
	    return readRow(baseInfo);
	}

	/**
	* Fetches the row at the absolute position.
	*/
	public boolean fetchAbsolute(int pos, ConnectionInfo baseInfo)
	    throws SQLException {
	    runCursorOp(16, pos, baseInfo);
	    return readRow(baseInfo);
	}

	/**
	 * Returns the current row number, or 0 if it is -1.
	 */
	public int getRowCount(ConnectionInfo baseInfo) throws SQLException {

		runCursorOp(256, 0, baseInfo);
		int rowCount = rowCountCmd.value.getIntValue();

		if (rowCount == -1) {
			rowCount = 0;
		}
		return rowCount;
	}

	/**
	* Returns true if the current position is after the last row.
	*/
	public boolean isAfterLast(ConnectionInfo baseInfo) throws SQLException {
		runCursorOp(256, 0, baseInfo);

		int rowCount = rowCountCmd.value.getIntValue();
		// With no rows, the cursor can't be after the last one.
		if (fetchCountCmd.value.getIntValue() == 0)
			return false;

		// After last means the row number will be -1.
		return (rowCount == -1);
	}

	/**
	* Returns true if the current position is before the first row.
	*/
	public boolean isBeforeFirst(ConnectionInfo baseInfo) throws SQLException {
		runCursorOp(256, 0, baseInfo);

		int rowCount = rowCountCmd.value.getIntValue();

		if (fetchCountCmd.value.getIntValue() != 0 && rowCount == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	* Returns true if the current position is on the last row.
	*/
	public boolean isOnLastRow(ConnectionInfo baseInfo) throws SQLException {
		runCursorOp(256, 0, baseInfo);
		int rowCount = rowCountCmd.value.getIntValue();
		int fetchCount = fetchCountCmd.value.getIntValue();

		if (fetchCount > 0 && rowCount == fetchCount)
			return true;
		else
			return false;
	}

	/**
	* Returns true if the current position is on the first row.
	*/
	public boolean isOnFirstRow(ConnectionInfo baseInfo) throws SQLException {
		runCursorOp(256, 0, baseInfo);
		return rowCountCmd.value.getIntValue() == 1;
	}

	public boolean onDeletedRow() throws SQLException {
		return deletedRowFlag;
	}

	/**
	 * Performs a positioned cursor operation on the current row.
	 *
	 * @param updateOp the operation to be performed
	 * @param rowData the column data or nulls for this cursor
	 * @param baseInfo
	 */
	public void openCursorWithArgs(
		int updateOp,
		BaseData[] rowData,
		ConnectionInfo baseInfo)
		throws SQLException {
		reset();

		setProcId(1, 0);

		// Handle
		openCmd.isOutput = false;
		addToBatch(openCmd);

		// Operation
		if (opCmd == null) {
			opCmd = new TdsParameter(connection, cursorType);
		}
		opCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			false,
			4,
			4,
			0,
			updateOp);
		addToBatch(opCmd);

		// Row number
		if (flagCmd == null) {
			flagCmd = new TdsParameter(connection, cursorType);
		}
		flagCmd.setOutputAttributesWithValue(
			(byte) 38,
			true,
			false,
			4,
			4,
			0, 
			1);
		addToBatch(flagCmd);

		// Table name, not set
		if (sqlBufferCmd == null) {
			sqlBufferCmd = new TdsParameter(connection, cursorType);
		}
		sqlBufferCmd.setOutputAttributes(
			(byte) -25,
			true,
			false,
			8000,
			0,
			0,
			null);
		addToBatch(sqlBufferCmd);

		TdsParameter tdsParameter = null;
		// Add a parameter for every column value that was set.
		if (rowData != null) {
			for (int i = 0; i < rowData.length; i++) {
				if (rowData[i] != null) {
					tdsParameter = new TdsParameter(connection, cursorType);
					tdsParameter.setColumnValue(
						getCurrentRowSet().getColumn(i + 1),
						rowData[i]);
					addToBatch(tdsParameter);
				}
			}
		}
		else if (updateOp == 4) {
			// Without values, send an insert of the default values.
			tdsParameter = new TdsParameter(connection, cursorType);
			tdsParameter.setOutputAttributes(
				(byte) 99,
				true,
				false,
				Integer.MAX_VALUE,
				-1,
				0,
				"INSERT " + tableName + " DEFAULT VALUES");
			addToBatch(tdsParameter);
		}

		handleStatement(null);

		positionCursor(baseInfo);

		if (updateOp == 1) {
			// Refetch the row that was just changed.
			reset();

			sendOpParams(128, 1, baseInfo);
			handleStatement(null);
			if (connection.getTdsVersion() >= 2) {
				readAllTokens(1, baseInfo);
			}
			readRow(baseInfo);
			currentColumn = 0;

			deletedRowFlag = false;

		} else if (
			updateOp == 2) {
			deletedRowFlag = true;

		}
	}
	
	/**
	 * Message 16954 means the cursor fell back to a non-server cursor.
	 */
	@Override
	protected boolean handleInfo(int number, byte state, byte severity) {
		if (number == 16954) {
			cursorFallback = true;

			reopenPending = false;

			return false;
		} else
			return true;
	}

	/**
	 * Process pending rows, then perform a pending reopen.
	 */
	@Override
	public void processPendingRows(ConnectionInfo baseInfo)
		throws SQLException {
		refreshPending = true;
		super.processPendingRows(baseInfo);
		if (!cursorFallback)
			reopenOnError(baseInfo);
	}

	private macromedia.jdbc.sqlserver.ConnectionInfo getCachedConnection() {
		if (cachedConn == null)
			cachedConn = connection.createSocketReader();

		return cachedConn;
	}

	public int getEffectiveCursorType() throws SQLException {
		// If this cursor fell back, it is forward-only.
		if (cursorFallback)
			return ResultSet.TYPE_FORWARD_ONLY;

		if (cursorType2 == ResultSet.TYPE_FORWARD_ONLY)
			return ResultSet.TYPE_FORWARD_ONLY;

		// Translate the cursor option bits reported by the server.
		switch (getCursorOptionBits()) {
			case 1 :
				return ResultSet.TYPE_SCROLL_SENSITIVE;
			case 8 :
				return ResultSet.TYPE_SCROLL_INSENSITIVE;
			default :
				return ResultSet.TYPE_FORWARD_ONLY;
		}
	}

	/**
	 * @return the low byte of the scroll options.
	 */
	public int getCursorOptionBits() throws SQLException {
		return scrollOptCmd.value.getIntValue() & 0xff;
	}

	public int getConcurrency() throws SQLException {
		if (resultSetType == ResultSet.CONCUR_READ_ONLY)
			return ResultSet.CONCUR_READ_ONLY;
		else {
			int concurBits = concurrencyCmd.value.getIntValue();
			if ((concurBits & 2) != 0)
				return ResultSet.CONCUR_UPDATABLE;
			else
				return ResultSet.CONCUR_READ_ONLY;
		}
	}

	/**
	 * Converts the JDBC cursor type to the scroll options.
	 *
	 * @return scroll options
	 */
	private final int getScrollOptions() {
		int scrollOptions;

		switch (cursorType2) {
			case ResultSet.TYPE_FORWARD_ONLY :
				if ((getConcurrencyOptions() & 1) != 0)
					scrollOptions = 24592;
				else
					scrollOptions = 4;
				break;
			case ResultSet.TYPE_SCROLL_INSENSITIVE :
				scrollOptions = 8;
				break;
			case ResultSet.TYPE_SCROLL_SENSITIVE :
				scrollOptions = 1;
				break;
			default :
				scrollOptions = 4;
		}

		// Flag added when parameters are sent, unless procId is 4.
		if (params.size() > 0 && procId != 4)
			scrollOptions |= 0x1000;

		return scrollOptions;
	}

	/**
	 * Translate JDBC concurrency to the concurrency options.
	 *
	 * @return concurrency options
	 */
	private final int getConcurrencyOptions() {
		int ccopt;

		if (resultSetType == ResultSet.CONCUR_UPDATABLE) {
			if (forBrowse)
				ccopt = 1;
			else if (isUpdatableCursor()) {
				if (cursorType2 != ResultSet.TYPE_SCROLL_INSENSITIVE
					&& tableName != null)
					ccopt = 2;
				else
					ccopt = 1;
			} else if (
				updateMode == 0
					&& cursorType2 != ResultSet.TYPE_SCROLL_INSENSITIVE
					&& tableName != null)
				ccopt = 2;
			else
				ccopt = 1;
		} else if (forXml)
			ccopt = 2;
		else
			ccopt = 1;

		return ccopt | 0x2000;
	}
	/**
	 * @return # of columns.
	 */
	public final int getColumnCount() {
		return columns.length;
	}

	/**
	 * @return true if the cursor fell back.
	 */
	public final boolean isCursorFallback() {
		return cursorFallback;
	}

	public int getFetchedCount(ConnectionInfo baseInfo) throws SQLException {
		runCursorOp(256, 0, baseInfo);

		int rowCount = fetchCountCmd.value.getIntValue();
		return rowCount;
	}
}
