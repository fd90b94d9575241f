/*
 * Holds a fixed eight-byte server date-time value taken from the TDS stream or a byte array, with
 * no length prefix. Conversion to Java types is left to DateTimeData.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.sqlserverutil.UtilException;

public class DateTimeValue extends DateTimeData implements ValueEncoder {
	public DateTimeValue(BaseConnection conn) {
		super(conn, 152);
		isNull = false;
	}

	/**
	 * isNull and the bytes are copied as they are, even for a null value.
	 */
	public BaseData createValueCopy() throws SQLException {
		DateTimeValue copy = new DateTimeValue(connection);
		copy.isNull = isNull;
		copy.dataLength = dataLength;
		System.arraycopy(data, 0, copy.data, 0, dataLength);
		return copy;
	}

	public void encode(TdsTokenReader tds) throws SQLException {
		try {
			ConnectionInfo tds_ = tds.tokenStream;
			tds_.readBytes(data, 0, 8);
			dataLength = 8;
			isNull = false;
		} catch (UtilException u) {
			throw connection.getExceptions().toSQLException(u);
		}
	}

	public void encodeValue(TdsTokenReader tds) throws SQLException {
		try {
			ConnectionInfo tds_ = tds.tokenStream;
			// Skipping exactly eight bytes keeps the stream aligned without touching data.
			tds_.skip(8);
		} catch (UtilException u) {
			throw connection.getExceptions().toSQLException(u);
		}
	}

	/**
	 * The scale is ignored because this type always has eight bytes.
	 */
	public void encodeWithScale(TdsTokenReader tds, int scale) throws SQLException {
		encode(tds);
	}

	public void encodeBytes(TdsTokenReader tds, byte[] value) throws SQLException {
		// Exactly eight bytes are copied; a shorter array makes arraycopy throw.
		System.arraycopy(value, 0, data, 0, 8);
		dataLength = 8;
		isNull = false;
	}
}
