package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.jdbc.sqlserverbase.ConnectionInfo;
import macromedia.jdbc.sqlserverbase.ErrorCodes;
import macromedia.jdbc.sqlserverbase.ParameterMetaDataInfo;
import macromedia.sqlserverutil.ColumnSink;

/**
 * BatchedTdsCommand is the superclass for cursor commands that send the
 * parameter declarations and values themselves.
 */
public abstract class BatchedTdsCommand extends RpcRequest2 {


	private static String footprint = "$Revision$";

	protected boolean batchMode;
	protected String paramDecls;
	protected TdsParameter paramDeclCmd;
	protected TdsParameter paramValuesCmd;

	protected boolean forXml;
	protected boolean forBrowse;
	/**
	 * Build the list and mark the parameter types as sent.
	 */
	private final static int PARAM_MODE_NONE = 0;

	/**
	 * Build the list only.
	 */
	private final static int PARAM_MODE_ONE = 1;

	/**
	 * Create a <code>BatchedTdsCommand</code> instance.
	 *
	 * @param tdsConnection
	 * @param reader
	 * @param writer
	 * @param batchMode
	 */
	public BatchedTdsCommand(
		TdsConnection tdsConnection,
		macromedia.jdbc.sqlserver.ConnectionInfo reader,
		PacketWriter writer,
		boolean batchMode
	) {
		super(tdsConnection, reader, writer);

		this.batchMode = batchMode;

		doneFlag = false;
		paramDecls = null;

		initCommands();
	}
	
	/**
	* Prepare a row set for use with this TDS command.
	* @param fdList array of rows to be bound to this statement.
	* @param cursorType
	* @param sendParams
	* @param columnCount
	* @param timeout
	*/
	public void prepareRows(
		ColumnSink fdList,
		int cursorType,
		boolean sendParams,
		int columnCount,
		int timeout) {

		this.fdList = fdList;
		this.cursorType = cursorType;
		this.sendParams = sendParams;
		this.columnCount = columnCount;
		this.timeout = timeout;

		if (fdList == null) {
			// With no rows to bind, there are no parameters to create.
			return;
		}

		ParameterMetaDataInfo paramMetaData =
			(ParameterMetaDataInfo) fdList.get(0);

		int paramCount = paramMetaData.count();
		for (int n = 1; n <= paramCount; n++) {
			// Create new Parameter  objects for each parameter in the
			// parameter row set meta data header.

			TdsParameter createParam = new TdsParameter(connection, cursorType);

			addParam(createParam, n);
		}
	}

	public final void setParamDecls(String paramDecls) {
		this.paramDecls = paramDecls;
	}

	protected void initCommands()
	{
		paramValuesCmd = new TdsParameter(connection, cursorType);

		// tdsWriter holds the cursor handle.
		tdsWriter = new TdsParameter(connection, cursorType);
		tdsWriter.value = connection.connection.implConnection.createDataInstance(4, ErrorCodes.DEFAULT);

		paramDeclCmd = new TdsParameter(connection, cursorType);
	}

	/**
	 * Resets the state of this TdsCommand.
	 */
	@Override
	public void reset() {
		super.reset();
		doneFlag = false;
	}
	protected void dispatchExecute(TdsMessage sqlStatement, ConnectionInfo baseInfo)
	    throws SQLException {
		if (connection.getTdsVersion() == 1) {
			// Open the cursor, then fetch from it.
			prepareAndExecute(sqlStatement, baseInfo);

			fetchAfterBind(sqlStatement, baseInfo);
		} else {
			openCursorWithParams(sqlStatement, baseInfo);
		}
	}

	protected abstract void fetchCursor(ConnectionInfo baseInfo) throws SQLException;

	protected abstract void reopenCursor(ConnectionInfo baseInfo) throws SQLException;

	protected abstract void prepareAndExecute(TdsMessage sqlStatement, ConnectionInfo baseInfo)
	    throws SQLException;

	protected abstract void openCursorWithParams(TdsMessage sqlStatement, ConnectionInfo baseInfo)
	    throws SQLException;

	protected abstract void fetchAfterBind(TdsMessage sqlStatement, ConnectionInfo baseInfo)
	    throws SQLException;

	protected abstract void reopenAndExecute(TdsMessage sqlStatement, ConnectionInfo baseInfo)
	    throws SQLException;
		

	/**
	 * Binds the parameter rows and opens, reopens or fetches the cursor.
	 * The parameter declarations are rebuilt when there is no cursor handle
	 * or a parameter type has changed.
	 */
	@Override
	public void onStatement(TdsMessage sqlStatement, ConnectionInfo baseInfo)
	    throws SQLException {

		if (doneFlag && tdsWriter.value.isNull()) {
			drainAll(baseInfo);
		}

		if (fdList != null && fdList.size() > 1) {
			// Several parameter rows: queue one request per row and send them together.
			SQLException exception = null;

			synchronized (connection) {
				int x;
				int size = fdList.size();
				for (x = 0; x < size; x++) {
					ParameterMetaDataInfo metaDataInfo =
						(ParameterMetaDataInfo) fdList.get(x);
					try {
						// Bind the parameters to the command execution.
						dispatchRows(metaDataInfo);

						// Bind the parameters again after describing their encryption.
						if (((SQLServerImplConnection) connection.connection.implConnection)
							.isColumnEncryptionEnabled()
							&& x == 0) {
							describeParameterEncryption(
								paramDecls);
							dispatchRows(metaDataInfo);
						}
					} catch (SQLException sqlEx) {
						// Stop here and send what has been queued so far.
						exception = sqlEx;
						break;
					}

					if (tdsWriter.value != null
						&& tdsWriter.value.isNull()) {
						String createParamList = buildParamList(PARAM_MODE_NONE);
						paramDeclCmd.setOutputAttributes(
							(byte) 99,
							true,
							false,
							createParamList.length(),
							createParamList.length(),
							0,
							createParamList);

						prepareAndExecute(sqlStatement, baseInfo);
						this.reset();
						fetchCursor(baseInfo);
					} else if (needsParamRebind()) {
						String newParamList = buildParamList(PARAM_MODE_ONE);
						paramDeclCmd.setOutputAttributes(
							(byte) 99,
							true,
							false,
							newParamList.length(),
							newParamList.length(),
							0,
							newParamList);

						reopenCursor(baseInfo);
					} else {
						fetchCursor(baseInfo);    
					}

					writeRpc(x == 0);
				}

				if (x > 0) {
					handleStatement(sqlStatement);
				}
			}

			if (exception != null) {
				throw exception;
			}
		} else if (batchMode) {
			// Bind the parameters to the command execution.
			if (fdList != null) {
				dispatchRows((ParameterMetaDataInfo) fdList.get(0));
			}

			if (((SQLServerImplConnection) connection.connection.implConnection)
				.isColumnEncryptionEnabled()
				&& enabled == true) {					

				// Bind the parameters again after describing their encryption.
				describeParameterEncryption(paramDecls);
				if (fdList != null) {
					dispatchRows((ParameterMetaDataInfo) fdList.get(0));
				}

				enabled = false;
			}

			if (tdsWriter.value != null && !tdsWriter.value.isNull()) {

				if (needsParamRebind()) {
					String newParamList = buildParamList(PARAM_MODE_ONE);
					paramDeclCmd.setOutputAttributes(
						(byte) 99,
						true,
						false,
						newParamList.length(),
						newParamList.length(),
						0,
						newParamList);

					reopenAndExecute(sqlStatement, baseInfo);
				} else {
					fetchAfterBind(sqlStatement, baseInfo);
				}
			} else {
				String createParamList = buildParamList(PARAM_MODE_NONE);
				paramDeclCmd.setOutputAttributes(
					(byte) 99,
					true,
					false,
					createParamList.length(),
					createParamList.length(),
					0,
					createParamList);

				dispatchExecute(sqlStatement, baseInfo);
				doneFlag = true;
			}
		} else {
			reopenAndExecute(sqlStatement, baseInfo);
		}
	}

	/**
	 * Binds the values of one parameter row to the parameters.
	 * @param metaData
	 * @throws SQLException
	 */
	private void dispatchRows(ParameterMetaDataInfo metaData)
	    throws SQLException {
		if (metaData == null)
			return;

		// Get the parameter row's column count.
		int columnCount = metaData.count();

		for (int n = 1; n <= columnCount; n++) {
			((TdsParameter) params.get(n - 1)).setValue(n, metaData, sendParams, columnCount, timeout);
		}
	}

	/**
	 * needsParamRebind returns true if there is no cursor handle or if at least
	 * one parameter has changed type.
	 */
	private boolean needsParamRebind() {
		if (tdsWriter.value.isNull()) {
			return true;
		} else {
			// Determine if any of the parameters changed type.
			int paramCount = params.size();
			for (int n = 1; n <= paramCount; n++) {
				TdsParameter curParam = (TdsParameter) params.get(n - 1);
				if (curParam.isTypeIndexChanged())
					return true;
			}
		}
		return false;
	}

	/**
	 * Builds the comma separated parameter declaration list.
	 */
	private String buildParamList(int paramMode) {
		int paramCount = params.size();
		StringBuilder paramList = new StringBuilder();

		for (int n = 1; n <= paramCount; n++) {
			TdsParameter curParam = (TdsParameter) params.get(n - 1);
			// (the handle is prepared or reopened with these types: both modes mark them sent)
			curParam.saveTypeIndex();

			if (n != 1) {
				paramList.append(",");
			}
			paramList.append(curParam.paramName);
			paramList.append(" ");
			
			if (((SQLServerImplConnection) connection.connection.implConnection)
				.isColumnEncryptionEnabled()&& curParam.getStructuredType()!=null) {
				paramList.append(curParam.getSqlTypeName());
			}
			else {
				paramList.append(curParam.typeName);
			}
		}
		return paramList.toString();
	}

	/**	Edits the SQL associated with this BatchedTdsCommand if it is a for xml or for browse query.
	 * @param SQL SQL that may be modified.
	 * @return Modified SQL.
	 */
	@Override
	protected String rewriteSql(String SQL) {
		// Removes the last "FOR" and whatever follows it.
		// Note: Any other occurrence of "FOR" in the text also splits the string.
		if (forXml || forBrowse) {
			String[] forClauses = SQL.split("(?i)FOR");
			if (forClauses.length < 2)
				return SQL;
			StringBuilder buffer = new StringBuilder();
			for (int strCounter = 0;
				strCounter < forClauses.length - 2;
				strCounter++) {
				buffer.append(forClauses[strCounter]);
				buffer.append(SQL, buffer.length(), buffer.length() + 3);
			}
			buffer.append(forClauses[forClauses.length - 2]);
			return buffer.toString();
		}
		return SQL;
	}		
}
