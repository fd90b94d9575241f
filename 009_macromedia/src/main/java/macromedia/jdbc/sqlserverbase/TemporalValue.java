package macromedia.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import macromedia.sqlserverutil.ByteCodec;

/**
* Provide a standard mechanism for dealing with getTimestamp, getTime and getDate
* regardless of the underlying data type.
*/
public abstract class TemporalValue extends NativeDataValue 
{
	/**
	* Captures the current revision of this class.
	*/
	private static String footprint = "$Revision: #1 $";

	/**
	* The scale that we're storing here. 
	*/
	protected final int scale;

	/**
	* This flag indicates if the base value of this object should be
	* returned as a TimestampValue or as a Time. 
	*/
	protected final boolean asTimestamp;

	/**
	* Constructor: super stuff. 
	*/
	public TemporalValue (BaseConnection connection, int typeCode, int scale, int bytes, boolean asTimestamp) {
		super (connection, typeCode, bytes);
		this.scale = scale;
		this.asTimestamp = asTimestamp;
	}


	////////////////////////////////////////////////////////////////////
	//
	// Temporal types: if 'asTimestamp' is true, 'getObject' returns a
	// TimestampValue and getString formats it with the connection's
	// timestamp format. Otherwise 'getObject' returns a Time and getString
	// returns the display string of the timestamp.
	//
	///////////////////////////////////////////////////////////////////

	/**
	* Get an object corresponding to this data's value.
	*
	* @return The "value" object of this data object.
	*/
	public Object getObject ()
		throws SQLException
	{
		if (isNull)
			return null;
		Object retVal;
		// If we're non-timestamp -> return Time. Else return TimestampValue.
		if (asTimestamp)
			retVal = convertNativeToBaseTimestamp (null);
		else
			retVal = convertNativeToTime (null);
		return retVal;
	}

	/**
	* Get an un-converted string value of this object.
	*/
	public String getStringNoConvert () throws SQLException {
		TimestampValue ts = convertNativeToBaseTimestamp (null);
		if (asTimestamp)
			return ts.format (connection.timestampFormat, -1);
		else
			return ts.toDisplayString ();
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
			TimestampValue ts = convertNativeToBaseTimestamp (null);
			String s;
			if (asTimestamp)
				s = ts.format (connection.timestampFormat, -1);				
			else
				s = ts.toDisplayString ();				
			// If we have a max field size, and the value is longer than that: trunc
			// and return.
			if (maxFieldSize != -1 && s.length() > maxFieldSize)
				// Change 'result' to only be as long as maxFieldSize.
				s = s.substring (0,maxFieldSize);
			return s;
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw be.getException (6024);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Time methods: no calendar
	//
	////////////////////////////////////////////////////////////////////////////

	/**
	* Get un-adjusted Time value for native value.
	*/
	public java.sql.Time getTimeNoConvert () throws SQLException {
		return convertNativeToTime (null);
	}

	/**
	* Get value as a Time.
	*/
	public java.sql.Time getTime (int maxFieldSize, BaseExceptions be)
		throws SQLException
	{
		if (isNull)
			return null;
		try {
			// Convert native value into time.
			return convertNativeToTime (null);
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw be.getException (6024);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Time methods: calendar
	//
	////////////////////////////////////////////////////////////////////////////

	/**
	* Get Time value based on calendar.
	*/
	public java.sql.Time getTime (int maxFieldSize, Calendar cal, BaseExceptions be)
		throws SQLException
	{
		if (isNull)
			return null;
		try {
			// Convert native value into time.
			return convertNativeToTime (cal);
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw be.getException (6024);
		}	
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// TimestampValue methods: no calendar
	//
	////////////////////////////////////////////////////////////////////////////

	/**
	* Get value as a TimestampValue.
	*/
	public TimestampValue getTimestamp (int maxFieldSize, BaseExceptions be)
		throws SQLException
	{
		if (isNull)
			return null;
		try {
			// Convert.
			return convertNativeToBaseTimestamp (null);
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw be.getException (6024);
		}
	}


	/**
	* Get TimestampValue based on calendar.
	*/
	public TimestampValue getTimestamp (int maxFieldSize, Calendar cal, BaseExceptions be)
		throws SQLException
	{
		if (isNull)
			return null;
		try {
			// Convert the thing.
			return convertNativeToBaseTimestamp (cal);

		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw be.getException (6024);
		}			
	}

	/**
	 * Get un-adjusted bytes from internal representation.
	 */
	public byte[] getBytesNoConvert() throws SQLException {
		byte[] tmp = new byte [dataLength];
		System.arraycopy (data, 0, tmp, 0, dataLength);
		return tmp;
	}

	/**
	* Get the value of this object encoded as an array of bytes.
	*/
	public byte [] getBytes (int maxFieldSize, ByteCodec bc, BaseExceptions be)
		throws SQLException
	{
		if (isNull)
			return null;
		try {
			// What's the actual length. 
			int len = dataLength;
			if (maxFieldSize != -1 && len > maxFieldSize)
				len = maxFieldSize;
			byte [] tmp = new byte [len];
			System.arraycopy (data, 0, tmp, 0, tmp.length);
			return tmp;
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw be.getException (6024);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// The derivative class puts the _semantic_ portion. 
	//
	////////////////////////////////////////////////////////////////////////////

	/**
	* Convert native value into java.sql.Time. 
	*/
	protected abstract Time convertNativeToTime (Calendar cal);

	/**
	* Convert this value into a base timestamp.
	*/
	protected abstract TimestampValue convertNativeToBaseTimestamp (Calendar cal);
}
