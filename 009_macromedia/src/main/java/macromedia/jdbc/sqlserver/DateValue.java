/*
 * Holds a date as a little-endian day count and converts it to a timestamp or java.sql.Date on
 * request. The encode methods store or skip raw bytes from the token stream or an array, bounded
 * by the fixed buffer. Both conversions call readDayCount and roll that count forward from January
 * 1 of year 1 in a reused, purely Gregorian calendar.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.DateData;
import macromedia.jdbc.sqlserverbase.TimestampValue;
import macromedia.sqlserverutil.UtilException;

public class DateValue extends DateData implements ValueEncoder {
	private GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();

	/**
	 * The earliest possible change date makes the calendar purely Gregorian, so early dates are
	 * not shifted by the Julian switch.
	 */
	private static Date julianCutover = new Date(Long.MIN_VALUE);

	public DateValue(BaseConnection conn) {
		super(conn, 162, 4);
	}

	public BaseData createValueCopy() throws SQLException {
		DateValue copy = new DateValue(connection);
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
			if (length != 0) {
				// The buffer is never grown here; a length above its size is rejected.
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
			if (length != 0) {
				tds_.skip(length);
			}
		} catch (UtilException u) {
			throw connection.getExceptions().toSQLException(u);
		}
	}

	public void encodeWithScale(TdsTokenReader tds, int scale) throws SQLException {
		try {
			// The argument is used as a byte count, with no length prefix read.
			if (scale < 0 || scale > data.length) {
				throw new SQLException("Invalid data length received from the server.", "08S01"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			tds.tokenStream.readBytes(data, 0, scale);
			dataLength = scale;
			isNull = false;
		} catch (UtilException u) {
			throw connection.getExceptions().toSQLException(u);
		}
	}

	protected TimestampValue convertNativeToBaseTimestamp(Calendar cal) {
		calendar.setGregorianChange(julianCutover);
		int dayCount = readDayCount();
		// Fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; the full count goes into
		// day-of-month and the lenient calendar rolls it over, so count 11 gives 0001-01-11 and
		// 366 gives 0002-01-01.
		calendar.set(1, 0, dayCount);
		return new TimestampValue(calendar.get(1), calendar.get(2), calendar.get(5), 0, 0, 0, 0, cal);
	}

	protected java.sql.Date convertNativeToDate(Calendar cal) {
		calendar.setGregorianChange(julianCutover);
		int dayCount = readDayCount();
		calendar.set(1, 0, dayCount);
		// The deprecated Date constructor takes years since 1900 and a 0-based month, which
		// matches the calendar fields.
		java.sql.Date date = new java.sql.Date(calendar.get(1) - 1900, calendar.get(2), calendar.get(5));
		// A caller calendar is applied only afterwards through adjustDate.
		if (cal != null) {
			date = adjustDate(date, cal, false);
		}
		return date;
	}

	// little-endian day number, made 1-based
	int readDayCount() {
		int dayCount = 0;
		// All dataLength bytes are read, low byte first: bytes 0x0A 0x00 0x00 give 10, returned as
		// 11.
		for (int i = dataLength - 1; i >= 0; i--) {
			dayCount = dayCount * 256 + (data[i] & 0xFF);
		}
		dayCount++;
		return dayCount;
	}

	public void encodeBytes(TdsTokenReader tds, byte[] value) throws SQLException {
		if (null != value) {
			int l = value.length;
			if (0 != l) {
				// An oversized array is rejected instead of growing the buffer.
				if (l > data.length) {
					throw new SQLException("Invalid data length received from the server.", "08S01"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				System.arraycopy(value, 0, data, 0, l);
				dataLength = l;
				isNull = false;
				return;
			}
		}
		isNull = true;
	}
}
