/*
 * Runs SQL statements over a TDS connection and hands their results, update counts, return values
 * and generated keys back to the base statement layer. setSQL discards any previous request and
 * resets per-statement state; execute or executeBatch then adjusts session settings, builds a
 * request object (plain statement, server cursor, parameterized execute or RPC procedure call)
 * into command, and sends it with onStatement. Results are consumed afterwards: getNextResultType
 * advances through the response tokens and reports a state, getNextResultSet wraps command in a
 * result-set object, and getBatchRowsAffectedCount collects per-row counts. Cancel flags are read
 * and written only while holding the tdsConnection lock, because a cancel can arrive from another
 * thread while this statement is executing.
 */
package macromedia.jdbc.sqlserver;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.sqlserver.tds.AttentionRequest;
import macromedia.jdbc.sqlserver.tds.BatchedTdsCommand;
import macromedia.jdbc.sqlserver.tds.ParamExecuteRequest;
import macromedia.jdbc.sqlserver.tds.RpcCallTds;
import macromedia.jdbc.sqlserver.tds.RpcRequest2;
import macromedia.jdbc.sqlserver.tds.ServerCursorTds;
import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserver.tds.TdsParameter;
import macromedia.jdbc.sqlserver.tds.TdsStatementRequest;
import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.AutoKeysResultSet;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.BaseStatement;
import macromedia.jdbc.sqlserverbase.BatchException;
import macromedia.jdbc.sqlserverbase.BulkLoad;
import macromedia.jdbc.sqlserverbase.BulkRows;
import macromedia.jdbc.sqlserverbase.CachedResult;
import macromedia.jdbc.sqlserverbase.ColumnDescriptors;
import macromedia.jdbc.sqlserverbase.ColumnInfo;
import macromedia.jdbc.sqlserverbase.ColumnValue;
import macromedia.jdbc.sqlserverbase.ConnectionBase;
import macromedia.jdbc.sqlserverbase.ErrorCodes;
import macromedia.jdbc.sqlserverbase.ParameterMetaDataInfo;
import macromedia.jdbc.sqlserverbase.SqlStatement;
import macromedia.jdbc.sqlserverbase.SqlToken;
import macromedia.jdbc.sqlserverbase.SqlTokenizer;
import macromedia.sqlserverutil.ColumnSink;
import macromedia.sqlserverutil.logging.TraceLogger;

public final class TdsMessage extends BaseStatement
{
	static private String footprint="$Revision$";

	/**
	 * The request currently being executed; null until a statement is built, and reset to null by
	 * resetState and on failover, so every method that touches it checks for null or runs only
	 * after execute.
	 */
	public TdsTokenReader command;
	TdsConnection tdsConnection;
	public PacketWriter tdsContext;
	public ConnectionInfo tdsOutput;

	ForwardOnlyResultSet cursor;
	protected AutoKeysResultSet generatedKeys;
	protected ColumnDescriptors generatedKeysColumns;

	int resultSetType;
	int resultSetConcurrency;

	public BaseExceptions exceptions;
	BatchException batchException;

	boolean isExecProc;
	boolean prepared;

	/**
	 * parseNeeded, parsedCatalog, parseSucceeded and parsedSql work together: once a parameterized
	 * statement is parsed and built on a catalog, it is reused until setSQL resets the flag or the
	 * connection's catalog no longer matches parsedCatalog.
	 */
	boolean parseNeeded;
	String parsedCatalog;	// database that SQL was parsed on
	private boolean parseSucceeded;
	String parsedSql;

	/**
	 * Set when executeBatch has finished sending, so getNextResultType reports the done state
	 * instead of reading more tokens.
	 */
	boolean batchFinished;

	private BigDecimal identityValue;
	boolean noTriggerResults; // true if trigger results are to be suppressed
	boolean rowCountSettable; // rowcount is settable 
	ProcedureParamLoader paramEncryption; // helper class for encrypting parameters
	/**
	 * Last state returned by getNextResultType; the values 0 to 3 match RESULT_NONE,
	 * RESULT_OUTPUT, RESULT_ROWS and RESULT_DONE.
	 */
	int executionState;

	/**
	 * Guarded by the tdsConnection monitor so a cancel issued from another thread sees a
	 * consistent value.
	 */
	private boolean cancelPending;

	static final int RESULT_TYPE_COUNT = 4;
	static final int RESULT_NONE = 0;
	static final int RESULT_OUTPUT = 1;
	static final int RESULT_ROWS = 2;
	static final int RESULT_DONE = 3;

	private static final int MODE_NONE = 0;
	private static final int MODE_FORWARD = 1;
	private static final int MODE_SCROLL = 2;
	/**
	 * Starts at MODE_NONE so the first executeBatch evaluates bulk load; prepareBulkLoad leaves it
	 * at MODE_SCROLL when bulk load cannot be used and MODE_FORWARD when bulkLoader is ready, so
	 * the check runs only once per statement.
	 */
	private int bulkLoadState = 0;
	private BulkLoader bulkLoader;
	boolean bulkLoadSucceeded;

	/** Used by batch and non-batch update to profile update.
	 */
	private boolean isTraceProc;
	
	/**
	 * Used by batch update to reset communication channel.
	 */
	public boolean cancelable;

	/**
	 * The connection must be assigned first because the stream and socket reader are both obtained
	 * from it; resetState then leaves no command, cursor or parse result.
	 */
	public TdsMessage(TdsConnection connection, int resultSetType, int resultSetConcurrency,
		BaseExceptions e)
	{
		tdsConnection = connection;
		exceptions = e;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		
		tdsContext = tdsConnection.getTdsStream();
		tdsOutput = tdsConnection.createSocketReader();
		resetState();
	}

	/**
	 * Get cancel pending boolean.
	 * 
	 * @return true if cancel is pending, false otherwise
	 */
	public boolean getCancelPending()
	{
		boolean flag;
		// Locking on the connection, not on this object, makes the flag consistent with
		// cancelWithStatus, which takes the same lock.
		synchronized (tdsConnection)
		{
			flag = this.cancelPending;
		}
		return flag;
	}
	
	/**
	 * Set cancel pending boolean.
	 * 
	 * @param flag true if cancel is pending, false otherwise
	 */
	public void setCancelPending(boolean flag)
	{
		synchronized (tdsConnection)
		{
			this.cancelPending = flag;
		}
	}

	/**
	 * Get command cancel status if the command cancel status is set in TdsTokenReader.
	 *
	 * @return true if the current request was cancelled previously, false otherwise
	 */
	public boolean isCommandCancelled()
	{
		// The cancel mark lives on the request object, so when no request exists there is nothing
		// cancelled and false is returned.
		synchronized (tdsConnection)
		{
			if (null == command)
			{
				return false;
			}
			else
			{
				return command.pendingCancel;
			}
		}
	}

	/**
	 * Set the command cancel status in TdsTokenReader, if there is a command.
	 *
	 * @param flag
	 */
	public void setCommandCancelled(boolean flag)
	{
		synchronized (tdsConnection)
		{
			if (null != command)
			{
				command.pendingCancel = flag;
			}
		}
	}

	/**
	 * Clears only what belongs to the previous SQL text; cancel flags, bulk load state and
	 * generated key fields are handled by their own callers.
	 */
	private void resetState()
	{
		command = null;
		cursor = null;
		prepared = false;
		parseNeeded = true;
		parseSucceeded = false;
		parsedSql = null;
		isExecProc = false;
	}

	/**
	 * Before the new SQL is accepted, the old request's response is fully consumed and its stream
	 * released, so the connection is free for the next request; errors during this cleanup are
	 * swallowed so the new SQL is still installed.
	 */
	@Override
	protected void setSQL(SqlStatement stmt) throws SQLException
	{
		isTraceProc = false;
		cancelable = false;
		if (null != command)
		{
			try
			{
				cancelPendingRequest();
				command.flush(warnings);
				// When the previous SQL contained COMMIT or ROLLBACK outside a local transaction,
				// activeRequest is true and the connection state is reset before anything else is
				// sent.
				if (tdsConnection.getTdsVersion() > 2
					&& !tdsConnection.connection.localTransaction && tdsConnection.activeRequest)
				{ 
					tdsConnection.rpcState.resetConnection(warnings);
				}
				if ((tdsConnection.getTdsVersion() > 2 
					&& ((SQLServerImplConnection) implConnection).readTrailingTokens))
				{
					command.readAllTokens(3, warnings);
				}
				command.releaseStream();
			}
			catch (Exception ex)
			{
			}
		}
		resetState();
		super.setSQL(stmt);

		// These two flags depend only on the SQL text and server version, so they are computed
		// once here rather than on every execute.
		noTriggerResults = noTriggerResultsNeeded();
		rowCountSettable = isRowCountSettable();

		// activeRequest is recomputed for the new SQL; it is only ever true on TDS versions above
		// 2 outside a local transaction, and only when the text contains a COMMIT or ROLLBACK
		// word.
		tdsConnection.activeRequest = false;
		if (tdsConnection.getTdsVersion() > 2 
			&& !tdsConnection.connection.localTransaction)
		{
			tdsConnection.activeRequest = containsTransactionControl(); 
		}
	}

	/**
	 * Order matters: a pending cancel must be drained first, then any unread row set is closed,
	 * then remaining tokens are flushed, before the stream is released and the socket reader
	 * closed.
	 */
	public void closeResources() throws SQLException
	{			
		if (null != command)
		{
			cancelPendingRequest();
			flushPendingCursor();
			command.flush(warnings);
			try
			{
				// Errors while reading trailing tokens are recorded as connection warnings rather
				// than thrown, so releaseStream and tdsOutput.close still run.
				if (tdsConnection.getTdsVersion() > 2
					&& ((SQLServerImplConnection) implConnection).readTrailingTokens)
						command.readAllTokens(3, warnings);
			}
			catch ( SQLException e)
			{
				// swallow it, all else has taken place so driver is consistent.
				tdsConnection.connection.warnings.add(e);
			}

			command.releaseStream();
		}
		
		tdsOutput.close();
	}
	
	@Override
	public void close() throws SQLException
	{
		// Get the logger for tracing what has lead to this close()
		TraceLogger traceLogger = tdsConnection.connection.implConnection.getTraceLogger();
		
		// If we are not tracing, just perform the close()
		if (!traceLogger.isTracing())
		{
		    closeResources();
		}
		// We are tracing, log the state before and after the close()
		else
		{
			// The trace records use this fixed method name regardless of the class name.
			String methodName = "SQLServerImplStatment.close"; 

			// -1 when there is no cursor
			int cursorPosition = -1;
			if (null != cursor)
			{
				cursorPosition = cursor.getCursorPosition();
			}
			boolean closeSuccess = false;
			boolean sqlExceptionThrown = false;

			// The SQL is logged with its hash code so records before and after the close can be
			// matched; sqlHash stays 0 when there is no SQL text.
			int sqlHash = 0;
			String sql = null;
			if (null != sqlStatement)
			{
				sql = sqlStatement.getOriginalSql();
				if (null != sql)
				{
					sqlHash = sql.hashCode();
				}
			}
			
			traceLogger.record()
					.with("connId", implConnection.hashCode())
					.with("stmtId", this.hashCode())
					.withText("sql", sql)
					.with("sqlId", sqlHash)
					.with("cursPosition", cursorPosition)
			  .emit(methodName);

	        // closeSuccess is set only after closeResources returns, so the finally block reports
	        // success false whenever closeResources throws, and the exception still propagates.
	        try
	        {
	        	closeResources();				
				closeSuccess = true;
	        }
	        finally
	        {
	        	sqlExceptionThrown = ( !closeSuccess );
					
				int newCursorPosition = -1;
	            if (null != cursor)
				{
					newCursorPosition = cursor.getCursorPosition();
				}
				traceLogger.record()
						.with("connId", implConnection.hashCode())
						.with("stmtId", this.hashCode())
						.withText("sql", sql)
						.with("sqlId", sqlHash)
						.with("cursPosition", newCursorPosition)
						// True unless an Exception was thrown
						.withFlag("success", (!sqlExceptionThrown))
					  .emit( methodName );
	         }
		}
	}
	
	/**
	 * Unlike closeResources, reset keeps tdsOutput open so the statement can be executed again;
	 * the stream is still released so another statement can use the connection.
	 */
	@Override
	public void reset() throws SQLException
	{
		if (null != command)
		{
			if (command.doneFlag && command.tdsWriter.value.isNull())
				command.drainAll(warnings);
			cancelPendingRequest();
			try
			{
				if ((tdsConnection.getTdsVersion() > 2
					&& ((SQLServerImplConnection) implConnection).readTrailingTokens))
					command.readAllTokens(3, warnings);
			}
			catch (SQLException e)
			{
				// swallow it, all else has taken place so driver is consistent.
				tdsConnection.connection.warnings.add(e);
			}

			command.releaseStream();
		}
		super.reset();
		cancelable = false;
	}

	/**
	 * Parses the SQL statement to find out whether it is an "exec"/"execute" procedure call,
	 * optionally with a "? =" return value marker, and collects the procedure name in parsedSql.
	 */
	public void parseExecuteSql() throws SQLException
	{
		// States A to J form a small parser; K means the text is not a recognised procedure call
		// and Z means it parsed fully. The loop stops only on K or Z.
		final int stateA = 1;
		final int stateB = 2;
		final int stateC = 3;
		final int stateD = 4;
		final int stateE = 5;
		final int stateF = 6;
		final int stateG = 7;
		final int stateH = 8;
		final int stateI = 9;
		final int stateJ = 10;
		final int stateK = 11;
		final int stateZ = 12;
			
		// Example: for "exec name" the first word moves A to B, the type 9 name is appended to
		// parsedSql and moves B to E, and the end-of-statement token moves E to Z, giving
		// parsedSql "name", parseSucceeded true and isExecProc false.
		SqlTokenizer tk = new SqlTokenizer();
		int defaultState = stateA;

		// Tokenize the sql statement
		tk.tokenize(sqlStatement.getProcessedSql(),
									  '\'', '"');

		// Pick each token apart
		SqlToken token;

		while (defaultState != stateZ && defaultState != stateK)
		{
			token = tk.nextToken();

			// Type 17 tokens are skipped in every state and never change the state.
			if (token.type == 17)
			{
				continue;
			}

			switch (defaultState)
			{
				case stateA:
					// Reset at the start so nothing from an earlier parse survives if this one
					// fails.
					parsedSql = "";
					isExecProc = false;
					parseSucceeded = false;
					if (token.type == 9 &&
						(token.value.equalsIgnoreCase("execute") ||
						 token.value.equalsIgnoreCase("exec")))
					{
						defaultState = stateB;
					}
					else
					{
						defaultState = stateK;
					}
					break;

				case stateB:
					if (token.type == 9 ||
						token.type == 4)
					{
						// We build parsedSql here, BUT keep it only if the parse succeeds
						parsedSql += token.value;
						defaultState = stateE;
					}
					else if (token.type == 8) // parameter marker
					{
						defaultState = stateC;
					}
					else
					{
						defaultState = stateK;
					}
					break;

				case stateC:
					if (token.type == 7)
					{
						isExecProc = true;
						defaultState = stateD;
					}
					else
					{
						defaultState = stateK;
					}
					break;

				case stateD:
					if (token.type == 9 ||
						token.type == 4)
					{
						parsedSql += token.value;
						defaultState = stateE;
					}
					else
					{
						defaultState = stateK;
					}
					break;

				case stateE:
					if (token.type == 6) // end of statement
					{
						defaultState = stateZ;
					}
					else if (token.type == 5)
					{
						parsedSql += token.value;
						defaultState = stateF;
					}
					else if (token.type == 15)
					{
						parsedSql += token.value;
						defaultState = stateG;
					}
					else if (token.type == 8)
					{
						defaultState = stateI;
					}
					else
					{
						defaultState = stateK;
					}
					break;

				case stateF:
					if (token.type == 9 ||
						token.type == 4)
					{
						parsedSql += token.value;
						defaultState = stateE;
					}
					else if (token.type == 5)
					{
						parsedSql += token.value;
						defaultState = stateF;
					}
					else
					{
						defaultState = stateK;
					}
					break;

				case stateG:
					if (token.type == 16)
					{
						try
						{
							// only integers are accepted here
							Integer.parseInt(token.value);
							parsedSql += token.value;
						}
						catch (Exception e)
						{
							defaultState = stateK;
							break;
						}
						defaultState = stateH;
					}
					else
					{
						defaultState = stateK;
					}
					break;

				case stateH:
					if (token.type == 6)
					{
						defaultState = stateZ;
					}
					else if (token.type == 8)
					{
						defaultState = stateI;
					}
					else
					{
						defaultState = stateK;
					}
					break;

				case stateI:
					if (token.type == 6)
					{
						defaultState = stateZ;
					}
					else if (token.type == 1)
					{
						defaultState = stateJ;
					}
					else
					{
						defaultState = stateK;
					}
					break;

				case stateJ:
					if (token.type == 8)
					{
						defaultState = stateI;
					}
					else
					{
						defaultState = stateK;
					}
					break;

				default:
					break;
			}
		}

		// On failure all three results are cleared together, so a caller never sees a partial
		// procedure name.
		if (defaultState == stateZ)
		{
			parseSucceeded = true;
		}
		else
		{
			isExecProc = false;
			parseSucceeded = false;
			parsedSql = "";
		}
	}
	
	/**
	 * Sends an attention packet but does not read its reply; the statement registered with
	 * setSqlConnectionImpl reads it later through cancelPendingRequest.
	 */
	@Override
	public boolean cancelWithStatus(int returnAsError)throws SQLException
	{
		AttentionRequest attention;
		synchronized (tdsConnection)
		{
			// Another statement's cancel is already outstanding on this connection, so a second
			// attention is not sent.
			if ( tdsConnection.getSqlConnectionImpl() != null )
			{
				return false;
			}
			
			// With returnAsError 0 an attention is sent only while cancelPending is set, which
			// execute does only for trace procedures.
			if ( returnAsError == 0 && !getCancelPending())
			{
				return false;
			}
			// Send our attention; the statement that issued the execute reads the response
			attention = new AttentionRequest(tdsConnection, tdsOutput, tdsContext);
			attention.handleStatement(null);
			tdsConnection.setSqlConnectionImpl(this);
			// Marking the request cancelled makes the next getNextResultType throw the cancel
			// exception instead of returning a result.
			if ( returnAsError == 0 )
			{
				setCommandCancelled(true);	
			}
			return true;
		}
	}
	
	private void flushCommand() throws SQLException
	{
		if (null != command)
		{
			command.flush(warnings);
		}
	}

	@Override
	public int getRequiredSQLProcessing(String sqlStatement)
	{
		// Every SQL string gets the same processing value.
		return 4;
	}

	@Override
	public void prepare() throws SQLException
	{
		// Only sets a flag; the request is built on the first execute, when parameter values are
		// known.
		prepared = true;
	}

	public void captureReturnValue() throws SQLException
	{
		int j;
		ParameterMetaDataInfo o;
		
		int i = sqlStatement.getParameterCount();
		ColumnValue v;
		
		// Without parameter sets there is no metadata to find a return value in.
		if (null == parameterSets)
		{
			return;
		}
		else
		{
			// Only the first parameter set is examined.
			o = (ParameterMetaDataInfo)parameterSets.elementAt(0);
		}
		
		//check if the stmt is a procedure call.
	    if (o.statementType == 2) 
		{
			if (isExecProc && parseSucceeded)
			{
				v = o.getColumn(1, 2);
				if (null == v)
				{
					return;
				}
				((RpcRequest2)command).recordRowValue(v);
			}
		}
		else
		{
			for (j = 1; j <= i ; j++)
			{
				v = o.getColumn(j, 2);
				// The output param named @RETURN_VALUE or RETURN_VALUE is taken as the return value
				// when we are executing an exec proc statement.
				if (null != v &&
					isExecProc && parseSucceeded &&
					(v.name.equalsIgnoreCase("@RETURN_VALUE") ||
					 v.name.equalsIgnoreCase("RETURN_VALUE")))
				{
					((RpcRequest2)command).recordRowValue(v);
					return;
				}
			}
		}
	}

	@Override
	public void execute() throws SQLException
	{
		// Generated key state belongs to the previous execution and is cleared before anything is
		// sent.
		generatedKeys = null;
		generatedKeysColumns = null;
		batchFinished = false;
		executionState = 0;

		// set the rowcount switches (on/off as needed)
		if (rowCountSettable)
		{
			if (rowCountLimit != ((SQLServerImplConnection) this.implConnection).currentRowCount)
			{
				// Each SET runs as its own request whose tokens are fully read and whose stream is
				// released before the main request is built.
				TdsStatementRequest q = new TdsStatementRequest(tdsConnection, tdsOutput, tdsContext);
				q.setStatementText("SET ROWCOUNT " + rowCountLimit);
				q.handleStatement(null);
				q.readAllTokens(3, warnings);
				q.releaseStream();
				((SQLServerImplConnection) this.implConnection).currentRowCount = rowCountLimit;
			}
		}
		else if (0 != ((SQLServerImplConnection) this.implConnection).currentRowCount)
		{
			TdsStatementRequest q = new TdsStatementRequest(tdsConnection, tdsOutput, tdsContext);
			q.setStatementText("SET ROWCOUNT 0");
			q.handleStatement(null);
			q.readAllTokens(3, warnings);
			q.releaseStream();
			((SQLServerImplConnection) this.implConnection).currentRowCount = 0;
		}
		
		// adjust TEXTSIZE
		if (maxFieldSize == 0)
			maxFieldSize = SQLServerImplConnection.defaultTextSize;
		if (maxFieldSize != ((SQLServerImplConnection) this.implConnection).currentTextSize)
		{
			TdsStatementRequest q = new TdsStatementRequest(tdsConnection, tdsOutput, tdsContext);
			q.setStatementText("SET TEXTSIZE " + maxFieldSize);
			q.handleStatement(null);
			q.readAllTokens(3, warnings);
			q.releaseStream();
			((SQLServerImplConnection) this.implConnection).currentTextSize = maxFieldSize;
		}

		if (prepared)
		{
			// A statement parsed on one catalog is rebuilt after the connection switches catalog.
			if (!parseNeeded && !parsedCatalog.equalsIgnoreCase(
				tdsConnection.getCatalog()))
			{
				parseNeeded = true;
			}
			if (parseNeeded)
			{
				String buf;				
				parseExecuteSql();
				if (parseSucceeded)
				{
					// Procedure calls become RPC requests; anything else goes through
					// executePlain, which binds parameters.
					buf = sendProcedureCall();
				}
				else // not a proc call
				{
					buf = executePlain();
				}
			
				//  Determine if we are using a profiling method such as sp_trace
				if (buf.toLowerCase().contains("sp_trace"))
				{
					isTraceProc = true;
				}
				else
				{
					isTraceProc = false;
				}
				parseNeeded = false;
				parsedCatalog = tdsConnection.getCatalog();
			}
		}
		else
		{
			// Unprepared statements get a fresh request object on every execute.
			initCommand();
		}

		if (command instanceof ServerCursorTds)
		{
			((ServerCursorTds) command)
				.setFetchSize(getMaxRows(), this.fetchSize); 
		}

		// set the statement text if this is not a prepared stmt
		if (!prepared)
		{
			String buf;
			
			if (useServerCursor())
			{
				// For a server cursor the SQL is passed as the parameter declaration text, and the
				// generated-key additions below are not applied.
				buf = sqlStatement.getProcessedSql();
				((BatchedTdsCommand) command).setParamDecls(buf);
			}
			else
			{
				// build the basic query
				buf = sqlStatement.getProcessedSql();
				// if generated keys were requested, select them along with the insert
				if (isInsertType())
				{
					// Example: "insert into t values (1)" with returnGeneratedKeys on a TDS
					// version other than 1 becomes "insert into t values (1) select
					// SCOPE_IDENTITY()"; with named key columns an OUTPUT clause is spliced in
					// instead.
					if (returnGeneratedKeys)
					{
						buf += getIdentitySelect();
					}
					else if (generatedKeyColumns != null)
					{
						buf = buildOutputClause();
					}
				}
				((TdsStatementRequest) command).setStatementText(buf);
			}
	
			// determine if we are using a profiling method such as sp_trace
			if (buf.toLowerCase().contains("sp_trace"))
			{
				isTraceProc = true;
			}
			else
			{
				isTraceProc = false;
			}
		}

		// The check is on the original SQL in lower case, so "DBCC" anywhere in the text, not only
		// as the verb, sets skipFlush.
		if (sqlStatement.getOriginalSql().toLowerCase().contains("dbcc"))
		{
			command.skipFlush = true;
		}
		else
		{
			command.skipFlush = false;
		}
		// issue the request to the server
		try
		{
			command.setFlags(operationType);
			// Cancel flags are set only after the request was sent without error.
			command.onStatement(this, warnings);
			// only a trace procedure may be cancelled
			if (isTraceProc)
			{
				cancelable = true;
				setCancelPending(true);
			}
			else
			{
				cancelable = false;
				setCancelPending(false);
			}
		}
		catch (SQLException e)
		{
			// On failure both cancel flags are cleared so a later result read does not report a
			// cancel that never applied.
			setCancelPending(false);
			setCommandCancelled(false);
			// A message containing this marker text closes the whole connection before the
			// exception is rethrown.
			if (e.getMessage().indexOf("DDTEK1") != -1)
			{
				tdsConnection.close();
				throw e;
			}
			throw e;
		}
			
		batchFinished = false;
	}

	public String getIdentitySelect()
	{
		if (tdsConnection.getTdsVersion() == 1)
		{
			return " select @@identity";
		}
		else
		{
			return " select SCOPE_IDENTITY()";
		}
	}

	/**
	 * State is set to MODE_SCROLL first so that every early return leaves bulk load disabled for
	 * this statement; only a complete setup reaches MODE_FORWARD. Each rejection except the
	 * disabled property records its reason in bulkLoadFallbackReason.
	 */
	private void prepareBulkLoad() throws SQLException
	{
		bulkLoadState = MODE_SCROLL;
		if (!implConnection.connectProperties.getEnableBulkLoad())
		{
			return;
		}
		if (sqlStatement.getType() != 4)
		{
			bulkLoadFallbackReason =
				"SQL statement is not an INSERT. Bulk load not possible";
			return;
		}
		String table = sqlStatement.getInsertTableName();
		if (table == null)
		{
			bulkLoadFallbackReason = "The table name could not be determined for the specified query. It may be too complex. Bulk load not possible";
			return;
		}
		String columns = sqlStatement.getInsertColumnList();
		if (columns == null)
		{
			bulkLoadFallbackReason =
				"The SQL statement did not specify a column list. Bulk load not possible";
			return;
		}
		// verify there are only parameter markers in the values clause.
		int i = sqlStatement.getValueCount();
		// Every value in the VALUES list must be exactly a "?" marker, ignoring surrounding
		// whitespace.
		for (int j = 1;j <= i ; j++)
		{
			if (!sqlStatement.getValue(j).trim().equalsIgnoreCase("?"))
			{
				bulkLoadFallbackReason =
					"Literals were present in the SQL. All values must be specified via parameters. Bulk load not possible";
				return;
			}
		}
		ColumnInfoHolder ch = ((SQLServerImplConnection) implConnection).getColumnInfo(table, columns);
		ResultColumn[] cols = ch.getColumns();

		if (cols == null)
		{
			bulkLoadFallbackReason =
				"Missing column metadata. Bulk load not possible";
			return;
		}
		else if (sqlStatement.getParameterCount() > cols.length)
		{
			bulkLoadFallbackReason =
				"Unequal number of parameter markers and column count. Parameters must be specified for each column. Bulk load not possible";
			return;
		}
		bulkLoader = new BulkLoader(this);
		bulkLoader.setTableName(table);
		bulkLoader.setColumns(cols);
		bulkLoader.setColumnMetadata(ch.getMetadata());

		bulkLoader.setBatchSize(implConnection.connectProperties.getBulkLoadBatchSize());
		bulkLoader.setWarnings(warnings);
		bulkLoader.setBulkLoadOptions(implConnection.getBulkLoadOptions());
		bulkLoadState = MODE_FORWARD;
	}

	/**
	 * Tries bulk load first; when it is not possible, the parameter sets are sent as one
	 * parameterized request and the per-row counts are read later by getBatchRowsAffectedCount.
	 */
	@Override
	public void executeBatch() throws SQLException, BatchUpdateException
	{
		// Queries cannot be batched, except statements whose verb is WITH.
		if ((isQueryType()) && !(sqlStatement.getVerb().equalsIgnoreCase("with")))
		{
			throw exceptions.getException(6053);
		}

		// now determine batchable or bulk load. 
		batchException = null;
		if (bulkLoadState == MODE_NONE)
		{
			prepareBulkLoad();
		}
		if (bulkLoadState == MODE_FORWARD)
		{
			BulkRows r = BulkRows.create(parameterSets, exceptions);
			bulkLoader.setRows(r);
			try
			{
				bulkLoader.doBulkLoad();
				bulkLoadSucceeded = true;
			}
			catch (SQLException e)
			{
				bulkLoadSucceeded = false;
				// A bulk load failure is reported as a batch exception with every row marked
				// SUCCESS_NO_INFO, chained to the original error.
				buildBatchException(exceptions.getException(6176));
				batchException.setNextException(e);
				throw batchException;
			}
			if (bulkLoadSucceeded)
			{
				if (batchException == null)
				{
					executionState = 3;
					batchFinished = true;
					return;
				}
				throw batchException;
			}
		}

		// Reuses the built request unless the catalog changed or setSQL reset the parse.
		if (!parseNeeded && !parsedCatalog.equalsIgnoreCase(
			tdsConnection.getCatalog()))
		 {
			 parseNeeded = true;
		 }
		if (parseNeeded)
		{
			String buf;
			
			parseExecuteSql();
			if (parseSucceeded)
			{
				buf = sendProcedureCall();
			}
			else // not a proc call
			{
				buf = executePlain();
			}
			
			//  Determine if we are using a profiling method such as sp_trace
			if (buf.toLowerCase().contains("sp_trace"))
			{
				isTraceProc = true;
			}
			else
			{
				isTraceProc = false;
			}
			parseNeeded = false;
			parsedCatalog = tdsConnection.getCatalog();
		}

		try
		{
			batchException = null;
			command.onStatement(this, warnings);
			if (isTraceProc)
			{
				cancelable = true;
				setCancelPending(true);
			}
			else
			{
				cancelable = false;
				setCancelPending(false);
			}
			setCancelPending(false);
		}
		catch (SQLException e)
		{
			setCancelPending(false);
			setCommandCancelled(false);
			// Connection-level failures are rethrown directly: the marker text also closes the
			// connection, socket timeouts pass through, and SQLSTATE class 08 errors pass through;
			// any other error is kept in batchException with an empty count array.
			if (e.getMessage().indexOf("DDTEK1") != -1)
			{
				tdsConnection.close();
				throw e; 
			}
			else if (e.getMessage().indexOf("SOCKETTIMEOUT") != -1)
			{
				throw e;
			}
			else if (e.getSQLState() != null && e.getSQLState().startsWith("08"))
			{
				throw e;
			}
			else
			{
				batchException = new BatchException(e, new int[0]);
			}
		}
		
		// Set even when an error was kept, so getNextResultType reports the batch as done.
		batchFinished = true;
	}

	/**
	 * Marks every parameter set as SUCCESS_NO_INFO because it is not known which rows were
	 * applied; the new exception becomes batchException or is chained after the existing one, and
	 * the head of the chain is returned.
	 */
	public BatchUpdateException buildBatchException(SQLException e)
	{
		int[] counts = new int[parameterSets.size()];

		for (int i = 0 ; i < parameterSets.size() ; ++i)
		{
			counts[i] =  java.sql.Statement.SUCCESS_NO_INFO;
		}

		BatchException b = new BatchException(e, counts);
		if (batchException == null)
		{
			batchException = b;
		}
		else
		{
			batchException.setNextException(b);
		}
		return batchException;
	}

	/**
	 * Reads one count per result until readResult reports done. Example: with three parameter sets
	 * where the second fails, result becomes [n, EXECUTE_FAILED, m] and, because all three slots
	 * were filled, the exception is thrown with that full array; if only two results arrive, a
	 * two-element copy is attached instead.
	 */
	@Override
	public int[] getBatchRowsAffectedCount() throws SQLException
	{
		int[] counts, result = new int[parameterSets.size()];
		int rowcount;
		boolean done;

		// if bulk load, just return success
		if (bulkLoadSucceeded)
		{
			for (int i = 0 ; i < parameterSets.size() ; ++i)
			{
				result[i] = java.sql.Statement.SUCCESS_NO_INFO;
			}
			return result;
		}

		counts = new int[1];
		rowcount = 0;
		done = false;
		while (!done)
		{
			try
			{
				done = command.readResult(counts, warnings);
				if (!done)
				{
					result[rowcount++] = counts[0];
				}
			}
			catch (SQLException e)
			{
				if (batchException == null)
				{
					batchException = new BatchException(e, null);
				}
				else
				{
					batchException.setNextException(e);
				}
				// The bound check stops an extra failure from writing past the array when there
				// are more results than parameter sets.
				if (rowcount < result.length)
					result[rowcount++] = java.sql.Statement.EXECUTE_FAILED;
			}
		}
		if (batchException == null)
		{
			return result;
		}
		else if (rowcount == result.length)
		{
			batchException.setUpdateCounts(result);
			throw batchException;
		}
		else
		{
			int[] newresult = new int[rowcount];
			for (int i = 0 ; i < rowcount ; i++)
			{
				newresult[i] = result[i];
			}
			batchException.setUpdateCounts(newresult);
			throw batchException;
		}
	}

	@Override
	public boolean redescribeColumns() throws SQLException
	{
		// Only plain queries whose request has received new column metadata need their columns
		// described again.
		return operationType == 0 && sqlStatement != null && sqlStatement.getType() == 1 && command != null && command.hasColumnMetadata;
	}

	@Override
	public ColumnDescriptors describeColumns(ColumnDescriptors oldResultDescr) throws SQLException
	{
		// Operation types 3 and 4 keep the existing descriptors unchanged.
		if ((operationType == 3) ||
			(operationType == 4))
		{
			return oldResultDescr;
		}

		ColumnDescriptors newResultDescr;
		// Without a request, columns are described by a separate FMTONLY round trip, and the
		// finally block switches FMTONLY off even when the describe fails.
		if (command == null)
		{
			try
			{
				newResultDescr = describeWithFmtOnly();
			}
			finally
			{
				disableFmtOnly();
			}
		}
		else
		{
			newResultDescr = command.getCurrentRowSet();
			// Clearing the flag means the same metadata makes redescribeColumns return false until
			// new metadata arrives.
			command.hasColumnMetadata = false;
		}
	
		// Only the types of existing descriptors are updated, so labels and names set earlier
		// survive. For operation type 8 only column 1 is copied; otherwise each column present in
		// both sets is copied by position.
		if (oldResultDescr == null)
		{
			return newResultDescr;
		}

		if (operationType == 8)
		{
			oldResultDescr.getColumn(1).type =
				newResultDescr.getColumn(1).type;
		}
		else
		{
			for (int i = 1;
				i <= oldResultDescr.getColumnCount(1);
				i++)
			{
				if (i <= newResultDescr.getColumnCount(0))
				{
					oldResultDescr.getColumn(i).type =
						newResultDescr.getColumn(i).type;
				}
			}
		}
	
		return oldResultDescr;
	}

	@Override
	public int getNextResultType() throws SQLException
	{		
		try
		{
			// Unread rows of the previous result are consumed before advancing.
			flushPendingCursor();
			// bulk load case
			if (batchFinished)
			{
				executionState = 3;
				return executionState;
			}
			else if (generatedKeyColumns != null &&
					 generatedKeys == null)
			{
				command.readAllTokens(1, warnings);
				generatedKeys = new AutoKeysResultSet(tdsConnection.connection);
				generatedKeys.setStatement(this);
				generatedKeysColumns = describeColumns(null);
				generatedKeys.setColumnDescriptors(generatedKeysColumns);
				CachedResult c = getNextResultSet();
				c.setStatement(this);
				generatedKeys.setResultSet(c);
				generatedKeys.setCurrentRow( -1);
				return getNextResultType();
			}
			else if (command instanceof ServerCursorTds &&
					!((ServerCursorTds) command).isCursorFallback())
			{
				executionState = command.getResultState();
				return executionState;
			}
			switch (executionState)
			{
				// State 0 reads the first result; with noTriggerResults set, a different read mode
				// is used so trigger results are not reported.
				case 0:
					if (noTriggerResults)
					{
						command.readAllTokens(5, warnings);
					} 
					else
					{
						command.readAllTokens(1, warnings);
					}
					break;
				case 1:
					cancelable = false;
					break;
				// After rows or a done state, the old cursor is dropped and the next result is
				// read.
				case 2:
				case 3:
					cursor = null;
					command.readAllTokens(1, warnings);
					break;
				default:
					break;
			}
			// output parameters are available, look for the return value
			if (command.getResultState() == 1)
			{
				this.captureReturnValue();
			}
			executionState = command.getResultState();
			return executionState;
		}
		finally
		{
			// Runs on every exit: if the request was marked cancelled, both flags are cleared and
			// a cancel exception with SQLSTATE HY008 replaces the normal result.
			if (isCommandCancelled())
			{
				setCancelPending(false);
				setCommandCancelled(false);
	
				throw implConnection.exceptions.getException(6078, "HY008");
			}
		}
	}

	@Override
	public ColumnDescriptors describeAutoGeneratedKeyColumns() throws SQLException
	{
		// With named key columns the descriptors built by getNextResultType are returned;
		// otherwise the identity value is read from the first column of the appended identity
		// SELECT.
		if (generatedKeyColumns != null)
		{
			return generatedKeysColumns;
		}
		else
		{
			if (!noTriggerResults)
			{
				// When trigger results are not suppressed, the remaining tokens are read here to
				// reach the identity row.
				command.readAllTokens(5, warnings);
			}
			try
			{
				identityValue = command.getColumn(1).valueHolder.
					getBigDecimal(null);
			}
			catch (Exception e)
			{
				// Any failure to read the value means no identity is reported, and null is
				// returned below.
				identityValue = null;
			}
			if (identityValue != null)
			{
				// The identity column is always relabelled IDENTITYCOL.
				ColumnDescriptors cd = command.getCurrentRowSet();
				ColumnInfo ci = cd.getColumn(1);
				ci.label = "IDENTITYCOL";
				ci.name = "IDENTITYCOL";
				return cd;
			}
			else
			{
				return null;
			}
		}
	}

	@Override
	public CachedResult getAutoGeneratedKeyResultSet() throws SQLException
	{
		if (generatedKeyColumns != null)
		{
			return generatedKeys;
		}
		// Without named key columns a one-row result serving identityValue is returned.
		return new IdentityResultSet();
	}

	/**
	 * Adds an "output inserted.column" clause for the requested generated key columns
	 * before the first VALUES or SELECT keyword of the insert.
	 */
	protected String buildOutputClause() throws SQLException
	{
		// Rebuilds the SQL token by token, keeping every token's text, and inserts the clause
		// before the first type 9 token whose value is VALUES or SELECT. Example: "insert into t
		// (a) values (?)" with key columns id and ts becomes "insert into t (a) output inserted.id
		// , inserted.ts values (?)".
		SqlTokenizer tk = new SqlTokenizer();
		String sql = "";
		tk.tokenize(sqlStatement.getProcessedSql(), '\'', '"');
		SqlToken token = tk.nextToken();
		boolean outputAdded = false;
		for (; token.type != 6; token = tk.nextToken())
		{
			if (token.type == 9)
			{
				String value = token.value.toLowerCase();
				if (!outputAdded && (value.equals("values") || value.equals("select")))
				{
					sql += "output inserted." + generatedKeyColumns[0] + " ";
					for (int i = 1; i < generatedKeyColumns.length; i++)
					{
						sql += ", inserted." + generatedKeyColumns[i] + " ";
					}
					outputAdded = true;
				}
			}
			sql += token.value;
		}
		return sql;
	}

	@Override
	public CachedResult getNextResultSet(int rsType)
	{
		// Type 0 is a forward-only result, 1 a cursor metadata column result, 3 a streamed
		// forward-only result, and any other value a scrollable result, which requires command to
		// be a ServerCursorTds.
		if (rsType == 0)
		{
			cursor = new ForwardOnlyResultSet();
			cursor.setCommand(command);
		}
		else if (rsType == 1)
		{
			cursor = new CursorMetadataColumn();
			cursor.setCommand(command);
		}
		else if (rsType == 3)
		{
			cursor = new ForwardOnlyCursorData();
			cursor.setCommand(command);
		}
		else
		{
			cursor = new ScrollableCursorData();
			((ScrollableCursorData)cursor).attach((ServerCursorTds) command);
		}
		return cursor;
	}

	@Override
	public int getNextResultSetType()
	{		
		// Non-query operations get type 1, server cursors type 2, streamable requests with no
		// cursor row limit type 3, and all others type 0.
		if (operationType != 0)
		{// no cursor for update.
			return 1;
		}
	
		if (command instanceof ServerCursorTds)
		{
			return 2;
		}
		
		if (command.canStreamRows() && cursorRowLimit == -1)
		{
			return 3;
		} 
		else
		{
			return 0;
		}
	}

	@Override
	public CachedResult getNextResultSet()
	{
		// Same choice as getNextResultSetType except that the operation type is not checked, so
		// type 1 is never chosen here.
		int rsType;
		if (command instanceof ServerCursorTds)
			rsType = 2;
		else if (command.canStreamRows() &&
				 cursorRowLimit == -1)
			rsType = 3;
		else
			rsType = 0;

		return getNextResultSet(rsType);
	}

	@Override
	public int getNextRowsAffectedCount() throws SQLException
	{
		if (command != null)
		{
			// Takes the count from the request's return status; with no request the count is 0.
			return command.getReturnStatus();
		}
		else
		{
			return 0;
		}
	}

	private boolean isQueryType()
	{
		return sqlStatement.getType() == 1;
	}	

	private boolean isInsertType()
	{
		return sqlStatement.getType() == 4;
	}
		
	// determines whether the parameters contain types that the connection's setting selects
	private boolean hasEncryptableParams()
	{
		SQLServerImplConnection connectionImp = (SQLServerImplConnection)tdsConnection.connection.implConnection;
		ColumnValue v;
		ParameterMetaDataInfo o;
		int h;
		if (parameterSets != null && parameterSets.size() == 1)
		{
			o = (ParameterMetaDataInfo)parameterSets.elementAt(0);
			h = o.count();
			if ((connectionImp.encryptableTypeGroup == 1) || (connectionImp.encryptableTypeGroup == 5))
			{
				for (int i = 1; i <= h; i++)
				{
					v = o.getEncryptionColumn(i);
					if ((v != null) &&
						(v.sqlType == Types.CHAR || v.sqlType == Types.NCHAR ||
						 v.sqlType == Types.VARCHAR || v.sqlType == Types.NVARCHAR ||
						 v.sqlType == Types.LONGVARCHAR || v.sqlType == Types.LONGNVARCHAR ||
						 v.sqlType == Types.CLOB || v.sqlType == Types.NCLOB))
					{
						return true;
					}
				}
			}
			if (((connectionImp.encryptableTypeGroup == 2) || (connectionImp.encryptableTypeGroup == 5))
				&& tdsConnection.getServerMajorVersion() >= 10)
			{
				for (int i = 1; i <= h; i++)
				{
					v = o.getEncryptionColumn(i);
					if ((v != null) &&
						(v.sqlType == Types.DATE || v.sqlType == Types.TIME ||
						 v.sqlType == Types.TIMESTAMP))
					{
						return true;
					}
				}
			}
			if (((connectionImp.encryptableTypeGroup == 3) || (connectionImp.encryptableTypeGroup == 5))
				&& tdsConnection.getServerMajorVersion() >= 9)
			{
				for (int i = 1; i <= h; i++)
				{
					v = o.getEncryptionColumn(i);
					if ((v != null) &&
						(v.sqlType == Types.SQLXML))
					{
						return true;
					}
				}
			}
			if (((connectionImp.encryptableTypeGroup == 4) || (connectionImp.encryptableTypeGroup == 5))
				&& tdsConnection.getServerMajorVersion() >= 9)
			{
				for (int i = 1; i <= h; i++)
				{
					v = o.getEncryptionColumn(i);
					if ((v != null) &&
						(v.sqlType == Types.BINARY || v.sqlType == Types.VARBINARY ||
						 v.sqlType == Types.LONGVARBINARY || v.sqlType == Types.BLOB))
					{
						return true;
					}
				}
			}
		}

		// Otherwise group 5 with parameter description enabled counts as encryptable whenever any
		// parameter set exists, even if no column matched.
		return parameterSets != null
			&& !parameterSets.isEmpty()
			&& connectionImp.describeParametersEnabled()
			&& (connectionImp.encryptableTypeGroup == 5); 
	}

	/**
	 * Same checks driven by describedTypeGroup and the described columns; here group 1 also covers
	 * SQLXML, and only groups 1, 2 and 5 are examined.
	 */
	private boolean hasEncryptableParamsV1()
	{
		SQLServerImplConnection connectionImp = (SQLServerImplConnection)tdsConnection.connection.implConnection;
		ColumnValue v;
		ParameterMetaDataInfo o;
		int h;
		if (parameterSets != null && parameterSets.size() == 1)
		{
			o = (ParameterMetaDataInfo)parameterSets.elementAt(0);
			h = o.count();
			if ((connectionImp.describedTypeGroup == 1) || (connectionImp.describedTypeGroup == 5))
			{
				for (int i = 1; i <= h; i++)
				{
					v = o.getDescribeColumn(i);
					if ((v != null) &&
						(v.sqlType == Types.CHAR || v.sqlType == Types.NCHAR ||
						 v.sqlType == Types.VARCHAR || v.sqlType == Types.NVARCHAR ||
						 v.sqlType == Types.LONGVARCHAR || v.sqlType == Types.LONGNVARCHAR ||
						 v.sqlType == Types.CLOB || v.sqlType == Types.NCLOB || 
						 v.sqlType == Types.SQLXML))
					{
						return true;
					}
				}
			}
			if (((connectionImp.describedTypeGroup == 2) || (connectionImp.describedTypeGroup == 5))
				&& tdsConnection.getServerMajorVersion() >= 10)
			{
				for (int i = 1; i <= h; i++)
				{
					v = o.getDescribeColumn(i);
					if ((v != null) &&
						(v.sqlType == Types.DATE || v.sqlType == Types.TIME ||
						 v.sqlType == Types.TIMESTAMP))
					{
						return true;
					}
				}
			}
		}

		return parameterSets != null
			&& !parameterSets.isEmpty()
			&& connectionImp.describeParametersEnabled()
			&& (connectionImp.describedTypeGroup == 5); 
	}

	// maps the server's parameter type names onto the TDS types and declarations of the parameters
	void mapColumnTypes(ColumnSink params)
	{
		// Sets each parameter's maxLength and declared length or scale from the server type name,
		// choosing first by the name's length and then comparing names; names of any length not
		// listed fall to the default and get maxLength 0.
		String sqlTypeName;
		
		try
		{
			// Any exception, including from validate, ends the mapping silently, leaving earlier
			// parameters updated and later ones unchanged.
			owner.validate();
			int v = parameterSets.size();
			for (int j = 0; j < v; j++)
			{
				ParameterMetaDataInfo o = (ParameterMetaDataInfo)parameterSets.elementAt(j);
				int h = o.count();
				for (int i = 0; i < h; i++)
				{
					sqlTypeName = o.getServerMetadata(i).typeName;
					o.columns[i].transliterator = o.getServerMetadata(i).transliterator;					
					
					// The same params entries are used for every parameter set, so each set is
					// mapped onto the same parameter objects.
					TdsParameter dst = (TdsParameter)params.get(i);
					dst.setNullOnUnknown(true);
					// The fallback length is taken before maxLength is overwritten below, so it
					// holds the column's earlier length.
					dst.setFallbackLength(o.columns[i].maxLength);
					switch(sqlTypeName.length())
					{
					  case 4:
						if (sqlTypeName.equalsIgnoreCase("TEXT"))
						{
							o.columns[i].maxLength = 35;
							break;
						}
						if (sqlTypeName.equalsIgnoreCase("DATE"))
						{
							o.columns[i].maxLength = 40;
							break;
						}
						if (sqlTypeName.equalsIgnoreCase("TIME"))
						{
							o.columns[i].maxLength = 41;
							dst.setDeclaredScale(o.getServerMetadata(i).getScale());
							break;
						}
						// Four-letter names other than TEXT, DATE and TIME fall through to here.
						o.columns[i].maxLength = 39;
						dst.setDeclaredLength(o.getServerMetadata(i).getPrecision());
						break;
					  case 5:
						if (sqlTypeName.equalsIgnoreCase("MONEY"))
						{
						   o.columns[i].maxLength = 60;
						   break;
						}
						if (sqlTypeName.equalsIgnoreCase("NTEXT"))
						{
							o.columns[i].maxLength = 99;
							break;
						}
						if (sqlTypeName.equalsIgnoreCase("IMAGE"))
						{
							o.columns[i].maxLength = 34;
							break;
						}
						// Five-letter names other than MONEY, NTEXT and IMAGE fall through to
						// here.
						o.columns[i].maxLength = -17;
						dst.setDeclaredLength(o.getServerMetadata(i).getPrecision());
						break;
					  case 6:
					    if (sqlTypeName.equalsIgnoreCase("BINARY"))
						{
						 	dst.setDeclaredLength(o.getServerMetadata(i).getPrecision());
						}
						break;
					  case 7:
					    if(sqlTypeName.equalsIgnoreCase("VARCHAR"))
						{
							o.columns[i].maxLength = 39;
							dst.setDeclaredLength(o.getServerMetadata(i).getPrecision());
							break;
						}
						if (sqlTypeName.equalsIgnoreCase("TINYINT"))
						{
							o.columns[i].sqlType = Types.TINYINT;
							break;
						}
						// Other seven-letter names leave the column unchanged; DECIMAL and NUMERIC
						// get both precision and scale.
						if (!sqlTypeName.equalsIgnoreCase("DECIMAL") && !sqlTypeName.equalsIgnoreCase("NUMERIC"))
						{
							break;
						}
						dst.setDeclaredLength(o.getServerMetadata(i).getPrecision());
						dst.setDeclaredScale(o.getServerMetadata(i).getScale());
						break;
					  case 8:
						if (sqlTypeName.equalsIgnoreCase("DATETIME"))
						{
							o.columns[i].maxLength = 111;
							dst.setDeclaredScale(o.getServerMetadata(i).getScale());
							break;
						}
						o.columns[i].maxLength = -25;
						dst.setDeclaredLength(o.getServerMetadata(i).getPrecision());
						break;
					  case 9:
						if (sqlTypeName.equalsIgnoreCase("DATETIME2"))
						{
							o.columns[i].maxLength = 42;
							dst.setDeclaredScale(o.getServerMetadata(i).getScale());
							break;
					    }
						if(sqlTypeName.equalsIgnoreCase("VARBINARY"))
						{
							dst.setDeclaredLength(o.getServerMetadata(i).getPrecision());
						}
						break;
					  case 10:
						if (sqlTypeName.equalsIgnoreCase("SMALLMONEY"))
						{
							o.columns[i].maxLength = 122;
							dst.setDeclaredScale(o.getServerMetadata(i).getScale());
						}
						break;
					  case 11:
						if (sqlTypeName.equalsIgnoreCase("SQL_VARIANT"))
						{
							o.columns[i].maxLength = 98;
						}
						break;
					  case 12:
						if (sqlTypeName.equalsIgnoreCase("VARCHAR(MAX)"))
						{
							o.columns[i].maxLength = -89;
							// Both MAX character types also force the parameter length to 65535.
							dst.length = 65535;
						}
						break;
					  case 13:
						if (sqlTypeName.equalsIgnoreCase("NVARCHAR(MAX)"))
						{
							o.columns[i].maxLength = -25;
							dst.length = 65535;
							break;
						}
						if (sqlTypeName.equalsIgnoreCase("SMALLDATETIME"))
						{
							o.columns[i].maxLength = 58;
							dst.setDeclaredScale(o.getServerMetadata(i).getScale());
						}
						break;
					  case 14:
						if (sqlTypeName.equalsIgnoreCase("DATETIMEOFFSET"))
						{
							o.columns[i].maxLength = 43;
							dst.setDeclaredScale(o.getServerMetadata(i).getScale());
							break;
						}
						if(sqlTypeName.equalsIgnoreCase("VARBINARY(MAX)"))
						{
							o.columns[i].maxLength = -91;
						}
						break;    
					  case 16:
						if (sqlTypeName.equalsIgnoreCase("UNIQUEIDENTIFIER"))
						{
							o.columns[i].maxLength = 36;
						}
						break;
					default:
						o.columns[i].maxLength = 0;
						break;
					}
				}
			}
		}
		catch (Exception e) 
		{
		}
	}    

	/**
	 * Set from a connection property; when true every query uses a server cursor.
	 */
	private boolean shouldUseServerCursor()
	{
		return getImplConnection().alwaysUseServerCursor;
	}
	
	// returns true if the trigger results are to be suppressed, false otherwise
	private boolean noTriggerResultsNeeded() throws SQLException
	{
		// if a user set the property, don't second-guess them
		if (getImplConnection().alwaysReportTriggerResults)
		{
			return false;
		}

		// if this is a batch, leave things alone
		if (sqlStatement.getStatementCount() > 1)
		{
			return false;
		}

		int type = sqlStatement.getType();
		if (type != 4 && type != 5 && type != 6)
		{
			if (tdsConnection.getServerMajorVersion() >= 9)
			{
				String verb = sqlStatement.getVerb().toLowerCase();
				if (verb.startsWith("create") || verb.equals("alter") || verb.equals("drop"))
				{
					return !hasDmlOrExec(false, true);
				}
				if (verb.equals("grant") || verb.equals("deny") || verb.equals("revoke"))
				{
					return !hasDmlOrExec(false, false);
				}
			}
			return false;
		}

		boolean outputParameter = false;
		if (tdsConnection.getServerMajorVersion() >= 9)
		{
			outputParameter = true;
		}
		return !hasDmlOrExec(outputParameter, false);
	}

	/**
	 * Only single SELECT-type statements with no EXEC word after the first word get the SET
	 * ROWCOUNT treatment in execute.
	 */
	private boolean isRowCountSettable()
	{
		// check if we're inside a batch or non-select
		if (sqlStatement.getStatementCount() > 1)
		{
			return false;
		}
		if (sqlStatement.getType() == 1)
		{
			return !hasDmlOrExec(false, false);
		}

		return false;
	}

	// This function finds if there is an execute (or, if asked, an output keyword or a DML/DDL
	// verb) after the first word of the sql
	public boolean hasDmlOrExec(boolean hasOutputParameter,
									  boolean checkForTriggers)
	{
		// The first type 9 token only moves A to B and is never tested, so the verb itself never
		// matches. Example: "insert into t exec p" returns true at "exec", while "exec p" alone
		// returns false.
		final int stateA = 0;
		final int stateB = 1;
		SqlTokenizer tk = new SqlTokenizer();

		// Tokenize the sql statement
		int defaultState = stateA;
		tk.tokenize(sqlStatement.getProcessedSql(),
				 '\'', '"');

		// Pick each token apart
		SqlToken token;
		while (true)
		{
			token = tk.nextToken();

			if (token.type == 6)
			{
				return false; // we've reached the end of the string.
			}

			// Only type 9 tokens are examined; every other token is skipped.
			if (token.type == 17 ||
				token.type == 2 || token.type != 9)
			{
				continue;
			}

			if (defaultState == stateB)
			{
				String value = token.value.toLowerCase();
				if (value.equals("exec") ||
					value.equals("execute"))
				{
					return true;
				}
				else if (hasOutputParameter &&
						 value.equals("output"))
				{
					return true;
				}
				else if (checkForTriggers &&
						 (value.equals("create") ||
						  value.equals("insert") ||
						  value.equals("delete") ||
						  value.equals("update") ||
						  value.equals("select") ||
						  value.equals("drop"))
					)
				{
					return true;
				}
				continue;
			}

			defaultState = stateB;
		}
	}

	/**
	 * Unlike hasDmlOrExec, the first word is tested too, so "commit" alone returns true; any type
	 * 9 COMMIT or ROLLBACK token counts.
	 */
	public boolean containsTransactionControl()
	{
		SqlTokenizer tk = new SqlTokenizer();

		// Tokenize the sql statement
		tk.tokenize(sqlStatement.getProcessedSql(),
				 '\'', '"');

		// Pick each token apart
		SqlToken token;
		while (true)
		{
			token = tk.nextToken();

			if (token.type == 6)
			{
				return false; // we've reached the end of the string.
			}

			if (token.type == 17 ||
				token.type == 2 || token.type != 9)
			{
				continue;
			}

			String value = token.value.toLowerCase();
			if (value.equals("commit") ||
				value.equals("rollback"))
			{
				return true;
			}
		}
	}

	@Override
	public boolean supportsScrolling(int direction)
	{
		// Only scroll-insensitive and scroll-sensitive types can scroll, and never on a restricted
		// server; read-only concurrency always scrolls, updatable needs server-side updatable
		// cursors.
		if (direction != ResultSet.TYPE_SCROLL_INSENSITIVE && direction != ResultSet.TYPE_SCROLL_SENSITIVE)
		{
			return false;
		}
		if ( ((SQLServerImplConnection) implConnection).isRestrictedServer() )
		{
			return false;
		}
		if (resultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
		{
			return true;
		}
		return getImplConnection().useServerSideUpdatableCursors;
	}

	@Override
	public boolean supportsUpdates()
	{
		return getImplConnection().useServerSideUpdatableCursors;
	}

	@Override
	public boolean supportsBatchParameters()
	{
		return true;
	}

	private SQLServerImplConnection getImplConnection()
	{
		return ((SQLServerImplConnection) implConnection);
	}	
	
	//Describe the result columns with SET FMTONLY ON, parameter markers replaced by null
	private ColumnDescriptors describeWithFmtOnly() throws SQLException
	{
		// Parameter markers are replaced by the word null so the statement can be sent without
		// values. Example: "select a from t where b = ?" becomes "SET FMTONLY ON select a from t
		// where b = null".
		SqlTokenizer tokenedSql = new SqlTokenizer();	//Local SQL tokenizer
		String      qry = sqlStatement.getProcessedSql(); //SQL query 
		String sql = "SET FMTONLY ON ";

		tokenedSql.tokenize(qry, '\'', '"');
		if( sqlStatement.getParameterCount() > 0)
		{
			boolean done  = false; // flag for done
			while (!done)
			{       
				SqlToken t = tokenedSql.nextToken();         
				if ( t.type == 6)
				{
					done = true;
					break;
				}
				else if ( t.type == 8)
				{
					sql += "null";
				}
				else
				{
					sql += t.value;
				}
			}
		}
		else
		{
			sql += qry;
		}
				
		TdsStatementRequest cmd = new TdsStatementRequest(tdsConnection, tdsOutput, tdsContext);
		cmd.setStatementText(sql);
		cmd.handleStatement(null); 
		// Restricted servers are read with a different token mode; either way the stream is
		// released and the current row set returned.
		if ( ((SQLServerImplConnection)implConnection).isRestrictedServer())
		{
			cmd.readAllTokens(3, warnings);
		}
		else
		{
			cmd.readAllTokens(1, warnings);
		}
		cmd.releaseStream();
		return cmd.getCurrentRowSet();
	}
	
	//Switch off fmtonly 
	private void disableFmtOnly()
	{
		// Errors are ignored so a failed reset never hides the describe result or exception in
		// describeColumns.
		String sql = " SET FMTONLY OFF";
		try
		{
			TdsStatementRequest cmd = new TdsStatementRequest(tdsConnection, tdsOutput, tdsContext);
			cmd.setStatementText(sql);
			cmd.handleStatement(null);
			cmd.readAllTokens(1, warnings);
			cmd.releaseStream();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * This routine checks for items that require a server cursor for execution.
	 * @return whether a server cursor should be used or not. 
	 */
	private boolean useServerCursor()
	{
		// Only query statements can get a server cursor; the first matching reason returns true.
		if (isQueryType())
		{
			if (shouldUseServerCursor())
			{
				return true;
			}
			if (supportsScrolling(this.resultSetType))
			{
				return true;
			}
			if (sqlStatement.requiresUpdatableCursor())
			{
				return true;
			}
			if (sqlStatement.requiresServerCursor())
			{
				return true;
			}
			if ( getImplConnection().useServerSideUpdatableCursors && 
					resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates the command for an unprepared statement: a server cursor command when one is
	 * required, a plain statement request otherwise.
	 */
	private void initCommand()
	{
		if (useServerCursor())
		{
			// The cursor type comes from the connection and is set through the RpcRequest2 view of
			// the command.
			command = createCursorCommand();
		    ((RpcRequest2)command).setCursorType(getImplConnection().cursorType);
		}
		else
		{
			command = new TdsStatementRequest(tdsConnection, tdsOutput, tdsContext);
		}
	}
	
	/**
	 * This routine builds the command for a statement that is not a procedure call.  A server
	 * cursor command is used when one is required.
	 * 
	 * @return the sql statement that is being sent.
	 * @throws SQLException
	 */
	private String executePlain() throws SQLException
	{ 
		// Builds the request for a prepared statement that is not a procedure call, binds the
		// parameter sets into it, optionally sets up parameter encryption and type mapping, and
		// returns the SQL that is sent.
		BatchedTdsCommand cmd = null;
		if (useServerCursor())
		{
			cmd = createCursorCommand();
		}
		else
		{
			cmd = new ParamExecuteRequest(tdsConnection, tdsOutput, tdsContext, prepared);
		}
		cmd.prepareRows(parameterSets, getImplConnection().cursorType,
						getImplConnection().stringParamMode == 0,
						getImplConnection().encryptableTypeGroup,
						getImplConnection().paramEncoding);

		// Encryption setup is skipped when the SQL itself is the encryption describe call, which
		// avoids describing the describe request.
		if ((hasEncryptableParams() || 
			 (((SQLServerImplConnection) implConnection).describeParametersEnabled() && hasEncryptableParamsV1()))
			&& !(sqlStatement.getProcessedSql().startsWith("EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION"))) 
		{  
			paramEncryption = new ProcedureParamLoader(
				exceptions,
				tdsConnection,
				tdsOutput,
				tdsContext,
				sqlStatement.getProcessedSql(),
				cmd.getParams(),
				((SQLServerImplConnection)implConnection).encryptionFallback == 0);
			paramEncryption.setCurrentParam(cmd.getReturnParam());
			paramEncryption.setParamList(parameterSets);
			paramEncryption.parseCallSyntax();
		}
				
		if ( hasEncryptableParamsV1() )
		{
	 		mapColumnTypes(cmd.getParams());
		}
	
		// Rewrites each marker to a named @P parameter, marking output ones with OUTPUT.
		bindParameterNames(false);
		String qry = sqlStatement.getProcessedSql();
		// if generated keys were requested, select them along with the insert
		if (isInsertType())
		{
			if (returnGeneratedKeys)
			{
				qry += getIdentitySelect();
			}
			else if (generatedKeyColumns != null)
			{
				qry = buildOutputClause();
			}
		}
		// The rewritten SQL becomes the parameter declaration text, and the request replaces
		// command.
		cmd.setParamDecls(qry);
		command = cmd;
		return qry;
	}
	
	/**
	 * This routine creates a server cursor command based on the connection properties.
	 */
	private ServerCursorTds createCursorCommand()
	{
		int cursorImpl = ((SQLServerImplConnection)implConnection).cursorImplementation;
		boolean updatable = ((SQLServerImplConnection)implConnection).useServerSideUpdatableCursors;
		// When an updatable cursor is needed but server-side updatable cursors are off,
		// implementation 1 is replaced by 0 and warning 7020 is added.
		if (!updatable && sqlStatement.requiresUpdatableCursor() && cursorImpl == 1)
		{
			cursorImpl = 0;
			warnings.add(7020);
		}
		String columns = null;
		try
		{
			// A failure to find update columns leaves columns null and is ignored.
			columns = sqlStatement.getUpdateColumns(implConnection.connectProperties);
		}
		catch ( Exception e)
		{
		}

		return new ServerCursorTds(tdsConnection, tdsOutput, tdsContext, prepared,
								   resultSetType, resultSetConcurrency,		
								   columns,
								   updatable,
								   cursorImpl, sqlStatement.requiresUpdatableCursor(), sqlStatement.requiresServerCursor());
	}

	/**
	 * This routine builds the RPC command for a procedure call.
	 * @throws SQLException
	 */
	private String sendProcedureCall() throws SQLException
	{
		// parsedSql holds the procedure name from parseExecuteSql, and isExecProc tells the
		// request whether a return marker was present.
		RpcCallTds cmd = new RpcCallTds(tdsConnection, tdsOutput, tdsContext, parsedSql, isExecProc);

		cmd.prepareRows(parameterSets, getImplConnection().cursorType, 
						getImplConnection().stringParamMode == 0,
						getImplConnection().encryptableTypeGroup,
						getImplConnection().paramEncoding);

		String qry = sqlStatement.getProcessedSql();
		// With parameter description enabled, the encryption loader gets false for its last
		// argument, and the call is rebuilt with real parameter names.
		boolean describeEnabled = ((SQLServerImplConnection)implConnection).describeParametersEnabled();
		if ((hasEncryptableParams() || hasEncryptableParamsV1()) &&
			!(qry.startsWith("EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION"))) {

			paramEncryption = new ProcedureParamLoader(
				exceptions,
				tdsConnection,
				tdsOutput,
				tdsContext,
				qry,
				cmd.getParams(),
				!describeEnabled);
			paramEncryption.setCurrentParam(cmd.getReturnParam());
			paramEncryption.setParamList(parameterSets);
			paramEncryption.parseCallSyntax();
		}
		
		// with described parameters the parameter names are bound into the call
		if(describeEnabled)
		{
			// bindParameterNames overwrites isExecProc for each parameter, so the parse result is
			// saved and restored around it.
			boolean temp = isExecProc;
			bindParameterNames(true);
			cmd.setParamDecls(sqlStatement.getProcessedSql());
			isExecProc = temp;
		}
		
		command = cmd;
		return qry;
	}
	
    /**
     * This routine binds parameter names for the statement execution.
     * 
     * @param describeParams
     * @throws SQLException
     */
    private void bindParameterNames(boolean describeParams) throws SQLException {
	    // For each marker, builds a replacement name, " @P1 " for the first and so on, from the
	    // first parameter set. With describeParams the column's own name is used instead, with @
	    // added when the name is longer than one character and lacks it. OUTPUT is appended for
	    // output parameters, except when the text before the marker ends with EXEC or EXECUTE.
	    // Example: an output parameter named qty becomes "@qty OUTPUT".
	    for (int i = 1; i <= sqlStatement.getParameterCount(); i++)
	    {
			ParameterMetaDataInfo o = (ParameterMetaDataInfo)parameterSets.elementAt(0);					
	
	    	//construct the parameter name so we can refer to it in other subsequent places
			String temp = new String(" @P" + i + " ");
			// Reset per parameter, so after the loop isExecProc reflects only the last parameter.
			isExecProc = false;
            String parameterString = sqlStatement.getTextBeforeParameter( i - 1);	        
            if (parameterString != null )
            {
            	String upper = parameterString.trim().toUpperCase();
            	if (upper.endsWith("EXEC") || upper.endsWith("EXECUTE"))
            		isExecProc = true;
            }
            
			if (describeParams)
			{
				ColumnValue v, p;
				v = o.getColumn(i, 1);
					    
				if( null == v )
				{
					p = o.getColumn(i, 2);
				}
				else {
					p = v;
				}
					    
				String cName; 		    					     
				if( null != p && null !=(cName = p.name) )
				{
					String cat = "";
					if(cName.length() > 1 && cName.charAt(0) != '@')
					{   
						cat +=  '@';
					}
					temp = cat + cName;
				}
			}
			if(!isExecProc && o.getColumn(i, 2) != null)
			{
				temp += " OUTPUT"; // set output params
			}
			sqlStatement.setParameterText(i-1, temp);
	    }
    }
	
	/**
	 * Reads and closes a pending result set for which no cursor was opened, so the
	 * statement is synced up for the next result.
	 */
	private void flushPendingCursor() throws SQLException
	{
		// State 2 with no cursor means rows were returned but never fetched; a temporary cursor is
		// opened and closed to consume them, and errors become connection warnings.
		if (executionState == 2 &&
			cursor == null)
		{
			cursor = new ForwardOnlyResultSet();
			cursor.setStatement(this);
			cursor.setCommand(command);
			try
			{
				cursor.close();
			}
			catch (SQLException e)
			{
				tdsConnection.connection.warnings.add(e);
			}
		}
	}
	
	/**
	 * Reads the response to a cancel request.
	 */
	@Override
	public void processCancelResponse() throws SQLException
	{
		command.drainResponse();
	}

	/**
	 * Processes a cancel response that is still pending on the connection.
	 */
	public void cancelPendingRequest() throws SQLException
	{ 
		// A cancel is outstanding on this connection, possibly from another statement; its reply
		// is read either by the connection or by the statement that sent it, and this statement's
		// state returns to 0.
		if ( tdsConnection.getSqlConnectionImpl() != null )
		{
			if (implConnection.handlesCancelResponses)
			{
				implConnection.processPendingCancel();
			}
			else
			{
				tdsConnection.getSqlConnectionImpl().processCancelResponse();
			}
			executionState = 0;
		}
	}
	
	/**
	 * Binds this statement to the communication channel of the given connection.
	 * @param conn the connection
 	 */
	@Override
	public void setupCommunicationChannelForFailover(ConnectionBase conn)
	{
		// After failover all channel objects come from the new connection, and command is cleared
		// so no request bound to the old channel is used.
		implConnection = conn;
		tdsConnection =  ((SQLServerImplConnection) conn).tdsConnection;
		tdsOutput = ((SQLServerImplConnection) conn).tdsConnection.createSocketReader();
		tdsContext = ((SQLServerImplConnection) conn).tdsConnection.getTdsStream();
		command = null;
	}

	@Override
	public BulkLoad getImplDDBulkLoad()
	{
		return bulkLoader;
	}
	
	// A cancel is only allowed while a trace procedure such as sp_trace is executing.
	@Override
	public boolean allowCancelOfCurrentOperation()
	{
		return cancelable;
	}

	/**
	 * A one-row result whose only value is identityValue: the first fetch succeeds and every later
	 * one returns false.
	 */
	class IdentityResultSet extends CachedResult
	{
		boolean fetched = false;

		@Override
		public boolean fetchAtPosition(int direction) throws SQLException
		{
			if (fetched)
			{
				return false;
			}
			fetched = true;
			return true;
		}

		@Override
		public BaseData getData(int colIndex, int row) throws SQLException
		{
			// Every column index and row gives the same identity value.
			return TdsMessage.this.tdsConnection.connection.implConnection
				.createData(8, ErrorCodes.DEFAULT, TdsMessage.this.identityValue);
		}

		@Override
		public void close() throws SQLException
		{}
	}
}
