/*
 * Sends a packet of type 18 made of an option table followed by the option data, then reads the
 * option table the server returns and consumes the matching data. Each outgoing table entry is an
 * id byte, a big-endian offset and a big-endian length, and the table ends with -1.
 * handleStatement runs the steps in order: prepare, write, flush, read one packet, then parse.
 * From the reply, the first option's first byte may change the connection's TDS version. Single
 * bytes from two other options are stored in serverFlags and serverStatus.
 */
package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.ConnectionInfo;
import macromedia.jdbc.sqlserver.PacketWriter;
import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserver.TdsMessage;
import macromedia.sqlserverutil.UtilException;

/**
 * Sends a packet made of an option list and its data, and reads the
 * option list the server sends back.
 */
public final class RpcRequest extends TdsTokenReader {

    private static String footprint = "$Revision$";

    boolean ready;
    byte requestType;
    String sqlText;
    String processId;
    /**
     * Keeps the default 2 unless the reply contains an entry of kind 1.
     */
    public int serverFlags = 2;
    /**
     * Set from the single data byte of a kind 6 entry in the reply.
     */
    int serverStatus = 0;

    /* Identifiers of the entries in the option list. */
    private static final byte columnOffsetKind0 = 0;
    private static final byte columnOffsetKind1 = 1;
    private static final byte columnOffsetKind2 = 2;
    private static final byte columnOffsetKind3 = 3;
    private static final byte columnOffsetKind4 = 4;
    private static final byte columnOffsetKind5 = 5;
    private static final byte columnOffsetKind6 = 6;

    /* Marks the end of the option list. */
    private static final byte endOfColumnsMarker = -1;

    private static final int paramCount = 6;

    /**
     * Data of the kind 0 entry. These four bytes plus the two zero bytes written after them make
     * the 6 bytes declared in that entry.
     */
    private static final byte[] rpcHeaderBytes =
        new byte[] { 9, 0, 5, (byte) 119 };

    private static final int fixedFlagA = 1;
    private static final int fixedFlagB = 1;

    /**
     * Declared length of the kind 3 entry, matching the 4-byte process id written as its data.
     */
    private static final int paramTypeCode = 4;

    private static final int fixedFlagC = 1;
    private static final int fixedRpcLength = 36;
    /** Construct an RpcRequest. */
    public RpcRequest(
        TdsConnection tdsCon,
        ConnectionInfo conn,
        PacketWriter transactionHandle,
        byte requestType,
        String sqlText)
        throws SQLException {

        // Packet type 18; writeRpcPacket sets the same type again on the writer.
        super(tdsCon, conn, transactionHandle, 18);
        
        this.requestType = requestType;
        ready = false;
        this.sqlText = sqlText;
        // With processId fixed at "0", the kind 3 data is always a zero int.
        processId = "0";
    }

    @Override
    public void handleStatement(TdsMessage curMessage) throws SQLException {
        try {

            prepareForRequest();

            writeRpcPacket();
            transactionHandle.flush();

            tokenStream.readPacket();
            readColumnOffsets();

        } catch (UtilException e) {
            throw connection.connection.translateException(connection.exceptions, e);
        }
    }

    /** Writes the option list followed by the option data. */
    public void writeRpcPacket() throws SQLException {

        // the sql text is followed by a zero byte
        int sqlTextLen = sqlText != null ? sqlText.length() + 1 : 1;

        // number of entries in the option list
        int totalParamsLength = 4;
        // Fed auth adds a fifth table entry (kind 6) and one data byte.
        boolean fedAuth = connection.federatedAuth;
        if (fedAuth) {
            totalParamsLength = 5;
        }

        // each entry takes 5 bytes, the end marker one more
        int paramLen = totalParamsLength * 5 + 1;
        // The data region starts right after the table: 5 bytes per entry plus the terminator.
        // With four entries and sqlText "abc": kind 0 data at 21 (6 bytes), kind 1 at 27 (1 byte),
        // the text at 28 (4 bytes, counting the zero), and the process id at 32 (4 bytes). That
        // ends at byte 36.
        int totalParamsOffset = paramLen + 6;
        int sqlTextOffset = totalParamsOffset + 1;
        int paramValueOffset = sqlTextOffset + sqlTextLen;
        int fedAuthOffset = paramValueOffset + 4;

        try {
            synchronized (connection) {

                transactionHandle.packetType = 18;

                transactionHandle.writeByte(columnOffsetKind0);
                transactionHandle.writeShortBigEndian(paramLen);
                transactionHandle.writeShortBigEndian(6);

                transactionHandle.writeByte(columnOffsetKind1);
                transactionHandle.writeShortBigEndian(totalParamsOffset);
                transactionHandle.writeShortBigEndian(1);

                transactionHandle.writeByte(columnOffsetKind2);
                transactionHandle.writeShortBigEndian(sqlTextOffset);
                transactionHandle.writeShortBigEndian(sqlTextLen);

                transactionHandle.writeByte(columnOffsetKind3);
                transactionHandle.writeShortBigEndian(paramValueOffset);
                transactionHandle.writeShortBigEndian(paramTypeCode);

                if (fedAuth) {
                    transactionHandle.writeByte(columnOffsetKind6);
                    transactionHandle.writeShortBigEndian(fedAuthOffset);
                    transactionHandle.writeShortBigEndian(1);
                }

                transactionHandle.writeByte(endOfColumnsMarker);

                // Kind 0 data: four fixed bytes, then two zero bytes.
                transactionHandle.writeBytes(rpcHeaderBytes);

                transactionHandle.writeShortBigEndian(0);

                // Kind 1 data: the single request type byte.
                transactionHandle.writeByte(requestType);

                if (sqlText != null) {
                    transactionHandle.writeBytes(sqlText.getBytes());
                }

                // Terminating zero byte, already counted in sqlTextLen.
                transactionHandle.writeByte(0);

                // check to see that we have a numeric process id
                try {
                    // Kind 3 data: the process id as a 4-byte big-endian int, or 0 if it is not
                    // numeric.
                    int pid = Integer.decode(processId).intValue();
                    transactionHandle.writeIntBigEndian(pid);
                } catch (NumberFormatException e) {
                    // we do not have a numeric process id, so
                    // assign to 0
                    transactionHandle.writeIntBigEndian(0);
                }

                if (fedAuth) {
                    // Kind 6 data, present only with federated authentication.
                    transactionHandle.writeByte((byte) 0x01);
                }
            }
        } catch (UtilException e) {
            throw connection.exceptions.toSQLException(e);
        }
    }

    // Reads the option list of the reply, then the data of each option.
    public void readColumnOffsets() throws SQLException {

        // For each reply entry the first short is discarded and the second, read big-endian, is
        // stored. After the terminator the data is consumed in kind order 0 to 6. The stored
        // values serve as byte counts, and an entry that is absent (0) consumes nothing.
        int paramOffset = 0;
        int paramNameOffset = 0;
        int paramTypeFlagsOffset = 0;
        int paramTypeOffset = 0;
        int paramValueOffset = 0;
        int metaDataOffset = 0;
        int metaDataValuesOffset = 0;

        byte col_offset_type;
        try {
            col_offset_type = tokenStream.readByte();

            // Read through each entry until the end marker
            while (col_offset_type != endOfColumnsMarker) {

                switch (col_offset_type) {

                    case columnOffsetKind0 :
                        tokenStream.readShort();
                        paramOffset = (int) tokenStream.readShortBigEndian();
                        break;

                    case columnOffsetKind1 :
                        tokenStream.readShort();
                        paramNameOffset = (int) tokenStream.readShortBigEndian();
                        break;

                    case columnOffsetKind2 :
                        tokenStream.readShort();
                        paramTypeFlagsOffset = (int) tokenStream.readShortBigEndian();
                        break;

                    case columnOffsetKind3 :
                        tokenStream.readShort();
                        paramTypeOffset = (int) tokenStream.readShortBigEndian();
                        break;

                    case columnOffsetKind4 :
                        tokenStream.readShort();
                        paramValueOffset = (int) tokenStream.readShortBigEndian();
                        break;

                    case columnOffsetKind5 :
                        tokenStream.readShort();
                        metaDataOffset = (int) tokenStream.readShortBigEndian();
                        break;

                    case columnOffsetKind6 :
                        tokenStream.readShort();
                        metaDataValuesOffset = (int) tokenStream.readShortBigEndian();
                        break;

                    default :
                        break;
                } // end switch on column offset kind

                col_offset_type = tokenStream.readByte();

            } // end while (col_offset_type != endOfColumnsMarker)

            // The first byte of this entry decides the TDS version used.
            if (paramOffset != 0) {

                // When serverVersionMode is 72, only a first byte of 9 or more changes the
                // version. Otherwise a byte of 11 or more, 10 or 9 picks one of three values, and
                // a lower byte leaves the version as it is. With a count of 6 and a first byte of
                // 10, the second value is set and 5 bytes are skipped.
                byte param_type = 0;
                if (((SQLServerImplConnection) this.connection.connection
                    .implConnection)
                        .serverVersionMode
                    == 72) {
                    if (tokenStream.readByte() >= 9) {
                        connection.setTdsVersion(1913192450);
                    }

                    tokenStream.skip(paramOffset - 1);

                } else {
                    param_type = tokenStream.readByte();

                    if (param_type >= 11) {
                        connection.setTdsVersion(1946157060);
                    } else if (param_type == 10) {
                        connection.setTdsVersion(1930100739);
                    } else if (param_type == 9) {
                        connection.setTdsVersion(1913192450);
                    }

                    tokenStream.skip(paramOffset - 1);
                }

            }

            if (paramNameOffset != 0) {
                // Kind 1 data is a single byte kept as serverFlags.
                serverFlags = (int) tokenStream.readUnsignedByte();
            }

            // Kinds 2, 3 and 5 are skipped whole, kind 4 reads one byte and drops it, and kind 6's
            // single byte becomes serverStatus.
            if (paramTypeFlagsOffset != 0) {
                tokenStream.skip(paramTypeFlagsOffset);
            }

            if (paramTypeOffset != 0) {
                tokenStream.skip(paramTypeOffset);
            }

            if (paramValueOffset != 0) {
                tokenStream.readUnsignedByte();
            }

            if (metaDataOffset != 0) {
                tokenStream.skip(metaDataOffset);
            }

            if (metaDataValuesOffset != 0) {
                serverStatus = (int) tokenStream.readUnsignedByte();
            }
        } // end try
        catch (UtilException e) {
            throw connection.exceptions.toSQLException(e);
        }

    } // readColumnOffsets
}
