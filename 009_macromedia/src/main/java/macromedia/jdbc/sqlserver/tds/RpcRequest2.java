/*
 * Builds a remote procedure call request, writes it to the TDS connection, and reads back the
 * procedure's return value and output parameters. Callers choose the target with setProcName or
 * setProcId, which both clear the pending list. They then queue parameters with addToBatch, or
 * with addParam followed by flushParams. handleStatement writes the call through writeRpc and
 * reads the first reply packet, and dispatchToken hands each return-value token to readRpcRequest.
 * readRpcRequest binds the value either to a matching output parameter or to returnParam. When
 * column encryption is on, describeParameterEncryption fetches per-parameter key metadata from the
 * server beforehand, and encryptParam and bindValue re-read returned values using that metadata.
 */
package macromedia.jdbc.sqlserver.tds;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.ResultColumn;
import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.jdbc.sqlserver.ce.CryptoMetadata;
import macromedia.jdbc.sqlserver.ce.EncryptionKeyInfo;
import macromedia.jdbc.sqlserver.ce.EncryptionKeyLoader;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.ColumnValue;
import macromedia.jdbc.sqlserverbase.ConnectionInfo;
import macromedia.jdbc.sqlserverbase.CursorResultSet;
import macromedia.jdbc.sqlserverbase.ParameterMetaDataInfo;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.ColumnSink;
import macromedia.sqlserverutil.UtilException;

/**
 * Keeps request state (target name or id, status, two parameter lists) from setup until the write,
 * and reply state (rowIndex, lastValue) while return-value tokens are parsed.
 */
public class RpcRequest2 extends TdsTokenReader {
    private static String footprint = "$Revision$";
    protected int timeout;
    /**
     * Parameter for the procedure's own return value. It goes first in buildParamDescriptor and is
     * checked first by findParam, and readRpcRequest binds to it any value read before
     * returnValueSeen is set.
     */
    protected TdsParameter returnParam;
    /**
     * Counts return-value tokens read after returnValueSeen is set in the current reply, starting
     * from 0 in handleStatement. On TDS version 2 and below it picks the nth output parameter
     * through getOutputParam.
     */
    private int         rowIndex;
    /**
     * Value object created for a return-value token when fdList's first entry has no reusable
     * column 1.
     */
    private BaseData    lastValue;
    /**
     * Its first entry is cast to ParameterMetaDataInfo, whose columns readRpcRequest reuses as
     * value holders before creating new ones.
     */
    protected ColumnSink fdList;
    protected int columnCount;

    //
    // the following are expected to be set during object setup
    //
    public int procId;
    /**
     * Takes precedence over procId in writeRpc and is cleared after being written, so every call
     * must set it again.
     */
    public String procName;
    /**
     * Written as a short right after the name or id; setProcName and setProcId both replace it.
     */
    protected int status;
    
    /**
     * Parameters actually written by writeRpc, in list order, and searched when binding output
     * values. Emptied by reset, setProcName and setProcId.
     */
    protected ColumnSink  pendingParams;
    /**
     * Parameters tagged with their call ordinal by addParam. reset does not clear this list;
     * flushParams copies it into pendingParams, and descriptor building and output lookup by index
     * read it.
     */
    public ColumnSink  params;
    protected int cursorType;  /* Used for sp_cursoropen cursor type */
    protected boolean enabled = true;
    protected boolean sendParams;
    private int [] paramIndex = new int[1];


    public RpcRequest2(TdsConnection connection, macromedia.jdbc.sqlserver.ConnectionInfo connInfo, PacketWriter writer) {
        super(connection, connInfo,writer, 3);
        this.procName        = null;
        this.status          = 0;
        /* Pre-create new flexible collections */
        pendingParams = new ColumnSink();
        // Both lists are created once here and then reused across calls instead of being
        // reallocated.
        params = new ColumnSink();
    }

    /**
     * Empties only pendingParams and clears the name and status; params and procId keep their
     * values.
     */
    public void reset() {

        // Zap the params and stored procedure
        pendingParams.removeAllElements();
        this.procName = null;
        this.status   = 0;
        resultState    = 0;
    }

    
    /**
     * Appends every entry of params to the end of pendingParams in order. Entries already pending
     * stay, so calling it twice without clearing writes each parameter twice.
     */
    protected void flushParams() {
    	TdsParameter param;
        for (int i = 0; i < params.size(); i++) {
            param = (TdsParameter)params.get(i);
            addToBatch(param);
        }
    }

    /**
     * @param param parameter to add
     * @param rpcParamNum ordinal of the parameter in the RPC call
     */
    protected void addParam(TdsParameter param, int rpcParamNum) {
        // lastOrdinal is later passed to getColumn(lastOrdinal, 2) in readRpcRequest to find a
        // reusable value holder for this parameter's output value.
        param.hasValue = true;
        param.lastOrdinal = rpcParamNum;
        params.addElement(param);
        
    }
    
    
    /**
     * @return vector of parameters
     */
    public ColumnSink getParams() {
        return params;
    }
    
    /**
     * Write out a RPC message
     *
     * @throws SQLException
     */
    public void writeRpc(boolean newTds) throws SQLException {
        // With newTds false, a leading byte chosen by TDS version comes first. The target follows
        // in one of three forms: the name, a name looked up from procId on TDS version 1 (procId 1
        // maps to array element 0), or the 0xffff marker and the id. The status short and each
        // pending parameter come after it.
        try {
            // Set the appropriate timeout
            connection.setStreamTimeout(statementId);

            if (!newTds) {

                // Reached only when newTds is false; handleStatement always passes true, so it
                // never writes this byte.
                if ( connection.getTdsVersion() > 2){
                    transactionHandle.writeByte(0xff);

                } else {
                    transactionHandle.writeByte(0x80);
                }
            }

            if (procName != null) {
                transactionHandle.writeShort(procName.length());
                transactionHandle.writeString(procName);
                procName = null;

            } else if (connection.getTdsVersion() == 1) {
                //
                // Convert procId to old cursor String name
                //
                this.procName = TdsConstants.CURSOR_PROCEDURE_NAMES[procId - 1];
                transactionHandle.writeShort(procName.length());

                transactionHandle.writeString(procName);
                procName = null;
                // Resetting procId makes handleStatement's "procId > 0" check fail on the next
                // execute unless an id or name is set again.
                procId = 0;

            } else {
                //
                // writing new rpc
                // Write out 0xffff to indicate the new rpc procname format Integer.
                    transactionHandle.writeShort(0xffff);

                transactionHandle.writeShort(procId);
                procId = 0;

            }

            // write out the status short
            transactionHandle.writeShort(status);

            int i = 0;
            // Only parameters that reached pendingParams through addToBatch or flushParams are
            // sent; entries left only in params are not written.
            int paramCount = pendingParams.size();

            for (i=0; i < paramCount; i++) {
                TdsParameter param = (TdsParameter) pendingParams.elementAt(i);
                // A parameter carrying crypto metadata from describeParameterEncryption is written
                // in encrypted form from its own byte form; the others write themselves.
                if (param.getStructuredType() != null) {
                    param.writeEncryptedValue(param.toBytes(), transactionHandle);
                } else {
                    param.writeParameter(transactionHandle);
                }
            }
        } catch (UtilException ue) {
            // (a value that could not be written, e.g. a stream shorter than its length: the request is dropped)
            transactionHandle.reset();
            // The buffer reset above comes first, so the partly built request is not sent by a
            // later flush; the UtilException is then rethrown as a SQLException.
            throw connection.exceptions.toSQLException(ue);
        }
    }

    /**
     * Set the string name for the stored procedure name
     */
    public void setProcName(String procedureName, int status) {

        this.procName = procedureName;
        this.status = status;
           // clear the previous parameter values and reassemble only
           // the necessary parameters for the stored procedure call
        pendingParams.removeAllElements();
    }

    /**
     * Set the procedure ID for this RPC call
     *
     * @param id Id for the stored procedure
     */
    public void setProcId(int id, int status) {
        // Unlike setProcName this does not clear procName, so a name that is still set still wins
        // in writeRpc over the id given here.
        this.procId = id;
        this.status = status;
        
        pendingParams.removeAllElements();
    }


    /**
     * Add a single parameter into the RPC batch
     *
     * @param param parameter to add
     */
    public void addToBatch(TdsParameter param) {
        // Unlike addParam, this sets neither hasValue nor lastOrdinal, so readRpcRequest does not
        // look up a reusable column for a parameter added only this way.
        pendingParams.addElement(param);
    }

    public void clearProcName() {
        // Clearing the name lets a procId set earlier take effect in the next writeRpc.
        this.procName = null;
    }
    
    

    /**
     * Counts output parameters in pendingParams from 1. With pending [in, outA, in, outB], ordinal
     * 2 returns outB, while 0 or 3 returns null.
     */
    public TdsParameter getOutputParam(int ordinal)
    {
	int count= 0;    	
        for(int i=0; i < pendingParams.size(); i++ )
        {
	        TdsParameter param = (TdsParameter)pendingParams.elementAt(i);
	        if (param.isOutput) {
	            count++;
	            if ( count == ordinal ) {
	        		return param;
	        	}
	        }
        }
        return null;
    }
    
    /**
     * Searches only output parameters in pendingParams, skipping those with a null name, and
     * returns the first name that matches ignoring case.
     */
    public TdsParameter findParamByName(String pName) {
        int index = 0;
        for(int i=0; i < pendingParams.size(); i++ ) {
            TdsParameter param = (TdsParameter)pendingParams.elementAt(i);
            if (!param.isOutput)
                continue;
            
            // do case-insensitive check for name
            if (param.paramName == null || !param.paramName.equalsIgnoreCase(pName)) {
                continue;
            }
            
            return param;
            
        }
        return null;
    }

    /**
     * Same 1-based count of output parameters as getOutputParam, but it scans params rather than
     * pendingParams.
     */
    public TdsParameter getParamByIndex(int ordinal)
    {
	int count= 0;
	
	for(int i=0; i < params.size(); i++ )
        {
	        TdsParameter param = (TdsParameter)params.elementAt(i);
	        if (param.isOutput) {
	            count++;
	            if ( count == ordinal ) {
	        		return param;
	        	}
	        }
        }
        return null;
    }

    
    
    /**
     * Parses one return-value token. The header fields come first: ordinal or total length, name,
     * skipped fields, status, type and type metadata. Collation follows, then the value is read
     * into the matching output parameter, into returnParam, or into a discarded holder.
     */
    void readRpcRequest() throws SQLException
    {
        try {
            short           ordinal = 0;
            short           rpclen = 0;
            
            // Parameter ordinal support
            if (connection.getTdsVersion() > 2) 
            {
                ordinal = tokenStream.readShort();

            } else {
                rpclen = tokenStream.readShort();
            }
            
            // Read the parameter name
            TdsParameter param = null;
            // The length byte counts characters at two bytes each, so a length of 5 reads 10 bytes
            // of name.
            int byteLen = tokenStream.readByte() * 2;

            if (byteLen != 0) {
                String pName = tokenStream.readString(byteLen);
                // find parameter in params collection
                param = findParamByName(pName);
                // On TDS version 2 and below an unmatched name ends the token here: rpclen minus
                // the name bytes and the one length byte is what is left to skip. Newer versions
                // fall through to ordinal matching below.
                if (param == null && 
                        connection.getTdsVersion() <= 2) {
                    //skip the rest of a parameter that was not found
                    tokenStream.skip( rpclen - byteLen - 1);
                    return;
                }
            }

            // Skipped fields
            tokenStream.readByte();

            // The width of the skipped field depends on the version: four bytes above version 2,
            // two bytes otherwise.
            if (connection.getTdsVersion() > 2) {
                tokenStream.readInt();
            } else {
                tokenStream.readShort();
            }

            // Bit 0x0800 of this status is tested below, together with the connection's
            // column-encryption setting, to decide whether the value must go through the
            // encryption path.
            short sostatus = tokenStream.readShort();

    	    byte tdsType = tokenStream.readByte();

            int             vlenType = 0;
            int             slenType = 0;
            short           scale = 0; 
            int             isize = 0;
    	    
                // Consumes the type-specific metadata so the stream is positioned at the value,
                // and fills isize, slenType and scale for the value readers. A type not listed
                // raises error 7005 naming the type.
                switch (tdsType)
                {

                //Variable length types with a two byte max length
                case -91:
                case -89:
                case -83:
                case -81:
                case -25:
                case -17:
                    // A maximum length of 65535 read here later sends types -89, -25 and -91 down
                    // the LOB path.
                    slenType = tokenStream.readUnsignedShort();

                    isize = slenType;
                    break;
                    
                //Type with optional schema names, which are read and ignored
                case -15:
                        // When the flag byte is 1, three names are read and discarded. The first
                        // two have a one-byte length and the third a two-byte length, each counted
                        // in two-byte characters.
                        if (tokenStream.readByte() == 1) {
                            String sDBName = "";
                            String sOwningSchema = "";
                            String sTypeName = "";
                            
                            tokenStream.readString(tokenStream.readByte() * 2);
                            tokenStream.readString(tokenStream.readByte() * 2);
                            tokenStream.readString(tokenStream.readUnsignedShort() * 2);
                        }
                	break;

                //Types with a one byte length
                case 36:
                case 38:
                case 104:
                case 109:
                case 111:
                        isize = tokenStream.readUnsignedByte();
                        break;
        
                //Fixed length types
                case 40:
                case 48:
                case 50:
                case 52:
                case 56:
                case 61:
                case 62:
                case 127:
                        break;

                //Types with a scale only
                case 41:
                case 42:
                case 43:
                        scale = tokenStream.readUnsignedByte();
                        break;

                //Decimal and numeric: length, precision and scale
                case 106:
                case 108:
                        isize = tokenStream.readUnsignedByte();
                        slenType = tokenStream.readUnsignedByte();
                        scale = tokenStream.readUnsignedByte();
                        break;
                    
                case 110:
                        // This type carries only a length byte, so the scale is fixed at 4;
                        // applyTypeFix applies the same scale to encrypted metadata.
                        scale = 4;
                        
                        isize = tokenStream.readUnsignedByte();
                        
                        break;

                default:
                        String[] msgArgs = {getTypeName(tdsType)};
                        throw connection.exceptions.getException(7005, msgArgs);
                    }

            //read the collation for the character types
            ByteCodec c = null;
              	  
            // Five collation bytes are read for four types. Only -89 and -81 turn them into a
            // converter through resolveCodePage; for -25 and -17 the bytes are read just to keep
            // the stream aligned.
            if (connection.getTdsVersion() >= 2) 
            {
                    byte[] longColData = new byte[5];

                    switch (tdsType)
                    {
                	case -89:
                    case -81:
                    {
                    	tokenStream.readBytes(longColData,0, 5);
                    	c = connection.getConverter(connection.resolveCodePage(longColData));
                    	break;
                    }

                    case -25:
                    case -17:
                    {
                    	tokenStream.readBytes(longColData,0, 5);
                    	break;
                    }

                    default:
                    {
                    	break;
                    } 
                }  
            }
            else if (tdsType == -81 || tdsType == -89)
            {
                    // the legacy protocol does not have a collation so just use 
                        // the default for the driver
                        c = connection.charsetConverter;
            }

            // Both conditions are needed: the status bit alone does not enable decryption when the
            // connection has column encryption turned off.
            boolean encrypted = (0x0800 == (sostatus & 0x0800)) &&
                ((SQLServerImplConnection)connection.connection.implConnection).isColumnEncryptionEnabled();
            
            ParameterMetaDataInfo pmd = null;

            // When fdList is null pmd stays null, and the branches below that call pmd.getColumn
            // need it to be set.
            if (fdList != null) {
                pmd = (ParameterMetaDataInfo)fdList.get(0);
            }
            
            // Tokens read once returnValueSeen is set are output parameters and are counted in
            // rowIndex. Tokens before that are treated as the return value and go to returnParam
            // and pmd column 1.
            if (returnValueSeen) {
                //
                // Return relevant output parameter
                //
                rowIndex++;

                // Check to see if param is known
                if (param == null) {
                    // Fallback matching for nameless or unmatched values. Above version 2 the
                    // ordinal is a zero-based index into pendingParams, kept only if that entry is
                    // an output parameter; older versions take the rowIndex-th output parameter,
                    // so the second such token binds the second output parameter.
                    if (connection.getTdsVersion() > 2) {
                        // Bind the output parameter for later access if ordinal is in range
                        if (ordinal < pendingParams.size() ) {
                            param = (TdsParameter)pendingParams.elementAt(ordinal);
                            
                             if(!param.isOutput) {
                                 param = null;
                             }
                        }
                    } else {
                        // Bind the output parameter for later access
                        param = getOutputParam(rowIndex);                        
                    }
                }
                
                if (param!=null) {
                    // The encryption metadata sits in the stream before the value, so encryptParam
                    // must consume it before any value reader runs.
                    if(encrypted){
                        encryptParam(param);
                        }
                    // The LOB path is taken for type -15 always, and for -89, -25 and -91 when
                    // their maximum length read above was 65535.
                    if ((slenType == 65535
                            && (tdsType == -89
                                    || tdsType == -25
                                    || tdsType == -91))
                            || (tdsType == -15)) {

                        // Long data check
                        if (param.hasValue) {
                            // A parameter added with addParam first tries to reuse the pmd column
                            // at its ordinal. In that case the column is filled in place with the
                            // reuse flag set and param.value is left untouched.
                            ColumnValue comObj = pmd.getColumn(param.lastOrdinal, 2);
                            if (comObj != null) {
                                setLobValue(comObj,
                                        tdsType, c, slenType, true, null, false);
                            	if(encrypted){
        	                        bindValue(param, comObj,true, true);
                                }
                                return;
                            }
                        }

                        // Without a reusable column, the current param.value is handed to
                        // createValue and the result is stored back as the parameter's value.
                        param.value = createValue(tdsType, isize, slenType, param.value);
                        setLobValue(param.value, tdsType, c, slenType,
                                false, null, false);
                    	if(encrypted){
	                        bindValue(param, param.value,false, true);
                        }
                        return;
                    }

                    // Map a type name hint to the matching date/time type
                    if (param.sqlTypeHint != null && 
                        connection.getServerMajorVersion() >= 10 &&
                        connection.getTdsVersion() <= 3 &&
                        tdsType == -25) {

                        // The hint is compared in lower case; a hint not among the four names
                        // leaves tdsType at -25 and the value is read as that type.
                        String s = param.sqlTypeHint.toLowerCase();
                        if (s.equals("date")) {
                            tdsType = 40;
                        } else if (s.equals("time")) {
                            tdsType = 41;
                        } else if (s.equals("datetime2")) {
                            tdsType = 42;
                        } else if (s.equals("datetimeoffset")) {
                            tdsType = 43;
                        }

                    }

                    if (param.hasValue) {
                        // The reuse path passes the length read from the metadata as isize, while
                        // the fresh-value path below passes -1.
                        ColumnValue comObj = pmd.getColumn(param.lastOrdinal, 2);
                    	if (comObj!=null) {
	                        setColumnValue(-1, comObj, tdsType, c,
	                                slenType, scale, false, 0, true, null, isize, false);
                        	if(encrypted){
                                bindValue(param, comObj,true,false);
                            }
                            return;
                        }
                    }

                    param.value = createValue(tdsType, isize, slenType, param.value);
                    setColumnValue(-1, param.value, tdsType, c, slenType, scale, false, 0,
                            false, null, -1, false);

                	if(encrypted){
                        bindValue(param, param.value,false,false);
                    }
                    return;
                } 
                
                // With no parameter to receive it, the value is still read into a throwaway holder
                // (and its encryption metadata consumed) so the stream moves past the token.
                if(encrypted){
                    readEncryptedColumnInfo(tokenStream, connection, null);
                }   
                   
                if ((slenType == 65535
                        && (tdsType == -89
                                || tdsType == -25
                                || tdsType == -91))
                        || (tdsType == -15)) {
                    setLobValue(createValue(tdsType, isize, slenType, null), tdsType, c, slenType,
                            false, null, false);
                    return;
                }
                setColumnValue(-1, createValue(tdsType, isize, slenType, null), tdsType, c, slenType, scale, false,
                        0, false, null, -1, false);
                return;
            }

            // The return value goes through decryption only when a returnParam exists to carry the
            // key info; otherwise the encryption metadata is still read so the value that follows
            // is parsed from the right position.
            boolean encryptReturn = encrypted && returnParam != null;
            if(encryptReturn){
                encryptParam(returnParam);
            }
            else if(encrypted) {
                readEncryptedColumnInfo(tokenStream, connection, null);
            }
                
            if ((slenType == 65535
                    && (tdsType == -89
                            || tdsType == -25
                            || tdsType == -91))
                    || (tdsType == -15)) {

                // Check if LOB value is already available for re-use?
                ColumnValue comObj = pmd.getColumn(1, 2);
                // Column 1 of pmd holds the return value. When present it is filled in place, and
                // lastValue is not replaced.
                if (comObj != null) {
                    setLobValue(comObj,
                            tdsType, c, slenType, true, null, false);
                	if(encryptReturn){
                        bindValue(returnParam, comObj, true, true);
                	}
                    return;
                }

                lastValue = createValue(tdsType, isize, slenType, null);
                setLobValue(lastValue, tdsType, c, slenType, false, null, false);
            	if(encryptReturn){
                    bindValue(returnParam, lastValue, false, true);
            	}
                return;
            }

            // Same reuse rule for non-LOB return values; lastValue is set only when column 1 is
            // missing.
            ColumnValue comObj = pmd.getColumn(1, 2);

            if (comObj == null) {
                lastValue = createValue(tdsType, isize, slenType, null);
                setColumnValue(-1, lastValue, tdsType, c, slenType,
                        scale, false, 0, false, null, -1, false);
            	if(encryptReturn){
                    bindValue(returnParam, lastValue, false, false);
            	}
                return;
            }
            setColumnValue(-1, comObj, tdsType, c,
                    slenType, scale, false, 0, true, null, isize, false);
        	if(encryptReturn){
                bindValue(returnParam, comObj,true,false);
            }
            return;
        } catch (UtilException ue) {
            throw connection.exceptions.toSQLException(ue);
        }
    }

    /**
     * Handle the execution of the Statement
     */
    @Override
    public void handleStatement(TdsMessage responseMessage) throws SQLException {
        // Checking for cancellation, writing and flushing are done while holding the connection
        // lock. The first reply packet is read after the lock is released, and then the
        // return-value counters are cleared for the new reply.
        try {
            TdsMessage message = null;

            synchronized (connection) {

                // Handle command cancellation
                if (responseMessage != null && responseMessage.isCommandCancelled() == true) {
                    // A cancelled command has its cancel flags cleared before error 6078 is
                    // thrown, so the next execute starts clean. Remaining reply data is drained
                    // first only when the done flag is set and tdsWriter's value is null.
                    if (doneFlag && tdsWriter.value.isNull()) {
                        drainAll(connection.warnings);
                    }
                    responseMessage.setCancelPending(false);
                    responseMessage.setCommandCancelled(false);
                    throw connection.exceptions.getException(6078, "HY008");
                }
                
                prepareForRequest();

                //
                // send the request
                //
                if (procName != null || procId > 0) {
                    // Passing true omits the leading byte writeRpc writes for the older format;
                    // nothing is written when neither a name nor a positive id is set.
                    writeRpc(true);
                }
                transactionHandle.flush();
                rowsetMode++;
        
                if (responseMessage != null) {
                    // Marks a cancel as pending from the moment the request is on the wire.
                    responseMessage.setCancelPending(true);
                }
            }

            tokenStream.readPacket();
            rowIndex = 0;
            returnValue = 0;
            returnValueSeen = false;
        } catch (UtilException ue) {
            throw connection.connection.translateException(connection.exceptions, ue);
        } catch (Error ere) {
            // An Error leaves the connection state unknown, so the connection is closed before the
            // Error is rethrown.
            connection.connection.close();
            throw ere;
        }
    }

    @Override
    public boolean dispatchToken(byte tokenType, ConnectionInfo connInfo)
        throws SQLException {

        // Token -84 is parsed by readRpcRequest; every other token is handed to the superclass
        // reader.
        switch (tokenType) {

            case -84:
                readRpcRequest();
                return true;
        }

        return super.dispatchToken(tokenType, connInfo);
    }

    /**
     * Copies the integer rpc return value.
     */
    public void recordRowValue(ColumnValue comObj) throws SQLException {
        // Leaves comObj unchanged when no return value has been seen in the current reply.
        if (returnValueSeen) {
            comObj.setInteger(returnValue);
        }
    }
    
    /** stores the output param value into given column value object */
    public void bindOutput(ColumnValue colVal, int i) throws SQLException {
        // i is the 1-based position among output parameters in params. colVal receives the
        // parameter's own value object.
        TdsParameter tdsParam = getParamByIndex(i);
        colVal.setDataInstance(tdsParam.value);
    }
    
    
    /*
     *Sets the cursor type to the value specified.
     */
    public void setCursorType(int type) {
        this.cursorType = type;

    }

    public String buildParamDescriptor() throws SQLException {
        StringBuilder paramDesc = new StringBuilder();
        boolean useComma = false;
        if (returnParam != null) {
            String name = returnParam.getParamName();
            paramDesc.append(name);
            paramDesc.append(' ');
            String sqlType = returnParam.getSqlTypeName();
            if (null == sqlType) {
                String[] msgArgs = {name};
                throw connection.connection.getExceptions().getException(7079, msgArgs);
            }
            paramDesc.append(sqlType);
            useComma = true;
        }
        for (int i=0; i<params.size(); i++) {
            if (useComma)
                paramDesc.append(',');
            TdsParameter param = (TdsParameter) params.get(i);
            String name = param.getParamName();
            paramDesc.append(name);
            paramDesc.append(' ');
            String sqlType = param.getSqlTypeName();
            if (null == sqlType) {
                String[] msgArgs = {name};
                throw connection.connection.getExceptions().getException(7079, msgArgs);
            }
            paramDesc.append(sqlType);
            useComma = true;
        }
        

        return paramDesc.toString();
    }
    
    private void applyTypeFix(String sqlTypeHint, 
            CryptoMetadata ti){
        
        // Adjusts metadata read for an encrypted value before it is reused. The six
        // variable-length types take precision from precisionValue, and type 110 gets scale 4,
        // matching what readRpcRequest does for plain values.
        ResultColumn rc = ti.getBaseColumn();
        byte colType = (byte) rc.getNativeType();
        switch (colType) {
        case -91:
        case -89:
        case -83:
        case -81:
        case -25:
        case -17:
        rc.precision = rc.precisionValue;
        break;
        case 110:
        rc.scale = 4;
        break;
        default:
        break;
        }
        if (sqlTypeHint != null
        		&& connection.getServerMajorVersion() >= 10
        		&& connection.getTdsVersion() <= 3
        		&& colType == -25) {
        	
        	// Same date/time hint mapping and conditions as in readRpcRequest, but the hint is
        	// upper-cased and the result is stored in the column's native type code.
        	String s = sqlTypeHint.toUpperCase();
        	if (s.equals("DATE")) {
        		rc.nativeTypeCode = 40;
        	} else if (s.equals("TIME")) {
        		rc.nativeTypeCode = 41;
        	} else if (s.equals("DATETIME2")) {
        		rc.nativeTypeCode = 42;
        	} else if (s.equals("DATETIMEOFFSET")) {
        		rc.nativeTypeCode = 43;
        	}
        }
    }
    
    private void encryptParam(TdsParameter param) throws SQLException, UtilException {
        // The key info must be taken from the existing metadata before setStructuredType replaces
        // it; it is then moved onto the metadata read from the stream.
        EncryptionKeyInfo cekv = param.getStructuredType().getKeyInfo();   
        CryptoMetadata eti = readEncryptedColumnInfo(
                tokenStream, connection, null);                
        applyTypeFix(param.sqlTypeHint,eti);
        eti.setKeyInfo(cekv);      
        param.setStructuredType(eti);
    }

    
    /**
     * Passes the value just read through encryptValue with the parameter's crypto metadata, then
     * creates a fresh value of the base column's native type. It re-reads that value from the
     * resulting bytes with setLobValue or setColumnValue and the final flag set to true.
     */
    private void bindValue(TdsParameter param, Object comObj,boolean lob, boolean longType) throws SQLException{
        param.getStructuredType().setParameterName(param.getParamName());
        ResultColumn info = param.getStructuredType().getBaseColumn();
        BaseData data = null;
        
        if (lob) {
            data = ((ColumnValue) comObj).getDataInstance();
        } else {
            data = (BaseData) comObj;
        }
        
        byte[] encrypted = null;
        // A null value passes null bytes to the readers instead of calling encryptValue.
        if (data == null) 
            encrypted = null;
        else 
            encrypted = encryptValue(data, param.getStructuredType());
        BaseData dataInit = createValue((byte) info.getNativeType(), info.precisionValue, info.getPrecision(), null);

        
        // In the reuse case the new value replaces the column's data instance; otherwise it
        // becomes the parameter's value.
        if(lob){
            ((ColumnValue)comObj).setDataInstance(dataInit);
        }else{
            param.value = dataInit;
            comObj = dataInit;
        }

        if (longType) {
            setLobValue(comObj, (byte) info.getNativeType(), info.codePage, info.getPrecision(), lob, encrypted, true);
        } else {
            setColumnValue(-1, comObj, (byte) info.getNativeType(), info.codePage, info.getPrecision(), info.getScale(),
                    true, -1, lob, encrypted, info.precisionValue, true);
        }
    }
    
    public TdsParameter getReturnParam() {
        return returnParam;
    }
    
    /**
     * Calls sp_describe_parameter_encryption with the statement text and the parameter descriptor,
     * then attaches key metadata to each parameter the server reports. Any SQLException raised
     * inside is rethrown as error 7077 carrying the original message, and the statement is closed
     * in every case.
     */
    protected void describeParameterEncryption(String  sql) throws SQLException {
    	 CursorResultSet rs = null;
         CursorResultSet rs1 = null;
         CallableStatement stmt = null;
        try {
            if (params.size() == 0 && returnParam == null) 
                return;    
            
            if (sql == null) // a call whose text was not bound (the describe call itself): nothing to describe
                return;
            String pl = sql.substring(0); //quick copy    
            // The prefix check is case-sensitive and stops the describe call from describing
            // itself.
            if (pl.startsWith("EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION"))
                return;
            pl = buildParamDescriptor();
            // The parameter descriptor is built from the original text; only the SQL sent to the
            // describe call goes through rewriteSql.
            sql = rewriteSql(sql);//rewrite sql parameters if required
            stmt = connection.connection.prepareCall(
                    "EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION ?,?");
            
            stmt.setNString(1, sql);
            stmt.setNString(2, pl);
    
            boolean hasResults = stmt.execute();
        
            // The first result set can hold several rows for one key id (column 1). Rows with the
            // same id are grouped into a single EncryptionKeyInfo, and each row adds one key
            // value.
            Map results = new HashMap();//no need to synchronize 
            EncryptionKeyInfo f = null;
    
            try {
                if (hasResults)
                    rs1 = (CursorResultSet) stmt.getResultSet();
                while (rs1.next()) {
                    int cekId = rs1.getInt(1); //load data into key info objects
                    if (!results.containsKey(cekId)) {
                         f = new EncryptionKeyInfo(cekId);
                        results.put(f.getKeyId(), f);  
                    } else {
                        f = (EncryptionKeyInfo)results.get(cekId);
                    }
                    f.addKeyValue(rs1.getBytes(6), rs1.getInt(2), 
                            rs1.getInt(3), rs1.getInt(4), 
                            rs1.getBytes(5), rs1.getString(8),rs1.getString(7), rs1.getString(9));
                    
                    
                }
             } finally{
                 if (rs1 != null)
                    rs1.close();
                }
             
        // Error 7078 is raised when no second result set follows the key rows.
        if (!stmt.getMoreResults())
            // There must be a second resultset
               throw connection.connection.getExceptions()
                .getException(7078);
 
            try {
                rs = (CursorResultSet) stmt.getResultSet();
             // Each row names a parameter (column 2) and its key ordinal (column 5). A nonzero
             // encryption type (column 4) gives that parameter new crypto metadata and loads its
             // key.
             while (rs.next()) {
                    int ek = rs.getInt(5);
                    f = (EncryptionKeyInfo) results
                            .get(ek);
                    if (f != null && results.size() < ek){
                        throw new SQLException("Invalid key ordinal" + ek);
                    }
                    String pn = rs.getString(2);
                    byte pEnc = rs.getByte(4);                    
                    TdsParameter p = findParam(pn);
                    if (pEnc != 0 && p != null) {                      
                         p.setStructuredType(new CryptoMetadata(f,
                                 (short)ek, rs.getByte(3), null, pEnc,
                                 rs.getByte(6)));
                         p.getStructuredType().setParameterName(p.getParamName());
                         EncryptionKeyLoader.load(p.getStructuredType(), connection);
                    }
                    // A matched parameter is marked described even when the server reports it as
                    // unencrypted.
                    if (p != null) 
                     p.setEncryptionDescribed(true);
                    
                }
            } finally{
                    if (rs != null)
                    rs.close(); 
                    
            } 
        } catch (SQLException e) {
            String[] args = {e.getMessage()};
            throw connection.connection.getExceptions().getException(7077, args);
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }
    
    /**
     * Checks the return parameter first and then params, ignoring case, and returns the first
     * match; entries with a null name are skipped.
     */
    private TdsParameter findParam(String n) {
        if (returnParam !=  null && 
                returnParam.getParamName().equalsIgnoreCase(n)){
            return returnParam;
        }
        
        for (Object o : params){
             String pn = ((TdsParameter)o).getParamName();
            if (pn != null && pn.equalsIgnoreCase(n))
                return (TdsParameter)o;
        }
        return null;
    }
    /**
     * Returns the text unchanged; as a protected method, a subclass may override it to change the
     * text sent to the describe call.
     */
    protected String rewriteSql(String sql) {
        return sql;//default
    }
}
