package macromedia.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.ReaderInputStream;

/**
 * Reader specialization of BaseData.
 * <p>
 * This type is streamed.
 */
public class ReaderColumnData extends BaseData {

	private static String footprint = "$Revision: #1 $";

	/**
	 * Constructor
	 */
	public ReaderColumnData() {
		this.type = 18;
	}

	// indicates whether the stream should be length wrapped on subsequent reads
	private boolean wrapEnabled = true;

	@Override
	public void setWrapEnabled(boolean enabled) {
		this.wrapEnabled = enabled;
	}

	@Override
	public void populate(BaseData data) throws SQLException {
		super.populate(data);
		if (!isNull) {
			if (data instanceof ReaderColumnData) {
				m_Reader = ((ReaderColumnData) data).m_Reader;
			} else {
				m_Reader = data.getCharacterStreamReader(-1, connection,
						connection.exceptions);
			}
		}
		this.type = 18;
	}

	/**
	 * Loads the value from the deferred parameter data.
	 * 
	 */
	@Override
	protected void loadValueFromArray() throws SQLException {
		Reader dataSource = (Reader) valueArray[0];

		if (dataSource == null) {
			this.isNull = true;
		} else {
			this.isNull = false;
		}

		m_Reader = dataSource;
	}

	/**
	 * Sets this value to null with the given type.
	 * 
	 */
	@Override
	public void setNull(int nativeType) throws SQLException {
		// Check if 'nativeType' is supported by this BaseData class...
		if (!(supportsType(nativeType))) {
			throw new SQLException(
					"It is a development-time error to specify this type to 'setNull' on this BaseData object.",
					"HY000");
		}

		this.isNull = true;
		this.type = nativeType;
		m_Reader = null;
		valueInArray = false;
		valueArray = null;
	}

	/**
	 * Sets this value to null.
	 * 
	 */
	@Override
	public void setNull() {
		this.isNull = true;
		m_Reader = null;
		valueInArray = false;
		valueArray = null;
	}

	/**
	 * Sets a character stream into this BaseData object.
	 * 
	 */
	@Override
	public void setCharacterStream(Reader stream) throws SQLException {
		this.type = 18;
		valueInArray = false;
		valueArray = null;

		if (stream == null) {
			this.isNull = true;
			m_Reader = null;
		} else {
			this.isNull = false;
			m_Reader = stream;
		}
	}

	/**
	 * Sets a Reader value into this BaseData object.
	 * 
	 */
	@Override
	public void setData(int customDataValue, Object data) throws SQLException {
		if (data == null) {
			this.isNull = true;
		} else {
			m_Reader = (Reader) data;
			this.isNull = false;
		}

		this.type = 18;
		valueInArray = false;
		valueArray = null;
	}

	/**
	 * Retrieves the data for this BaseData object.
	 * <p>
	 * 
	 * @return returns the object representing data for this BaseData.
	 */
	@Override
	public Object getObject() throws SQLException {
		if (isNull)
			return null;

		return m_Reader;
	}

	/**
	 * Returns the reader as a byte stream.
	 * 
	 * @param length
	 *            The length, in bytes, of the stream to be returned. -1 implies
	 *            "until end of stream".
	 */
	@Override
	public InputStream getAsciiStream(int length, BaseConnection connection,
			BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		InputStream stream = new ReaderInputStream(m_Reader);

		// Need to set the properties
		if (stream != null) {
			if (!(stream instanceof BinaryStreamValue2)) {
				stream = new BinaryStreamValue2(stream, -1L, connection,
						exceptions);
			}

			// Overwrite the length if one was given
			if (length != -1) {
				((BinaryStreamValue2) stream).length = length;
			}
		}

		return stream;
	}

	/**
	 * Returns the reader as a byte stream.
	 * 
	 * @param length
	 *            The length, in bytes, of the stream to be returned. -1 implies
	 *            "until end of stream".
	 */
	@Override
	public InputStream getAsciiStream(int length, BaseConnection connection,
			BaseExceptions exceptions, boolean retainValueTypes)
			throws SQLException {

		if (isNull)
			return null;

		InputStream stream = new ReaderInputStream(m_Reader);

		// Need to set the properties
		if (stream != null) {
			if (!(stream instanceof BinaryStreamValue2)) {
				stream = new BinaryStreamValue2(stream, -1L, connection,
						exceptions);
			}

			// Overwrite the length if one was given
			if (length != -1) {
				((BinaryStreamValue2) stream).length = length;
			}
		}

		return stream;
	}

	@Override
	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		try {
			// Just do the conversion from string...
			String data = getString(-1, exceptions);
			return new BigDecimal(data.trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			throw exceptions.getException(6024);
		}
	}

	@Override
	public Blob getBlob(BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		try {
			// Disable wrapping so the reader is not length wrapped while the
			// stream is obtained
			wrapEnabled = false;
			InputStream stream = getBinaryStream(-1, connection, exceptions);
			wrapEnabled = true;

			BinaryStreamWrapper blobAdapter = new BinaryStreamWrapper(
					exceptions, stream);
			return new BaseBlob(blobAdapter, connection, exceptions);
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns the value as a boolean.
	 * 
	 */
	@Override
	public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return false;

		try {
			String data = getString(-1, exceptions);
			data = data.trim();

			if (data.equalsIgnoreCase("true") || data.equalsIgnoreCase("1")) {
				return true;
			} else if (data.equalsIgnoreCase("false")
					|| data.equalsIgnoreCase("0")) {
				return false;
			} else {
				throw exceptions.getException(6024);
			}
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns the value as a byte.
	 * 
	 * @return a byte
	 * @throws java.sql.SQLException
	 */
	@Override
	public byte getByte(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		try {
			return Byte.parseByte(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns the value as a byte[].
	 * 
	 * @param maxLengthAllowed
	 *            This drivers setMaxFieldSize value.
	 */
	@Override
	public byte[] getBytes(int maxLengthAllowed, ByteCodec byteCodec,
			BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		try {
			String asString = getString(-1, exceptions);
			byte[] data = stringToBytes(asString, byteCodec, exceptions);

			if ((maxLengthAllowed != -1) && data.length > maxLengthAllowed) {
				// The max length is less than the length of the data,
				// so we have to re-create the 'data' for the subset

				byte[] subset = new byte[maxLengthAllowed];
				System.arraycopy(data, 0, subset, 0, maxLengthAllowed);
				data = subset;
			}

			return data;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns the underlying Reader.
	 * 
	 */
	@Override
	public Reader getCharacterStreamValue() throws SQLException {
		return m_Reader;
	}

	/**
	 * Returns a Reader to the data.
	 * 
	 * @param length
	 *            The length limit; halved before it is applied. -1 implies
	 *            "until end of stream".
	 */
	@Override
	public Reader getCharacterStreamReader(int length, BaseConnection connection,
			BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		try {
			Reader stream = m_Reader;
			if (stream != null && wrapEnabled) {
				if (!(stream instanceof LengthLimitedReader)) {
					stream = new LengthLimitedReader(stream, -1L, connection,
							exceptions);
				}

				// Overwrite the length if one was given
				if (length != -1) {
					((LengthLimitedReader) stream).limit = (length / 2);
				}
			}

			return stream;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns a Reader to the data.
	 * 
	 * @param length
	 *            The length limit; halved before it is applied. -1 implies
	 *            "until end of stream".
	 */
	@Override
	public Reader getCharacterStreamReader(int length, BaseConnection connection,
			BaseExceptions exceptions, boolean retainValueTypes)
			throws SQLException {
		if (isNull)
			return null;

		try {
			Reader stream = m_Reader;
			if (stream != null && wrapEnabled) {
				if (!(stream instanceof LengthLimitedReader)) {
					stream = new LengthLimitedReader(stream, -1L, connection,
							exceptions);
				}

				// Overwrite the length if one was given
				if (length != -1) {
					((LengthLimitedReader) stream).limit = (length / 2);
				}
			}

			return stream;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns a Clob value for this BaseData.
	 * 
	 * @return returns the Clob value for this BaseData.
	 */
	@Override
	public Clob getClob(BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		try {
			Clob clobStream = null;

			// Disable wrapping so the reader is not length wrapped when it is
			// handed to the Clob
			wrapEnabled = false;
			Reader stream = getCharacterStreamReader(-1, connection, exceptions);
			wrapEnabled = true;

			CharacterStreamWrapper clobAdapter = new CharacterStreamWrapper(
					exceptions, stream);
			clobStream = new ClobAdapter(clobAdapter, connection, exceptions);
			return clobStream;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns the value as a short.
	 * 
	 * @return returns the short value for this BaseData.
	 */
	@Override
	public short getShort(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		try {
			return Short.parseShort(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns the value as an int.
	 * 
	 * @return returns the integer value for this BaseData.
	 */
	@Override
	public int getInteger(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		try {
			return Integer.parseInt(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns the value as a long.
	 * <p>
	 * 
	 * @return returns the long value for this BaseData.
	 */
	@Override
	public long getLong(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		try {
			return Long.parseLong(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns the value as a float.
	 * <p>
	 * 
	 * @return returns the float value for this BaseData.
	 */
	@Override
	public float getFloat(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		try {
			return Float.valueOf(getString(-1, exceptions).trim()).floatValue();
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns the value as a double.
	 * <p>
	 * 
	 * @return returns the double value for this BaseData.
	 */
	@Override
	public double getDouble(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0.0;

		try {
			return Double.valueOf(getString(-1, exceptions).trim())
					.doubleValue();
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Called when it is necessary to report a String version of the data (as a
	 * String)
	 * 
	 * @param maxLengthAllowed
	 *            This drivers setMaxFieldSize value.
	 */
	@Override
	public String getString(int maxLengthAllowed, BaseExceptions exceptions)
			throws SQLException {
		return readString(maxLengthAllowed, exceptions, true);
	}

	/**
	 * Reads the whole reader into a String, optionally closing the reader
	 * afterwards.
	 * 
	 * @param maxLengthAllowed
	 * @param exceptions
	 * @param closeOnCompletion
	 * @return
	 * @throws SQLException
	 */
	public String readString(int maxLengthAllowed, BaseExceptions exceptions,
			Boolean closeOnCompletion) throws SQLException {
		if (isNull)
			return null;

		try {
			String rtn = null;

			StringBuilder buffer = new StringBuilder();

			int readLen = 0;
			char[] buf = new char[1024];
			boolean done = false;

			while (!done) {
				// number of characters read
				try {
					readLen = m_Reader.read(buf, 0, buf.length);
				} catch (IOException e) {
					throw exceptions.toSQLException(e);
				}
				// are we done reading from the Reader?
				if (readLen == -1) {
					done = true;
					if (closeOnCompletion) {
						try {
							m_Reader.close();
						} catch (IOException e) {
							throw exceptions.toSQLException(e);
						}
					}
				} else {
					// append the characters read to the buffer
					buffer.append(buf, 0, readLen);
				}
			}

			rtn = buffer.toString();

			// Check if we need to truncate the string to the max field size
			if ((maxLengthAllowed != -1) && rtn.length() > maxLengthAllowed) {
				rtn = rtn.substring(0, maxLengthAllowed);
			}

			return rtn;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}

	}

	/**
	 * Returns the Date value for 'this'.
	 * <p>
	 * 
	 * @return A Date value for 'this'.
	 * @param maxLengthAllowed
	 *            This drivers setMaxFieldSize value.
	 */
	@Override
	public Date getDate(int maxLengthAllowed, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		try {
			return Date.valueOf(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns the Time value for 'this'.
	 * <p>
	 * 
	 * @return A Time value for 'this'.
	 * @param maxLengthAllowed
	 *            This drivers setMaxFieldSize value.
	 */
	@Override
	public Time getTime(int maxLengthAllowed, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		try {
			return Time.valueOf(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns the Timestamp value for 'this'.
	 * <p>
	 * 
	 * @return A Timestamp value for 'this'.
	 * @param maxLengthAllowed
	 *            This drivers setMaxFieldSize value.
	 */
	@Override
	public TimestampValue getTimestamp(int maxLengthAllowed, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		try {
			return TimestampValue.parse(getString(-1, exceptions).trim());
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Close the reader if an error occurs.
	 * 
	 */
	@Override
	protected SQLException closeOnError(BaseExceptions exceptions)
			throws SQLException {
		try {

			if (m_Reader != null)
				m_Reader.close();

		} catch (Exception re) {

		}
		return super.closeOnError(exceptions);
	}

	/**
	 * Is this BaseData object typically streamed...
	 * <p>
	 * This reports that {@link ReaderColumnData} is streamed.
	 * 
	 * @return true
	 */
	@Override
	public boolean isStreamed() {
		return true;
	}

	/*
	 * Write-specific methods
	 */

	/**
	 * Writes the value of this object into the stream.
	 * 
	 */
	@Override
	public void write(DataWriter wire) throws SQLException {
		// Write the "isNull" value first...
		wire.writeBoolean(isNull);

		if (!isNull) {
			// Just write the whole Reader to the stream
			wire.writeReader(m_Reader);
		}
	}

	/**
	 * Reads the value of the object from the stream.
	 * 
	 */
	@Override
	public void read(DataReader wire) throws SQLException {
		// Read the "isNull" value first...
		isNull = wire.readBoolean();

		if (isNull)
			m_Reader = null;
		else
		{
			// The reader is stored unwrapped
			m_Reader = wire.readReader();
		}

		valueInArray = false;
		valueArray = null;
	}

	/**
	 * The stream data.
	 */
	protected Reader m_Reader;
}
