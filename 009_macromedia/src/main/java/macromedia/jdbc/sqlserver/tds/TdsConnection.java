/*
 * Opens and holds one client connection to SQL Server. The constructor resolves a named instance
 * to a port, opens the TCP socket and sends a first request to settle encryption, wrapping the
 * socket in SSL through a TunnelStream when needed. It then builds the authenticator and leaves a
 * PacketWriter over whichever socket ends up in use. Later callers write through getTdsStream and
 * read through createSocketReader, and both follow tunnelSocket, so resetTunnel switches them back
 * to the raw socket. The other methods keep per-connection state fed by server replies: converters
 * chosen from collation bytes or LCIDs, TDS and server versions, the catalog, and reusable byte
 * and char buffers.
 */
package macromedia.jdbc.sqlserver.tds;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseConnectionProperties;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.ConnectionInfo;
import macromedia.sqlserverutil.Authenticator;
import macromedia.sqlserverutil.AuthenticatorFactory;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.Checks;
import macromedia.sqlserverutil.ColumnSink;
import macromedia.sqlserverutil.ConverterCache;
import macromedia.sqlserverutil.Ucs2Codec;
import macromedia.sqlserverutil.UtilException;

import org.ietf.jgss.GSSCredential;

public class TdsConnection {
    private static String footprint = "$Revision$";
    public static final int MAX_PACKET_SIZE = 16384;
    /**
     * The raw TCP socket. The constructor may replace it when it reconnects, and close and
     * getLocalHostAddress always use this socket, even when an SSL tunnel carries the traffic.
     */
    public Socket socket;
    /**
     * SSL socket layered over a TunnelStream on the raw socket, or null for plain traffic.
     * createSocketReader and the final PacketWriter use it instead of socket whenever it is set.
     */
    public Socket tunnelSocket;
    // the TLS socket, held for the connection's life (after a login-only TLS a collected one would close itself over the socket)
    private Socket sslSocket;
    /**
     * The serverFlags value from the first exchange. Bit 0 decides the last PacketWriter argument
     * here and in setPacketSize, and the value 2 makes the constructor reconnect without SSL.
     */
    public int encryptMode = 0;
    /**
     * Set for ActiveDirectoryPassword and kept only if the server answers the first request with
     * serverStatus 1; otherwise the connection fails with 7031.
     */
    boolean federatedAuth;
    
    boolean fedAuthTokenSent;
    boolean featureExtAckReceived;
    boolean reserved3;
    public PacketWriter packetWriter;
    public boolean enabled = true;
    
    BaseExceptions exceptions;
    ConnectionInfo warnings;
    byte[] rawBuffer;
    /**
     * Ordinal stored by setTdsVersion (1 to 6); it stays 0 until the server's version is recorded.
     */
    int tdsVersion = 0;
    int serverMajorVersion;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    public static final int TYPE_10 = 10;
    public static final int TYPE_11 = 11;
    public static final int TYPE_12 = 12;
    int serverMinorVersion;
    public static final int FLAG_5 = 5;
    public static final int FLAG_6 = 6;
    public Ucs2Codec ucs2Converter;
    public ByteCodec charsetConverter;
    public ConverterCache converterCache;
    private String catalog;
    private String authName;
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    public static final int STATE_6 = 6;
    public macromedia.jdbc.sqlserver.ConnectionInfo socketReader;
    public TdsTokenReader rpcState;
    int timeout;
    public int loginFlags;
    /**
     * Code page name that, when non-empty, wins over anything the server sends in resolveCodePage
     * and setCharset. It must be non-null because both methods call length on it.
     */
    String codePageOverride;
    Authenticator authenticator;
    /**
     * LIFO pool of recycled byte arrays shared by acquireBuffer and recycleBuffer.
     */
    ColumnSink packetPool;
    /**
     * Size handed to the PacketWriter through setPacketSize; 4096 when the caller passed 0.
     */
    public int packetSize;
    public boolean usesDefaultPacketSize;
    public BaseConnection connection;
    private TdsMessage sqlConnectionImpl = null;
    public boolean inTransaction;
    public long transactionDescriptor;
    public boolean activeRequest = false;
    /**
     * Grow-only buffer shared by every getScratchBytes caller.
     */
    private byte[] scratchBytes;
    
    boolean columnEncryptionAcknowledged = false;
    /**
     * Grow-only char buffer shared by every getScratchChars caller, with the same rules as
     * scratchBytes.
     */
    private char[] scratchChars;
    /**
     * Host name with any "\instance" suffix removed; every socket and the SPN are built from it.
     */
    private String serverHost;
    
    /**
     * Settles transport and encryption before anything else runs. Every failure in the socket and
     * encryption steps becomes an SQLException with SQLState 08001, and once the server has forced
     * encryption, message 7026 is appended as well. authMethod must be non-null, since
     * createAuthenticator calls equalsIgnoreCase on it.
     */
    public TdsConnection(String server, String port, String authName, String authMethod, String encryptOption, int timeout, int packetSize, int loginFlags, String codePageOverride, BaseConnectionProperties connectionProperties, ConnectionInfo warnings, BaseExceptions exceptions, BaseConnection connection) throws SQLException {
        
        this.tunnelSocket = null;
        this.fedAuthTokenSent = false;
        this.featureExtAckReceived = false;
        this.reserved3 = false;        
        this.connection = connection;
        this.loginFlags = loginFlags;
        this.codePageOverride = codePageOverride;
        this.converterCache = new ConverterCache(10, connection.getCharsetInfo());
        this.ucs2Converter = null;
        this.charsetConverter = null;
        this.exceptions = exceptions;
        this.warnings = warnings;
        this.serverHost = server;
        String serverPort = port;
        this.authName = authName;
        this.timeout = timeout;
        this.inTransaction = false;
        this.transactionDescriptor = 0L;
        this.activeRequest = false;
        // A packet size of 0 means the caller left it unset, so 4096 is used and
        // usesDefaultPacketSize records that. For example, 0 gives 4096/true and 8192 gives
        // 8192/false.
        if (packetSize == 0) {
            this.usesDefaultPacketSize = true;
            this.packetSize = 4096;
        }
        else {
            this.usesDefaultPacketSize = false;
            this.packetSize = packetSize;
        }
        this.tdsVersion = 0;
        // Set once the server has forced encryption on a caller that did not ask for it; the catch
        // below then appends 7026 to any later error.
        boolean redirected = false;
        try {
            // A "host\instance" server name is resolved to the instance's TCP port.
            final int slashPos = this.serverHost.indexOf('\\');
            String instanceName = null;
            if (slashPos != -1) {
                final String hostName = this.serverHost.substring(0, slashPos);
                // With multiSubnetFailover the instance lookup is skipped: only warning 7040 is
                // added, the instance name stays null and the given port is used. The host is
                // still cut at the backslash.
                if (((SQLServerImplConnection)  connection.implConnection).multiSubnetFailover) {
                    this.warnings.add(7040);
                }
                else {
                    // For example, "db1\inst" gives host "db1" and instance "inst", and serverPort
                    // becomes whatever the UDP lookup returns.
                    instanceName = this.serverHost.substring(slashPos + 1);
                    serverPort = this.lookupTcpPort(hostName, instanceName);
                }
                this.serverHost = hostName;
            }
            // Both settings are written into the caller's property set before createSocket reads
            // it. Every socket created here, reconnects included, therefore gets a send buffer
            // value of 0 and a receive buffer of 65536.
            connectionProperties.getProperties().setProperty("SOCKETDEFAULTSENDBUFFERSIZE", Integer.toString(0));
            connectionProperties.getProperties().setProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE", Integer.toString(65536));
            this.socket = macromedia.sqlserverutil.SocketFactory.createSocket(this.serverHost, Integer.parseInt(serverPort), connectionProperties.getProperties());
            this.packetPool = new ColumnSink();
            // The UCS-2 converter must exist before any PacketWriter or reader is built, since
            // both take it.
            this.ucs2Converter = (Ucs2Codec)this.getConverter("UCS2");
            this.ucs2Converter.initialize();
            if ("ActiveDirectoryPassword".equalsIgnoreCase(authMethod)) {
                this.federatedAuth = true;
            }
            // SSL and LoginSSL demand encryption and fail with 7025 if it cannot be set up.
            // requestSSL only asks, so a failed first request is ignored and the server's flags
            // decide what happens.
            if (encryptOption != null && (encryptOption.equalsIgnoreCase("requestSSL") || encryptOption.equalsIgnoreCase("SSL") || encryptOption.equalsIgnoreCase("LoginSSL"))) {
                final String upperCaseEncryptOption = encryptOption.toUpperCase();
                final boolean requireSuccess = upperCaseEncryptOption.equalsIgnoreCase("SSL") || upperCaseEncryptOption.equalsIgnoreCase("LoginSSL");
                byte encryptByte = 1;
                // LoginSSL sends encrypt byte 0 in the first request and the other two options
                // send 1; the value goes straight into RpcRequest.
                if (upperCaseEncryptOption.startsWith("LOGIN")) {
                    encryptByte = 0;
                }
                // The first request is written through the TunnelStream so that the same stream
                // can later carry the SSL handshake. The reader built for it still reads the raw
                // socket, because tunnelSocket is null at this point.
                final TunnelStream ts = new TunnelStream(this.socket);
                ts.getInputStream();
                ts.getOutputStream();
                this.packetWriter = new PacketWriter(ts, this.ucs2Converter, false, false);
                final RpcRequest request = new RpcRequest(this, this.createSocketReader(), this.packetWriter, encryptByte, instanceName);
                try {
                    request.handleStatement(null);
                }
                catch (SQLException e1) {
                    if (requireSuccess) {
                        throw this.exceptions.getException(7025, "08001");
                    }
                }
                // Checked only after the first request, because serverStatus comes from its reply;
                // ActiveDirectoryPassword requires the value 1.
                if (this.federatedAuth) {
                    this.federatedAuth = (request.serverStatus == 1);
                    if (!this.federatedAuth) {
                        throw this.exceptions.getException(7031, "08001");
                    }
                }
                // With "SSL", a reply of 2 fails with 7025. With "requestSSL", a reply of 2
                // reconnects on a fresh plain socket and sets encryption level 2. Any other reply
                // runs the SSL handshake.
                this.encryptMode = request.serverFlags;
                if (requireSuccess && this.encryptMode == 2) {
                    throw this.exceptions.getException(7025, "08001");
                }
                if (this.encryptMode == 2) {
                    this.socket = macromedia.sqlserverutil.SocketFactory.createSocket(this.serverHost, Integer.parseInt(serverPort), connectionProperties.getProperties());
                    this.connection.implConnection.setEncryptionLevel(2);
                }
                else {
                    // The SSL handshake runs through the tunnel stream.
                    ts.setHandshakeOutput(true);
                    ts.setHandshakeInput(true);
                    this.tunnelSocket = macromedia.sqlserverutil.SocketFactory.createSslSocket(this.serverHost, Integer.parseInt(serverPort), ts, false, null, connectionProperties.getProperties());
                    this.sslSocket = this.tunnelSocket;
                    // The two handshake flags are on only for the duration of the createSslSocket
                    // call.
                    ts.setHandshakeOutput(false);
                    ts.setHandshakeInput(false);
                }
            }
            else {
                // Any option other than the three SSL forms and noEncryption is rejected with 7024
                // before the socket is used. Null and empty strings are accepted.
                if (encryptOption != null && encryptOption.length() > 0 && !encryptOption.equalsIgnoreCase("noEncryption")) {
                    throw this.exceptions.getException(7024, "08001");
                }
                this.packetWriter = new PacketWriter(this.socket, this.ucs2Converter, false, false);
                // Encrypt byte 2 is sent when the caller asked for no encryption.
                RpcRequest request2 = new RpcRequest(this, this.createSocketReader(), this.packetWriter, (byte)2, instanceName);
                try {
                    request2.handleStatement(null);
                }
                catch (SQLException e2) {
                    // A failed first request is not fatal here: the socket is reopened, encryption
                    // level 2 is recorded, and the code then still reads serverFlags from the
                    // failed request.
                    this.socket = macromedia.sqlserverutil.SocketFactory.createSocket(this.serverHost, Integer.parseInt(serverPort), connectionProperties.getProperties());
                    this.connection.implConnection.setEncryptionLevel(2);
                }
                final int theEncryptMode = request2.serverFlags;
                // Only a reply of 3 combined with a null option or an explicit noEncryption takes
                // the forced path. For example, a reply of 3 with an empty option string does not.
                if (theEncryptMode == 3 && (encryptOption == null || encryptOption.equalsIgnoreCase("noEncryption"))) {
                    // The server requires encryption: reconnect and encrypt the login.
                    this.warnings.add(7026);
                    
                    redirected = true;
                    // The old socket already carried the first exchange, so the exchange is
                    // repeated on a new socket, this time with encrypt byte 1 and a TunnelStream
                    // so that SSL can follow.
                    this.socket.close();
                    this.socket = macromedia.sqlserverutil.SocketFactory.createSocket(this.serverHost, Integer.parseInt(serverPort), connectionProperties.getProperties());
                    final TunnelStream ts2 = new TunnelStream(this.socket);
                    this.packetWriter = new PacketWriter(ts2, this.ucs2Converter, false, false);
                    request2 = new RpcRequest(this, this.createSocketReader(), this.packetWriter, (byte)1, instanceName);
                    request2.handleStatement(null);
                    // encryptMode is taken from the second reply; otherwise the later bit 0 test
                    // would see the field's initial 0.
                    this.encryptMode = request2.serverFlags;
                    this.connection.implConnection.setEncryptionLevel(2);
                    ts2.setHandshakeOutput(true);
                    ts2.setHandshakeInput(true);
                    this.tunnelSocket = macromedia.sqlserverutil.SocketFactory.createSslSocket(this.serverHost, Integer.parseInt(serverPort), ts2, false, null, connectionProperties.getProperties());
                    this.sslSocket = this.tunnelSocket;
                    ts2.setHandshakeOutput(false);
                    ts2.setHandshakeInput(false);
                }
                // serverStatus is read from request2, which after the forced path is the second
                // request.
                if (this.federatedAuth) {
                    this.federatedAuth = (request2.serverStatus == 1);
                    if (!this.federatedAuth) {
                        throw this.exceptions.getException(7031, "08001");
                    }
                }
            }
        }
        catch (Exception ex) {
            // Failures are normalised three ways. An SQLException passes through, a UtilException
            // is converted, and anything else becomes 6001 carrying the exception text. Each gets
            // 7026 appended when redirected is set.
            SQLException sqle;
            if (ex instanceof SQLException) {
                sqle = (SQLException)ex;
                if (redirected) {
                    sqle = this.exceptions.appendException(sqle, 1, 7026, "08001");
                }
                throw sqle;
            }
            if (ex instanceof UtilException) {
                sqle = this.exceptions.toSQLException(ex, "08001");
                if (redirected) {
                    sqle = this.exceptions.appendException(sqle, 1, 7026, "08001");
                }
                throw sqle;
            }
            final String[] fmtArgs = { ex.toString() };
            sqle = this.exceptions.getException(6001, fmtArgs, "08001");
            if (redirected) {
                sqle = this.exceptions.appendException(sqle, 1, 7026, "08001");
            }
            throw sqle;
        }
        try {
            // The SPN uses the stripped host and the resolved port. For example, host "db1", port
            // "1433" and a configured value "X" give "MSSQLSvc/db1:1433@X"; with isFullSpn, "X"
            // alone becomes the SPN.
            String spn = "MSSQLSvc/" + this.serverHost + ":" + serverPort;
            final String configuredSpn = ((SQLServerImplConnection) connection.implConnection).servicePrincipalName;
            if (((SQLServerImplConnection) connection.implConnection).isFullSpn) {
                spn = configuredSpn;
            }
            else if (configuredSpn != null) {
                spn = spn + "@" + configuredSpn;
            }
            this.authenticator = this.createAuthenticator(authMethod, spn, connectionProperties);
        }
        catch (UtilException utilException) {
            // A UtilException from the authenticator factory becomes an SQLException without the
            // 08001 state that the earlier steps carry.
            throw this.exceptions.toSQLException(utilException);
        }
        // This writer, used for the rest of the connection, replaces the one built for the first
        // exchange. It takes the caller's writer mode and, on a tunnel, the same encryptMode bit 0
        // test as setPacketSize.
        if (this.tunnelSocket == null) {
            this.packetWriter = new PacketWriter(this.socket, this.ucs2Converter, connectionProperties.getPacketWriterMode(), true);
        }
        else {
            this.packetWriter = new PacketWriter(this.tunnelSocket, this.ucs2Converter, connectionProperties.getPacketWriterMode(), (this.encryptMode & 0x1) == 0x0);
        }
        // These start empty and are filled in by the setters as server replies arrive.
        this.serverMajorVersion = 0;
        this.serverMinorVersion = 0;
        this.catalog = null;
        this.socketReader = null;
        this.rpcState = null;
    }
    
    /**
     * The TdsMessage link is read and written under the object's monitor, so a reader sees the
     * value last set by another thread.
     */
    public synchronized TdsMessage getSqlConnectionImpl() {
        return this.sqlConnectionImpl;
    }
    
    public synchronized void setSqlConnectionImpl(final TdsMessage sqlConnectionImpl) {
        this.sqlConnectionImpl = sqlConnectionImpl;
    }
    
    // Asks the SQL Server Browser service on UDP port 1434 for the TCP port of the named instance.
    private String lookupTcpPort(final String serverName, final String instanceName) throws SQLException {
        DatagramSocket ds = null;
        // The reply buffer holds 1024 bytes; DatagramPacket discards anything beyond that.
        final byte[] response = new byte[1024];
        final byte[] responseData;
        try {
            ds = new DatagramSocket();
            final InetAddress address = InetAddress.getByName(serverName);
            // The request is one leading byte with value 4 followed by the instance name; the "x"
            // only reserves the first position before it is overwritten.
            final byte[] requestData = ("x" + instanceName).getBytes();
            requestData[0] = 4;
            final DatagramPacket requestPacket = new DatagramPacket(requestData, requestData.length, address, 1434);
            ds.send(requestPacket);
            // Set after the send and before the receive, so receive waits at most 1000 ms. A
            // timeout lands in the catch as 7014 with the host, the instance and the cause.
            ds.setSoTimeout(1000);
            final DatagramPacket responsePacket = new DatagramPacket(response, response.length);
            ds.receive(responsePacket);
            responseData = responsePacket.getData();
        }
        catch (Exception e) {
            final String[] fmtArgs = { serverName, instanceName, e.getMessage() };
            throw this.exceptions.getException(7014, fmtArgs, "08001");
        }
        finally {
            if (ds != null) {
                ds.close();
            }
        }
        // The first three bytes are skipped. getData returns the whole 1024-byte array, so the
        // string also holds trailing zero bytes past the received length, which the semicolon
        // search never reaches.
        final String responseString = new String(responseData, 3, responseData.length - 3);
        int pos = 0;
        // Steps past eight semicolons, then finds "tcp;" and returns the text up to the next
        // semicolon. For example, a segment "...;tcp;1433;" yields "1433".
        for (int k = 0; k < 8; ++k) {
            pos = responseString.indexOf(59, pos);
            ++pos;
        }
        final int tcpPos = responseString.indexOf("tcp;", pos);
        // When no "tcp;" follows the eighth field, no port can be returned, and the lookup fails
        // with 7014 carrying no arguments.
        if (tcpPos == -1) {
            throw this.exceptions.getException(7014);
        }
        final int startPos = tcpPos + 4;
        final int lastPos = responseString.indexOf(59, startPos);
        return responseString.substring(startPos, lastPos);
    }
    
    /**
     * The reader makes the same socket choice as the writer: the SSL tunnel socket when set,
     * otherwise the raw one. It also gets the connection timeout and the UCS-2 converter.
     */
    public macromedia.jdbc.sqlserver.ConnectionInfo createSocketReader() {
    	macromedia.jdbc.sqlserver.ConnectionInfo r = null;
        if (this.tunnelSocket == null) {
            r = new macromedia.jdbc.sqlserver.ConnectionInfo(this, this.socket, this.timeout, this.ucs2Converter);
        }
        else {
            r = new macromedia.jdbc.sqlserver.ConnectionInfo(this, this.tunnelSocket, this.timeout, this.ucs2Converter);
        }
        return r;
    }
    
    /**
     * Runs in this order: flags cleared, writer closed, raw socket closed, then the authenticator
     * cleaned up and dropped. An exception from socket.close skips the cleanup and is rethrown as
     * an SQLException. A null authenticator, as left by name-based logins, is skipped.
     */
    public void close() throws SQLException {
        this.inTransaction = false;
        this.activeRequest = false;
        this.packetWriter.close();
        try {
            this.socket.close();
            if (this.authenticator != null) {
                this.authenticator.cleanup();
                this.authenticator = null;
            }
        }
        catch (Exception e) {
            throw this.exceptions.toSQLException(e);
        }
    }
    
    public PacketWriter getTdsStream() {
        return this.packetWriter;
    }
    
    public void setStreamTimeout(final int timeout) {
        this.packetWriter.packetType = timeout;
    }
    
    /**
     * Resizes the writer first, using the same encryptMode bit 0 test as the constructor, and then
     * records the new size.
     */
    public void setPacketSize(final int packetSize) {
        this.packetWriter.setPacketSize(packetSize, (this.encryptMode & 0x1) == 0x0);
        this.packetSize = packetSize;
    }
    
    /**
     * Picks the code page from the collation bytes. The override wins; otherwise a non-zero byte
     * at index 4 goes through mapSqlCodePage, and a zero there builds an LCID from bytes 0 to 2.
     * The array needs at least five bytes.
     */
    public String resolveCodePage(final byte[] envChangeValue) throws SQLException {
        if (this.codePageOverride.length() > 0) {
            return this.codePageOverride;
        }
        String codePage = null;
        if (envChangeValue[4] != 0) {
            codePage = this.mapSqlCodePage(envChangeValue[4] & 0xFF);
        }
        else {
            // Reads the LCID little-endian, keeping only the low 4 bits of byte 2. For example,
            // bytes 0x09, 0x04, 0x00 give 0x0409 = 1033, which maps to "1252"; bytes 0x07, 0x04,
            // 0x01 give 0x10407 = 66567, also "1252".
            final int lcid = (envChangeValue[2] & 0xF) << 16 | (envChangeValue[1] & 0xFF) << 8 | (envChangeValue[0] & 0xFF);
            codePage = this.mapLcidToCodePage(lcid);
        }
        return codePage;
    }
    
    /**
     * Decodes the bytes the same way as resolveCodePage but returns a Java charset name from the
     * parallel tables, and ignores codePageOverride.
     */
    public String resolveJavaCharset(final byte[] envChangeValue) throws SQLException {
        String codePage = null;
        if (envChangeValue[4] != 0) {
            codePage = this.mapJavaCharset(envChangeValue[4] & 0xFF);
        }
        else {
            final int lcid = (envChangeValue[2] & 0xF) << 16 | (envChangeValue[1] & 0xFF) << 8 | (envChangeValue[0] & 0xFF);
            codePage = this.mapLcidToJavaCharset(lcid);
        }
        return codePage;
    }
    
    /**
     * Maps the byte at index 4 to the name passed to getConverter. For example, 52 gives "1252",
     * 104 gives "1251" and 193 gives "VMMS932". Values outside the listed groups, such as 35 or
     * 100, throw 7015 carrying the value.
     */
    String mapSqlCodePage(final int sqlCodePage) throws SQLException {
        String jvmCodePage = null;
        switch (sqlCodePage) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 34: {
                jvmCodePage = "437";
                break;
            }
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61: {
                jvmCodePage = "850";
                break;
            }
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 183:
            case 184:
            case 185:
            case 186:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217: {
                jvmCodePage = "1252";
                break;
            }
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98: {
                jvmCodePage = "1250";
                break;
            }
            case 104:
            case 105:
            case 106:
            case 107:
            case 108: {
                jvmCodePage = "1251";
                break;
            }
            case 112:
            case 113:
            case 114:
            case 120:
            case 121:
            case 124: {
                jvmCodePage = "1253";
                break;
            }
            case 128:
            case 129:
            case 130: {
                jvmCodePage = "1254";
                break;
            }
            case 136:
            case 137:
            case 138: {
                jvmCodePage = "1255";
                break;
            }
            case 144:
            case 145:
            case 146: {
                jvmCodePage = "1256";
                break;
            }
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160: {
                jvmCodePage = "1257";
                break;
            }
            case 192:
            case 193:
            case 200: {
                jvmCodePage = "VMMS932";
                break;
            }
            case 194:
            case 195:
            case 201: {
                jvmCodePage = "949";
                break;
            }
            case 196:
            case 197:
            case 202: {
                jvmCodePage = "VM_MS950";
                break;
            }
            case 198:
            case 199:
            case 203: {
                jvmCodePage = "VM_MS936";
                break;
            }
            case 204:
            case 205:
            case 206: {
                jvmCodePage = "874";
                break;
            }
            default: {
                final String[] fmtArgs = { String.valueOf(sqlCodePage) };
                throw this.exceptions.getException(7015, fmtArgs);
            }
        }
        return jvmCodePage;
    }
    
    /**
     * Uses the same case groups as mapSqlCodePage, so both accept and reject exactly the same
     * values. Only the names differ, being standard Java charset names: 52 gives "windows-1252"
     * and 200 gives "Shift_JIS". Edit the two tables together.
     */
    String mapJavaCharset(final int sqlCodePage) throws SQLException {
        String javaCharset = null;
        switch (sqlCodePage) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 34: {
                javaCharset = "IBM437";
                break;
            }
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61: {
                javaCharset = "IBM850";
                break;
            }
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 183:
            case 184:
            case 185:
            case 186:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217: {
                javaCharset = "windows-1252";
                break;
            }
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98: {
                javaCharset = "windows-1250";
                break;
            }
            case 104:
            case 105:
            case 106:
            case 107:
            case 108: {
                javaCharset = "windows-1251";
                break;
            }
            case 112:
            case 113:
            case 114:
            case 120:
            case 121:
            case 124: {
                javaCharset = "windows-1253";
                break;
            }
            case 128:
            case 129:
            case 130: {
                javaCharset = "windows-1254";
                break;
            }
            case 136:
            case 137:
            case 138: {
                javaCharset = "windows-1255";
                break;
            }
            case 144:
            case 145:
            case 146: {
                javaCharset = "windows-1256";
                break;
            }
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160: {
                javaCharset = "windows-1257";
                break;
            }
            case 192:
            case 193:
            case 200: {
                javaCharset = "Shift_JIS";
                break;
            }
            case 194:
            case 195:
            case 201: {
                javaCharset = "EUC_KR";
                break;
            }
            case 196:
            case 197:
            case 202: {
                javaCharset = "Big5";
                break;
            }
            case 198:
            case 199:
            case 203: {
                javaCharset = "GBK";
                break;
            }
            case 204:
            case 205:
            case 206: {
                javaCharset = "MS874";
                break;
            }
            default: {
                final String[] fmtArgs = { String.valueOf(sqlCodePage) };
                throw this.exceptions.getException(7015, fmtArgs);
            }
        }
        return javaCharset;
    }
    
    /**
     * Maps an LCID from resolveCodePage to a converter name. For example, 1033 gives "1252", 1041
     * gives "VMMS932" and 2052 gives "VM_MS936". Unlisted LCIDs throw 7010 carrying the number.
     */
    String mapLcidToCodePage(final int lcid) throws SQLException {
        String jvmCodePage = null;
        switch (lcid) {
            case 1025:
            case 1056:
            case 1065:
            case 2049:
            case 3073:
            case 4097:
            case 5121:
            case 6145:
            case 7169:
            case 8193:
            case 9217:
            case 10241:
            case 11265:
            case 12289:
            case 13313:
            case 14337:
            case 15361:
            case 16385: {
                jvmCodePage = "1256";
                break;
            }
            case 1026:
            case 1049:
            case 1058:
            case 1059:
            case 1071:
            case 2074:
            case 3098: {
                jvmCodePage = "1251";
                break;
            }
            case 1027:
            case 1030:
            case 1031:
            case 1033:
            case 1034:
            case 1035:
            case 1036:
            case 1039:
            case 1040:
            case 1043:
            case 1044:
            case 1046:
            case 1053:
            case 1057:
            case 1069:
            case 1080:
            case 2055:
            case 2057:
            case 2058:
            case 2060:
            case 2064:
            case 2067:
            case 2068:
            case 2070:
            case 3079:
            case 3081:
            case 3082:
            case 3084:
            case 4103:
            case 4105:
            case 4106:
            case 4108:
            case 5127:
            case 5129:
            case 5130:
            case 5132:
            case 6153:
            case 6154:
            case 7178:
            case 7717:
            case 8201:
            case 8202:
            case 9225:
            case 9226:
            case 10250:
            case 11274:
            case 12298:
            case 13322:
            case 14346:
            case 15370:
            case 16394:
            case 66567:
            case 66615: {
                jvmCodePage = "1252";
                break;
            }
            case 1028:
            case 3076:
            case 197636: {
                jvmCodePage = "VM_MS950";
                break;
            }
            case 1029:
            case 1038:
            case 1045:
            case 1048:
            case 1050:
            case 1051:
            case 1052:
            case 1060:
            case 66574: {
                jvmCodePage = "1250";
                break;
            }
            case 1032: {
                jvmCodePage = "1253";
                break;
            }
            case 1037: {
                jvmCodePage = "1255";
                break;
            }
            case 1041:
            case 66577: {
                jvmCodePage = "VMMS932";
                break;
            }
            case 1042:
            case 66578: {
                jvmCodePage = "949";
                break;
            }
            case 1054: {
                jvmCodePage = "874";
                break;
            }
            case 1055: {
                jvmCodePage = "1254";
                break;
            }
            case 1061:
            case 1062:
            case 1063:
            case 2087: {
                jvmCodePage = "1257";
                break;
            }
            case 1066: {
                jvmCodePage = "1258";
                break;
            }
            case 2052:
            case 4100:
            case 133124: {
                jvmCodePage = "VM_MS936";
                break;
            }
            default: {
                final String[] fmtArgs = { String.valueOf(lcid) };
                throw this.exceptions.getException(7010, fmtArgs);
            }
        }
        return jvmCodePage;
    }
    
    /**
     * Has the same case groups as mapLcidToCodePage but returns Java charset names; for example,
     * 1041 gives "MS932" where the other table gives "VMMS932". The two tables must be edited
     * together.
     */
    String mapLcidToJavaCharset(final int lcid) throws SQLException {
        String jvmCodePage = null;
        switch (lcid) {
            case 1025:
            case 1056:
            case 1065:
            case 2049:
            case 3073:
            case 4097:
            case 5121:
            case 6145:
            case 7169:
            case 8193:
            case 9217:
            case 10241:
            case 11265:
            case 12289:
            case 13313:
            case 14337:
            case 15361:
            case 16385: {
                jvmCodePage = "windows-1256";
                break;
            }
            case 1026:
            case 1049:
            case 1058:
            case 1059:
            case 1071:
            case 2074:
            case 3098: {
                jvmCodePage = "windows-1251";
                break;
            }
            case 1027:
            case 1030:
            case 1031:
            case 1033:
            case 1034:
            case 1035:
            case 1036:
            case 1039:
            case 1040:
            case 1043:
            case 1044:
            case 1046:
            case 1053:
            case 1057:
            case 1069:
            case 1080:
            case 2055:
            case 2057:
            case 2058:
            case 2060:
            case 2064:
            case 2067:
            case 2068:
            case 2070:
            case 3079:
            case 3081:
            case 3082:
            case 3084:
            case 4103:
            case 4105:
            case 4106:
            case 4108:
            case 5127:
            case 5129:
            case 5130:
            case 5132:
            case 6153:
            case 6154:
            case 7178:
            case 7717:
            case 8201:
            case 8202:
            case 9225:
            case 9226:
            case 10250:
            case 11274:
            case 12298:
            case 13322:
            case 14346:
            case 15370:
            case 16394:
            case 66567:
            case 66615: {
                jvmCodePage = "windows-1252";
                break;
            }
            case 1028:
            case 3076:
            case 197636: {
                jvmCodePage = "MS950";
                break;
            }
            case 1029:
            case 1038:
            case 1045:
            case 1048:
            case 1050:
            case 1051:
            case 1052:
            case 1060:
            case 66574: {
                jvmCodePage = "windows-1250";
                break;
            }
            case 1032: {
                jvmCodePage = "windows-1253";
                break;
            }
            case 1037: {
                jvmCodePage = "windows-1255";
                break;
            }
            case 1041:
            case 66577: {
                jvmCodePage = "MS932";
                break;
            }
            case 1042:
            case 66578: {
                jvmCodePage = "EUC_KR";
                break;
            }
            case 1054: {
                jvmCodePage = "MS874";
                break;
            }
            case 1055: {
                jvmCodePage = "windows-1254";
                break;
            }
            case 1061:
            case 1062:
            case 1063:
            case 2087: {
                jvmCodePage = "windows-1257";
                break;
            }
            case 1066: {
                jvmCodePage = "windows-1258";
                break;
            }
            case 2052:
            case 4100:
            case 133124: {
                jvmCodePage = "GBK";
                break;
            }
            default: {
                final String[] fmtArgs = { String.valueOf(lcid) };
                throw this.exceptions.getException(7010, fmtArgs);
            }
        }
        return jvmCodePage;
    }
    
    public ByteCodec getConverter(final String charset) throws UtilException {
        // Every converter, the UCS-2 one and the per-charset one alike, comes from converterCache,
        // which the constructor builds with the connection's charset info. A failed lookup
        // surfaces as a UtilException.
        return this.converterCache.getConverter(charset);
    }
    
    public void resetConverters() {
        // Delegates to the cache; the ucs2Converter and charsetConverter fields keep the objects
        // they already reference.
        this.converterCache.reset();
    }
    
    public byte[] getRawBuffer() {
        return this.rawBuffer;
    }
    
    public void setRawBuffer(final byte[] buffer) {
        this.rawBuffer = buffer;
    }
    
    public void applyCodePage(final byte[] value) throws SQLException {
        // Resolves the server's collation bytes and installs the matching converter. With an
        // override set, both steps fall back to the override.
        final String codePage = this.resolveCodePage(value);
        this.setCharset(codePage);
    }
    
    public void setCharset(final String charset) throws SQLException {
        String codePage = charset;
        // The override is checked again because setCharset is public and can be called directly
        // with a server-derived name. A UtilException from the cache becomes an SQLException.
        if (this.codePageOverride.length() > 0) {
            codePage = this.codePageOverride;
        }
        try {
            this.charsetConverter = this.getConverter(codePage);
        }
        catch (UtilException e) {
            throw this.exceptions.toSQLException(e);
        }
    }
    
    public int getTdsVersion() {
        return this.tdsVersion;
    }
    
    public void setTdsVersion(final int theTdsVersion) {
        // Accepts only six exact version values and stores ordinals 1 to 6 in the order tested.
        // Any other value goes to Checks.check with false, and tdsVersion is not assigned here.
        if (theTdsVersion == 117440512) {
            this.tdsVersion = 1;
        }
        else if (theTdsVersion == 117506048) {
            this.tdsVersion = 2;
        }
        else if (theTdsVersion == 1913192450) {
            this.tdsVersion = 3;
        }
        else if (theTdsVersion == 1930035203) {
            this.tdsVersion = 4;
        }
        else if (theTdsVersion == 1930100739) {
            this.tdsVersion = 5;
        }
        else if (theTdsVersion == 1946157060) {
            this.tdsVersion = 6;
        }
        else {
            Checks.check("The server is using an unknown TDS version.", false);
        }
    }
    
    public int getServerMajorVersion() {
        return this.serverMajorVersion;
    }
    
    public void setServerMajorVersion(final byte theServerMajorVersion) {
        // Masking reads the byte as unsigned: (byte)0x90 becomes 144 rather than -112.
        this.serverMajorVersion = (theServerMajorVersion & 0xFF);
    }
    
    public int getServerMinorVersion() {
        return this.serverMinorVersion;
    }
    
    public void setServerMinorVersion(final byte theServerMinorVersion) {
        // Uses the same unsigned masking as the major version.
        this.serverMinorVersion = (theServerMinorVersion & 0xFF);
    }
    
    public void setCatalog(final String theCatalog) {
        // Besides storing the new catalog, this pushes it to the owning BaseConnection so that
        // both hold the same name.
        this.catalog = theCatalog;
        this.connection.updateCatalog(this.catalog);
    }
    
    public String getCatalog() {
        return this.catalog;
    }
    
    public String getAuthName() {
        return this.authName;
    }
    
    public String getLocalHostAddress() {
        if (this.socket != null) {
            String localhostInterface = this.socket.getLocalAddress().toString();
            localhostInterface = localhostInterface.substring(localhostInterface.indexOf(47) + 1);
            return localhostInterface;
        }
        return "";
    }
    
    public String getServerHost() {
        return this.serverHost;
    }
    
    public byte[] unwrapAuthToken(final byte[] wrapped) throws SQLException {
        try {
            // Passes a server token to the authenticator and returns its reply. It needs an
            // authenticator, which createAuthenticator leaves null for name-based logins and close
            // drops.
            return this.authenticator.processToken(wrapped);
        }
        catch (UtilException ue) {
            throw this.exceptions.toSQLException(ue);
        }
    }
    
    public void recycleBuffer(final byte[] buffer) {
        // Puts the buffer on top of the pool, where the next acquireBuffer looks first.
        this.packetPool.addElement(buffer);
    }
    
    /**
     * Looks only at the most recently recycled buffer. If it is big enough it is returned as is,
     * possibly longer than requested; otherwise it is dropped and a fresh array of the exact size
     * is made. For example, a pool holding one 4096-byte array and a request for 8192 leave the
     * pool empty and return a new 8192-byte array.
     */
    public byte[] acquireBuffer(final int requiredCapacity) {
        final int n = this.packetPool.size();
        if (n > 0) {
            final byte[] buffer = (byte[])this.packetPool.remove(n - 1);
            if (buffer.length >= requiredCapacity) {
                return buffer;
            }
        }
        return new byte[requiredCapacity];
    }
    
    // Splits a "domain\\user" name when no DOMAIN property is set; the original characters are blanked.
    private Object[] splitDomainUser(final BaseConnectionProperties connProperties) {
        char[] user = connProperties.getUserChars();
        String domain = connProperties.get("DOMAIN");
        if ((domain == null || domain.length() == 0) && user != null) {
            for (int k = 0; k < user.length; ++k) {
                if (user[k] == '\\') {
                    final char[] outUser = new char[user.length - k - 1];
                    domain = new String(user, 0, k);
                    for (int i = 0; i < outUser.length; ++i) {
                        outUser[i] = user[k + 1 + i];
                    }
                    for (int i = 0; i < user.length; ++i) {
                        user[i] = ' ';
                    }
                    user = outUser;
                    break;
                }
            }
        }
        // Returns two elements, the user chars and then the domain string, which both callers cast
        // in that order.
        return new Object[] { user, domain };
    }
    
    /**
     * Chooses the authenticator from the method string. ntlm and type2 use the native library,
     * kerberos and type4 use Kerberos with the loginConfigName entry (default JDBC_DRIVER_01), and
     * ntlmjava and ntlm2java use Java NTLM. Any other method returns null when a login name is set
     * and otherwise falls back to Kerberos.
     */
    private Authenticator createAuthenticator(final String sqlAuthString, final String serverSpn, final BaseConnectionProperties connProperties) throws UtilException, SQLException {
        Authenticator auth = null;
        final String kerbLogFile = connProperties.getProperty("loginConfigName", "JDBC_DRIVER_01");
        if (sqlAuthString.equalsIgnoreCase("ntlm")) {
            // ntlm with a missing user or password clears authName and creates the native
            // authenticator without credentials. With both present, the user, the password and the
            // domain from DOMAIN or the backslash split are passed along.
            if (connProperties.getUserChars() == null || connProperties.getUserChars().length < 1 || connProperties.getPassword() == null || connProperties.getPassword().length < 1) {
                this.authName = "";
                auth = AuthenticatorFactory.createNative(serverSpn, this.connection.getLoadLibraryPath());
                return auth;
            }
            final Object[] objs = this.splitDomainUser(connProperties);
            final char[] user = (char[])objs[0];
            final String domain = (String)objs[1];
            return AuthenticatorFactory.createNative(serverSpn, this.connection.getLoadLibraryPath(), user, connProperties.getPassword(), domain);
        }
        else if (sqlAuthString.equalsIgnoreCase("kerberos")) {
            // Kerberos clears authName and uses a GSSCredential stored under the GSSCREDENTIAL
            // property when one is present.
            this.authName = "";
            final GSSCredential credential = connProperties.getCredential("GSSCREDENTIAL");
            if (credential != null) {
                auth = AuthenticatorFactory.createKerberos(serverSpn, kerbLogFile, credential);
            }
            else {
                auth = AuthenticatorFactory.createKerberos(serverSpn, kerbLogFile);
            }
            return auth;
        }
        else if (!sqlAuthString.equalsIgnoreCase("ntlmjava") && !sqlAuthString.equalsIgnoreCase("ntlm2java")) {
            // Reached for every method other than ntlm, kerberos, ntlmjava and ntlm2java; a
            // non-empty authName ends here with no authenticator.
            if (this.authName != null && this.authName.length() > 0) {
                return null;
            }
            if (sqlAuthString.equalsIgnoreCase("type2")) {
                return AuthenticatorFactory.createNative(serverSpn, this.connection.getLoadLibraryPath());
            }
            if (sqlAuthString.equalsIgnoreCase("type4")) {
                return AuthenticatorFactory.createKerberos(serverSpn, kerbLogFile);
            }
            // With an empty authName, these three methods fail with 7022.
            if (sqlAuthString.equalsIgnoreCase("none") || sqlAuthString.equalsIgnoreCase("UserIdPassword") || sqlAuthString.equalsIgnoreCase("ActiveDirectoryPassword")) {
                throw this.exceptions.getException(7022);
            }
            // Any unrecognised method falls back to Kerberos, and a failure there is reported as
            // 7037 instead of the underlying error.
            try {
                auth = AuthenticatorFactory.createKerberos(serverSpn, kerbLogFile);
            }
            catch (UtilException e) {
                throw this.exceptions.getException(7037);
            }
            return auth;
        }
        else {
            final Object[] objs = this.splitDomainUser(connProperties);
            final char[] user = (char[])objs[0];
            final String domain = (String)objs[1];
            boolean ntlmv2 = false;
            // ntlm2java sets the ntlmv2 flag, while ntlmjava leaves it false.
            if (sqlAuthString.equalsIgnoreCase("ntlm2java")) {
                ntlmv2 = true;
            }
            return AuthenticatorFactory.createJavaNtlm(user, connProperties.getPassword(), domain, ntlmv2);
        }
    }
    
    public void resetTunnel() throws SQLException {
        try {
            // Drops the SSL tunnel and rebuilds the writer on the raw socket, reusing the current
            // writer's isTraceEnabled value as the mode argument. Later createSocketReader calls
            // also read the raw socket, while sslSocket keeps its reference to the tunnel socket.
            this.tunnelSocket = null;
            this.packetWriter = new PacketWriter(this.socket, this.ucs2Converter, this.packetWriter.isTraceEnabled(), true);
        }
        catch (Exception ex) {
            throw this.exceptions.toSQLException(ex);
        }
    }
    
    public byte[] getScratchBytes(final int size) {
        // Grows only when too small and never clears, so the array can be longer than size and
        // hold stale bytes. Every caller gets the same array, so one use must finish before the
        // next call.
        if (this.scratchBytes == null || this.scratchBytes.length < size) {
            this.scratchBytes = new byte[size];
        }
        return this.scratchBytes;
    }
    
    public char[] getScratchChars(final int size) {
        if (this.scratchChars == null || this.scratchChars.length < size) {
            this.scratchChars = new char[size];
        }
        return this.scratchChars;
    }
    
    private class ConverterEntry
    {
        String name;
        ByteCodec converter;
    }
}
