/*
 * Holds a server date-time value (type 166) as raw bytes: little-endian time ticks followed by a
 * three-byte day number. The encode methods fill data, dataLength and isNull from the TDS token
 * stream. decodeTime unpacks the bytes into the seconds, nanos and days fields, and
 * nativeToBaseTimestamp turns those into a TimestampValue through a GMT calendar that is reused on
 * every call. getString formats with the column scale and truncates to maxSize when that is not
 * -1.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.TimestampValue;
import macromedia.jdbc.sqlserverbase.TimestampBasedData;
import macromedia.sqlserverutil.UtilException;

public class TimeValue2 extends TimestampBasedData implements ValueEncoder {
	/**
	 * Set by decodeTime and read right after it by nativeToBaseTimestamp.
	 */
	int seconds;

	int nanos;

	int days;

	/**
	 * When true the ticks are read as scale 7 whatever the column scale is.
	 */
	boolean useMaxScale;

	private GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$

	/**
	 * Cutover at the earliest Date, so every date follows Gregorian rules when counted from year
	 * 1.
	 */
	private static Date julianCutover = new Date(Long.MIN_VALUE);

	public TimeValue2(BaseConnection conn, int scale, int dataLength, boolean useMaxScale) {
		super(conn, 166, scale, dataLength);
		this.useMaxScale = useMaxScale;
	}

	/**
	 * A length byte of zero marks NULL. A length larger than the buffer fails before any read, so
	 * data is never overrun.
	 */
	public void encode(TdsTokenReader tds) throws SQLException {
		try {
			ConnectionInfo tds_ = tds.tokenStream;
			short length = tds_.readUnsignedByte();
			if (length != 0) {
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

	/**
	 * Skips the length-prefixed value and leaves the stored bytes and isNull as they were.
	 */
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

	/**
	 * The scale argument is a raw byte count and the value is always marked non-null.
	 */
	public void encodeWithScale(TdsTokenReader tds, int scale) throws SQLException {
		try {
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

	/**
	 * The decoded fields are not copied; the copy decodes its own bytes when converted.
	 */
	public BaseData createValueCopy() throws SQLException {
		TimeValue2 copy = new TimeValue2(connection, scale, data.length, useMaxScale);
		if (isNull) {
			copy.isNull = true;
		} else {
			copy.isNull = false;
			copy.dataLength = dataLength;
			System.arraycopy(data, 0, copy.data, 0, dataLength);
		}
		return copy;
	}

	public String getString(int maxSize, BaseExceptions sqlExceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			// toString(scale) limits the fraction to the column scale, while getStringNoConvert
			// uses the default form.
			String value = nativeToBaseTimestamp(null).toString(scale);
			if (maxSize != -1 && value.length() > maxSize) {
				value = value.substring(0, maxSize);
			}
			return value;
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw sqlExceptions.getException(6024);
			}
		}
	}

	public String getStringNoConvert() throws SQLException {
		return nativeToBaseTimestamp(null).toString();
	}

	protected TimestampValue nativeToBaseTimestamp(Calendar cal) throws SQLException {
		decodeTime();
		calendar.setGregorianChange(julianCutover);
		// Calendar.YEAR has the value 1, so this is January of year 1; the lenient calendar
		// carries extra days and seconds forward, e.g. days 1 and seconds 45296 give 0001-01-01
		// 12:34:56.
		calendar.set(Calendar.YEAR, 0, days, 0, 0, seconds);
		return new TimestampValue(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
				.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND), nanos, cal);
	}

	// little-endian time ticks followed by a 3-byte little-endian day number
	void decodeTime() {
		long ticks = 0;
		// Every byte before the last three is a tick byte, read from the most significant first.
		for (int i = dataLength - 4; i >= 0; i--) {
			ticks = ticks * 256 + ((long) data[i] & 0xFF);
		}
		int scaleLocal = scale;
		if (useMaxScale) {
			scaleLocal = 7;
		}
		int divisor = divisors[scaleLocal];
		seconds = (int) (ticks / divisor);
		nanos = (int) (ticks % divisor) * multipliers[scaleLocal];
		// The day number is the last three bytes, little-endian.
		int index = dataLength - 3;
		int dayCount = 0;
		for (int i = 2; i >= 0; i--) {
			dayCount = dayCount * 256 + (data[i + index] & 0xFF);
		}
		// Adds one so that day number 0 maps to January 1.
		days = dayCount + 1;
	}

	public void encodeBytes(TdsTokenReader tds, byte[] value) throws SQLException {
		if (null != value) {
			int l = value.length;
			if (0 != l) {
				// Grows the buffer when needed; a null or empty array marks the value NULL.
				if (data.length < l) {
					data = new byte[l];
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
