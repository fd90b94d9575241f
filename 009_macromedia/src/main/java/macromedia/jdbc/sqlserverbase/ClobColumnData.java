package macromedia.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Clob specialization of BaseData.
 * <p>
 * This type is streamed.
 */
public class ClobColumnData extends BaseData {
	private static String footprint = "$Revision: #1 $";

	/**
	 * Constructor
	 */
	public ClobColumnData() {
		this.type = 20;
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
			if (data instanceof ClobColumnData) {
				this.obj = ((ClobColumnData) data).obj;

			} else {
				// Must wrap the lob locator...
				Clob clobStream = data.getClob(connection, connection.exceptions);
				this.obj = clobStream;
			}
		}
		this.type = 20;
	}

	/**
	 * Loads the value from the deferred parameter data.
	 * 
	 */
	@Override
	protected void loadValueFromArray() throws SQLException {
		Object dataSource = valueArray[0];

		if (dataSource == null) {
			this.isNull = true;
		} else {
			this.isNull = false;
		}

		this.obj = dataSource;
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
		this.obj = null;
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
		this.obj = null;
		valueInArray = false;
		valueArray = null;
	}

	/**
	 * Sets a stream source into this BaseData object.
	 * 
	 */
	@Override
	public void setStreamSource(LobLocator streamSource) throws SQLException {
		this.type = 20;
		valueInArray = false;
		valueArray = null;

		if (streamSource == null) {
			this.isNull = true;
			this.obj = null;
		} else {
			this.isNull = false;
			this.obj = streamSource;
		}
	}

	/**
	 * Sets a value into this BaseData object.
	 * 
	 */
	@Override
	public void setData(int customDataValue, Object data) throws SQLException {
		if (data == null) {
			this.isNull = true;
		} else {
			this.obj = data;
			this.isNull = false;
		}

		this.type = 20;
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

		return obj;
	}

	/**
	 * Returns an ASCII stream over the Clob value for this BaseData.
	 * 
	 * @param length
	 *            The length, in bytes, of the stream to be returned. -1 implies
	 *            "until end of stream".
	 */
	@Override
	public InputStream getAsciiStream(int length, BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		try {
			InputStream stream;
			stream = ((Clob) getClob(connection, exceptions)).getAsciiStream();

			// Need to set the properties
			if (stream != null) {
				if (!(stream instanceof BinaryStreamValue2)) {
					stream = new BinaryStreamValue2(stream, -1, connection,
							exceptions);
				}

				// Overwrite the length if one was given
				if (length != -1) {
					((BinaryStreamValue2) stream).length = length;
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
	 * Returns an ASCII stream over the Clob value for this BaseData.
	 * 
	 * @param length
	 *            The length, in bytes, of the stream to be returned. -1 implies
	 *            "until end of stream".
	 */
	@Override
	public InputStream getAsciiStream(int length, BaseConnection connection, BaseExceptions exceptions,
			boolean retainValueTypes) throws SQLException {
		if (isNull)
			return null;

		try {
			InputStream stream = null;
			Clob clobAsGetClob = getClob(connection, exceptions);
			if (clobAsGetClob instanceof ClobAdapter)
				stream = ((ClobAdapter) clobAsGetClob).openAsciiStream(retainValueTypes);
			else
				stream = clobAsGetClob.getAsciiStream();

			// Need to set the properties
			if (stream != null) {
				if (!(stream instanceof BinaryStreamValue2)) {
					stream = new BinaryStreamValue2(stream, -1, connection,
							exceptions);
				}

				// Overwrite the length if one was given
				if (length != -1) {
					((BinaryStreamValue2) stream).length = length;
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
	 * Returns a Reader to the Clob.
	 * 
	 * @param length
	 *            The length limit; halved before it is applied. -1 implies
	 *            "until end of stream".
	 */
	@Override
	public Reader getCharacterStreamReader(int length, BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		try {
			Reader stream = null;

			Clob clobAsGetClob = getClob(connection, exceptions);

			stream = clobAsGetClob.getCharacterStream();

			if (stream != null && wrapEnabled) {
				if (!(stream instanceof LengthLimitedReader)) {
					stream = new LengthLimitedReader(stream, -1, connection,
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
	 * Returns a Reader to the Clob.
	 * 
	 * @param length
	 *            The length limit; halved before it is applied. -1 implies
	 *            "until end of stream".
	 */
	@Override
	public Reader getCharacterStreamReader(int length, BaseConnection connection, BaseExceptions exceptions,
			boolean retainValueTypes) throws SQLException {
		if (isNull)
			return null;

		try {
			Reader stream = null;

			Clob clobAsGetClob = getClob(connection, exceptions);
			if (clobAsGetClob instanceof ClobAdapter) {
				if(((ClobAdapter)clobAsGetClob).connection == null) 
					((ClobAdapter)clobAsGetClob).connection = connection;

				stream = ((ClobAdapter) clobAsGetClob)
						.openCharacterStream(retainValueTypes);
			} else
				stream =  clobAsGetClob.getCharacterStream();

			if (stream != null && wrapEnabled) {
				if (!(stream instanceof LengthLimitedReader)) {
					stream = new LengthLimitedReader(stream, -1, connection,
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
	 * Called when it is necessary to report a String version of the data (as a
	 * String)
	 * 
	 * @param maxLengthAllowed
	 *            This drivers setMaxFieldSize value.
	 */
	@Override
	public String getString(int maxLengthAllowed, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		try {
			String rtn = null;

			Clob clobStream;
			clobStream = getClob(connection, exceptions);

			int stringLen = (int) clobStream.length();
			if (maxLengthAllowed >= 0) {
				if (stringLen > maxLengthAllowed)
					stringLen = maxLengthAllowed;
			}

			String streamData = clobStream.getSubString(1, stringLen);

			// Did we read more than allowed?
			if (maxLengthAllowed != -1) {
				// Only retrieve maximum 'maxLengthAllowed' characters.
				if (streamData.length() > maxLengthAllowed) {
					streamData = streamData.substring(0, maxLengthAllowed);
				}
			}

			rtn = streamData;

			return rtn;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Returns the stored value as a Clob without wrapping it.
	 * 
	 * @return returns the stored Clob value for this BaseData.
	 */
	@Override
	public Clob getStoredClob() throws SQLException {
		return (Clob) obj; //this can be LOBLocator or clobadapter
	}

	/**
	 * Returns the Clob value for this BaseData.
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

			// Check if we have a LobLocator & wrap it if we do...
			if (obj instanceof LobLocator) {
				obj = new ClobAdapter(((LobLocator) obj), connection,
						exceptions);
			}

			clobStream = (Clob) obj;

			return clobStream;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;

			throw exceptions.getException(6024);
		}
	}

	/**
	 * Close the locator if an error occurs.
	 * 
	 */
	@Override
	protected SQLException closeOnError(BaseExceptions exceptions)
			throws SQLException {
		try {
			if (obj != null)
				((LobLocator) obj).close();
		} catch (Exception lle) {

		}
		return super.closeOnError(exceptions);
	}

	/**
	 * Is this BaseData object typically streamed...
	 * <p>
	 * This reports that {@link ClobColumnData} is streamed.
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
			// Write the whole locator to the stream.
			wire.writeLobLocator((LobLocator) obj);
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
			obj = null;
		else
		{
			// Read in the LOBLocator
			obj = wire.readLobLocator();
		}

		valueInArray = false;
		valueArray = null;
	}

	/**
	 * A LOB locator, a Clob value, or null.
	 */
	protected Object obj;
}
