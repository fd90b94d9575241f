/*
 * Holds one column or parameter value as a BaseData holder plus metadata: SQL type, scale, name,
 * label, calendar and transliterator settings. Every typed setter follows one pattern. It keeps
 * the current holder if that holder supportsType the needed type code, and otherwise asks
 * connection.implConnection for a new one. It then stores the value and sets hasData. Most getters
 * delegate straight to the holder with no null check. getObject, getType, getStructData and
 * getRefData check for a missing holder first. hasData and data are tracked separately, so isNull,
 * reset and copyFrom must be read together.
 */
package macromedia.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

public class ColumnValue implements ColumnMetadata
{
    private static String footprint = "$Revision: #1 $";
    
    /**
     * Distinct single-bit values 1, 2 and 4, so they can be combined with bitwise OR and tested
     * one by one.
     */
    public static final int FLAG_ONE = 0x01;
    public static final int FLAG_TWO = 0x02;
    public static final int FLAG_FOUR = 0x04;
    /**
     * Equals Integer.MAX_VALUE; sqlType keeps it unless a constructor taking sqlType, or copyFrom,
     * replaces it.
     */
    public static final int DEFAULT_SQL_TYPE = 0x7FFFFFFF;
	public int sqlType = DEFAULT_SQL_TYPE;
	/**
	 * -1 until a constructor or copyFrom assigns a scale; getScale returns it as stored.
	 */
	public int scale = -1;
	public int maxLength;
	public String name;
	/**
	 * Consulted by getTransliterator only when transliterator is null.
	 */
	public String transliteratorName;
	public macromedia.sqlserverutil.ByteCodec transliterator;
	public Calendar calendar;
	public String label = null;

	private BaseConnection connection;
	/**
	 * Current value holder; stays null until a setter or typed constructor creates one, and
	 * becomes null again when copyFrom copies a null value or a null is stored for a type the
	 * holder does not support.
	 */
	private BaseData data;
	/**
	 * Set by every setter, typed constructor and setDataInstance. reset clears it without dropping
	 * data, so isNull reports true while the old holder stays available for reuse.
	 */
	private boolean hasData;

	/**
	 * These three constructors create no holder and leave hasData false, so isNull is true until a
	 * setter runs.
	 */
	public ColumnValue(BaseConnection connection)
	{
		this.connection = connection;
		this.hasData = false;
	}

    public ColumnValue(int sqlType, BaseConnection connection)
	  {
	    this.connection = connection;
	    this.sqlType = sqlType;
	    this.hasData = false;
	  }

    public ColumnValue(int sqlType, int scale, BaseConnection connection)
	  {
	    this.connection = connection;
	    this.sqlType = sqlType;
	    this.scale = scale;
	    this.hasData = false;
	  }
    
	/**
	 * Builds a holder of the source's type before calling copyFrom, so populate has a target.
	 * connection is assigned first because copyFrom creates holders through this.connection.
	 */
	public ColumnValue(ColumnValue copyFrom, BaseConnection connection) throws SQLException
  {
    this.connection = connection;
    this.data = connection.implConnection.createDataInstance(copyFrom.getType(), this);
    copyFrom(copyFrom, connection);
  }

	/**
	 * getTime and getDate pass this column's sqlType to the holder; with no holder they throw
	 * NullPointerException.
	 */
	public Time getTime (BaseExceptions exceptions)
		throws SQLException
			{ return data.getTime(sqlType,exceptions); }


	public Date getDate(BaseExceptions exceptions)
		throws SQLException
			{ return data.getDate(sqlType,exceptions); }

	
	public TimestampValue getTimestamp(BaseExceptions exceptions)
		throws SQLException
			{ return data.getTimestamp(sqlType,exceptions); }

	public Timestamp getTimestampValue(BaseExceptions exceptions)
		throws SQLException
			{ return data.getTimestampValue(exceptions); }

	/**
	 * Unlike getTimestampInCalendar, passes no sqlType and returns a java.sql.Timestamp rather
	 * than a TimestampValue.
	 */
	public Timestamp getTimestampInZone(Calendar c,BaseExceptions exceptions)
		throws SQLException
			{ return data.getTimestamp(c,exceptions); }

	/**
	 * Builds the holder with the value in one step through createData, so hasData is true at once.
	 * dataType picks the holder kind, while sqlType is only stored.
	 */
	public ColumnValue(int sqlType, int dataType, Object o,
	    BaseConnection connection) throws SQLException
	{
		this.connection = connection;
		this.sqlType = sqlType;

		data = connection.implConnection.createData(dataType, this, o);
		this.hasData = true;
	}

    /**
     * Same as the constructor above, but records scale before createData, which receives this
     * object.
     */
    public ColumnValue(int sqlType, int dataType, Object o, int scale,
                       BaseConnection connection) throws SQLException
	{
		this.connection = connection;
		this.sqlType = sqlType;
		this.scale = scale;

		data = connection.implConnection.createData(dataType, this, o);
		this.hasData = true;
	}

  /**
   * Stores the calendar before createData, which receives this object.
   */
  public ColumnValue(int sqlType, int dataType, Object o, Calendar cal,
                     BaseConnection connection) throws SQLException
  {
    this.connection = connection;
    this.sqlType = sqlType;
    this.calendar = cal;
    data = connection.implConnection.createData(dataType, this, o);
    this.hasData = true;
  }

    /**
     * Example: if the source holds a value and this holder does not supportsType the source's
     * type, a new holder of that type replaces it and populate copies the source holder's
     * contents. If the source isNull, data becomes null. New holders come from this.connection;
     * the connection parameter is not used. maxLength, transliterator and transliteratorName are
     * left unchanged.
     */
    public void copyFrom(ColumnValue copyFrom, BaseConnection connection)
			throws SQLException
	{
	  if (copyFrom.isNull()) {
	    data = null;
	  } else {
	    if (data == null || !data.supportsType(copyFrom.getType())) {
	      data = this.connection.implConnection.createDataInstance(copyFrom.getType(), this);
	    }
	    data.populate(copyFrom.data);
	  }

		this.sqlType = copyFrom.sqlType;
		this.scale = copyFrom.scale;
		this.calendar = copyFrom.calendar;
		this.name = copyFrom.name;
		this.hasData = copyFrom.hasData;
		this.label = copyFrom.label;
	}

	@Override
	public macromedia.sqlserverutil.ByteCodec getTransliterator(Properties props)
	{
		macromedia.sqlserverutil.ByteCodec sBC = null; 

		if (transliterator != null)
		// an explicitly set transliterator takes precedence
			sBC = transliterator;
		else if (transliteratorName != null)
		{
			// The codec is looked up again with the given props on each call; the result is not
			// stored in transliterator.
			try { sBC = macromedia.sqlserverutil.ByteCodec.getCodec(transliteratorName, props); }
			catch (macromedia.sqlserverutil.UtilException uEx)
			{
				// no transliterator available; null is returned
			}
		}

		return sBC;
	}
	
	/** Access to the connection */
	public BaseConnection getConnection()
			{ return connection; }

	/** Access to the Object base type */
	public int getType()
			{ return data == null ? 0 : data.getType(); }

	/**
	 * True whenever hasData is false, even if a holder with a value remains, as after reset;
	 * otherwise the holder decides.
	 */
	public boolean isNull()
	{
		if (hasData && data != null)
			return data.isNull();
		else
			return true;
	}
	
	public boolean isDataSet() {
	    return hasData;
	}
	
	/**
	 * Keeps data so that the next setter can reuse the holder if it supportsType the new type.
	 */
	public void reset() {
		hasData = false;
	}

	/**
	 * Ends with isNull true either way. A compatible holder is marked null, an incompatible one is
	 * dropped, and hasData is set so the value counts as explicitly set.
	 */
	public void setNullOfType(int dataType) throws SQLException
	{
		if (data != null) {
			if (data.supportsType(dataType)) {
				data.setNull();
			} else {
				this.data = null;
			}
		}
		this.hasData = true;
	}

	public BaseData getDataInstance()
               { return this.data; }

	/**
	 * A null with no holder leaves data null, so isNull stays true. A non-null value with no
	 * holder gets a holder chosen from the object by createDataFromObject. An existing holder
	 * receives the value through setData with no supportsType check, so it must accept the
	 * object's type.
	 */
	public void setData(Object value) throws SQLException
	{
		if (value == null)
		{
			if (this.data != null)
				this.data.setNull();
		}
		else if (this.data == null)
		{
			this.data = connection.implConnection.createDataFromObject(value, this);
		}
		else
		{
			this.data.setData(value);
		}

		this.hasData = true;
	}

	/**
	 * Unlike setData, the type is checked: a holder that does not supportsType(dataType) is
	 * replaced for a value or dropped for a null. Example: a null with a mismatched holder leaves
	 * data null and isNull true.
	 */
	public void setTypedData(int dataType, Object value) throws SQLException
	{
		if (value == null)
		{
			if (this.data != null) {
				if (this.data.supportsType(dataType))
					this.data.setNull();
				else
					this.data = null;
			}
		}
		else if ( (this.data == null) || (!this.data.supportsType(dataType)) )
		{
			this.data = connection.implConnection.createData(dataType, this, value);
		}
		else
		{
			this.data.setData(dataType, value);
		}

		this.hasData = true;
	}

	/**
	 * Replaces the holder with no type check; passing null leaves isNull true even though hasData
	 * becomes true.
	 */
	public void setDataInstance(BaseData data) throws SQLException
	{
		this.data = data;
		this.hasData = true;
	}

	/**
	 * Needs a holder; passes the type code and statement context through to it.
	 */
	public ArrayValue getValueAccessor(int dataType, StatementContext stmt)
			throws SQLException
	{
		return data.getValueAccessor(dataType, stmt);
	}

    /**
     * Creates an empty holder of dataType only if needed; the holder then fills itself from the
     * array.
     */
    public void setArrayData(Object o[], int dataType) throws SQLException
	{
		if (data == null || !data.supportsType(dataType)) {
			data = connection.implConnection.createDataInstance(dataType, this);
		}

		data.setArrayData(o, dataType);
		this.hasData = true;
	}

	/**
	 * Returns null with no holder and casts only when the holder reports type 22. Any other type
	 * throws the exception built for code 6008.
	 */
	public ArrayBaseData getStructData(BaseExceptions exceptions)
			throws SQLException
	{
		if (data == null)
			return null;

		if (22 == data.getType())
			return (ArrayBaseData) data;

		throw exceptions.getException(6008);
	}

    /**
     * Same checks as getStructData, but for type 23 and a CompositeData cast.
     */
    public CompositeData getRefData(BaseExceptions exceptions)
  			throws SQLException
  	{
  		if (data == null)
  			return null;
  
  		if (23 == data.getType())
  			return (CompositeData) data;
  
  		throw exceptions.getException(6008);
  	}

	public InputStream getAsciiStream(int increment,BaseConnection conn,
                                     BaseExceptions exceptions)
		throws SQLException
	{ return data.getAsciiStream(increment,conn,exceptions); }

	/**
	 * The Raw and NoConvert getters call holder accessors that take no exceptions object, unlike
	 * the paired getters that pass BaseExceptions.
	 */
	public InputStream getAsciiStreamRaw ()
		throws SQLException
	{ return data.getAsciiStreamValue(); }

	/**
	 * Passes increment to getScaledBigDecimal, while getBigDecimal passes only the exceptions
	 * object.
	 */
	public BigDecimal getBigDecimalAt (int increment,BaseExceptions exceptions)
             throws SQLException
		{ return data.getScaledBigDecimal(increment,exceptions); }
			
	public BigDecimal getBigDecimal (BaseExceptions exceptions)
             throws SQLException
		{ return data.getBigDecimal(exceptions); }

	/**
	 * When a new holder is needed, createData builds it with the value, so the holder's
	 * setBigDecimal runs only on reuse. setUtilValue, setBinaryStream and setObjectData use the
	 * same create-with-value pattern.
	 */
	public void setBigDecimal (BigDecimal value)
		throws SQLException
	{
		if ((data == null) ||
			(!data.supportsType(8)))
		{
	 			data = connection.implConnection.createData(8, this, value);
		}
		else
			data.setBigDecimal(value);

		this.hasData = true;
	}

	public void setUtilValue(macromedia.sqlserverutil.ScaledNumeric value)
		throws SQLException
	{
		if ((data == null) ||
			(!data.supportsType(21)))
		{
	 			data = connection.implConnection.createData(21, this, value);
		}
		else
			data.setValue(value);
		this.hasData = true;
	}

	public InputStream getBinaryStream (int increment,BaseConnection conn,
                                       BaseExceptions exceptions)
		throws SQLException
	{ return data.getBinaryStream(increment,conn,exceptions); }

	public InputStream getBinaryStreamRaw ()
		throws SQLException
	{ return data.getBinaryStreamNoConvert(); }

	public void setBinaryStream (InputStream aStream)
		throws SQLException
			{
        if ((data != null) && data.supportsType(14))
          data.setBinaryStream(aStream);
        else
          data = connection.implConnection.createData(14, this,
                                                     aStream);
        hasData = true;
      }

	public Blob getBlob(BaseConnection conn,BaseExceptions exceptions)
		throws SQLException
			{ return data.getBlob(conn,exceptions); }


	public Blob getBlobRaw()
		throws SQLException
			{ return data.getBlob(); }


    	public void setObjectData(LobStream aStream) throws SQLException
    	{
    		if ((data != null) &&
    			data.supportsType(19))
    			data.setStreamData(aStream);
    		else
    			data = connection.implConnection.createData(19, this, aStream);
    
    		hasData = true;
    	}



	public boolean getBoolean(BaseExceptions exceptions)
		throws SQLException
			{ return data.getBoolean(exceptions); }

	public boolean isBooleanNoConvert()
		throws SQLException
			{return data.getBooleanValue();}



	/**
	 * Two-step pattern shared by the scalar setters below: an empty holder is created when needed,
	 * then the holder's own setter stores the value.
	 */
	public void setBoolean (boolean value)
		throws SQLException
			{
                if (data == null || !data.supportsType(9))
					data = connection.implConnection.createDataInstance(
                        9, this);
                
                data.setBoolean(value);
				hasData = true; }

	public byte getByte(BaseExceptions exceptions)
		throws SQLException
			{ return data.getByte(exceptions); }

	public void setByte (byte value)
		throws SQLException
			{
                if (data == null || !data.supportsType(1))
                    data = connection.implConnection.createDataInstance(
                        1, this);

				data.setByte(value);
				hasData = true;
			}
	
	/**
	 * Passes a null codec; getBytesWithTransliterator passes the caller's codec instead, for
	 * example one from getTransliterator.
	 */
	public byte []getBytes (int increment,BaseExceptions exceptions)
		throws SQLException
	{ return data.getBytes(increment,null,exceptions); }

	public byte []getBytesWithTransliterator (int increment,macromedia.sqlserverutil.ByteCodec sBC,BaseExceptions exceptions)
		throws SQLException
	{ return data.getBytes(increment,sBC,exceptions); }

	public byte[] getBytesNoConvert()
		throws SQLException
			{ return data.getBytesNoConvert(); }


    	public void setBytes (byte [] bytes)
		throws SQLException
			{
				if (data == null || !data.supportsType(2))
					data = connection.implConnection.createDataInstance(
                        2, this);

                data.setBytes(bytes);
				hasData = true;
			}
	
	public Reader getCharacterStream (int increment,BaseConnection conn,
                                     BaseExceptions exceptions)
		throws SQLException
	{ return data.getCharacterStreamReader(increment,conn,exceptions); }

	public Reader getCharacterStreamRaw ()
		throws SQLException
	{ return data.getCharacterStreamValue(); }

	public void setCharacterStream(Reader aReader)
		throws SQLException
			{
				if (data == null || !data.supportsType(18))
					data = connection.implConnection.createDataInstance(
                        18, this);

                data.setCharacterStream(aReader);
				hasData = true;
			}

	public Clob getClob(BaseConnection conn,BaseExceptions exceptions)
		throws SQLException
			{ return data.getClob(conn, exceptions); }


	public Clob getClobRaw()
		throws SQLException
			{ return data.getStoredClob(); }

	/**
	 * Stores the locator through setStreamSource on a holder that supports type 20.
	 */
	public void setLobLocator (LobLocator value)
		throws SQLException
	{
		if (data == null || !data.supportsType(20))
			data = connection.implConnection.createDataInstance(
                20, this);

        data.setStreamSource(value);
		hasData = true;
	}

	/**
	 * Passes this column's sqlType with the caller's calendar; getDateAt calls a different holder
	 * overload with the increment instead.
	 */
	public Date getDateInCalendar(Calendar cal,BaseExceptions exceptions)
		throws SQLException
			{ return data.getDate(sqlType,cal,exceptions); }

	public Date getDateAt (int increment, BaseExceptions exceptions)
		throws SQLException
			{ return data.getDate(increment, exceptions); }

	public Date getDateRaw ()
		throws SQLException
			{ return data.getDateNoConvert(); }


	public double getDouble(BaseExceptions exceptions)
		throws SQLException
			{ return data.getDouble(exceptions); }

	public double getDoubleRaw ()
		throws SQLException
			{ return data.getDoubleValue(); }

	public void setDouble (double value)
		throws SQLException
			{
                if (data == null || !data.supportsType(7))
					data = connection.implConnection.createDataInstance(
                        7, this);

                data.setDouble(value);
				hasData = true;
			}

	public float getFloat(BaseExceptions exceptions)
		throws SQLException
			{ return data.getFloat(exceptions); }

	public float getFloatRaw()
		throws SQLException
			{ return data.getFloatValue(); }


	public void setFloat (float value)
		throws SQLException
			{
                if (data == null || !data.supportsType(6))
                    data = connection.implConnection.createDataInstance(
                        6, this);

				data.setFloatValue(value);
				hasData = true;
			}

	public int getIntegerRaw()
		throws SQLException
			{ return data.getIntValue(); }

	public int getInteger(BaseExceptions exceptions)
		throws SQLException
			{ return data.getInteger(exceptions); }

	public void setInteger (int value)
		throws SQLException
			{
                if (data == null || !data.supportsType(4))
					data =  connection.implConnection.createDataInstance(
                        4, this);

                data.setIntValue(value);
				hasData = true;
			}

	public long getLong(BaseExceptions exceptions)
		throws SQLException
			{ return data.getLong(exceptions); }


	public long getLongRaw()
		throws SQLException
			{ return data.getLongValue(); }

	public void setLong (long value)
		throws SQLException
			{
                if (data == null || !data.supportsType(5))
					data = connection.implConnection.createDataInstance(
                        5, this);

                data.setLongValue(value);
				hasData = true;
			}

	/**
	 * This setter and the three after it take the type code from the caller and use it both for
	 * the supportsType check and in the holder call.
	 */
	public void setBytesOfType(byte[] bytes,
                               int dataType) throws SQLException
  	{
  		if (data == null || !data.supportsType(dataType))
  			data = connection.implConnection.createDataInstance(dataType, this);
  
  		data.setBytes(bytes, dataType);
  		this.hasData = true;
  	}


	public void setStringOfType(String string,
			int dataType) throws SQLException
	{
		if (data == null || !data.supportsType(dataType))
			data = connection.implConnection.createDataInstance(dataType, this);

		data.setStringOfType(string, dataType);
		this.hasData = true;
	}

	/**
	 * arrLen, maxLen and useAppConv pass through unchanged to the holder.
	 */
	public void setBytesWithFlags(byte[] bytes, int arrLen, int maxLen,
			boolean useAppConv, int dataType) throws SQLException
	{
		if (data == null || !data.supportsType(dataType))
			data = connection.implConnection.createDataInstance(dataType, this);

		data.setBytesWithFlags(bytes, arrLen, maxLen, useAppConv, dataType);
		this.hasData = true;
	}
	
	public void setStringWithFlags(String string, boolean useAppConv,
			int dataType) throws SQLException
	{
		if (data == null || !data.supportsType(dataType))
			data = connection.implConnection.createDataInstance(dataType, this);

		data.setStringWithFlags(string, useAppConv, dataType);
		this.hasData = true;
	}
	
	/**
	 * Returns null instead of throwing when no holder exists. hasData is not consulted, so after
	 * reset the old holder's object is still returned.
	 */
	public Object getObject() throws SQLException {
		return (data==null)?null:data.getObject();
	}
	
	/**
	 * Passes the index, the target type and this column's sqlType to the holder; needs a holder.
	 */
	public Object getObjectOfType(int index,int targetType, BaseConnection conn, BaseExceptions exceptions) throws SQLException {
		return data.getObject(index,targetType,this.sqlType, conn, exceptions);
	}
	
	public short getShort(BaseExceptions exceptions)
		throws SQLException
			{ return data.getShort(exceptions); }

	public short getShortRaw()
		throws SQLException
			{ return data.getShortValue(); }

	public void setShort (short value)
		throws SQLException
			{
                if (data == null || !data.supportsType(3))
                    data = connection.implConnection.createDataInstance(
                        3, this);

				data.setShort(value);
				hasData = true;
			}

	public String getStringAt (int increment, BaseExceptions exceptions)
		throws SQLException
			{ return data.getString(increment,exceptions); }

	public String getStringRaw ()
		throws SQLException
			{ return data.getStringNoConvert(); }


    	public void setString (String aString)
		throws SQLException
			{
                if (data == null || !data.supportsType(10))
                    data = connection.implConnection.createDataInstance(
                        10, this);

                data.setString(aString);
			hasData = true;
		}

    

	public Time getTimeInCalendar(Calendar cal,BaseExceptions exceptions)
		throws SQLException
			{ return data.getTime(sqlType,cal,exceptions); }

	public Time getTimeAt (int increment, BaseExceptions exceptions)
		throws SQLException
			{ return data.getTime(increment, exceptions); }

	public TimestampValue getTimestampInCalendar(Calendar cal,BaseExceptions exceptions)
		throws SQLException
			{ return data.getTimestamp(sqlType,cal,exceptions); }


	public TimestampValue getTimestampAt (int increment, BaseExceptions exceptions)
		throws SQLException
			{ return data.getTimestamp(increment, exceptions); }


    	public void setTimestamp (TimestampValue value)
		throws SQLException
			{
                if (data == null || !data.supportsType(13))
                    data = connection.implConnection.createDataInstance(
                        13, this);

                data.setTimestamp(value);
				hasData = true;
			}

	public InputStream getUnicodeStreamRaw ()
		throws SQLException
			{ return data.getUnicodeStreamRaw(); }


	public InputStream getUnicodeStream (int index, BaseConnection conn,
                                        BaseExceptions exceptions)
		throws SQLException
	{ return data.getUnicodeStream(index,conn,exceptions); }

	public void setUnicodeStream(InputStream aStream)
		throws SQLException
			{
                if (data == null || !data.supportsType(17))
				    data = connection.implConnection.createDataInstance(
                        17, this);

                data.setUnicodeStream(aStream);
				hasData = true;
			}

        /**
         * Calls the same holder method as getBinaryStreamRaw.
         */
        public InputStream getBinaryStreamNoConvert () throws SQLException
		{ return data.getBinaryStreamNoConvert(); }

    public InputStream getCustomStream (int index,BaseConnection conn,
                                       BaseExceptions exceptions)
  	throws SQLException
      { return data.getCustomStream(index,conn,exceptions); }

	@Override
	public int getScale()
		{ return this.scale; }

	/**
	 * Returns DEFAULT_SQL_TYPE when no sqlType was ever given.
	 */
	@Override
	public int getSqlType()
		{ return sqlType; }
	
	@Override
	public int getPrecision()
	{
		// precision is not tracked
		return 0;
	}
}
