package macromedia.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import macromedia.sqlserverutil.ByteBuffer2;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.HexUtil;
import macromedia.sqlserverutil.UtilException;

/**
* Common base class for the streaming binary values.
*/
public abstract class BinaryStreamValue extends BaseData
{	
	/**
	* If <code>true</code>, then we should wrap binary streams with a <code>BinaryStreamValue2</code> to
	* limit their length. 
	*/
	protected boolean wrapStreams;

	/**
	* A value indicating the amount of the data that should be cached. 
	*/
	protected final int cacheSize;

	/**
	* The internal representation of the value. 
	*/
	protected ByteBuffer2 byteStore;

	/**
	* This will get set to <code>true</code> if we have shared the underlying store with another object.
	*/
	protected boolean storeShared;

	/**
	* Constructor
	*/
	protected BinaryStreamValue (BaseConnection connection, int type) {
		wrapStreams = true;
		this.connection = connection;
		this.type = type;
		cacheSize = connection.getLongDataCacheSize ();		
	}

	/**
	* Does this value represent data of a binary type?
	*/
	public boolean isBinaryType () {
		return (type == 19);
	}

	/**
	* Get an object corresponding to this data's value.
	*/
	public Object getObject ()
		throws SQLException
	{
		if (isNull)
			return null;
		return byteStore.getInputStream ();
	}

	public Blob getBlob (BaseConnection conn, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			// Mark the byte store as shared.
			storeShared = true;
			BinaryStreamWrapper bsw = new BinaryStreamWrapper (exceptions, byteStore);
			return new BaseBlob (bsw, conn, exceptions);
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw exceptions.getException (6024);
		}
	}

	/**
	* Get an InputStream for the value represented by this data object. 
	*
	* N.B. This method returns a new InputStream that <em>shares</em> the underlying data storage area
	* with the byte store of this object.
	*
	* @param maxFieldSize the maximum number of bytes to return, or -1 for no limit
	* @param conn the connection
	* @param exceptions handling errors
	* @param isCalledFromNative whether the call comes from native code
	* @return An input stream for the data contained by this object.
	*/
	public InputStream getBinaryStream (int maxFieldSize, 
										BaseConnection conn,
										BaseExceptions exceptions, boolean isCalledFromNative )
		throws SQLException
	{
		if (isNull)
			return null;
		InputStream is = byteStore.getInputStream ();
		// If necessary, wrap the InputStream in an auto-length stream.
		if (wrapStreams) {
			is = new BinaryStreamValue2 (is, -1, conn, exceptions);
			// Now, if we're supposed to limit to the maxFieldSize, set the limit attribute 
			if (maxFieldSize != -1)
				((BinaryStreamValue2)is).limit = maxFieldSize;
		}
		return is;
	}

	/**
	* Get the value of this object encoded as an array of bytes.
	*/
	public byte[] getBytes (int maxFieldSize, ByteCodec bc, BaseExceptions be)
		throws SQLException
	{
		if (isNull)
			return null;
		// Get the number of bytes that we're going to limit this to.
		long size = byteStore.getSize ();
		if (maxFieldSize != -1 && size > maxFieldSize)
			size = maxFieldSize;
		// If the size we're going to return is too big for our maximum: throw
		if (size > Integer.MAX_VALUE)
			throw be.getException (6024);
		// Allocate a buffer for the binary and return.
		byte [] bva = new byte [(int)size];
		try {
			byteStore.readBytes (0, bva, 0, (int)size);
		}
		catch (UtilException ue) {throw be.toSQLException (ue);}
		return bva;
	}

	/**
	* Get the value of this object encoded as a string.
	*/
	public String getString (int maxFieldSize, BaseExceptions be)
		throws SQLException
	{
		if (isNull)
			return null;
		try {
			// Get the binary data.
			byte [] bva = getBytes(maxFieldSize, be);
			// Convert it over.
			return HexUtil.bytesToHex(bva, bva.length);
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw be.getException (6024);
		}
	}

	/**
	* Is this value object streamed or non-streamed?
	*/
	public boolean isStreamed ()
	{
		return true;
	}

	/**
	* Enable or disable stream wrapping.
	*/
	public void setWrapEnabled (boolean newEnabled) {
		wrapStreams = newEnabled;
	}

	/**
	* Write the implementation-specific data object to the given data writer object.
	*/
	public void write (DataWriter dw) throws SQLException {
		// Write the null flag.
		dw.writeBoolean (isNull);
		if (!isNull) {
			// Write the stream.
			dw.writeBinaryStream (byteStore.getInputStream (), false);
		}
	}

	/**
	* Read the implementation-specific data object from the given data reader object.
	*/
	public void read (DataReader dr) throws SQLException {
		// Null indicator.
		isNull = dr.readBoolean ();
		if (!isNull) {
			// Get the InputStream
			InputStream is = dr.readBinaryStream ();
			// A shared store that isn't retained is dropped instead of reused.
			if (storeShared && byteStore != null) {
				if (!byteStore.reusable)
					byteStore = null;
			}
			storeShared = false;
			if (byteStore == null) {
				// Now need to figure out how much cache you're allowed. 
				int cache = cacheSize == -1 ? 2048 : cacheSize;
				byteStore = new ByteBuffer2 (cache);
			}
			else {
				try {
					byteStore.reset (2);
				}
				catch (UtilException ue) {throw connection.getExceptions ().toSQLException (ue);}
			}
			try {
				byteStore.writeFrom (0, is);
			}
			catch (Exception e) {
				throw connection.getExceptions ().toSQLException (e);
			}
		}
		valueInArray = false;
		valueArray = null;
	}

	/**
	*	Set the null indicator on this object.
	*/
	public void setNull (int jdbcType) throws SQLException {
		isNull = true;
		valueInArray = false;
		valueArray = null;
	}

	public void setNull () {
		isNull = true;
		valueInArray = false;
		valueArray = null;
	}

	/**
	* Release any internal resources held on behalf of this data object.
	*/
	public void releaseResources ()
		throws SQLException
	{
		// Only a non-retained store that hasn't been shared is switched back.
		if (byteStore != null && !byteStore.reusable && !storeShared) {
			try {
				byteStore.reset (1);
			}
			catch (UtilException ue) {throw connection.getExceptions ().toSQLException (ue);}
		}
	}

	public void close () throws IOException {
	}
}
