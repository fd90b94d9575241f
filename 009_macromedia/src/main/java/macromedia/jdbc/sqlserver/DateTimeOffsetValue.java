/*
 * Holds a server date-time-with-offset value as raw bytes and turns it into a timestamp or text on
 * demand. The encode methods fill the shared data buffer, dataLength and isNull from the TDS token
 * stream. decodeTime unpacks time ticks, a day number and an offset into the seconds, nanos, days
 * and offsetMinutes fields. nativeToBaseTimestamp turns those fields into a TimestampValue through
 * a GMT calendar, and formatWithOffset shifts that by the offset and writes text ending in a
 * signed hh:mm. When the constructor receives type 167, string and object access give the plain
 * timestamp instead.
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
import macromedia.sqlserverutil.DigitWriter;
import macromedia.sqlserverutil.UtilException;

public class DateTimeOffsetValue extends TimestampBasedData implements ValueEncoder {
	/**
	 * Filled by decodeTime and read by nativeToBaseTimestamp and formatWithOffset; these are only
	 * current right after a decodeTime call.
	 */
	int seconds;

	int nanos;

	int days;

	int offsetMinutes;

	/**
	 * When true, decodeTime reads the ticks as scale 7 whatever the column scale is.
	 */
	boolean useMaxScale;

	/**
	 * Reused by every nativeToBaseTimestamp call on this instance; the six-argument set overwrites
	 * year through second each time.
	 */
	private GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$

	/**
	 * A cutover at the earliest possible Date makes the calendar apply Gregorian rules to all
	 * dates, so counting days from year 1 is not shifted by Julian leap years.
	 */
	private static Date julianCutover = new Date(Long.MIN_VALUE);

	/**
	 * Fixed at construction from the type code; it picks plain timestamp output over
	 * formatWithOffset.
	 */
	private final boolean noZoneOffset;

	/**
	 * Powers of ten indexed by scale; dividing nanos by NANO_DIVISORS[scale] keeps the first scale
	 * fraction digits, e.g. scale 3 gives 123456700 / 1000000 = 123.
	 */
	private static final int NANO_DIVISORS[] = { 1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100,
			10, 1 };

	public DateTimeOffsetValue(BaseConnection conn, int type, int scale, int dataLength, boolean useMaxScale) {
		super(conn, type, scale, dataLength);
		this.useMaxScale = useMaxScale;
		this.noZoneOffset = (type == 167);
	}

	/**
	 * A length byte of zero marks SQL NULL and leaves the old bytes in place. Otherwise the length
	 * is checked against the buffer before reading, so an oversized length fails with an
	 * SQLException and does not overrun data.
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
	 * Consumes the length-prefixed value without storing it, which keeps the stream aligned for
	 * the next column; data, dataLength and isNull stay unchanged.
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
	 * Here the scale argument is a byte count with no length prefix, and the value is always
	 * marked non-null.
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
	 * Only the used bytes are copied; the decoded fields are not, because each conversion runs
	 * decodeTime again.
	 */
	public BaseData createValueCopy() throws SQLException {
		DateTimeOffsetValue copy = new DateTimeOffsetValue(connection, type, scale, data.length, useMaxScale);
		if (isNull) {
			copy.isNull = true;
		} else {
			copy.isNull = false;
			copy.dataLength = dataLength;
			System.arraycopy(data, 0, copy.data, 0, dataLength);
		}
		return copy;
	}

	public String getStringNoConvert() throws SQLException {
		if (noZoneOffset == true)
			return nativeToBaseTimestamp(null).toString();
		else
			return formatWithOffset();
	}

	public String getString(int maxSize, BaseExceptions sqlExceptions) throws SQLException {
		if (isNull) {
			return null;
		} else {
			try {
				// The value is decoded again on every call; a maxSize of -1 means no truncation.
				String value = (noZoneOffset) ? nativeToBaseTimestamp(null).toString() : formatWithOffset();
				if (maxSize != -1 && (value.length() > maxSize)) {
					value = value.substring(0, maxSize);
				}
				return value;
			} catch (Exception e) {
				if (e instanceof SQLException) {
					throw (SQLException) e;
				} else
					throw sqlExceptions.getException(6024);
			}
		}
	}

	public Object getObject() throws SQLException {
		if (isNull)
			return null;
		else if (noZoneOffset)
			return nativeToBaseTimestamp(null);
		else
			return formatWithOffset();
	}

	/**
	 * The cal argument is only passed on to TimestampValue; the date parts come from the GMT
	 * calendar field.
	 */
	protected TimestampValue nativeToBaseTimestamp(Calendar cal) throws SQLException {
		decodeTime();
		calendar.setGregorianChange(julianCutover);
		// The first argument is the constant Calendar.YEAR, whose value is 1, so this sets January
		// of year 1 and lets the lenient calendar roll over the day and second counts; e.g. days
		// 32 and seconds 3661 give 0001-02-01 01:01:01.
		calendar.set(Calendar.YEAR, 0, days, 0, 0, seconds);
		return new TimestampValue(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), nanos, cal);
	}

	// little-endian time ticks, a 3-byte little-endian day number, then a signed 2-byte offset in minutes
	void decodeTime() {
		long ticks = 0;
		// Bytes run from dataLength-6 down to 0, the most significant first. The last five bytes
		// hold the day number and the offset.
		for (int i = dataLength - 6; i >= 0; i--) {
			ticks = ticks * 256 + ((long) data[i] & 0xFF);
		}
		int scaleLocal = scale;
		if (useMaxScale) {
			scaleLocal = 7;
		}
		// The divisors and multipliers tables come from the base class and are indexed by scale;
		// the quotient gives whole seconds and the scaled remainder gives nanoseconds.
		int divisor = divisors[scaleLocal];
		seconds = (int) (ticks / divisor);
		nanos = (int) (ticks % divisor) * multipliers[scaleLocal];
		int index = dataLength - 5;
		int dayCount = 0;
		for (int i = 2; i >= 0; i--) {
			dayCount = dayCount * 256 + (data[i + index] & 0xFF);
		}
		// Adds one so that day number 0 lands on January 1 in the calendar set call.
		days = dayCount + 1;
		// The high byte stays signed while the low byte is masked; e.g. low 0xC4 and high 0xFF
		// give -256 + 196 = -60 minutes.
		offsetMinutes = (data[dataLength - 1] * 256) + (data[dataLength - 2] & 0xFF);
	}

	// actually format the string with the offset
	String formatWithOffset() throws SQLException {
		TimestampValue baseTS = nativeToBaseTimestamp(null);
		// adjust by offset
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		cal.set(baseTS.getYear(), baseTS.getMonth(), baseTS.getDate(), baseTS.getHours(), baseTS.getMinutes(), baseTS
				.getSeconds());

		// Adding the offset to the stored time gives the local wall time, e.g. 10:00 with +120
		// minutes prints 12:00 +02:00.
		cal.add(Calendar.MINUTE, offsetMinutes);

		int divisor = NANO_DIVISORS[scale];
		int reducedNanos = baseTS.getNanos();
		if (reducedNanos != 0)
			reducedNanos /= divisor;
		int offsetSign = (offsetMinutes < 0) ? '-' : '+';

		// 19 characters for the date and time plus 7 for " +hh:mm" make 26; a fraction adds the
		// dot and scale digits, e.g. 30 for scale 3.
		char buf[] = new char[scale == 0 ? 26 : 27 + scale];
		int off = 0;
		off = DigitWriter.writeDigits(buf, off, cal.get(Calendar.YEAR), 4);
		buf[off++] = '-';
		off = DigitWriter.writeDigits(buf, off, cal.get(Calendar.MONTH) + 1, 2);
		buf[off++] = '-';
		off = DigitWriter.writeDigits(buf, off, cal.get(Calendar.DAY_OF_MONTH), 2);
		buf[off++] = ' ';
		off = DigitWriter.writeDigits(buf, off, cal.get(Calendar.HOUR_OF_DAY), 2);
		buf[off++] = ':';
		off = DigitWriter.writeDigits(buf, off, cal.get(Calendar.MINUTE), 2);
		buf[off++] = ':';
		off = DigitWriter.writeDigits(buf, off, cal.get(Calendar.SECOND), 2);
		if (scale > 0)
			buf[off++] = '.';
		off = DigitWriter.writeDigits(buf, off, reducedNanos, scale);
		buf[off++] = ' ';
		buf[off++] = (char) offsetSign;
		// Hours and minutes come from the absolute offset, so -330 prints as -05:30 after the
		// sign.
		off = DigitWriter.writeDigits(buf, off, Math.abs(offsetMinutes) / 60, 2);
		buf[off++] = ':';
		DigitWriter.writeDigits(buf, off, Math.abs(offsetMinutes) % 60, 2);

		return new String(buf);
	}

	/** Extract data **/
	public void encodeBytes(TdsTokenReader tds, byte[] value) throws SQLException {
		if (null != value) {
			int l = value.length;
			if (0 != l) {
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
