package macromedia.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

public class BinaryData extends BaseData 
{   
	private static String footprint = "$Revision: #1 $";
	protected byte data[];
	private boolean wrapStreams = true;
	public BinaryData() 
	{
		super();
		type = 2;
	}

	/*
	* Indicate whether or not to wrap getXXXStream() methods.
	*/
	public void setWrapEnabled(boolean wrap) {
		wrapStreams = wrap;
	}
	/*
	* Populate this BaseData from another (e.g., when doing conversion).
	*/
	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		if (!isNull)
		{
			if (source instanceof BinaryData)
				data = ((BinaryData)source).data;
			else
				data = source.getBytes(-1, connection.exceptions);
		}
		// Must always be this type.
		type = 2;
	}

	/*
	* Set a binary parameter.
	*/
	protected void bindParameter() throws SQLException
	{
		byte[] tmpData = (byte[])valueArray[0];
		if (tmpData == null)
			isNull = true;
		else 
		{
			isNull = false;
			data = tmpData;
		}
	}

	public void setBytes(byte aBytes[]) throws SQLException
	{
		type = 2;
		valueInArray = false;
		valueArray = null;
		if (aBytes == null)
		{
			isNull = true;
			data = null;
		}
		else
		{
			isNull = false;
			data = aBytes;
		}
	}
	
	
	public void setNull(int theType) throws SQLException
	{
		if (supportsType(theType))
		{
			isNull = true;
			type = theType;
			data = null;
			valueInArray = false;
			valueArray = null;
		}
		else
		{
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
		}
	}
	
	public void setNull()
	{
		isNull = true;
		data = null;
		valueInArray = false;
		valueArray = null;
	}

	/*
	* Set the value; a null value only marks this object as null.
	*
	* @param theScale scale
	* @param theData the byte array value
	*/
	public void setData(int theScale, Object theData) throws SQLException
	{
		if (theData == null)
			isNull = true;
		else
		{
			data = (byte[])theData;
			isNull = false;
		}
		type = 2;
		valueInArray = false;
		valueArray = null;
	}

	/*
	* Set the value, using the scale derived from it.
	*/
	public void setData(Object theData) throws SQLException
	{
		setData(getTypeOf(theData), theData);
	}

	/*
	* Get the actual data value represented, or null if this object is null.
	*/
	public Object getObject() throws SQLException
	{
		Object obj;
		if (isNull)
			obj = null;
		else
			obj = data;
		return obj;
	}

	/*
	* Get an input stream of bytes.
	*/
    public InputStream openByteStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		InputStream inStream, stream;
		if (isNull)
			stream = null;
		else
		{
			try
			{
			inStream = new macromedia.sqlserverutil.HexInputStream(new ByteArrayInputStream(data));
			int trueLen = data.length * 2;
			if (inStream != null)
			{
				// Wrap this stream in a BinaryStreamValue2 object.
				if (!(inStream instanceof BinaryStreamValue2))
					inStream = new BinaryStreamValue2(inStream, trueLen, connection, exceptions);

				// If a length has been set, pass it to the BinaryStreamValue2.
				if (maxLength != -1)
					((BinaryStreamValue2)inStream).limit = maxLength;
			}
			stream = inStream;
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.getException(6024);
				}
			}
		}
		return stream;
	}

	/*
	* Get an input stream of bytes.  The ownStream parameter indicates
	* whether this is the only stream open on the associated byte array.
	*/
    public InputStream openByteStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean ownStream) throws SQLException
	{
		InputStream inStream, stream;
		if (isNull)
			stream = null;
		else
		{
			try
			{
			// All streams on this object are from the object's data buffer; it doesn't
			// really matter whether we own the stream.  If more than one stream is
			// concurrently open, the streams simply have to be able to maintain their
			// own read position within the shared array.
			inStream = new macromedia.sqlserverutil.HexInputStream(new ByteArrayInputStream(data));
			int trueLen = data.length * 2;
			if (inStream != null)
			{
				// Wrap this stream in a BinaryStreamValue2 object.
				if (!(inStream instanceof BinaryStreamValue2))
					inStream = new BinaryStreamValue2(inStream, trueLen, connection, exceptions);

				// If a length has been set, pass it to the BinaryStreamValue2.
				if (maxLength != -1)
					((BinaryStreamValue2)inStream).limit = maxLength;
			}
			stream = inStream;
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.getException(6024);
				}
			}
		}
		return stream;
	}

	public Blob getBlob(BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		 Blob obj;
		 if (isNull)
			 obj = null;
		 else
		 {
			 try
			 {
			 wrapStreams = false; // don't wrap streams
			 InputStream strm = getBinaryStream(-1, connection, exceptions);
			 wrapStreams = true;
			 BinaryStreamWrapper wrapper = new BinaryStreamWrapper(exceptions, strm);
			 BaseBlob theObj = new BaseBlob(wrapper, connection, exceptions);
			 obj = (Blob)theObj;
			 }
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.getException(6024);
				}
			}
		 }
		 return obj;
	}

	public byte[] getBytesNoConvert() throws SQLException
	{
	   return (byte[])data;
	}


	/*
	* Get the data value as an array of bytes.  Return NULL in the appropriate case.
	*/
	public byte[] getBytes(int maxLength, macromedia.sqlserverutil.ByteCodec byteCodec, BaseExceptions exceptions) throws SQLException
	{
		byte obj[];

		if (isNull)
			obj = null;
		else
		{
			obj = (byte[])data;
			try
			{
			if (maxLength != -1)
			{
				if (obj.length > maxLength)
				{
					byte[] newobj = new byte[maxLength];
					System.arraycopy(obj,0,newobj,0,maxLength);
					obj = newobj;
				}
			}
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.getException(6024);
				}
			}
		}
		
		return obj;
	}

	/*
	* Return a character stream (implemented as a Java Reader) for the data.
	*/
    public Reader getCharacterStreamReader(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		Reader retVal;
		if (isNull)
			retVal = null;
		else
		{

			// Convert the bytes in 'data' to a string, then turn that into a StringReader
			// to return.
			try
			{
			String string = macromedia.sqlserverutil.HexUtil.bytesToHex((byte[])data,((byte[])data).length);
			Reader strReader = new StringReader(string);
			int trueLen = ((byte[])data).length * 2;
			if (strReader != null && wrapStreams)
			{
				// Wrap this reader in a LengthLimitedReader object.
				if (!(strReader instanceof LengthLimitedReader))
					strReader = new LengthLimitedReader(strReader, trueLen, connection, exceptions);

				// If a length has been set, pass it to the LengthLimitedReader.
				if (maxLength != -1)
					((LengthLimitedReader)strReader).limit = (int)(maxLength/2);
			}
			retVal = (Reader)strReader;
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.getException(6024);
				}
			}
		}
		return retVal;
	}

	/*
	* Return a character stream (implemented as a Java Reader) for the data.
	*/
    public Reader getCharacterStreamReader(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean ownStream) throws SQLException
	{
		Reader retVal;
		if (isNull)
			retVal = null;
		else
		{
			// All streams on this object are from the object's data buffer; it doesn't
			// really matter whether we own the stream.  If more than one stream is
			// concurrently open, the streams simply have to be able to maintain their
			// own read position within the shared array.
			// Convert the bytes in 'data' to a string, then turn that into a StringReader
			// to return.
			try
			{
			String string = macromedia.sqlserverutil.HexUtil.bytesToHex((byte[])data,((byte[])data).length);
			Reader strReader = new StringReader(string);
			int trueLen = ((byte[])data).length * 2;
			if (strReader != null && wrapStreams)
			{
				// Wrap this reader in a LengthLimitedReader object.
				if (!(strReader instanceof LengthLimitedReader))
					strReader = new LengthLimitedReader(strReader, trueLen, connection, exceptions);

				// If a length has been set, pass it to the LengthLimitedReader.
				if (maxLength != -1)
					((LengthLimitedReader)strReader).limit = (int)(maxLength/2);
			}
			retVal = (Reader)strReader;
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.getException(6024);
				}
			}
		}
		return retVal;
	}


	/*
	* Get the data value as a string.
	*/
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {  
			String obj;
			if (isNull)
			obj = null;
			else try
		{
			obj = null;
			obj = macromedia.sqlserverutil.HexUtil.bytesToHex((byte[])data,((byte[])data).length);
			int length = obj.length();
			if (maxLength != -1)
			{
                    if (length > maxLength)
						obj = obj.substring(0,maxLength);
                }
		}
		catch (Exception e)
		{
			if (e instanceof SQLException)
			{
				throw (SQLException)e;
			}
			else
			{
				throw exceptions.getException(6024);
			}
		}
		return obj;
	}

	/*
	* Get an input stream of bytes.
	*/
    public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		InputStream inStream, stream;
		if (isNull)
			stream = null;
		else
		{		
			// Convert the bytes in 'data' to a stream
			try
			{
			inStream = new ByteArrayInputStream((byte[])data);
			int trueLen = ((byte[])data).length;
			if (inStream != null && wrapStreams)
			{
				// Wrap this stream in a BinaryStreamValue2 object.
				if (!(inStream instanceof BinaryStreamValue2))
					inStream = new BinaryStreamValue2(inStream, trueLen, connection, exceptions);

				// If a length has been set, pass it to the BinaryStreamValue2.
				if (maxLength != -1)
					((BinaryStreamValue2)inStream).limit = maxLength;
			}
			stream = (InputStream)inStream;
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.getException(6024);
				}
			}
		}
		return stream;
	}

	/*
	* Get an input stream of bytes.  The ownStream paramter indicates
	* whether this is the only stream open on the associated byte array.
	*/
    public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean ownStream) throws SQLException
	{
		InputStream inStream, stream;
		if (isNull)
			stream = null;
		else
		{		
			// All streams on this object are from the object's data buffer; it doesn't
			// really matter whether we own the stream.  If more than one stream is
			// concurrently open, the streams simply have to be able to maintain their
			// own read position within the shared array.
			// Convert the bytes in 'data' to a stream
			try
			{
			inStream = new ByteArrayInputStream((byte[])data);
			int trueLen = ((byte[])data).length;
			if (inStream != null && wrapStreams)
			{
				// Wrap this stream in a BinaryStreamValue2 object.
				if (!(inStream instanceof BinaryStreamValue2))
					inStream = new BinaryStreamValue2(inStream, trueLen, connection, exceptions);

				// If a length has been set, pass it to the BinaryStreamValue2.
				if (maxLength != -1)
					((BinaryStreamValue2)inStream).limit = maxLength;
			}
			stream = (InputStream)inStream;
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.getException(6024);
				}
			}
		}
		return stream;
	}

	public Clob getClob(BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
	    Clob obj;
		if (isNull)
		    obj = null;
		else
		{
			try
			{
			wrapStreams = false; // don't wrap streams
		    Reader strm = (Reader)getCharacterStreamReader(-1, connection, exceptions);
			wrapStreams = true;
			CharacterStreamWrapper wrapper = new CharacterStreamWrapper(exceptions, strm);
			ClobAdapter theObj = new ClobAdapter(wrapper, connection, exceptions);
			obj = (Clob)theObj;
			}
			catch (Exception e)
			{
				if (e instanceof SQLException)
				{
					throw (SQLException)e;
				}
				else
				{
					throw exceptions.getException(6024);
				}
			}
		}
			return (Clob)obj;
	}


	/*
	* This function writes the contents of this BaseData object to the output stream
	* in a logical format that can be reconstructed by synchronous calls to the
	* read method of another BaseData object.
	*/
	public void write(DataWriter output) throws SQLException
	{
		// Write null indicator.
		if (isNull)
			output.writeInt(-1);
		else
		{
			int length = data.length;
			output.writeInt(length);

			output.writeBytes(data, 0, length);
		}
	}
	/*
	* This function reads the contents of this BaseData object from the input stream
	* in a logical format that can be reconstructed by synchronous calls to the
	* write method of another BaseData object.
	*/
	public void read(DataReader input) throws SQLException
	{
		// Read length.  Degenerate case is NULL value.
		int length = input.readInt();
		if (length == -1)
			isNull = true;
		else
		{
			if ((data == null) || (data.length != length))
				data = new byte[length];

			input.readBytes(data, 0, length);
			isNull = false;
		}
		valueInArray = false;
		valueArray = null;
	}
}
