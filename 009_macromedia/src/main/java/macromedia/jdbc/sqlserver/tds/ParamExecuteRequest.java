/*
 * Drives the server-side prepare, cursor open, fetch, reopen and output-parameter round trips for
 * a parameterized statement, on top of the batching and sending in BatchedTdsCommand and
 * RpcRequest2. Each public step picks a procedure id and status with setProcId, which empties the
 * pending parameter list, so it must come before any addToBatch call. The step then queues the
 * shared tdsWriter, paramDeclCmd, paramValuesCmd and the bound params, and handleStatement sends
 * the result. Entry points call reset() first; fetchCursor and reopenCursor only queue parameters
 * and rely on fetchAfterBind and reopenAndExecute to reset and send.
 */
package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.jdbc.sqlserverbase.ConnectionInfo;

public final class ParamExecuteRequest extends BatchedTdsCommand {
    private static String footprint = "$Revision$";

    public ParamExecuteRequest(TdsConnection connection,
	    				macromedia.jdbc.sqlserver.ConnectionInfo connInfo, PacketWriter writer,
                        boolean positionFlag) {

        super(connection, connInfo, writer, positionFlag);
    }
    
    @Override
    protected void prepareAndExecute(TdsMessage responseMessage,
                                                ConnectionInfo  connInfo)
        throws SQLException {

        reset();
        // The procedure is set before sendParamMetadata because setProcId clears pendingParams; in
        // the other order the queued metadata would be dropped.
        setProcId(11, 0);
        sendParamMetadata();

        handleStatement(responseMessage);

        // Unlike the cursor paths, the response is read here in full before returning.
        readAllTokens(4, connInfo);
    }
    
    @Override
    protected void fetchCursor(ConnectionInfo connInfo)
        throws SQLException {
        // Status 2 is sent only when column metadata is already held and rowsetDepth is at most 1.
        // For example, columns set and rowsetDepth 1 gives status 2; rowsetDepth 2 or null columns
        // gives 0.
        if (columns != null && rowsetDepth <= 1) {
            setProcId(12, 2);
        }
        else {
            setProcId(12, 0);
        }

        // tdsWriter is reused as a nullable 4-byte input, which reverses the output, non-nullable
        // attributes that sendParamMetadata gave it.
        tdsWriter.isOutput  = false;
        tdsWriter.nullable = true;
        tdsWriter.actualLength = 4;
        addToBatch(tdsWriter);

        // Now flush all the parameters to the stream
        flushParams();
    }

    @Override
    protected void openCursorWithParams(TdsMessage responseMessage,
                                             ConnectionInfo connInfo)
        throws SQLException {

        reset();
        setProcId(13, 0);
        sendParamMetadata();
        resultState = 0;
        
        // Now flush all the parameters to the stream
        flushParams();

        handleStatement(responseMessage);
    }

    @Override
    protected void reopenCursor(ConnectionInfo connInfo)
        throws SQLException {

        setProcId(10, 0);

        // The declaration text's length serves as both the maximum length and the precision of
        // this value parameter.
        paramValuesCmd.setOutputAttributes((byte) 99,
                                       true,  // nullable
                                       false, // output
                                       paramDecls.length(), // max len
                                       paramDecls.length(), // precision
                                       0, paramDecls);

        addToBatch(paramValuesCmd);
        
        // With no bound parameters only the value parameter goes out. sendParamMetadata instead
        // always queues paramDeclCmd, setting it to a null value when there are none.
        if (params.size() != 0) {
            // Param decl
            addToBatch(paramDeclCmd);
            // Param vals
            flushParams();
        }
    }

    @Override
    protected void fetchAfterBind(TdsMessage responseMessage,
                                       ConnectionInfo connInfo)
        throws SQLException {

        // Only the request is sent here; reading the fetched rows is left to the caller.
        reset();

        resultState = 0;
        
        fetchCursor(connInfo);

        handleStatement(responseMessage);
    }

    @Override
    protected void reopenAndExecute(TdsMessage responseMessage,
                                         ConnectionInfo connInfo)
        throws SQLException {

        resultState = 0;

        reset();
        reopenCursor(connInfo);

        handleStatement(responseMessage);
    }

    @Override
    public void sendOutputParams(ConnectionInfo connInfo) throws SQLException {

        // When the previous response is done and tdsWriter holds no value, drainAll consumes
        // whatever response data is still pending.
        if (doneFlag && tdsWriter.value.isNull()) {
            drainAll(connInfo);
        }

        // A request goes out only when tdsWriter holds a value; it carries that value as a 4-byte
        // nullable input, and the response is read before returning.
        if (! tdsWriter.value.isNull()) {
            reset();

            setProcId(15, 0);

            tdsWriter.nullable = true;
            tdsWriter.isOutput = false;
            tdsWriter.actualLength = 4;
            addToBatch(tdsWriter);

            //
            // send the request
            //
            handleStatement(null);

            //
            // Read the response
            //
            readAllTokens(3,
                          connInfo);
            
            // Clearing the value means a second call sends nothing until tdsWriter receives a
            // value again.
            tdsWriter.value.setNull();
        }
    }
    
    private void sendParamMetadata() throws SQLException {
        // tdsWriter is first sent as a non-nullable 4-byte output parameter; fetchCursor and
        // sendOutputParams later send it again as an input of the same length.
        tdsWriter.setOutputAttributes((byte) 38,
                               false,  // nullable
                               true,   // output
                               4,
                               0,
                               0,
                               null);
        addToBatch(tdsWriter);

       // Without parameters the declaration is sent as a null value
       if(params.size() == 0)
           paramDeclCmd.setOutputAttributes((byte) 99, true, false, 0, -1, 0, null);
       
       addToBatch(paramDeclCmd);
       
       // Param vals
       paramValuesCmd.setOutputAttributes((byte) 99, true, false, paramDecls.length(), paramDecls.length(), 0, paramDecls);
       addToBatch(paramValuesCmd);
    }
}
