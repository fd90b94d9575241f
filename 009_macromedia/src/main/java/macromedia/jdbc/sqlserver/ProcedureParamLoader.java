/*
 * Fills in server-side type details for the parameters of a stored-procedure call. parseCallSyntax
 * tokenizes the SQL text and runs a state machine over the tokens. It finds an exec, execute or
 * dd_exec keyword, collects the procedure name that follows and counts type-8 tokens as parameter
 * positions. Once the name ends, executeParamQuery sends a catalog query for that procedure
 * through the shared command field, and each counted position consumes one result row through
 * readParamName, readParamType or drainResults. readParamType writes type name, declared length
 * and scale into the matching TdsParameter and, through applyColumnInfo, into the
 * ParameterMetaDataInfo entries given by setParamList.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserver.tds.TdsParameter;
import macromedia.jdbc.sqlserver.tds.TdsStatementRequest;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.ColumnValue;
import macromedia.jdbc.sqlserverbase.ParameterMetaDataInfo;
import macromedia.jdbc.sqlserverbase.SqlToken;
import macromedia.jdbc.sqlserverbase.SqlTokenizer;
import macromedia.sqlserverutil.ColumnSink;

/**
 * Holds the parse state of one call; the sql text, the params list and the connection objects come
 * from the constructor, while paramList and currentParam come from the setters and must be in
 * place before parseCallSyntax runs.
 */
public class ProcedureParamLoader {
    private static String footprint = "$Revision$";
    
    /**
     * Wraps any SQLException raised while parsing into error 7021, with the collected procedure
     * name as its argument.
     */
    public BaseExceptions exceptions;
    private String sql;
    /**
     * Caller's parameters by position: a 1-based position n counted by parseCallSyntax is read and
     * written as params.get(n - 1).
     */
    ColumnSink params;
    
    
    /**
     * Target of catalog rows of kind 4 in readParamType, and of kinds 4 and 5 in
     * refreshTemporalColumns. While it is set, readParamType shifts every other row down one
     * position, and applyColumnInfo shifts kind-1 rows back up.
     */
    private TdsParameter currentParam;
    /**
     * Metadata entries whose input or output columns applyColumnInfo updates. applyColumnInfo
     * calls size() on it, so setParamList must supply it before a row reaches that method.
     */
    private ColumnSink paramList;
    
    /**
     * When true, a type-8 token right after exec is not counted. The first catalog row is then
     * always drained instead of being read into a parameter.
     */
    boolean directMode;
    /**
     * Supplies the TDS version, which picks both the catalog procedure and the row reader. Its
     * implementation connection holds the flags for the rowset procedure and for extended
     * parameter info.
     */
    TdsConnection connection;
    /**
     * Handed, together with connection and session, to every TdsStatementRequest that
     * executeParamQuery builds.
     */
    ConnectionInfo context;
    PacketWriter session;
    /**
     * Current catalog request; each read consumes its next row. It is set to null after
     * releaseStream so the same request is never released twice.
     */
    TdsStatementRequest command;
    /**
     * Set by readParamType when a TIME, DATETIME2 or DATETIMEOFFSET parameter is found and
     * extended parameter info is on. It makes parseCallSyntax run refreshTemporalColumns, and it
     * switches executeParamQuery to sp_sproc_columns.
     */
    private boolean hasTemporal;
    
    static final int Step0 = 0;
    static final int Step1 = 1;
    static final int Step2 = 2;
    static final int Step3 = 3;
    static final int Step4 = 4;
    static final int Step5 = 5;
    
    
    /**
     * Only stores its collaborators; no query is sent until parseCallSyntax runs.
     */
    public ProcedureParamLoader(BaseExceptions sa,
            TdsConnection jdConn,
            ConnectionInfo conn,
            PacketWriter sess,
            String procExpr,
            ColumnSink p,
            boolean directRpc) {
        exceptions = sa;
        connection = jdConn;
        context = conn;
        session = sess;
        sql = procExpr;
        params = p;
        directMode = directRpc;
    }
    
    /*
    * Scans the SQL text for exec/execute calls and reads the declared
    * types of the called procedure's parameters.
    */
    
    protected void parseCallSyntax() throws SQLException {
        // Collects the procedure name token by token. It is also the argument of the 7021 error if
        // any step fails.
        String string = "";
        try {
            
            SqlTokenizer sqlScanner = new SqlTokenizer();
            
            // State meanings: st waits for the keyword; t and ttt expect the first name token; tt
            // expects a type-7 token after a counted type-8 one; tttt to ttttttt build the name;
            // tttttttt and ttttttttt walk the parameters after it. sevenTens gives up and
            // eightTens marks the end, and both stop the loop.
            final int st = 1;
            final int t = 2;
            final int tt = 3;
            final int ttt = 4;
            final int tttt = 5;
            final int ttttt = 6;
            final int tttttt = 7;
            final int ttttttt = 8;
            final int tttttttt = 9;
            final int ttttttttt = 10;
            final int sevenTens = 11;
            final int eightTens = 12;
            
            // Actions run after every transition. nextChar has no branch in the action switch, so
            // it only moves on to the next token.
            final int getSymbol = 1;
            final int endState = 2;
            final int prepNextWord = 3;
            final int nameInit = 4;
            
            final int nextWord = 5;
            final int endWord = 6;
            final int getDigit = 7;
            final int nameDigits = 8;
            
            final int getNextParam = 9;
            final int nextChar = 10;
            final int doNothing = 11;
            final int moveDone = 12;
            // Starts in st, waiting for a keyword; action 10 is nextChar, so nothing runs before
            // the first transition.
            int state = st;
            int action = 10;
            // 1-based count of parameter positions seen so far; every reader maps it to
            // params.get(numParams - 1).
            int numParams = 0;
            // Records a type-8 token counted between the keyword and the name. In that case the
            // first catalog row belongs to that position instead of being skipped.
            boolean isEndWord = false;
            
            // Passes the single-quote and double-quote characters (0x27, 0x22) as the tokenizer's
            // two quote characters.
            sqlScanner.tokenize (sql,(char) 0x27, (char) 0x22);
            
            
            // Worked trace, outside direct mode: a type-9 exec, a type-9 name p, one type-8 token,
            // then the end. This runs st to t (getSymbol), t to tttt (string p), then tttt to
            // tttttttt (nameInit): the query for p runs, the first row is drained, numParams
            // becomes 1, and the next row fills params.get(0).
            while (state != (eightTens) && state != (sevenTens)) {
                SqlToken oToken = sqlScanner.nextToken();
                // end of the statement
                if (oToken.type == 6)
                    break;
                // token to skip
                if (oToken.type == 17)
                    continue;
                switch (state) {
                    // Before any keyword, type-8 tokens are counted as positions (nextWord) and
                    // all other tokens are passed over.
                    case st:
                        if ((oToken.type == 9
                        && (oToken.value.equalsIgnoreCase("execute")
                        || oToken.value.equalsIgnoreCase("exec")))) {
                            state = t;
                            action = getSymbol;
                            
                        } else if ((oToken.type == 9
                        && (oToken.value.equalsIgnoreCase("dd_exec")))) {
                            state = t;
                            action = getSymbol;
                            
                            // dd_exec is handled as exec
                            oToken.value = "exec";
                            
                        } else if (oToken.type == 8) {
                            state = st;
                            action = nextWord;
                        } else {
                            state = st;
                            action = nextChar;
                        }
                        break;
                        
                    // Right after the keyword, a type-9 or type-4 token starts the name. A type-8
                    // token is counted instead (endWord), and it must be followed by a type-7
                    // token and then the name.
                    case t:
                        if ((oToken.type == 9)
                        || (oToken.type == 4)) {
                            state = tttt;
                            action = nameDigits;
                        } else if (oToken.type == 8) {
                            state = tt;
                            action = endWord;
                        } else {
                            state = sevenTens;
                            action = nextChar;
                        }
                        break;
                        
                    // Only a type-7 token may follow the counted type-8 token; anything else ends
                    // parsing without a query.
                    case tt:
                        if (oToken.type == 7) {
                            state = ttt;
                            action = nextChar;
                        } else {
                            state = sevenTens;
                            action = nextChar;
                        }
                        break;
                        
                    case ttt:
                        if ((oToken.type == 9)
                        || (oToken.type == 4)) {
                            state = tttt;
                            action = nameDigits;
                        } else {
                            state = sevenTens;
                            action = nextChar;
                        }
                        break;
                        
                    // Inside the name. Every way out of it except type 5 or 15 reaches an action
                    // that sends the catalog query for the name collected so far.
                    case tttt:
                        if (oToken.type == 6) {
                            state = eightTens;
                            action = prepNextWord;
                        } else if ((oToken.type == 9)
                        && (oToken.value.equalsIgnoreCase("execute")
                        || oToken.value.equalsIgnoreCase("exec"))) {
                            state = t;
                            action = endState;
                        } else if (oToken.type == 5) {
                            state = ttttt;
                            action = nameDigits;
                        } else if (oToken.type == 15) {
                            state = tttttt;
                            action = nameDigits;
                        } else if (oToken.type == 8) {
                            state = tttttttt;
                            action = nameInit;
                        } else if ((oToken.type == 14)
                        || (oToken.type == 16)) {
                            state = ttttttttt;
                            action = doNothing;
                        } else {
                            state = ttttttttt;
                            action = prepNextWord;
                        }
                        break;
                        
                    // After a type-5 token the name must go on with a type-9 or type-4 token;
                    // repeated type-5 tokens are also appended.
                    case ttttt:
                        if ((oToken.type == 9)
                        || (oToken.type == 4)) {
                            state = tttt;
                            action = nameDigits;
                        } else if (oToken.type == 5) {
                            state = ttttt;
                            action = nameDigits;
                        } else {
                            state = sevenTens;
                            action = nextChar;
                        }
                        break;
                        
                    // After a type-15 token only a type-16 token is accepted, and getDigit then
                    // checks that its text is numeric.
                    case tttttt:
                        if (oToken.type == 16) {
                            state = ttttttt;
                            action = getDigit;
                        } else {
                            state = sevenTens;
                            action = nextChar;
                        }
                        break;
                        
                    // After the numeric suffix, the same exits as in tttt apply, except that types
                    // 5, 14 and 16 are not handled specially.
                    case ttttttt:
                        if (oToken.type == 6) {
                            state = eightTens;
                            action = prepNextWord;
                        } else if ((oToken.type == 9)
                        && (oToken.value.equalsIgnoreCase("execute")
                        || oToken.value.equalsIgnoreCase("exec"))) {
                            state = t;
                            action = endState;
                        } else if (oToken.type == 8) {
                            state = tttttttt;
                            action = nameInit;
                        } else {
                            state = ttttttttt;
                            action = prepNextWord;
                        }
                        break;
                        
                    // Right after a parameter position: another exec starts a new call, and any
                    // other token moves on to ttttttttt without reading a row.
                    case tttttttt:
                        if (oToken.type == 6) {
                            state = eightTens;
                            action = nextChar;
                        } else if ((oToken.type == 9)
                        && (oToken.value.equalsIgnoreCase("execute")
                        || oToken.value.equalsIgnoreCase("exec"))) {
                            state = t;
                            action = getSymbol;
                        } else {
                            state = ttttttttt;
                            action = nextChar;
                        }
                        break;
                        
                    // Between parameters: each type-8 token counts a position and reads its row,
                    // and each type-14 or type-16 token discards one row.
                    case ttttttttt:
                        if (oToken.type == 6) {
                            state = eightTens;
                            action = nextChar;
                        } else if ((oToken.type == 9)
                        && (oToken.value.equalsIgnoreCase("execute")
                        || oToken.value.equalsIgnoreCase("exec"))) {
                            state = t;
                            action = getSymbol;
                        } else if (oToken.type == 8) {
                            state = tttttttt;
                            action = getNextParam;
                        } else if ((oToken.type == 14)
                        || (oToken.type == 16)) {
                            state = ttttttttt;
                            action = moveDone;
                        } else {
                            state = ttttttttt;
                            action = nextChar;
                        }
                        break;
                        
                    default:
                        break;
                }
                
                /* *******************  action block ************************ */
                switch (action) {
                    // Starts a new call by clearing the name and closing any request still open
                    // from the previous call.
                    case getSymbol:
                        isEndWord = false;
                        string = "";
                        
                        if (command != null) {
                            command.releaseStream();
                            command = null;
                        }
                        break;
                        
                    // The name ended at another exec keyword. The query is run, the first row is
                    // consumed, and string and command are reset so the next call collects its own
                    // name.
                    case endState:
                        executeParamQuery(string);
                        // The first row is stored into position numParams only when a type-8 token
                        // was counted before the name outside direct mode. Otherwise it is
                        // consumed and discarded. Below TDS version 3 only the type name is read;
                        // from version 3 on, the full type is read.
                        if (directMode || !isEndWord)
                            drainResults();
                        else if (connection.getTdsVersion() < 3) {
                            readParamName(numParams);
                        } else
                            readParamType(numParams);
                        string = "";
                        if (command != null) {
                            command.releaseStream();
                            command = null;
                        }
                        break;
                        
                    // The name ended at some other token: query and handle the first row as above,
                    // keeping the request open for later rows.
                    case prepNextWord:
                        executeParamQuery(string);
                        if (directMode || !isEndWord)
                            drainResults();
                        else if (connection.getTdsVersion() < 3) {
                            readParamName(numParams);
                        } else
                            readParamType(numParams);
                        break;
                        
                    // The name ended at a type-8 token. After the first row is handled, the count
                    // moves on and the next row is read into the new position. With no earlier
                    // positions, numParams goes from 0 to 1 and the second row fills
                    // params.get(0).
                    case nameInit:
                        executeParamQuery(string);
                        if (directMode || !isEndWord)
                            drainResults();
                        else if (connection.getTdsVersion() < 3) {
                            readParamName(numParams);
                        } else
                            readParamType(numParams);
                        numParams++;
                        if (connection.getTdsVersion() < 3) {
                            readParamName(numParams);
                        } else
                            readParamType(numParams);
                        break;
                        
                    // A type-8 token before the keyword only raises the count, so later rows map
                    // to positions after it.
                    case nextWord:
                        numParams++;
                        break;
                        
                    // The count is raised only outside direct mode, but isEndWord is set in both
                    // modes. The row choice above still drains in direct mode because directMode
                    // is tested first.
                    case endWord:
                        
                        if (!directMode)
                            numParams++;
                        
                        isEndWord = true;
                        
                        break;
                        
                    // The parse only validates the text; the parsed value is dropped and the token
                    // text is appended to the name. A non-numeric token ends parsing through
                    // sevenTens.
                    case getDigit:
                        try {
                            Integer.parseInt(oToken.value);
                            string = string + oToken.value;
                        } catch (Exception e) {
                            // not a number: stop processing
                            state = sevenTens;
                        }
                        break;
                        
                    // Name parts are joined with no separator, so the tokenizer's own text for
                    // dots or brackets becomes part of the name.
                    case nameDigits:
                        string = string + oToken.value;
                        break;
                        
                    // Each further type-8 token takes the next catalog row for the next position.
                    case getNextParam:
                        numParams++;
                        if (connection.getTdsVersion() < 3) {
                            readParamName(numParams);
                        } else
                            readParamType(numParams);
                        break;
                        
                    // After the first row is handled as in the other name-ending actions, one more
                    // row is discarded, so it maps to no position.
                    case doNothing:
                        executeParamQuery(string);
                        if (directMode || !isEndWord)
                            drainResults();
                        else if (connection.getTdsVersion() < 3) {
                            readParamName(numParams);
                        } else
                            readParamType(numParams);
                        // This drain follows the branch above in every case, so a total of two
                        // rows are consumed here.
                        drainResults();
                        break;
                        
                    case moveDone:
                        drainResults();
                        break;
                }
            }
            
            // Closes the last request when the loop ends on a type-6 token or a stop state, so its
            // stream is not left open.
            if (command != null) {
                command.releaseStream();
                command = null;
            }
            
            // A second catalog pass is needed because readParamType sets no scale for the time
            // types. The pass reuses the last collected name.
            if (hasTemporal) {
                refreshTemporalColumns(string);
            }
        }
        
        catch (SQLException ex) {
            // The procedure name goes into the wrapped error as its single message argument.
            String[] parm = new String[1];
            parm[0] = string;
            throw exceptions.appendException(ex, 0, 7021, parm, null);
        }
    }
    
    /**
     * Reruns the catalog query, which is sp_sproc_columns because hasTemporal is set. Column 10 is
     * copied into the declared scale of each parameter hinted as TIME, DATETIME2 or
     * DATETIMEOFFSET. Every exception is swallowed, so a failed pass leaves scales unchanged, and
     * command is cleared in all cases.
     */
    private void refreshTemporalColumns(String string) {
        try {
            executeParamQuery(string);
            if (command != null) {
                Object data = null;
                int count = 0;
                while (command.readRow(null)) {
                    command.readColumnsUpTo(10, 10);
                    // Column 5 is the row kind. Kinds 4 and 5 go to currentParam and are skipped
                    // while it is null.
                    int datatype = command.getColumn(5).valueHolder.getIntValue();
                    TdsParameter p = null;
                    if (datatype == 5 || datatype == 4) {
                        if (null == currentParam)
                            continue;
                        p = currentParam;
                    } else
                        p = (TdsParameter) params.get(count++);
                    
                    if (null != p) {
                        String s = p.sqlTypeHint;
                        if (s != null && (s.equalsIgnoreCase("TIME") || s.equalsIgnoreCase("DATETIME2") || s.equalsIgnoreCase("DATETIMEOFFSET"))) {
                            p.setDeclaredScale(command.getColumn(10).valueHolder.getIntValue()); // 10 = scale
                        }
                    }
                }
                command.releaseStream();
            }
        } catch (Exception e) {
            // errors are ignored
        } finally {
            // Cleared even after an exception, so the next executeParamQuery always starts from a
            // new request.
            command = null;
        }
    }
    
    /**
     * Builds and sends a new catalog request for the procedure name. Its result rows are left for
     * the readers, which consume them one at a time.
     */
    private void executeParamQuery(String string) throws SQLException {
        
        
        command = new TdsStatementRequest(connection, context, session);
        
        // Bracket and double-quote delimiters are removed, and single quotes are doubled so the
        // name fits inside a quoted literal. For example [dbo].[o'k] becomes dbo.o''k.
        string = string.replaceAll("\\[", "");
        string = string.replaceAll("\\]", "");
        string = string.replaceAll("\"", "");
        string = string.replace("'", "''");
        
        // Below TDS version 3, and during the temporal refresh, the whole name goes to
        // sp_sproc_columns. Otherwise it is split into schema and name.
        if (connection.getTdsVersion() < 3 || hasTemporal) {
            command.setStatementText("sp_sproc_columns @procedure_name = '" + string + "'");
        } else {
            int lastIndex = string.lastIndexOf('.');// database.schema.procname
            int firstIndex = string.indexOf('.');
            String beginQuery = "sys.sp_procedure_params_managed ";
            
            if (((SQLServerImplConnection)connection.connection.implConnection).useProcedureParamsRowset()) {
                beginQuery = "sys.sp_procedure_params_rowset ";
            }
            
            // Worked cases: with dbo.p, firstIndex and lastIndex are both 3, so firstIndex becomes
            // -1 and the query gets name p and schema dbo. db.dbo.p gives schema dbo and drops db.
            // db..p (lastIndex = firstIndex + 1) and a name with no dot send only the text after
            // the last dot.
            if (lastIndex != -1 && lastIndex != firstIndex + 1 ) {
                if (lastIndex == firstIndex) { // only one ".": schema.procname
                    firstIndex = -1;
                }
                beginQuery = beginQuery + " @procedure_name = '" + string.substring(lastIndex + 1) + "',@procedure_schema = '" + string.substring(firstIndex + 1, lastIndex) + "'";
            } else {
                beginQuery = beginQuery + " @procedure_name = '" + string.substring(lastIndex + 1) + "'";
            }
            
            command.setStatementText(beginQuery);
        }
        // Sends the request. Rows are read afterwards by drainResults, readParamName or
        // readParamType, each taking one row.
        command.prepareForRequest();
        command.handleStatement(null);
    }
    
    /**
     * Skips exactly one catalog row; whether a row was there is ignored.
     */
    private void drainResults() throws SQLException {
        command.readRow(null);
    }
    
    
    /**
     * Reads one row. When its column 5 is 5 or 2, column 7 is stored as the type hint of position
     * numParams, which must then be at least 1. When no row is left, nothing changes.
     */
    private void readParamName(int numParams) throws SQLException {
        if (command.readRow(null)) {
            command.readColumnsUpTo(7, 10);
            int dataType = command.getColumn(5).valueHolder.getIntValue();
            if (dataType == 5 || dataType == 2) {
                TdsParameter p = (TdsParameter) params.get(numParams - 1);
                p.sqlTypeHint = command.getColumn(7).valueHolder.getStringNoConvert();
            }
        }
    }
    
    /**
     * Pushes one parameter's length data into every entry of paramList. dataType 1 selects
     * inputColumns and any other value selects outputColumns, at index numParams - 1.
     */
    private void applyColumnInfo(int dataType, int numParams, int nativeType, TdsParameter p) {
        int size = paramList.size();
        // Undoes the shift made in readParamType for kind-1 rows, so input columns keep their full
        // position while currentParam exists.
        if (currentParam != null && dataType == 1)
            numParams++;
        for (int i = 0; i < size; i++) {
            ParameterMetaDataInfo metaData = (ParameterMetaDataInfo) paramList.elementAt(i);
            
            ColumnValue col = (dataType == 1) ? metaData.inputColumns[numParams - 1] : metaData.outputColumns[numParams - 1];
            
            // Applied inside the loop, so with an empty paramList the parameter is not changed at
            // all.
            p.setNullOnUnknown(true);
            if (null != col) {
                // The column's current maxLength becomes the parameter's fallback before it may be
                // overwritten, so these two steps must stay in this order. A nativeType of 0 means
                // readParamType mapped no code (for example DECIMAL), and then maxLength is kept.
                p.setFallbackLength(col.maxLength);
                
                if (nativeType != 0)
                    col.maxLength = nativeType;
            }
        }
    }
    
    /**
     * From TDS version 3 on: reads one row, picks the target parameter and records its type name,
     * declared length, scale and a type code, then passes the code to applyColumnInfo. When no row
     * is left, nothing happens.
     */
    private void readParamType(int numParams) throws SQLException {
        if (command.readRow(null)) {
            command.readColumnsUpTo(16, 10);
            // Column 6 is the row kind and column 12 the maximum length. Below, column 16 gives
            // the type name, column 11 the declared length of character types, and columns 13 and
            // 14 the declared length and scale of the numeric-style types.
            int dataType = command.getColumn(6).valueHolder.getIntValue();
            int maxLenKatmai = command.getColumn(12).valueHolder.getIntValue();
            // Kinds 5 and 2 are always handled; kinds 4 and 1 only when the connection enables
            // extended parameter info.
            if (dataType == 5 || dataType == 2 || ((dataType == 4 || dataType == 1) && ((SQLServerImplConnection)connection.connection.implConnection).extendedParameterInfo())) {
                Object data = null;
                final String SUFFIX = "(max)";
                
                TdsParameter p = null;
                int lowDataType = 0;
                // Kind-4 rows belong to currentParam and are dropped when it is null. Other rows
                // map by position, one lower while currentParam exists: numParams 2 then reads
                // params.get(0).
                if (dataType == 4) {
                    if (null == this.currentParam)
                        return;
                    
                    p = this.currentParam;
                } else {
                    if (null != this.currentParam)
                        --numParams;
                    p = (TdsParameter) params.get(numParams - 1);
                }
                if (null == p)
                    return;
                
                String strType = p.sqlTypeHint = command.getColumn(16).valueHolder.getStringNoConvert();
                // A zero or negative maximum length on VARCHAR, NVARCHAR or VARBINARY is handled
                // without the switch below. The hint gains (max), the length becomes 65535, and
                // the fixed code -89, -25 or -91 is applied. For example, nvarchar with -1 becomes
                // nvarchar(max) with code -25.
                if (maxLenKatmai <= 0) {
                    if (p.sqlTypeHint.equalsIgnoreCase("VARCHAR")) {
                        p.sqlTypeHint += SUFFIX;
                        p.length = 65535;
                        applyColumnInfo(dataType, numParams, -89, p);
                        return;
                    }
                    
                    if (p.sqlTypeHint.equalsIgnoreCase("NVARCHAR")) {
                        p.sqlTypeHint += SUFFIX;
                        p.length = 65535;
                        applyColumnInfo(dataType, numParams, -25, p);
                        return;
                    }
                    
                    if (p.sqlTypeHint.equalsIgnoreCase("VARBINARY")) {
                        p.sqlTypeHint += SUFFIX;
                        p.length = 65535;
                        applyColumnInfo(dataType, numParams, -91, p);
                        return;
                    }
                }
                // The name was already stored unchanged in sqlTypeHint; only the local copy is
                // upper-cased for the comparisons.
                strType = strType.toUpperCase();
                // Branches on name length before comparing strings. A name with no matching branch
                // keeps lowDataType 0, so applyColumnInfo leaves maxLength alone.
                switch (strType.length()) {
                    case 7: {
                        if (strType.equals("VARCHAR")) {
                            lowDataType = 39;
                            p.setDeclaredLength(command.getColumn(11).valueHolder.getIntValue());
                            p.length = maxLenKatmai;
                            break;
                        }
                        if (strType.equals("TINYINT")) {
                            lowDataType = -6;
                            break;
                        }
                        if (strType.equals("DECIMAL") || strType.equals("NUMERIC")) {
                            p.setDeclaredLength(command.getColumn(13).valueHolder.getIntValue());
                            p.setDeclaredScale(command.getColumn(14).valueHolder.getIntValue());
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (strType.equals("TIME")) {
                            lowDataType = 41;
                            if (((SQLServerImplConnection)connection.connection.implConnection).extendedParameterInfo()) {
                                hasTemporal = true;
                            }
                            break;
                        }
                        if (strType.equals("DATE")) {
                            lowDataType = 40;
                            break;
                        }
                        if (strType.equals("TEXT")) {
                            lowDataType = 35;
                            p.length = 65535;
                            break;
                        }
                        if (strType.equals("REAL")) {
                            lowDataType = 109;
                            p.setDeclaredLength(command.getColumn(13).valueHolder.getIntValue());
                            p.setDeclaredScale(command.getColumn(14).valueHolder.getIntValue());
                            break;
                        }
                        // Any other four-letter name, CHAR for instance, gets the VARCHAR
                        // treatment with code 39.
                        lowDataType = 39;
                        p.setDeclaredLength(command.getColumn(11).valueHolder.getIntValue());
                        p.length = maxLenKatmai;
                        break;
                    }
                    case 16: {
                        if (strType.equals("UNIQUEIDENTIFIER")) {
                            lowDataType = 36;
                            break;
                        }
                        break;
                    }
                    // NVARCHAR with a positive maximum length gets the same code, -25, as the
                    // unbounded form above, but with the row's declared and maximum lengths.
                    case 8: {
                        if (strType.equals("DATETIME")) {
                            lowDataType = 111;
                            break;
                        }
                        if (strType.equals("NVARCHAR")) {
                            lowDataType = -25;
                            p.setDeclaredLength(command.getColumn(11).valueHolder.getIntValue());
                            p.length = maxLenKatmai;
                        }
                        break;
                    }
                    case 13: {
                        if (strType.equals("SMALLDATETIME")) {
                            lowDataType = 58;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (strType.equals("NTEXT")) {
                            lowDataType = 99;
                            p.length = 65535;
                            break;
                        }
                        if (strType.equals("MONEY")) {
                            lowDataType = 60;
                            p.setDeclaredLength(command.getColumn(13).valueHolder.getIntValue());
                            p.setDeclaredScale(command.getColumn(14).valueHolder.getIntValue());
                            break;
                        }
                        if (strType.equals("IMAGE")) {
                            lowDataType = 34;
                            p.length = 65535;
                            break;
                        }
                        if (strType.equals("NCHAR")) {
                            lowDataType = -17;
                            p.setDeclaredLength(command.getColumn(11).valueHolder.getIntValue());
                            p.length = maxLenKatmai;
                        }
                        break;
                    }
                    case 10: {
                        if (strType.equals("SMALLMONEY")) {
                            lowDataType = 122;
                            p.setDeclaredLength(command.getColumn(13).valueHolder.getIntValue());
                            p.setDeclaredScale(command.getColumn(14).valueHolder.getIntValue());
                        }
                        break;
                    }
                    case 11: {
                        if (strType.equals("SQL_VARIANT")) {
                            lowDataType = 98;
                            break;
                        }
                        break;
                    }
                    // VARBINARY here, like BINARY below, sets both lengths from maxLenKatmai but
                    // no code, so the column's maxLength is not overwritten.
                    case 9: {
                        if (strType.equals("VARBINARY")) {
                            p.setDeclaredLength(maxLenKatmai);
                            p.length = maxLenKatmai;
                            break;
                        }
                        if (strType.equals("DATETIME2")) {
                            lowDataType = 42;
                            if (((SQLServerImplConnection)connection.connection.implConnection).extendedParameterInfo()) {
                                hasTemporal = true;
                            }
                            break;
                        }
                        break;
                    }
                    case 14: {
                        if (strType.equals("VARBINARY(MAX)")) {
                            lowDataType = -91;
                            break;
                        }
                        
                        if (strType.equals("DATETIMEOFFSET")) {
                            lowDataType = 43;
                            
                            if (((SQLServerImplConnection)connection.connection.implConnection).extendedParameterInfo()) {
                                hasTemporal = true;
                            }
                            
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (strType.equals("BINARY")) {
                            p.setDeclaredLength(maxLenKatmai);
                            p.length = maxLenKatmai;
                        }
                        break;
                    }
                    default:
                        break;
                }
                
                // Runs for every handled row that reaches this point, with the adjusted position
                // and the code chosen above.
                applyColumnInfo(dataType, numParams, lowDataType, p);
            }
        }
    }
    
    /**
     * Supplies the metadata entries that applyColumnInfo updates; call it before parseCallSyntax.
     */
    public void setParamList(ColumnSink prms) {
        paramList = prms;
    }
    
    /**
     * Sets the parameter that takes kind-4 rows. While it is non-null it also shifts the position
     * of every other row in readParamType.
     */
    public void setCurrentParam(TdsParameter p) {
        currentParam = p;
    }
    
    
    /**
     * Holder for a found flag, a name, a position and a label. The constructor stores pos in size
     * and paramRes in label, replacing the field initializers, which Java runs first.
     */
    class ParamInfo {
        
        public ParamInfo(boolean foundName, String paramVal, int pos, String paramRes) {
            found = foundName;
            name = paramVal;
            size = pos;
            label = paramRes;
        }
        
        
        public boolean found = false;
        public String name;
        public int size = 0;
        public String label;
        
    }
    
}
