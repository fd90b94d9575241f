package macromedia.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
* Base class for a SMALLINT SQL datatype.
*
*/
public abstract class SmallIntValue extends BaseData
{
	/**
	* Captures the current revision of this class.
	*/
	private static String footprint = "$Revision: #1 $";

	/**
	* The value of this data object
	*/
	protected short shortValue;

	public SmallIntValue (BaseConnection connection, int type) {
		this.type = type;
		this.connection = connection;
	}

	/**
	* Set the value stored in this data object equal to the value stored in another data object.
	*/
	public void populate (BaseData d) throws SQLException
	{
		super.populate(d);
		if (!isNull) {
			// If the other value is a SmallIntValue, then avoid
			// some work.
			if (d instanceof SmallIntValue)
				shortValue = ((SmallIntValue)d).shortValue;
			else
				shortValue = d.getShort (connection.exceptions);
		}
	}

	/**
	* Create a BaseData derivative that is a *copy* of this value. This really only works
	* for non-streaming derivatives.
	*/
	public BaseData createValueCopy () throws SQLException {
		DecimalData dd = new DecimalData (connection);
		if (isNull)
			dd.setNull();
		else
			dd.setShort (shortValue);
		return dd;
	}

	/**
	* Set this object value from cached values.
	*/
	protected void loadValueFromArray () throws SQLException {
		Short s = (Short) valueArray [0]; 
		if (s == null)
			isNull = true;
		else {
			isNull = false;
			shortValue = s.shortValue ();
		}
	}

	/**
	* Set the value of this object from a <code>short</code>.
	*/
	public void setShort (short value) throws SQLException {
		shortValue = value;
		isNull = false;
		// When setting directly, invalidate the cache.
		valueInArray = false;
		valueArray = null;
	}

	/**
	* Set the value of this object from a given object.
	*
	* @param jdbcType The JDBC type of the value.
	* @param o The object to use as the value for this object, a <code>Short</code> or null.
	*/
	public void setData (int jdbcType, Object o) throws SQLException {
		// Is this value specified?
		if (o == null)
			isNull = true;
		else {
			shortValue = ((Short)o).shortValue ();
			isNull = false;
		}
		// We set the stuff directly -> kill cache.
		valueInArray = false;
		valueArray = null;
	}

	/**
	*	Set the null indicator on this object.
	*/
	public void setNull (int jdbcType) throws SQLException {
		// We don't support this
		if (!supportsType (jdbcType))
			throw new SQLException ("It is a development-time error to specify this "
									+ "type to 'setNull' on this BaseData object.", "HY000");
		isNull = true;
		// Kill cache.
		valueInArray = false;
		valueArray = null;
	}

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
		return new Short (shortValue);
	}

	/**
	* Get value as BigDecimal.
	*/
	public BigDecimal getBigDecimal (BaseExceptions be) throws SQLException {
		// Handle case of null value!!!
		if (isNull)
			return null;
		try {
			return new BigDecimal ((double) shortValue);
		}
		catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException)e;
			throw be.getException (6024);
		}
	}

	/**
	* Get value as boolean.
	*/
	public boolean getBoolean (BaseExceptions be) throws SQLException {
		if (isNull)
			return false;
		return shortValue == 0 ? false : true;
	}

	/**
	* Get value as a byte.
	*/
	public byte getByte (BaseExceptions be) throws SQLException {
		if (isNull)
			return 0;
		if (shortValue > Byte.MAX_VALUE ||
			shortValue < Byte.MIN_VALUE)
			throw be.getException (6104);
		return (byte)shortValue;
	}

	/**
	* Get value as a short.
	*/
	public short getShort (BaseExceptions be) throws SQLException {
		if (isNull)
			return 0;
		return shortValue;
	}

	/**
	* Return the stored value as a short without checking the null indicator.
	*
	* @return A short corresponding to this data object's value.
	*/
	public short getShortValue () throws SQLException
	{
		return shortValue;
	}

	/**
	* Return the stored value as an int without checking the null indicator.
	*
	* @return An integer corresponding to this data object's value.
	*/
	public int getIntValue () throws SQLException
	{
		return shortValue;
	}

	/**
	* Get value as an int.
	*/
	public int getInteger (BaseExceptions be) throws SQLException {
		if (isNull)
			return 0;
		return shortValue;
	}

	/**
	* Get value as a long.
	*/
	public long getLong (BaseExceptions be) throws SQLException {
		if (isNull)
			return 0;
		return shortValue;
	}

	/**
	* Get value as float.
	*/
	public float getFloat (BaseExceptions be) throws SQLException {
		if (isNull)
			return 0;
		return shortValue;
	}

	/**
	* Get value as double.
	*/
	public double getDouble (BaseExceptions be) throws SQLException {
		if (isNull)
			return 0;
		return shortValue;
	}

	/**
	* Get the value of this object encoded as a string.
	*/
	public String getString (int maxFieldSize, BaseExceptions be)
		throws SQLException
	{
		if (isNull)
			return null;

		// If the value is between 0 and 7000, get it from
		// the string cache.
		if (shortValue >= 0 && shortValue <= 7000) 
			return IntStringCache.NON_NEGATIVE_STRINGS [shortValue];
		else if (shortValue < 0 && shortValue >= -1000) 
			return IntStringCache.NEGATIVE_STRINGS [-shortValue];
		else {
			try {
				String s = String.valueOf (shortValue);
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
	}

	/**
	* Write the implementation-specific data object to the given data writer object.
	*
	* @param dw Writer for communicating the implementation-specific value.
	*/
	public void write (DataWriter dw) throws SQLException {
		// Write the null flag.
		dw.writeBoolean (isNull);
		// Write the short value.
		if (!isNull)
			dw.writeShort (shortValue);
	}

	/**
	* Read the implementation-specific data object from the given data reader object.
	*
	* @param dr Reader for communicating the implementation-specific value.
	*/
	public void read (DataReader dr) throws SQLException {
		// Null indicator.
		isNull = dr.readBoolean ();
		if (!isNull) {
			// Read the short value.
			shortValue = dr.readShort ();
		}
		valueInArray = false;
		valueArray = null;
	}
}
