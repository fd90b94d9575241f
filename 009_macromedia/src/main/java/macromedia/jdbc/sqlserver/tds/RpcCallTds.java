package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.jdbc.sqlserverbase.ColumnValue;
import macromedia.jdbc.sqlserverbase.ConnectionInfo;
import macromedia.jdbc.sqlserverbase.ParameterMetaDataInfo;
import macromedia.sqlserverutil.ColumnSink;

/**
 * RpcCallTds calls a stored procedure by name, binding one or more parameter
 * rows and, optionally, a leading return value parameter.
 */
public class RpcCallTds extends RpcRequest2 {

	private static String footprint = "$Revision$";

	/**
	 * Name of the procedure to call.
	 */
	private String sqlText;

	/**
	 * First parameter is return value.
	 */
	private boolean hasReturnValue;

	/**
	 * Parameter declarations used when describing parameter encryption.
	 */
	private String paramDecls;

	/**
	 * Create an <code>RpcCallTds</code> instance.
	 *
	 * @param tdsConnection connection making this execution
	 * @param reader reader for the server response
	 * @param writer writer for the request
	 * @param sqlText name of the procedure to call
	 * @param hasReturnValue true if the first parameter is the return value
	 */
	public RpcCallTds(
		TdsConnection tdsConnection,
		macromedia.jdbc.sqlserver.ConnectionInfo reader,
		PacketWriter writer,
		String sqlText,
		boolean hasReturnValue) {
		super(tdsConnection, reader, writer);

		this.sqlText = sqlText;
		this.hasReturnValue = hasReturnValue;
	}

	/**
	 * Prepare a row set for use with this TDS command.  In this case the command
	 * is an rpc.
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
			if ((n == 1) && hasReturnValue)
			{

				if (((SQLServerImplConnection) connection.connection.implConnection)
					.isColumnEncryptionEnabled()) {
					// returnParam is only created when AE is on.
					returnParam = new TdsParameter(connection, cursorType);
				}
			} else {
				TdsParameter createParam =
					new TdsParameter(connection, cursorType);

				addParam(createParam, n);
			}
		}
	}

	/**
	 * Binds the parameter rows and sends the procedure call.
	 *
	 * @param sqlStatement
	 * @param baseInfo
	 */
	@Override
	public void onStatement(TdsMessage sqlStatement, ConnectionInfo baseInfo)
		throws SQLException {
		reset();
		if (fdList == null || fdList.size() <= 1) {
			setProcName(sqlText, 0);
			ParameterMetaDataInfo metaDataInfo = (this.fdList == null) ? null
				: (ParameterMetaDataInfo) this.fdList.get(0);

			// Bind the parameters to the command execution.
			if (fdList != null) {
				dispatchRows(metaDataInfo);
			}

			if (((SQLServerImplConnection) connection.connection.implConnection)
				.isColumnEncryptionEnabled()
				&& enabled == true) {

				// Bind the parameters again after describing their encryption.
				describeParameterEncryption(paramDecls);
				dispatchRows(metaDataInfo);
				enabled = false;
			}

			flushParams();
		} else {
			// Send one procedure call per parameter row.
			synchronized (connection) {
				for (int x = 0; x < fdList.size(); x++) {
					String createRpc = sqlText;
					setProcName(createRpc, 0);

					ParameterMetaDataInfo metaDataInfo =
						(ParameterMetaDataInfo) this.fdList.get(x);

					try {
						// Bind the parameters to the command execution.
						dispatchRows(metaDataInfo);

						// Bind the parameters again after describing their encryption.
						if (((SQLServerImplConnection) connection.connection.implConnection).isColumnEncryptionEnabled()
							&& x == 0) {
							describeParameterEncryption(paramDecls);
							dispatchRows(metaDataInfo);
						}

						flushParams();
						writeRpc(x == 0);
					} catch (SQLException sqle) {
						clearProcName();
						throw sqle;
					}
				}
			}
		}
		handleStatement(sqlStatement);
	}

	/**
	 * Binds the values of one parameter row to the parameters.
	 *
	 * @param metaData
	 * @throws SQLException
	 */

	private void dispatchRows(ParameterMetaDataInfo metaData)
		throws SQLException {
		if (metaData == null)
			return;

		// Get the parameter row's column count.
		int columnCount = metaData.count();

		// Set up local variables used to bind parameters.
		TdsParameter curParam = null;
		ColumnValue paramDesc = null;

		if (metaData.kind == 2) {
			// Loop through each parameter, binding it to the appropriate
			// parameter from the parameter row.
			for (int n = 1; n <= columnCount; n++) {

				// If we're binding a return value parameter, the first column
				// in the metadata holds the value.
				if ((n == 1) && hasReturnValue)
				{
					if (returnParam != null)
					{
						returnParam.setValue(
							n,
							metaData,
							sendParams,
							columnCount,
							timeout);
					}
				} else {

					if (hasReturnValue) {
						curParam = (TdsParameter) params.get(n - 2);
					} else {
						curParam = (TdsParameter) params.get(n - 1);
					}

					curParam.setValue(
						n,
						metaData,
						sendParams,
						columnCount,
						timeout);
				}
			}
		} else
		{
			boolean hasReturnvalue = false;
			// Loop through each parameter, binding it to the appropriate
			// parameter from the parameter row.
			for (int n = 1; n <= columnCount; ++n) {

				// Until the return value column is found, check each column's name.
				if (hasReturnValue && !hasReturnvalue)
				{
					paramDesc = metaData.getColumn(n, 1);

					if (paramDesc == null)
						paramDesc = metaData.getColumn(n, 2);

					if (paramDesc != null
						&& (paramDesc.name.equalsIgnoreCase("@RETURN_VALUE")
							|| paramDesc.name.equalsIgnoreCase("RETURN_VALUE")
							)) {
						hasReturnvalue = true;

						if (returnParam != null)
						{
							returnParam.setValue(
								n,
								metaData,
								sendParams,
								columnCount,
								timeout);
						}

						continue;
					}
				}

				// Once the return value column has been seen, the parameters
				// are shifted by one.
				if (!hasReturnvalue) {
					curParam = (TdsParameter) params.get(n - 1);
				} else {
					curParam = (TdsParameter) params.get(n - 2);
				}

				curParam.setValue(
					n,
					metaData,
					sendParams,
					columnCount,
					timeout);

			}
		}
	}

	public final void setParamDecls(String paramDecls) {
		this.paramDecls = paramDecls;
	}

}
