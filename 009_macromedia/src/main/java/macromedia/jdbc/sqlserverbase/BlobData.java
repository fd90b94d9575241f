package macromedia.jdbc.sqlserverbase;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class BlobData extends BaseData 
{   
	private static String footprint = "$Revision: #1 $";
	protected Object data;
	private boolean wrapStreams = true;
	public BlobData() 
	{
		super();
		type = 19;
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
			if (source instanceof BlobData)
			{
				data = ((BlobData)source).data;
			}
			else
			{
				data = source.getBlob(connection,
					connection.exceptions);
			}
		}
		// Must always be this type.
		type = 19;
	}

	/*
	* Set a blob parameter.
	*/
	protected void bindParameter() throws SQLException
	{
		Object tmpData = (Object)valueArray[0];
		if (tmpData == null)
			isNull = true;
		else
			isNull = false;
		data = tmpData;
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
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
	}
	
	public void setNull()
	{
		isNull = true;
		data = null;
		valueInArray = false;
		valueArray = null;
	}

	/*
	* Set the BLOB value (a streamed value).
	*/
	public void setStreamData(LobStream lob) throws SQLException
	{
		type = 19;
		valueInArray = false;
		valueArray = null;
		if (lob == null)
		{
			isNull = true;
			data = null;
		}
		else
		{
			isNull = false;
			data = lob;
		}
	}

	/*
	* Set the value; a null value only marks this object as null.
	*/
	public void setData(int theScale, Object theData) throws SQLException
	{
		if (theData == null)
			isNull = true;
		else
		{
			data = theData;
			isNull = false;
		}
		type = 19;
		valueInArray = false;
		valueArray = null;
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
	* Get the data value as a Blob.
	*/
	public Blob getBlob() throws SQLException
	{
		return (Blob)data;
	}

    /**
    * Return the blob locator for this object (materializing if we have to).
    */
    public Blob getBlob(BaseConnection connection, BaseExceptions exceptions) 
	throws SQLException
	{
		Object obj;
		if (isNull)
			obj = null;
		else
		{
			try
			{
				if (data instanceof LobStream)
				{
					BaseBlob blob = new BaseBlob((LobStream)data,
						connection,
						exceptions);
					data = blob;
				}
				obj = (Blob)data;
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
		return (Blob)obj;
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
			try
			{
				Blob tempData = getBlob(null, exceptions);
				int length = (int)tempData.length();
				if ((maxLength >= 0) && (length > maxLength))
					length = maxLength;
				obj = tempData.getBytes(1,length);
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
	* Get the data value as a string.
	*/
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {  
		String obj;

		if (isNull)
			obj = null;
		else
		{
			try
			{
			obj = null;
			Blob tempData = getBlob(null, exceptions);
			int length = (int)tempData.length();
			// Two characters per byte.
			if ((maxLength >= 0) && (length > (maxLength/2)))
				length = maxLength/2;
			byte blobBytes[] = tempData.getBytes(1,length);
			obj = macromedia.sqlserverutil.HexUtil.bytesToHex(blobBytes,blobBytes.length);
			if (maxLength != -1) 
			{
                if (obj.length() > maxLength)
				{
					obj = obj.substring(0,maxLength);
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
	* Get an input stream of bytes.
	*/
    public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException
	{
		InputStream stream;

		if (isNull)
			stream = null;
		else
		{
			// Materialize the BLOB into a stream.
			int trueLen = -1;
			try
			{
			Blob blob = getBlob(connection, exceptions);
			stream = blob.getBinaryStream();

			if (stream != null && wrapStreams)
			{
				// Wrap this stream in a BinaryStreamValue2 object.
				if (!(stream instanceof BinaryStreamValue2))
					stream = new BinaryStreamValue2(stream, trueLen, connection, exceptions);

				// If a length has been set, pass it to the BinaryStreamValue2.
				if (maxLength != -1)
					((BinaryStreamValue2)stream).limit = maxLength;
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
		return stream;
	}

	/*
	* Materialize the data as a LOB and return a stream to it.
	* The ownStream parameter is passed on to BaseBlob.openStream.
	*/
    public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean ownStream) throws SQLException
	{
		InputStream stream;

		if (isNull)
			stream = null;
		else
		{
			// Materialize the BLOB into a stream.
			int trueLen = -1;
			try
			{
			InputStream selfContainedStream = null;
			Blob blob = getBlob(connection, exceptions);
			if (blob instanceof BaseBlob)
				stream = ((BaseBlob)blob).openStream(ownStream);
			else
				stream = blob.getBinaryStream();

			if (stream != null && wrapStreams)
			{
				// Wrap this stream in a BinaryStreamValue2 object.
				if (!(stream instanceof BinaryStreamValue2))
					stream = new BinaryStreamValue2(stream, trueLen, connection, exceptions);

				// If a length has been set, pass it to the BinaryStreamValue2.
				if (maxLength != -1)
					((BinaryStreamValue2)stream).limit = maxLength;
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
		return stream;
	}


    
	/**
	 * Releases the data for this object, closing the underlying stream first.
	 */
	protected SQLException closeOnError(BaseExceptions exceptions) throws SQLException
	{
		try
		{
			if (data != null)
				((LobStream)data).close();
		}
		catch (Exception tce)
		{
			// ignored
		}
		return super.closeOnError(exceptions);
	}

	public boolean isStreamed()
	{
		return true;
	}

	/*
	* This function writes the contents of this BaseData object to the output stream
	* in a logical format that can be reconstructed by synchronous calls to the
	* read method of another BaseData object.
	*/
	public void write(DataWriter output) throws SQLException
	{
		output.writeBoolean(isNull);
		if (!isNull)
		{
			output.writeLobStream((LobStream)data);
		}
	}
	/*
	* This function reads the contents of this BaseData object from the input stream
	* in a logical format that can be reconstructed by synchronous calls to the
	* write method of another BaseData object.
	*/
	public void read(DataReader input) throws SQLException
	{
		isNull = input.readBoolean();
		if (isNull)
			data = null;
		else
			data = input.readLobStream();
		valueInArray = false;
		valueArray = null;
	}

}
