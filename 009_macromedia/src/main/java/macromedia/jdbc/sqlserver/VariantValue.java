/*
 * Holds a raw value of up to the buffer's fixed size, filled from a length-prefixed token stream
 * entry or a byte array. These methods only store, copy or skip bytes and do no decoding.
 * encodeWithScale is not supported and always throws.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.sqlserverutil.UtilException;

public class VariantValue extends DateTimeData implements ValueEncoder {
	public VariantValue(BaseConnection conn) {
		super(conn, 158);
		// A new instance starts non-null until encode or encodeBytes runs.
		isNull = false;
	}

	public BaseData createValueCopy() throws SQLException {
		VariantValue copy = new VariantValue(connection);
		if (isNull) {
			copy.isNull = true;
		} else {
			copy.isNull = false;
			copy.dataLength = dataLength;
			System.arraycopy(data, 0, copy.data, 0, dataLength);
		}
		return copy;
	}

	public void encode(TdsTokenReader tds) throws SQLException {
		try {
			ConnectionInfo tds_ = tds.tokenStream;
			short length = tds_.readUnsignedByte();
			// A length byte of 0 marks SQL NULL; otherwise that many value bytes follow.
			if (length != 0) {
				// The buffer is never grown; longer values are rejected.
				if (length < 0 || length > data.length) {
					throw new SQLException("Invalid data length received from the server.", "08S01"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				tds_.readBytes(data, 0, length);
				dataLength = length;
				isNull = false;
			} else {
				isNull = true;
			}
		} catch (UtilException u) {
			throw connection.getExceptions().toSQLException(u);
		}
	}

	public void encodeValue(TdsTokenReader tds) throws SQLException {
		try {
			ConnectionInfo tds_ = tds.tokenStream;
			short length = tds_.readUnsignedByte();
			// The value is consumed without touching data or the null flag.
			if (length != 0) {
				tds_.skip(length);
			}
		} catch (UtilException u) {
			throw connection.getExceptions().toSQLException(u);
		}
	}

	public void encodeWithScale(TdsTokenReader tds, int scale) throws SQLException {
		// Always fails with SQLState HY000, so values of this kind are read only through encode or
		// encodeBytes.
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", //$NON-NLS-1$
				"HY000"); //$NON-NLS-1$
	}

	public void encodeBytes(TdsTokenReader tds, byte[] value) throws SQLException {
		if (null != value) {
			int l = value.length;
			if (0 != l) {
				// Oversized input is rejected rather than growing the buffer.
				if (l > data.length) {
					throw new SQLException("Invalid data length received from the server.", "08S01"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				System.arraycopy(value, 0, data, 0, l);
				dataLength = l;
				isNull = false;
				return;
			}
		}
		// Null or empty input marks the value NULL.
		isNull = true;
	}
}
