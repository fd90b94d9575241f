/*
 * Holds a server decimal value as a sign byte followed by little-endian magnitude bytes, read from
 * the TDS stream or built from a BigDecimal. nativeToBigDecimal rebuilds the number through a long
 * when precision is below 19 and through BigInteger otherwise. getString formats the magnitude
 * straight to text with formatDecimal, without creating a BigDecimal. Scratch byte arrays, a char
 * buffer and a word buffer are created lazily, kept on the instance and reused between calls. The
 * setters clear the inherited BigDecimal cache so later reads decode the new bytes.
 */
package macromedia.jdbc.sqlserver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenReader;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseData;
import macromedia.jdbc.sqlserverbase.BaseExceptions;
import macromedia.jdbc.sqlserverbase.BigDecimalBasedData;
import macromedia.sqlserverutil.ByteUtil;
import macromedia.sqlserverutil.UtilException;

public class NumericValue extends BigDecimalBasedData implements ValueEncoder {
	/**
	 * Below 19, nativeToBigDecimal takes the long path.
	 */
	final int precision;

	/**
	 * Number of digits after the decimal point, used by every conversion.
	 */
	final int scale;

	static final int CACHE_SIZE = 17;

	static final int MAX_PRECISION = 17;

	/**
	 * One array per magnitude length, stored at index length-1 and created on first use.
	 */
	byte scratchCache[][];

	private static final int CHAR_BUFFER_SIZE = 42;

	/**
	 * formatDecimal fills this from the right end, index 41, toward the left.
	 */
	private char charBuffer[];

	/**
	 * Holds the magnitude as base-2^24 words, three bytes each; six words cover up to 18 bytes.
	 */
	private int wordBuffer[];

	public NumericValue(BaseConnection conn, int dataLength, int precision, int scale) {
		super(conn, 159, dataLength, precision, scale);
		this.precision = precision;
		this.scale = scale;
	}

	public BaseData createValueCopy() throws SQLException {
		NumericValue copy = new NumericValue(connection, data.length, precision, scale);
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
		ConnectionInfo tds_ = tds.tokenStream;
		try {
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
	 * Unlike the date types this reads and stores the value instead of skipping it.
	 */
	public void encodeValue(TdsTokenReader tds) throws SQLException {
		encode(tds);
	}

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
	 * The sign byte is 0 for negative and 1 otherwise, and the magnitude is rounded HALF_UP to the
	 * column scale. E.g. -12.345 at scale 2 becomes 1235 = 0x04D3, reversed to D3 04, so data is
	 * 00 D3 04 and dataLength is 3.
	 */
	public void setBigDecimal(BigDecimal decimal) throws SQLException {
		if (decimal == null) {
			isNull = true;
		} else {
			isNull = false;
			data[0] = (byte) ((decimal.signum() == -1) ? 0 : 1);
			// Yes, we're doing what you think, converting back and forth
			// between BigDecimal and byte[].
			BigDecimal absDecimal = decimal.abs().setScale(scale, RoundingMode.HALF_UP);
			BigInteger integerValue = absDecimal.movePointRight(absDecimal.scale()).toBigInteger();
			byte[] bytes = integerValue.toByteArray();
			ByteUtil.reverse(bytes);
			// More than 16 magnitude bytes cannot be stored and raises error 7013 with the value
			// as its argument.
			if (bytes.length > 16) {
				String args[] = { decimal.toString() };
				throw connection.getExceptions().getException(7013, args);
			}
			System.arraycopy(bytes, 0, data, 1, bytes.length);
			dataLength = bytes.length + 1;
		}
		bigDecimalCached = false;
		cachedBigDecimal = null;
	}

	/**
	 * latin1StringType is not used; a non-null arg must be a BigDecimal.
	 */
	public void setData(int latin1StringType, Object arg) throws SQLException {
		// store the data form
		if (arg == null) {
			isNull = true;
		} else {
			setBigDecimal((BigDecimal) arg);
			isNull = false;
		}
		bigDecimalCached = false;
		cachedBigDecimal = null;
	}

	/**
	 * maxLength and exConverter are not used. Everything after the sign byte is copied into a
	 * scratch array for formatDecimal.
	 */
	public String getString(int maxLength, BaseExceptions exConverter) throws SQLException {
		if (isNull) {
			return null;
		}
		byte signSign = data[0];
		int unscaledLength = dataLength - 1;
		byte unscaledBytes[] = getScratchBytes(unscaledLength);
		System.arraycopy(data, 1, unscaledBytes, 0, unscaledLength);
		return formatDecimal(unscaledBytes, unscaledLength, signSign, scale);
	}

	protected BigDecimal nativeToBigDecimal() throws SQLException {
		if (precision < 19) {
			// Fits in a long: build the unscaled value directly.
			long unscaledVal = 0;
			// Builds the value from the highest byte down; e.g. 00 D3 04 at scale 2 gives 0x04D3 =
			// 1235, negated to -12.35.
			for (int i = dataLength - 1; i > 0; i--) {
				unscaledVal = (unscaledVal << 8) | ((int) data[i] & 0xff);
			}
			if (data[0] == 0) {
				unscaledVal = -unscaledVal;
			}
			return BigDecimal.valueOf(unscaledVal, scale);
		} else {
			// Must use BigInteger. Reverse byte order first.
			int signSign = (data[0] == 0) ? -1 : 1;
			int unscaledLength = dataLength - 1;
			byte unscaledBytes[] = getScratchBytes(unscaledLength);
			for (int i = 0; i < unscaledLength; i++) {
				unscaledBytes[i] = data[unscaledLength - i];
			}
			BigInteger unscaledVal = new BigInteger(signSign, unscaledBytes);
			return new BigDecimal(unscaledVal, scale);
		}
	}

	/**
	 * The returned array is shared and is overwritten by the next caller asking for the same size.
	 */
	private byte[] getScratchBytes(int size) {
		if (scratchCache == null) {
			scratchCache = new byte[17][];
		}
		byte buf[] = scratchCache[size - 1];
		if (buf == null) {
			buf = new byte[size];
			scratchCache[size - 1] = buf;
		}
		return buf;
	}

	/**
	 * Trailing zero bytes, the high end of the little-endian magnitude, are dropped, but at least
	 * one is kept. The bytes are packed into base-2^24 words and the whole number is divided by
	 * 100 repeatedly. Each remainder gives two digits, written right to left, with a dot placed
	 * once scale digits are out. E.g. 1235 at scale 2 writes 5, 3, a dot, 2, 1, so the text is
	 * 12.35.
	 */
	String formatDecimal(byte magnitude[], int significantLength, int sign, int scale) {
		int pos = 41;
		int wordBufSize = 0;
		int digits = 0;
		int lastSignificantWord = significantLength - 1;
		for (; lastSignificantWord != 0 && magnitude[lastSignificantWord] == 0; lastSignificantWord--) {
			significantLength--;
		}

		int wordsNeeded;
		int offset = 0;
		if (charBuffer == null) {
			charBuffer = new char[42];
		}
		if (wordBuffer == null) {
			wordBuffer = new int[6];
		}
		wordsNeeded = significantLength;
		for (; wordsNeeded > 2; wordsNeeded -= 3) {
			wordBuffer[wordBufSize++] = (magnitude[offset++] & 0xff) | ((magnitude[offset++] & 0xff) << 8)
					| ((magnitude[offset++] & 0xff) << 16);
		}
		if (wordsNeeded == 2) {
			wordBuffer[wordBufSize++] = (magnitude[offset++] & 0xff) | ((magnitude[offset] & 0xff) << 8);
		} else if (wordsNeeded == 1) {
			wordBuffer[wordBufSize++] = magnitude[offset] & 0xff;
		}
		wordBufSize--;
		// divide the base-2^24 words by 100 repeatedly, emitting two digits per pass
		int lastDigits;
		int wordBufferIndex = wordBufSize;
		do {
			lastDigits = 0;
			for (int offset2 = wordBufferIndex; offset2 >= 0; offset2--) {
				// The remainder is below 100, so (lastDigits << 24) + word stays under 100 * 2^24,
				// about 1.68e9, which fits in an int.
				int dividend = wordBuffer[offset2] + (lastDigits << 24);
				int quotient = dividend / 100;
				lastDigits = dividend - quotient * 100;
				wordBuffer[offset2] = quotient;
			}
			// Once the top word reaches zero it drops out of later passes; the loop ends when no
			// words remain.
			if (wordBuffer[wordBufferIndex] == 0) {
				wordBufferIndex--;
			}
			digits++;
			charBuffer[pos--] = BaseData.DIGIT_ONES[lastDigits];
			if (digits == scale) {
				charBuffer[pos--] = '.';
			}
			digits++;
			charBuffer[pos--] = BaseData.DIGIT_TENS[lastDigits];
			if (digits == scale) {
				charBuffer[pos--] = '.';
			}
		} while (wordBufferIndex >= 0);
		// If scale exceeds the digits produced, zeros are padded and "0." is put in front. If they
		// are equal, a single 0 goes before the dot. Otherwise a leading zero from the last pass
		// is dropped unless it is right before the dot; e.g. 5 at scale 0 yields "05" and becomes
		// "5".
		if (scale > digits) {
			for (; scale > digits; digits++) {
				charBuffer[pos--] = '0';
			}
			charBuffer[pos--] = '.';
			charBuffer[pos--] = '0';
		} else if (scale == digits) {
			charBuffer[pos--] = '0';
		} else if (charBuffer[pos + 1] == '0' && charBuffer[pos + 2] != '.') {
			pos++;
		}
		// A sign byte of 0 means negative, matching setBigDecimal.
		if (sign == 0) {
			charBuffer[pos--] = '-';
		}
		// The text runs from pos+1 through index 41, which is 41 - pos characters.
		return new String(charBuffer, pos + 1, 41 - pos);
	}

	public void encodeBytes(TdsTokenReader tds, byte[] value) throws SQLException {
		if (null != value) {
			int l = value.length;
			if (0 != l) {
				// The buffer only grows, and an array longer than the old buffer replaces it.
				if (l > data.length) {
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
