/*
 * Builds and sends the login packet, then drives the rest of the login exchange: SSPI round trips,
 * an optional federated-authentication token, and reading replies until a login acknowledgement
 * arrives. sendLoginPacket writes a fixed header of offset/length pairs followed by the variable
 * data those pairs point at, plus an optional feature-extension block. dispatchToken decodes the
 * reply tokens that readAllTokens hands back. The two sides share the fields sspiData, stsUrl, spn
 * and loginAckReceived: dispatchToken fills them from the server's tokens, and handleStatement
 * reads them to decide which request to send next.
 */
package macromedia.jdbc.sqlserver.tds;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.FedAuthTokenClient;
import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.jdbc.sqlserverbase.BaseConnectionProperties;
import macromedia.jdbc.sqlserverbase.ConnectionInfo;
import macromedia.sqlserverutil.ByteUtil;
import macromedia.sqlserverutil.EncodingUtil;
import macromedia.sqlserverutil.UtilException;

/**
 * This fires off a login packet.
 */
public final class LoginRequest extends TdsTokenReader {

    private static String footprint = "$Revision$";

    /**
     * Server-sent SSPI data from token -19, or the client's first token from sendLoginPacket;
     * handleStatement loops while it is non-null. stsUrl and spn come from token -18 and are
     * passed to FedAuthTokenClient.getAccessToken.
     */
    private byte sspiData[];
    private String stsUrl;
    private String spn;

    /**
     * Supplies the password for both the scrambled SQL login and the federated token request.
     */
    BaseConnectionProperties connectionProperties;

    private String userName;
    private String serverName;
    private String programName;
    private String processId;
    private String netAddress;
    private String WSID;

    /**
     * Handed to every readAllTokens call so that token dispatch reaches the same handler.
     */
    private ConnectionInfo packetHandler;

    // Fixed length portion of the message.
    private int fixedLength = 86;

    // Constant definition for the "option byte" flags that TDS protocol
    // uses to specify connection options.
    private static int optionByte1Bit0Off = 0;
    /**
     * Each constant is a single bit value (0 or 1) or a small field value that is shifted into its
     * bit position when an option byte is assembled.
     */
    private static int optionByte1Bit0On = 1;
    private static int optionByte1Bit1Off = 0;
    private static int optionByte1Bit1On = 1;
    private static int optionByte1Bits2To3Zero = 0;
    private static int optionByte1Bits2To3One = 1;
    private static int optionByte1Bits2To3Two = 2;
    private static int optionByte1Bit4Off = 0;
    private static int optionByte1Bit4On = 1;
    private static int optionByte1Bit5Off = 0;
    private static int optionByte1Bit5On = 1;
    private static int optionByte1Bit6Off = 0;
    private static int optionByte1Bit6On = 1;
    private static int optionByte1Bit7Off = 0;
    private static int optionByte1Bit7On = 1;

    private static int optionByte2Bit0Off = 0;
    private static int optionByte2Bit0On = 1;

    private static int optionByte3Bit0Off = 0;
    private static int optionByte3Bit0On = 1;
    private static int optionByte3Bit1Off = 0;
    private static int optionByte3Bit1On = 1;
    private static int optionByte3Bit2Off = 0;
    private static int optionByte3Bit2On = 1;

    private static int optionByte2Bit1Off = 0;
    private static int optionByte2Bit1On = 1;
    private static int optionByte2Bit2Off = 0;
    private static int optionByte2Bit2On = 1;
    private static int optionByte2Bit3Off = 0;
    private static int optionByte2Bit3On = 1;
    private static int optionByte2Bit4Off = 0;
    private static int optionByte2Bit4On = 1;

    private static int optionByte2Bits5To6Two = 2;
    private static int optionByte2Bits5To6Three = 3;

    private static int optionByte2Bit7Off = 0;
    private static int optionByte2Bit7On = 1;

    private static int optionByte4Off = 0;
    private static int optionByte4On = 1;

    /**
     * Only typeFlagValue4 is read: it is the length of the extension-offset field, 4 bytes.
     */
    private static int typeFlagValue2 = 2;
    private static int typeFlagValue3 = 3;
    private static int typeFlagValue4 = 4;
    private static int typeFlagValue5 = 5;
    private static int typeFlagValue6 = 6;
    private static int typeFlagValue7 = 7;
    private static int typeFlagValue8 = 8;
    private static int typeFlagValue9 = 9;

    /**
     * Bit 5 (0x20) of the third option byte, set for integrated security on TDS version 6 or
     * higher.
     */
    private static int integratedSecurityFlag = 0x20;

    /**
     * Written as the feature-extension terminator; as a signed byte 0xFF is -1, the value at which
     * the -82 token loop in dispatchToken stops.
     */
    private static int byteMask = 0xFF;

    // Bytes in the network address.
    private static int netAddressByteCount = 6;

    /**
     * Set only by the -83 token, and handleStatement keeps reading packets until it is true.
     */
    private boolean loginAckReceived = false;

    /**
     * Constructs a new LoginRequest.
     */
    public LoginRequest(
        TdsConnection tdsCon,
        macromedia.jdbc.sqlserver.ConnectionInfo conn,
        PacketWriter transactionHandle,
        ConnectionInfo handler,
        String UserName,
        String ServerName,
        String ProgramName,
        String ProcessId,
        String NetAddress,
        String wsid,
        BaseConnectionProperties conProp)
        throws SQLException {
        // login packet type
        super(tdsCon, conn, transactionHandle, 16);

        // All strings are kept as given and encoded only in sendLoginPacket; WSID may be empty, in
        // which case the local host address is sent instead.
        packetHandler = handler;
        userName = UserName;
        connectionProperties = conProp;
        serverName = ServerName;
        programName = ProgramName;
        processId = ProcessId;
        netAddress = NetAddress;
        WSID = wsid;
        // Starts null so that a login without an authenticator sends no SSPI data and skips the
        // SSPI loop.
        sspiData = null;
        stsUrl = null;
        spn = null;
    }

    /**
     * Runs the login in a fixed order: send the login packet, finish any SSPI exchange, then send
     * the federated token if needed, then wait for the login ack. Each later step relies on fields
     * set while reading the earlier replies.
     */
    @Override
    public void handleStatement(TdsMessage curMessage) throws SQLException {
        try {

            // send login packet
            prepareForRequest();
            sendLoginPacket();
            transactionHandle.flush();

            // The packet is flushed first so it travels over the current streams; when encryptMode
            // is 0, the reader and writer then move to connection.socket and the tunnel is
            // dropped, so the reply is read unencrypted.
            if (connection.encryptMode == 0) {
                // We can switch to not using the encryption
                // streams, as we have concluded our login
                // and are not in encryption mode
                tokenStream.setSocket(connection.socket);
                transactionHandle.setSocket(connection.socket);
                connection.tunnelSocket = null;
            }

            // The first reply may hold the SSPI challenge (-19), the federated-auth info (-18),
            // feature acks (-82) or the login ack (-83).
            tokenStream.readPacket();
            // read tokens ...
            readAllTokens(3, packetHandler);

            // read until are done with the SSPI handshake.
            // When all messages are received sspiData will be null.
            // Otherwise: digest the message and send the output.
            while (sspiData != null) {

                // unwrapAuthToken consumes the server's challenge and returns the next client
                // token, or null when the handshake is complete, which ends the loop.
                // dispatchToken clears sspiData on each call and sets it only for token -19, so
                // after reading a reply it holds data only if -19 was the last token dispatched.
                sspiData = connection.unwrapAuthToken(sspiData);

                // send the output of unwrapAuthToken if there is any
                if (sspiData != null && sspiData.length > 0) {
                    // send the data as an SSPI packet
                    prepareForRequest();
                    // Each SSPI continuation is its own request, containing only the raw token
                    // bytes and no header of offsets.
                    connection.setStreamTimeout(17);
                    transactionHandle.writeBytes(sspiData);
                    transactionHandle.flush();
                    tokenStream.readPacket();
                    // read tokens ...
                    readAllTokens(3, packetHandler);
                }
            }

            // Sent at most once per connection: fedAuthTokenSent is set after a successful
            // exchange, so a repeated handleStatement skips this block.
            if (connection.federatedAuth && !connection.fedAuthTokenSent) {

                String accessToken = null;

                FedAuthTokenClient fedAuthInfo = new FedAuthTokenClient();

                try {
                    accessToken =
                        fedAuthInfo.getAccessToken(
                            stsUrl,
                            spn,
                            userName,
                            connectionProperties.getPassword());
                } catch (Exception adale) {
                    // Pulls the human-readable text out of a SOAP-style fault, for example a
                    // message containing <s:Text xml:lang="en">Bad password</s:Text> becomes "Bad
                    // password". If either tag is missing, the full message is kept.
                    String ex = adale.getMessage();
                    if (null != ex) {
                        int start = ex.indexOf("<s:Text");
                        if (start >= 0) {
                            start = ex.indexOf(">", start) + 1;
                            int end = ex.indexOf("</s:Text>", start);
                            if (end > start) {
                                ex = ex.substring(start, end);
                            }
                        }
                    }

                    String[] msgArgs = {ex};
                    throw connection.exceptions.getException(
                        7034,
                        msgArgs,
                        "08001");
                }

                // A null or empty token is rejected before anything is written, so the request
                // started by prepareForRequest is never sent with no token.
                if (accessToken == null || accessToken.length() <= 0) {
                    throw connection.exceptions.getException(
                        7033,
                        "08001");
                }

                prepareForRequest();
                connection.setStreamTimeout(8);

                // Write the fed auth token length followed by the token.
                byte accessTokenBytes[] =
                    EncodingUtil.CharsToBytes("UTF-16LE", accessToken.toCharArray());

                // The token is sent as UTF-16LE; for the token "abc" bLen is 6, so 10 is written,
                // then 6, then the 6 bytes.
                int bLen = accessTokenBytes.length;

                // Send total token length
                transactionHandle.writeInt(bLen + 4);

                // Send fed auth token length
                transactionHandle.writeInt(bLen);
                // Send fed auth token
                transactionHandle.writeBytes(accessTokenBytes);
                transactionHandle.flush();

                tokenStream.readPacket();
                // read tokens ...
                readAllTokens(3, packetHandler);
                connection.fedAuthTokenSent = true;
            }

            // Each pass reads one more packet; this also covers the case where the ack did not
            // come in the reply to the last request sent above.
            while (!loginAckReceived) {
                tokenStream.readPacket();
                // read tokens ...
                readAllTokens(3, packetHandler);
            }

            // The login is rejected when the required feature acknowledgement did not arrive.
            if (loginAckReceived
                && (!connection.featureExtAckReceived
                    && !connection.reserved3
                    && ((SQLServerImplConnection) this.connection.connection.implConnection)
                            .columnEncryption
                        != 0)) {
                // Reached when columnEncryption was requested in the login packet but no -82
                // feature ack arrived and connection.reserved3 is false.
                throw connection.exceptions.getException(
                    7044,
                    "08001");
            }
        } catch (UtilException e) {
            // UnsupportedEncodingException can only come from the UTF-16LE conversion of the
            // access token.
            throw connection.connection.translateException(connection.exceptions, e);
        } catch (UnsupportedEncodingException unsupportedEEx) {
            throw connection.exceptions.toSQLException(unsupportedEEx);
        }
    }

    /**
     * Turns each char into two bytes, low byte first, swapping each byte's nibbles and XORing with
     * 0xA5. For 'a' (0x0061) the low byte 0x61 becomes 0x16 ^ 0xA5 = 0xB3 and the high byte 0x00
     * becomes 0xA5. A null password yields an empty array.
     */
    private static byte[] scramblePassword(char[] pass) {
        int passLen = (pass == null) ? 0 : pass.length;
        byte result[] = new byte[passLen * 2];

        for (int i = 0; i < passLen; i++) {
            // The 0x0F mask removes the sign bits that >> brings in when the byte is negative.
            byte lowPass = (byte) pass[i];
            result[2 * i] =
                (byte)
                    ((lowPass << 4 | ((lowPass >> 4) & 0x0F)) ^ (byte) 0xA5);
            byte highPass = (byte) (pass[i] >> 8);
            result[2 * i + 1] =
                (byte)
                    ((highPass << 4 | ((highPass >> 4) & 0x0F))
                        ^ (byte) 0xA5);
        }

        return result;
    }

    /**
     * Writes the whole login packet inside a lock on connection. It first computes the total
     * length, then the fixed header, where each field is an offset/length pair; offsets are
     * fixedLength plus pos, the running count of variable bytes written before that field. The
     * variable data must then be written in exactly the order the offsets assume.
     */
    public void sendLoginPacket() throws SQLException {

        // The 8 extra bytes match the extra offset/length pair and zero int written after the SSPI
        // fields for TDS versions above 2. Without them, every offset would point 8 bytes too
        // early.
        if (connection.getTdsVersion() > 2) {
            // room for the extension fields
            fixedLength = 86 + 8;
            transactionHandle.setTdsVersion(connection.getTdsVersion());
        }

        // offset of the variable data, relative to the fixed portion
        int pos = 0;

        try {

            String hostName;
            // WSID is sent as the host name when set; when it is empty, the local host address is
            // used.
            if (WSID.length() == 0) {
                hostName = connection.getLocalHostAddress();
            } else {
                hostName = WSID;
            }

            byte[] hostNameEncode = connection.ucs2Converter.encode(hostName);

            byte[] userSQLIDEncode = connection.ucs2Converter.encode(userName);

            // The array returned by getPassword is scrambled first and only then zeroed, so
            // passwordEncode holds the only remaining form. pwdLength keeps the character count
            // for the header.
            char pwd[] = connectionProperties.getPassword();
            int pwdLength = 0;

            byte[] passwordEncode = scramblePassword(pwd);
            if (pwd != null) {
                // Clean the password char array, now that we have encrypted it
                pwdLength = pwd.length;
                for (int i = 0; i < pwd.length; i++) {
                    pwd[i] = 0;
                }
            }

            byte[] NTTEncrypProgramName =
                connection.ucs2Converter.encode(programName);

            String serverHostName = connection.getServerHost();

            byte[] serverHostNameEncrypted =
                connection.ucs2Converter.encode(serverHostName);

            byte[] serverNameEncrypted =
                connection.ucs2Converter.encode(serverName);

            // Get authentication data.
            if (connection.authenticator != null) {
                // With an authenticator, the first SSPI token is created here and sent inside the
                // login packet. handleStatement then continues the exchange with what the server
                // returns.
                sspiData = connection.unwrapAuthToken(null);
            }

            boolean fedAuth = connection.federatedAuth;

            // columnEncryption requests a feature-extension entry; needFlags is true when either
            // that entry or the federated-auth entry is sent, and it controls whether the
            // extension offset, entries and terminator appear at all.
            boolean SQLAuth =
                (((SQLServerImplConnection) this.connection.connection
                        .implConnection)
                    .columnEncryption
                != 0);

            boolean needFlags = SQLAuth || fedAuth;

            // length is the data length (fixed + variable).
            int length;

            // Example: fixedLength 94, host 8 bytes, program 10, server host 12, server name 6, no
            // SSPI, user 6 and password 6 gives 142. With columnEncryption on and no fedAuth,
            // adding the 4-byte offset makes 146, which becomes FeatureExOffset; the 6-byte entry
            // brings it to 152, and the terminator to 153.
            length = fixedLength;
            length += hostNameEncode.length;
            length += NTTEncrypProgramName.length;
            length += serverHostNameEncrypted.length;
            length += serverNameEncrypted.length;
            length += (sspiData == null ? 0 : sspiData.length);

            if (needFlags) {
                // Space for the 4-byte int that holds FeatureExOffset, written among the variable
                // data.
                length += 4; // Extension offset
            }

            // Federated logins carry no user name or password, so their bytes are neither counted
            // nor written and their header pairs are zeroed.
            if (!fedAuth) {
                length = length + userSQLIDEncode.length + passwordEncode.length;
            }

            int fedAuthDataLength = 2;

            // The feature extension block starts after all of the above.
            int FeatureExOffset = length;

            // Column-encryption entry: 1 id byte, a 4-byte length and 1 data byte.
            if (SQLAuth) {
                length += 6;
            }

            // Federated-auth entry: 1 id byte, a 4-byte length and fedAuthDataLength (2) data
            // bytes, so 7 bytes in all.
            if (fedAuth) {
                length = length + fedAuthDataLength + 5;
            }

            // One byte for the 0xFF terminator of the feature block.
            if (needFlags) {
                length += 1;
            }

            // Holding the lock keeps all of the packet's writes together on the shared
            // transactionHandle.
            synchronized (connection) {
                transactionHandle.packetType = 16;

                // Total size of fixed and variable data, computed above; it must equal what is
                // actually written below.
                transactionHandle.writeInt(length); // packet length

                // One constant per TDS version that the connection has set; any version not listed
                // falls to the last value.
                if (connection.getTdsVersion() == 6) {
                    transactionHandle.writeInt(1946157060);
                } else if (connection.getTdsVersion() == 5) {
                    transactionHandle.writeInt(1930100739);
                } else if (connection.getTdsVersion() == 4) {
                    transactionHandle.writeInt(1930035203);
                } else if (connection.getTdsVersion() == 3) {
                    transactionHandle.writeInt(1913192450);
                } else {
                    transactionHandle.writeInt(1895825408);
                }

                // packet size
                if (connection.tunnelSocket != null
                    && ((connection.encryptMode & 1) != 0)) {
                    // 0 is written when a tunnel with encryptMode bit 0 is in use or the default
                    // packet size is chosen; otherwise connection.packetSize is requested.
                    transactionHandle.writeInt(0);
                } else if (connection.usesDefaultPacketSize) {
                    transactionHandle.writeInt(0);
                } else {
                    transactionHandle.writeInt(connection.packetSize);
                }

                transactionHandle.writeInt(0); // client program version

                // If the string contains a valid process ID number, send it.
                // Otherwise, send 0.
                try {
                    // Integer.decode also accepts hex and octal forms: "1234" sends 1234 and
                    // "0x1F" sends 31, while a non-numeric string such as "abc" sends 0.
                    int pid = Integer.decode(processId).intValue();
                    transactionHandle.writeInt(pid);
                } catch (NumberFormatException e) {
                    // we do not have a numeric process id, so
                    // assign to 0
                    transactionHandle.writeInt(0);
                }

                transactionHandle.writeInt(0); // connection id

                // option byte #1
                transactionHandle.writeByte(
                    optionByte1Bit7On << 7
                        | optionByte1Bit6On << 6
                        | optionByte1Bit5On << 5
                        | optionByte1Bit4Off << 4
                        | optionByte1Bits2To3Zero << 2
                        | optionByte1Bit1Off << 1
                        | optionByte1Bit0Off);

                // option byte #2, bit 7 is set when an authenticator is used
                if (connection.authenticator == null) {
                    // Without an authenticator the byte is 0x03 (bits 0 and 1).
                    transactionHandle.writeByte(
                        optionByte2Bit7Off << 7 | optionByte2Bit4Off << 4
                        | optionByte2Bit3Off << 3 | optionByte2Bit2Off << 2
                        | optionByte2Bit1On << 1 | optionByte2Bit0On);
                } else {
                    // With an authenticator, bit 7 is set as well, giving 0x83.
                    transactionHandle.writeByte(
                        optionByte2Bit7On << 7 | optionByte2Bit4Off << 4
                        | optionByte2Bit3Off << 3 | optionByte2Bit2Off << 2
                        | optionByte2Bit1On << 1 | optionByte2Bit0On);
                }

                // option byte #3
                if (((SQLServerImplConnection) this.connection.connection
                    .implConnection)
                        .integratedSecurity
                    && connection.getTdsVersion() >= 6) {
                    // Writes 0x20 when integratedSecurity is on and the TDS version is at least 6,
                    // otherwise 0.
                    transactionHandle.writeByte(
                        optionByte4Off | integratedSecurityFlag);
                } else {
                    transactionHandle.writeByte(optionByte4Off);
                }
                // option byte #4
                if (needFlags && connection.getTdsVersion() > 3) {
                    // 0x30 (bits 4 and 5) when a feature block is sent and the TDS version is
                    // above 3, otherwise 0.
                    transactionHandle.writeByte(
                        optionByte3Bit2On << 5 | optionByte3Bit1On << 4
                        | optionByte3Bit0Off);
                } else {
                    transactionHandle.writeByte(0);
                }

                transactionHandle.writeInt(0); // reserved bytes
                transactionHandle.writeInt(0);

                // The host name always starts right after the fixed part. Length fields count
                // characters from the source string, while pos advances by encoded bytes.
                transactionHandle.writeShort(fixedLength);
                transactionHandle.writeShort(hostName.length());
                pos = pos + hostNameEncode.length;

                // no user name and password with federated authentication
                if (fedAuth) {
                    // User-name and password pairs are all zero, matching the omitted bytes in the
                    // variable data.
                    transactionHandle.writeShort(0);
                    transactionHandle.writeShort(0);
                    transactionHandle.writeShort(0);
                    transactionHandle.writeShort(0);
                } else {
                    // For a password of 3 chars, 3 is written as its length while pos grows by 6
                    // scrambled bytes.
                    transactionHandle.writeShort(fixedLength + pos);
                    transactionHandle.writeShort(userName.length());
                    pos = pos + userSQLIDEncode.length;

                    transactionHandle.writeShort(fixedLength + pos);
                    transactionHandle.writeShort(pwdLength);
                    pos = pos + passwordEncode.length;
                }

                transactionHandle.writeShort(fixedLength + pos);
                transactionHandle.writeShort(programName.length());
                pos = pos + NTTEncrypProgramName.length;

                transactionHandle.writeShort(fixedLength + pos);
                transactionHandle.writeShort(serverHostName.length());

                pos = pos + serverHostNameEncrypted.length;

                // Extension position
                transactionHandle.writeShort(fixedLength + pos);
                // Points at the 4-byte FeatureExOffset int that follows the server host name, or
                // is an empty pair when no feature block is sent.
                if (needFlags) {
                    transactionHandle.writeShort(typeFlagValue4);
                    pos = pos + typeFlagValue4;
                } else {
                    transactionHandle.writeShort(0);
                }

                // Two pairs of length 0; they share the current offset because no data is written
                // for them.
                transactionHandle.writeShort(fixedLength + pos);
                transactionHandle.writeShort(0);
                transactionHandle.writeShort(fixedLength + pos);
                transactionHandle.writeShort(0);

                // The server name's pair; the 6 network-address bytes follow it directly in the
                // fixed part.
                transactionHandle.writeShort(fixedLength + pos);
                transactionHandle.writeShort(serverName.length());

                pos = pos + serverNameEncrypted.length;

                // NetLib
                transactionHandle.writeBytes(parseNetAddress());

                // SSPI-Login
                transactionHandle.writeShort(fixedLength + pos);
                // Unlike the string fields, the SSPI length is a byte count.
                transactionHandle.writeShort(
                        sspiData == null ? 0 : sspiData.length);

                pos = pos + (sspiData == null ? 0 : sspiData.length);

                transactionHandle.writeShort(fixedLength + pos);
                transactionHandle.writeShort(0);

                // The 8 bytes added to fixedLength: one empty pair and a zero int.
                if (connection.getTdsVersion() > 2) {
                    transactionHandle.writeShort(fixedLength + pos);
                    transactionHandle.writeShort(0);

                    transactionHandle.writeInt(0);
                }

                // Variable data in the same order as the offsets: host, user and password (unless
                // fedAuth), program, server host, extension offset, server name, SSPI data and
                // feature entries.
                transactionHandle.writeBytes(hostNameEncode);

                if (!fedAuth) {
                    transactionHandle.writeBytes(userSQLIDEncode);
                    transactionHandle.writeBytes(passwordEncode);
                }

                transactionHandle.writeBytes(NTTEncrypProgramName);
                transactionHandle.writeBytes(serverHostNameEncrypted);

                // offset of the feature extension block
                if (needFlags) {
                    // FeatureExOffset counts every byte before the feature block, the fixed part
                    // included.
                    transactionHandle.writeInt(FeatureExOffset);
                }

                transactionHandle.writeBytes(serverNameEncrypted);

                // SSPI-Login
                transactionHandle.writeBytes(sspiData);

                // feature extension entries
                if (SQLAuth) {
                    // Column-encryption entry: id 4, data length 1, data byte 1.
                    transactionHandle.writeByte(4);
                    transactionHandle.writeInt(1);
                    transactionHandle.writeByte(1);
                }

                if (fedAuth) {
                    // Federated-auth entry: id 2, data length 2, then the bytes 5 and 1.
                    transactionHandle.writeByte(2);
                    transactionHandle.writeInt(fedAuthDataLength);
                    transactionHandle.writeByte(5);
                    transactionHandle.writeByte(1);
                }

                if (needFlags) {
                    // end of the feature extension block
                    transactionHandle.writeByte(byteMask);
                }

            }

        } catch (UtilException e) {
            throw connection.exceptions.toSQLException(e);
        }
    }

    /**
     * Handles a TDS token.
     */
    @Override
    public boolean dispatchToken(byte tokenType, ConnectionInfo packetHandler)
        throws SQLException {
        // Returns true for every token that does not throw. Faults found in the server's data are
        // appended to pendingException instead of being thrown here.
        try {
            // Cleared on each call, so a value survives only if the current token sets it.
            sspiData = null;
            stsUrl = null;
            spn = null;

            switch (tokenType) {
                case -19:
                    // SSPI token: an unsigned short byte count followed by that many bytes, which
                    // handleStatement passes to unwrapAuthToken.
                    int sspiDataLength = tokenStream.readUnsignedShort();
                    sspiData = new byte[sspiDataLength];
                    tokenStream.readBytes(sspiData, 0, sspiDataLength);
                    break;

                case -83:
                    // Login ack: its length, its result and the program name are read and skipped.
                    // The TDS version returned by the server replaces the connection's version,
                    // and the server's major and minor version are stored.
                    loginAckReceived = true;
                    // length of login ack data
                    tokenStream.readUnsignedShort();

                    // ack result
                    tokenStream.readUnsignedByte();
                    // tds version number
                    connection.setTdsVersion(tokenStream.readIntBigEndian());
                    // skip the program name
                    tokenStream.skip(tokenStream.readUnsignedByte() * 2);
                    connection.setServerMajorVersion(tokenStream.readByte());
                    connection.setServerMinorVersion(tokenStream.readByte());
                    tokenStream.readShort();
                    break;

                case -82:
                    byte featureId;
                    // Set before the entries are checked, so even an ack with invalid entries
                    // satisfies the column-encryption check in handleStatement.
                    connection.featureExtAckReceived = true;
                    boolean invalid = false;
                    // Entries are read until readToken returns -1, the 0xFF terminator byte.
                    while ((featureId = readToken()) != -1) {
                        int dataLen = tokenStream.readInt();
                        // A negative length makes the rest of the block unreadable, so one 7004
                        // error is appended and the loop stops.
                        if (dataLen < 0) {
                            String[] msgArgs = {
                                getTokenName((byte) -82)};
                            pendingException =
                                connection.exceptions.appendException(
                                    pendingException,
                                    1,
                                    7004,
                                    msgArgs,
                                    "08006");
                            break;
                        }
                        // Only the first byte of the feature data is examined.
                        byte bData[] = new byte[Math.min(dataLen, 1)];
                        // At most one byte is kept: dataLen 5 reads 1 byte and skips 4, while
                        // dataLen 0 reads nothing.
                        tokenStream.readBytes(bData, 0, bData.length);
                        if (dataLen > bData.length) {
                            tokenStream.skip(dataLen - bData.length);
                        }

                        switch (featureId) {
                            case 2:
                                {
                                    // A federated-auth ack is an error when federated auth was not
                                    // requested (7032), or when it carries any data (7004).
                                    if (!connection.federatedAuth) {
                                        // Received FEDAUTH ACK when we are not using federated auth
                                        pendingException =
                                            connection.exceptions.appendException(
                                                pendingException,
                                                1,
                                                7032,
                                                "08001");
                                    } else if (dataLen != 0) {
                                        // Error only if dataLen is greater than 0
                                        String[] msgArgs = {
                                            getTokenName((byte) -82)};
                                        pendingException =
                                            connection.exceptions.appendException(
                                                pendingException,
                                                1,
                                                7004,
                                                msgArgs,
                                                "08006");
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    // Valid only when there is data and the first byte is exactly
                                    // 1; a byte of 0, 2 or more, or empty data, appends 7043.
                                    invalid = true;
                                    if (dataLen > 0) {
                                        byte version = bData[0];
                                        if (version > 0 && version <= 1) {
                                            invalid = false;
                                        }
                                    }
                                    if (invalid) {
                                        // Throw exception only if the token data is invalid
                                        pendingException =
                                            connection.exceptions.appendException(
                                                pendingException,
                                                1,
                                                7043,
                                                "08001");
                                    }
                                    // Set whether or not the entry was valid.
                                    connection.columnEncryptionAcknowledged = true;
                                    break;
                                }
                            // Any other feature id appends 7004 but does not stop the loop.
                            default:
                                {
                                    String[] msgArgs = {
                                        getTokenName((byte) -82)};
                                    pendingException =
                                        connection.exceptions.appendException(
                                            pendingException,
                                            1,
                                            7004,
                                            msgArgs,
                                            "08006");
                                }
                        }
                    }
                    break;

                case -18:
                    // orgDataLen counts the 4-byte option count plus the option table and data,
                    // which is why 4 is subtracted.
                    int orgDataLen = tokenStream.readInt();
                    int countOptList = tokenStream.readInt();

                    // With orgDataLen at or below 4 nothing further is read, and the token is
                    // reported as invalid.
                    int dataLen = orgDataLen - 4;
                    boolean invalidServer = false;
                    // Validate
                    if (dataLen <= 0 || orgDataLen <= 4) {
                        invalidServer = true;
                    } else {

                        byte bData[] = new byte[dataLen];
                        tokenStream.readBytes(bData, 0, dataLen);

                        int optLen = 9;
                        // Each table entry is 9 bytes: an id, a little-endian length and a
                        // little-endian offset. A count that is negative or larger than the bytes
                        // can hold is treated as 0 and flagged invalid.
                        if (countOptList < 0 || countOptList > dataLen / optLen) {
                            invalidServer = true;
                            countOptList = 0;
                        }
                        // Option data must lie after the table, so any offset below count × 9 is
                        // rejected.
                        int baseOffset = countOptList * optLen;
                        for (int i = 0; i < countOptList; i++) {
                            int offset = i * optLen;
                            byte id = bData[offset++];
                            // Little-endian 32-bit values, assembled byte by byte with masking so
                            // that sign bits do not spread.
                            int dataLength =
                                (bData[offset++] & 0xFF)
                                    | ((bData[offset++] & 0xFF) << 8)
                                    | ((bData[offset++] & 0xFF) << 16)
                                    | ((bData[offset++] & 0xFF) << 24);
                            int dataOffset =
                                (bData[offset++] & 0xFF)
                                    | ((bData[offset++] & 0xFF) << 8)
                                    | ((bData[offset++] & 0xFF) << 16)
                                    | ((bData[offset++] & 0xFF) << 24);

                            // Server offsets count from the option-count field, and bData starts
                            // after it. Example: count 1, orgDataLen 23 gives dataLen 19 and
                            // baseOffset 9; offset 13 becomes 9, and a length of 10 ends exactly
                            // at 19, which is accepted.
                            dataOffset = dataOffset - 4;
                            // The first entry out of range stops the loop; the remaining entries
                            // are not examined.
                            if (dataOffset < baseOffset || dataOffset >= dataLen
                                || dataLength < 0 || dataLength > dataLen - dataOffset) {
                                invalidServer = true;
                                break;
                            }

                            byte optionData[] = new byte[dataLength];
                            System.arraycopy(
                                bData,
                                dataOffset,
                                optionData,
                                0,
                                dataLength);

                            // Option Validation
                            String token =
                                new String(optionData, "UTF-16LE");
                            // Id 1 supplies spn and id 2 supplies stsUrl, both used by
                            // getAccessToken. A blank value or any other id marks the token
                            // invalid.
                            switch (id) {
                                case 1:
                                    {
                                        if (token.trim().length() > 0) {
                                            spn = token;
                                        } else {
                                            invalidServer = true;
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        if (token.trim().length() > 0) {
                                            stsUrl = token;
                                        } else {
                                            invalidServer = true;
                                        }
                                        break;
                                    }

                                default:
                                    // Not a valid ID
                                    invalidServer = true;
                            }
                        }

                    }

                    // All faults in this token result in a single 7004 error naming token -18.
                    if (invalidServer) {
                        String[] msgArgs = {
                            getTokenName((byte) -18)};
                        pendingException =
                            connection.exceptions.appendException(
                                pendingException,
                                1,
                                7004,
                                msgArgs,
                                "08006");
                    }
                    break;

                case -3:
                    // The first unsigned short, kept in datalen, is tested below for bit 0x0002;
                    // the next short is read and ignored.
                    int datalen = tokenStream.readUnsignedShort();
                    tokenStream.readUnsignedShort();

                    // The trailing count is 8 bytes on TDS versions above 2 and 4 bytes otherwise;
                    // it must be consumed to keep the stream aligned.
                    if (connection.getTdsVersion() > 2) {
                        int newDatalen = (int) tokenStream.readLong();
                    } else {
                        tokenStream.readInt();
                    }

                    // status bit 0x0002 is reported as an error
                    if ((datalen & 2) != 0) {
                        // Status bit 0x0002 is appended as a 7002 login error.
                        pendingException =
                            connection.exceptions.appendException(
                                pendingException,
                                1,
                                7002,
                                "08001");
                    }

                    break;

                default:
                    // Tokens not handled here, such as those from the server, are decoded by the
                    // shared reader.
                    super.dispatchToken(tokenType, packetHandler);
                    break;
            }

            return true;

        } catch (UtilException e) {
            throw connection.exceptions.toSQLException(e);
        } catch (Exception e) {
            // Any failure during decoding, including out-of-range array access on malformed data,
            // reaches the caller as an SQLException.
            throw connection.exceptions.toSQLException(e);
        }

    } // end dispatchToken

    // Parse the network address.
    private byte[] parseNetAddress() {
        // Always returns exactly 6 bytes, the size of the slot in the fixed part of the login
        // packet.
        byte returnArray[] = new byte[netAddressByteCount];
        boolean valid = false;
        // Only a string of exactly 12 characters is parsed, two hex digits per byte:
        // "00AABBCCDDEE" gives 0x00, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE.
        if (netAddress.length() == netAddressByteCount * 2) {
            // 2 hex digits per byte
            try {
                for (int i = 0; i < netAddressByteCount; i++) {
                    int val =
                        Integer.parseInt(
                            netAddress.substring(i * 2, (i + 1) * 2),
                            16);
                    if (val < 0) {
                        valid = false;
                        break;
                    } else {
                        returnArray[i] = (byte) val;
                    }
                }
                valid = true;
            } catch (Exception e) {
                // Exception means that the string is not parseable.
                valid = false;
            }
        }
        // Fall back when the address could not be parsed.
        if (!valid) {
            // On a wrong length or a non-hex pair, the array is filled with 0 through
            // ByteUtil.fill, so no partly parsed address is sent.
            ByteUtil.fill(returnArray, 0);
        }
        return returnArray;
    } // end parseNetAddress
}
