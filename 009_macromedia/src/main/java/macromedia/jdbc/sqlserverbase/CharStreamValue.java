package macromedia.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.ReaderInputStream;

/**
* Common base class for all the streaming character objects.
*/
public abstract class CharStreamValue extends BaseData
{	
	/**
	* If <code>true</code>, then we should wrap character streams with a <code>LengthLimitedReader</code> to
	* limit their length. 
	*/
	protected boolean wrapReaders;

	/**
	* A value indicating the amount of the data that should be cached. 
	*/
	protected final int cacheSize;

	/**
	* The internal representation of the value. 
	*/
	protected CharStorage charStore;

	/**
	* Has the backing store for this value been opened?
	*/
	protected boolean storeOpen;


	/**
	* A 0 length buffer used to clear out char buffer.
	*/
	private final char [] emptyChars = new char [0];

	/**
	* Buffer to avoid re-allocation in getString method.
	*/
	private char [] buffer;

	/**
	* Maximum buffer size -> beyond this value, revert to 0 length.
	*/
	private final int maxBufferSize = 1024 * 64;

	/**
	* Constructor
	*/
	protected CharStreamValue (BaseConnection connection, int type) {
		wrapReaders = true;
		// Allocate the empty buffer.
		buffer = emptyChars;
		this.connection = connection;
		this.type = type;
		cacheSize = connection.getLongDataCacheSize ();		
	}

	/**
	* Does this value represent data of a character type?
	*/
	public boolean isCharacterType () {
		return true;
	}

	/**
	* Indicate that this object value is set to null.
	*/
	public void setNull (int jdbcType) throws SQLException {
		isNull = true;
		valueInArray = false;
		valueArray = null;
	}

	/**
	* Helper method used to indicate that this column is null.
	*/
	public void setNull ()  {
		isNull = true;
		valueInArray = false;
		valueArray = null;
	}

	/**
	* Set the value stored in this data object equal to the value stored in another data object.
	*/
	public void populate (BaseData d) throws SQLException
	{
		super.populate(d);
		
		// Is this null?
		if (!isNull) {
			// Do we have a char store?
			if (charStore == null)
				charStore = new CharStorage (Integer.MAX_VALUE, connection.getExceptions());
			else
				charStore.truncate (0);
			charStore.writeFrom (0, d.getCharacterStreamReader
								 (-1, connection, connection.getExceptions()));
		}
		return;
	}

	/**
	* Get a Reader for the value represented by this data object. 
	*/
	public Reader getCharacterStreamReader (int maxFieldSize, BaseConnection io,
											BaseExceptions exceptions, boolean isCalledFromNative )
		throws SQLException
	{
		if (isNull)
			return null;
		try {
			Reader r = charStore.getReader ();
			// If necessary, wrap the Reader in an length limiting reader.
			if (wrapReaders) {
				// If 'r' is already a LengthLimitingReader. Don't double-wrap it.
				if (!(r instanceof LengthLimitedReader)) {
					r = new LengthLimitedReader (
							r,
							-1,
							io, exceptions);
				}
				// For these guys. MaxFieldSize is given in bytes but underlying stream
				// is, of course, in characters.
				if (maxFieldSize != -1)
					((LengthLimitedReader)r).limit = (maxFieldSize / 2);
			}
			return r;
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw exceptions.getException (6024);
		}
	}

	/**
	* Get the data contained by this object as an InputStream using the default
	* stream encoding. 
	*/
	public InputStream getBinaryStream2 (int maxFieldSize, BaseConnection io,
										 BaseExceptions be, boolean isCalledFromNative)
		throws SQLException
	{
		if (isNull)
			return null;
		// Get the Reader.
		InputStream s = new ReaderInputStream (charStore.getReader ());
		// did it work
		if (s != null) {
			// If a non-BinaryStreamValue2, wrap with that.
			if (!(s instanceof BinaryStreamValue2)) {
				s = new BinaryStreamValue2 (s, -1, io, be);
			}
			// If maxFieldSize is valid, set it as the limit.
			if (maxFieldSize != -1)
				((BinaryStreamValue2)s).limit = maxFieldSize;
		}
		return s;
	}

	/**
	* Get the value of this object as a string.
	*/
	public String getString (int maxFieldSize, BaseExceptions exceptions)
		throws SQLException
	{
		// If we have the null indicator on, then return null.
		if (isNull)
			return null;
		try {
			// Get the length in chars.
			long length = charStore.getLength ();
			// If the maxFieldSize is not -1: what is it: if it's less than the length in
			// chars then re-set the limit to that value. 
			if (maxFieldSize != -1 && length > maxFieldSize)
				length = maxFieldSize;
			// Make sure we're not too big for a string.
			if (length >= Integer.MAX_VALUE)
				throw exceptions.getException (6024);
			if (buffer.length < (int)length)
				buffer = new char [(int)length];
			if (length != 0)
				charStore.readInto (buffer, 0, 1, buffer.length);
			// This thing is as long as we told you it is..
			String s = new String (buffer, 0, (int)length);
			// If we blew up the buffer -> throw it away.
			if (buffer.length > maxBufferSize)
				buffer = emptyChars;
			return s;
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw exceptions.getException (6024);
		}
	}

	/**
	* Get an object corresponding to this data's value.
	*/
	public Object getObject ()
		throws SQLException
	{
		if (isNull)
			return null;
		// Open the store before handing it out.
		charStore.open ();
		return charStore;
	}

	/**
	* Get a Clob for this value.
	*/
	public Clob getClob (BaseConnection conn, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			charStore.open ();
			return new ClobAdapter (charStore, conn, exceptions);
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw exceptions.getException (6024);
		}
	}

	/**
	* Write the implementation-specific data object to the given data writer object.
	*/
	public void write (DataWriter dw) throws SQLException {
		// Write the null flag.
		dw.writeBoolean (isNull);
		if (!isNull) {
			// Write the stream.
			dw.writeReader (charStore.getReader ());
		}
	}

	/**
	* Read the implementation-specific data object from the given data reader object.
	*/
	public void read (DataReader dr) throws SQLException {
		// If there is an existing open charstore. Close it and possibly get rid of it.
		discardCharStore ();
		// Null indicator.
		isNull = dr.readBoolean ();
		if (!isNull) {
			// Get the stream
			Reader is = dr.readReader ();
			// Now we have a stream.
			if (charStore == null) {
				// Now need to figure out how much cache you're allowed. 
				int cache = cacheSize == -1 ? 2048 : cacheSize;
				charStore = new CharStorage (cache,connection.getExceptions());
			}
			else {
				charStore.open ();
			}
			storeOpen = true;
			// Populate the store.
			charStore.writeFrom (0, is);
		}
		valueInArray = false;
		valueArray = null;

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
		wrapReaders = newEnabled;
	}

	/**
	* Get value as a byte.
	*/
	public byte getByte (BaseExceptions be) throws SQLException {
		if (isNull)
			return 0;
		try {
			return Byte.parseByte (getString (-1, be).trim ());
		}
		catch (Exception ne) {
			if (ne instanceof SQLException)
				throw (SQLException)ne;
			throw be.getException (6024);
		}
	}

	/**
	* Get value as BigDecimal.
	*/
	public BigDecimal getBigDecimal (BaseExceptions be) throws SQLException {
		if (isNull)
			return null;
		try {
			String s = getString(-1, be);
			BigDecimal bd =  new BigDecimal (s.trim ());
			return bd;
		}
		catch (Exception ne) {
			if (ne instanceof SQLException)
				throw (SQLException)ne;
			throw be.getException (6024);
		}
	}

	/**
	* Get value as boolean.
	*/
	public boolean getBoolean (BaseExceptions be) throws SQLException {
		if (isNull)
			return false;
		try {
			String s = getString (-1, be).trim ();
			if (	 s.equalsIgnoreCase ("true") ||
					 s.equalsIgnoreCase ("1"))
				return true;
			else if (s.equalsIgnoreCase ("false") ||
					 s.equalsIgnoreCase ("0"))
				return false;
			else
				throw be.getException (6024);
		}
		catch (Exception ne) {
			if (ne instanceof SQLException)
				throw (SQLException)ne;
			throw be.getException (6024);
		}
	}

	/**
	* Get value as an array of bytes.
	*/
	public byte [] getBytes (int maxFieldSize, ByteCodec bc, BaseExceptions be)
		throws SQLException
	{
		if (isNull)
			return null;
		try {
			// Get the value as a String.
			String s = getString (-1, be);
			// Convert it to bytes.
			byte [] bva = stringToBytes(s, bc, be);
			if (maxFieldSize != -1 && bva.length > maxFieldSize) {
				byte [] napla = new byte [maxFieldSize];
				System.arraycopy (bva, 0, napla, 0, maxFieldSize);
				bva = napla;
			}
			return bva;
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw be.getException (6024);
		}
	}

	/**
	* Get value as a Date.
	*/
	public Date getDate (int maxFieldSize, BaseExceptions be)
		throws SQLException
	{
		if (isNull)
			return null;
		try {
			// Get the string.
			String s = getString (-1, be).trim ();
			// Convert that to a date.
			Date d = Date.valueOf (s);
			// Go home, you're done.
			return d;
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw be.getException (6024);
		}
	}

	/**
	* Get value as a Time.
	*/
	public Time getTime (int maxFieldSize, BaseExceptions be) throws SQLException
	{
		if (isNull)
			return null;
		try {
			// Get the string.
			String s = getString (-1, be).trim ();
			// Convert that to a Time.
			Time d = Time.valueOf (s);
			// Go home, you're done.
			return d;
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw be.getException (6024);
		}
	}

	/**
	* Get value as a TimestampValue.
	*/
	public TimestampValue getTimestamp (int maxFieldSize, BaseExceptions be) throws SQLException
	{
		if (isNull)
			return null;
		try {
			// Get the string.
			String s = getString (-1, be).trim ();
			// Convert that to a TimestampValue.
			return TimestampValue.parse (s);
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw be.getException (6024);
		}
	}

	/**
	* Get value as short.
	*/
	public short getShort (BaseExceptions be) throws SQLException {
		if (isNull)
			return 0;
		try {
			return Short.parseShort (getString (-1, be).trim ());
		}
		catch (Exception ne) {
			if (ne instanceof SQLException)
				throw (SQLException)ne;
			throw be.getException (6024);
		}
	}

	/**
	* Get value as int.
	*/
	public int getInteger (BaseExceptions be) throws SQLException {
		if (isNull)
			return 0;
		try {
			return Integer.parseInt (getString (-1, be).trim ());
		}
		catch (Exception ne) {
			if (ne instanceof SQLException)
				throw (SQLException)ne;
			throw be.getException (6024);
		}
	}

	/**
	* Get value as long.
	*/
	public long getLong (BaseExceptions be) throws SQLException {
		if (isNull)
			return 0L;
		try {
			return Long.parseLong (getString (-1, be).trim ());
		}
		catch (Exception ne) {
			if (ne instanceof SQLException)
				throw (SQLException)ne;
			throw be.getException (6024);
		}
	}

	/**
	* Get value as float.
	*/
	public float getFloat (BaseExceptions be) throws SQLException {
		if (isNull)
			return 0;
		try {
			return Float.valueOf (getString (-1, be).trim ()).floatValue();
		}
		catch (Exception ne) {
			if (ne instanceof SQLException)
				throw (SQLException)ne;
			throw be.getException (6024);
		}
	}

	/**
	* Get value as double.
	*/
	public double getDouble (BaseExceptions be) throws SQLException {
		if (isNull)
			return 0;
		try {
			return Double.valueOf (getString (-1, be).trim ()).doubleValue();
		}
		catch (Exception de) {
			if (de instanceof SQLException)
				throw (SQLException)de;
			throw be.getException (6024);
		}
	}

	/**
	* Release any internal resources held on behalf of this data object.
	*/
	public void releaseResources ()
		throws SQLException
	{
		// If we have an open backing store: close it.
    	if (storeOpen) {
			charStore.close ();
			storeOpen = false;
    	}
	}

	public void close () throws IOException {
	}

	//
	// helpers
	//

	/**
	* Disposing of the char store.
	*/
	protected void discardCharStore () throws SQLException {
		if (charStore != null) {
			int retainCount = charStore.referenceCount ();
			if (storeOpen) {
				// Close it.
				charStore.close ();
				storeOpen = false;
				// If there are any OTHER holders than this -> we want to discard our
				// reference.
				if (retainCount > 1)
					charStore = null;
			}
			// If we don't have an open store, but there is a holder, then drop our reference.
			else if (retainCount > 0)
				charStore = null;
		}
	}
}
