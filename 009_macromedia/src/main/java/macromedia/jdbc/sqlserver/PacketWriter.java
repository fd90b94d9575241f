package macromedia.jdbc.sqlserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;

import macromedia.sqlserverutil.ByteBuffer2;
import macromedia.sqlserverutil.ByteCodec;
import macromedia.sqlserverutil.Checks;
import macromedia.sqlserverutil.DigitWriter;
import macromedia.sqlserverutil.SocketTracer;
import macromedia.sqlserverutil.UtilException;
import macromedia.sqlserverutil.UtilTempBuffer;

public final class PacketWriter {
    private static String footprint = "$Revision$";

    // references to the socket and stream
    private Socket socket;
    private OutputStream outputStream;

    public int packetType;
    private int packetSize;

    // used by the packet boundary checks
    private int alignMask;
    private static final int DEFAULT_PACKET_SIZE = 4096;
    private int maxBufferedPackets;

    public int bufferedPacketCount;
    private byte[] buffer;
    public int bufferPos;
    public int lengthFieldPos;
    public int packetBytes;
    public int packetSequence;
    public ByteCodec charConverter;

    protected byte[] scratch;
    private int[] outLength;

    private UtilTempBuffer tempBuffer;
    private boolean traceEnabled = false;
    private char[] charBuffer;
    
    private int tdsVersion = 2;
    
    static final int HEADER_LENGTH = 22;
    byte [] transactionHeader = {
	    22 , 0 , 0 , 0 ,			// header length, 22
		18 , 0 , 0 , 0 ,			// length of this header
		2  , 0 ,					// type, transaction descriptor
		0  , 0  , 0  , 0  , 0  , 0  , 0  , 0 ,		// transaction descriptor
		1  , 0 , 0 , 0				// outstanding request count
    };

    /**
     * Constructor for PacketWriter.
     */
    public PacketWriter(Socket socket, ByteCodec charConverter, boolean wantTrace, boolean bufferPackets) {
        this.socket = socket;
        this.traceEnabled = wantTrace;
        this.charConverter = charConverter;
        this.scratch = new byte[256];
        this.outLength = new int[1];

        try {
            this.outputStream = this.socket.getOutputStream();
        } catch(Exception e) {
        }

        // initialize request packet size and buffer
        setPacketSize(DEFAULT_PACKET_SIZE, bufferPackets);
    }

    public void close() {
        if(tempBuffer != null) {
            try {
                tempBuffer.release(true);
            } catch(UtilException e) {
            }
        }
    }

    public void reset() {
        if(tempBuffer != null) {
            try {
                tempBuffer.release(true);
            } catch(UtilException e) {
            }
        }
        this.bufferPos = 0;
        this.packetSequence = 0;
        this.packetBytes = 0;
        this.bufferedPacketCount = 0;
        this.lengthFieldPos = 0;
    }


    /**
     * Write a byte to the output stream.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeByte(int value) throws UtilException {

        if( (packetBytes & alignMask) == 0 && (packetBytes % packetSize) == 0) {
            flushFullPacket();
        }
        
        buffer[bufferPos++] = (byte)(value);
        packetBytes++;
    }


    /**
     * Write a short to the output stream in little-endian format.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeShort(int value) throws UtilException {
        
        if( (packetBytes & alignMask) == 0 && (packetBytes % packetSize) == 0) {
        	flushFullPacket();
        }
        
        // Fast case where value can be written entirely to current packet
        if( packetSize - packetBytes >= 2) {
        	buffer[bufferPos++] = (byte)(value);
        	buffer[bufferPos++] = (byte)(value >> 8);
        	packetBytes += 2;
        } else { // Write short in pieces, using raw routines
	        writeRawByte((byte)(value));
	        writeRawByte((byte)(value >> 8));
        }
    }

    /**
     * Write a short to the output stream in big-endian format.
     *
     * @param value
     * @throws UtilException
     */
     public final void writeShortBigEndian(int value) throws UtilException {
        
        if( (packetBytes & alignMask) == 0 && (packetBytes % packetSize) == 0) {
        	flushFullPacket();
        }
        
        // Fast case where value can be written entirely to current packet
        if( packetSize - packetBytes >= 2) {
        	buffer[bufferPos++] = (byte)(value >> 8);
        	buffer[bufferPos++] = (byte)(value);
        	packetBytes += 2;
        } else { // Write short in pieces, using raw routines
        	writeRawByte((byte)(value >> 8));
	        writeRawByte((byte)(value));
        }
    }

    /**
     * Write an int to the output stream in little-endian format.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeInt(int value) throws UtilException {
        
        if( (packetBytes & alignMask) == 0 && (packetBytes % packetSize) == 0) {
        	flushFullPacket();
        }
        
        // Fast case where value can be written entirely to current packet
        if( packetSize - packetBytes >= 4) {
        	buffer[bufferPos++] = (byte)(value);
        	buffer[bufferPos++] = (byte)(value >> 8);
        	buffer[bufferPos++] = (byte)(value >> 16);
        	buffer[bufferPos++] = (byte)(value >>24);
        	packetBytes += 4;
        } else { // Write int in pieces, using raw routines
	        writeRawByte((byte)(value));
	        writeRawByte((byte)(value >> 8));
	        writeRawByte((byte)(value >> 16));
	        writeRawByte((byte)(value >>24));
        }
    }

    /**
     * Write an int to the output stream in big-endian format.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeIntBigEndian(int value) throws UtilException {
        
        if( (packetBytes & alignMask) == 0 && (packetBytes % packetSize) == 0) {
        	flushFullPacket();
        }
        
        // Fast case where value can be written entirely to current packet
        if( packetSize - packetBytes >= 4) {
        	buffer[bufferPos++] = (byte)(value >> 24);
        	buffer[bufferPos++] = (byte)(value >> 16);
        	buffer[bufferPos++] = (byte)(value >> 8);
        	buffer[bufferPos++] = (byte)(value);
        	packetBytes += 4;
        } else { // Write the int in pieces, using raw methods
	        writeRawByte((byte)(value >> 24));
	        writeRawByte((byte)(value >> 16));
	        writeRawByte((byte)(value >> 8));
	        writeRawByte((byte)(value));
        }
    }

    /**
     * Write a float to the output stream.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeFloat(float value) throws UtilException {
        int value2 = Float.floatToIntBits(value);

        writeInt(value2);
    }


    /**
     * Write a long to the output stream in little-endian format.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeLong(long value) throws UtilException {
        scratch[0] = (byte) value;
        scratch[1] = (byte) (value >> 8);
        scratch[2] = (byte) (value >> 16);
        scratch[3] = (byte) (value >> 24);
        scratch[4] = (byte) (value >> 32);
        scratch[5] = (byte) (value >> 40);
        scratch[6] = (byte) (value >> 48);
        scratch[7] = (byte) (value >> 56);
        writeBytesChunked(scratch, 0, 8);
    }


    /**
     * Write a double to the output stream.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeDouble(double value) throws UtilException {
        long value2 = Double.doubleToLongBits(value);

        writeLong(value2);
    }


    /**
     * Write a String to the output stream as a non-length char sequence.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeString(String value) throws UtilException {
        if(value == null) {
            return;
        }
        byte[] value2 = charConverter.encode(value, outLength);
        writeBytesChunked(value2, 0, outLength[0]);
    }


    /**
     * Write a String to the output stream with a short-length.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeShortLengthString(String value) throws UtilException {
        if(value == null) {
            return;
        }
        byte[] value2 = charConverter.encode(value, outLength);
        int len = outLength[0];
        writeShort(len);
        writeBytesChunked(value2, 0, len);
    }


    /**
     * Write a string to the output stream with an int-length (used by some TEXT column calls).
     *
     * @param value
     * @throws UtilException
     */
    public final void writeIntLengthString(String value) throws UtilException {
        if(value == null) {
            return;
        }
        byte[] buf = charConverter.getBuffer(value.length() * charConverter.getMaxBytesPerChar());
        char[] outBuffer = DigitWriter.getValueArray(value);
        int offset = DigitWriter.getValueOffset(value);
        int count = charConverter.encodeChars(outBuffer, offset, value.length(), buf, 0);

        writeInt(count);
        writeBytesChunked(buf, 0, count);
    }


    /**
     * Write a String to the output stream in chunks, each preceded by an int-length.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeLongString(String value) throws UtilException {
        if(value == null) {
            return;
        }

        final int chunkSize = 128 * 1024;
        final int mask = ~(chunkSize - 1);
        int toWriteTotal = value.length();
        int toWrite = chunkSize < toWriteTotal ? chunkSize : toWriteTotal;
        int upperlimit = toWriteTotal & mask;

        byte[] buf = charConverter.getBuffer(toWrite * charConverter.getMaxBytesPerChar());
        char[] outBuffer = DigitWriter.getValueArray(value);
        int offset = DigitWriter.getValueOffset(value);

        int count = -1;
        for(int i = 0; i < upperlimit; i += toWrite) {
            count = charConverter.encodeChars(outBuffer, offset + i, toWrite, buf, 0);
            writeInt(count);
            writeBytesChunked(buf, 0, count);
        }
        if(toWriteTotal != upperlimit) {
            count = charConverter.encodeChars(outBuffer, offset + upperlimit, toWriteTotal - upperlimit, buf, 0);
            writeInt(count);
            writeBytesChunked(buf, 0, count);
        }
    }


    /**
     * Write an unleaded unicode string to the output stream.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeUnicode(String value) throws UtilException {
        if(value == null) {
            return;
        }
        writeChars(value);
    }


    /**
     * Write a unicode string preceeded by a short length.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeShortLengthUnicode(String value) throws UtilException {
        if(value == null) {
            return;
        }
        writeShort(value.length() * 2);
        writeChars(value);
    }


    /**
     * Write a unicode string preceeded by an int length.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeIntLengthUnicode(String value) throws UtilException {
        if(value == null) {
            return;
        }
        writeInt(value.length() * 2);
        writeChars(value);
    }


    /**
     * Write an array of bytes to the output stream.
     *
     * @param value
     * @throws UtilException
     */
    public final void writeBytes(byte[] value) throws UtilException {
        if(value == null) {
            return;
        }
        writeBytesChunked(value, 0, value.length);
    }
    
    /**
     * Write a portion of an array of bytes to the output stream.
     *
     * @param value - butes to write
     * @oaran offset - offset in buffer to write from
     * @param length - numbert of bytes to write
     * @throws UtilException
     */
    public final void writeBytesRange(byte[] value, int offset, int length) throws UtilException {
        if(value == null || length <= 0) {
            return;
        }
        writeBytesChunked(value, offset, length);
    }
    
    private int outputLimit;
    
    /**
     * Return an output stream that writes at most the given number of bytes to this writer.
     *
     * @param length
     * @throws UtilException
     */
    public final OutputStream openOutputStream(int length) throws UtilException {
    	outputLimit = length;
    	return new OutputStream() {
    		private int limit = outputLimit;
    		private int written;
    		
    		@Override
    		public void write(int b) throws IOException {
    			if(written >= limit) {
    				throw new IOException();
    			}
    			try {
    				writeByte(b);
    				++written;
    			} catch(UtilException e) {
    				throw e.toIOException();
    			}
    		}
    		
    		@Override
    		public void write(byte[] b, int off, int len) throws IOException {
    			int left = limit - written;
    			try {
    				if(len > left) {
    					writeBytesRange(b, off, left);
    					written = limit;
    					throw new IOException();
    				} else {
    					writeBytesRange(b, off, len);
    					written += len;
    				}
    			} catch(UtilException e) {
    				throw e.toIOException();
    			}
    		}
    	};
    }


    public final void writeStream(InputStream reader, int length) throws UtilException {
        writeShort(length);
        int toWrite = length;

        // Copies through the scratch buffer
        int read;
        try {
            while(toWrite > 0) {
                read = Math.min(toWrite, scratch.length);
                read = reader.read(scratch, 0, read);
                if(read == -1) {
                    throw new UtilException(1002);
                }
                writeBytesChunked(scratch, 0, read);
                toWrite -= read;
            }
        } catch(UtilException ex) {
            throw new UtilException(1030);
        } catch(IOException ex) {
            if (ex.getMessage() != null && ex.getMessage().indexOf("Object has been closed") != -1) {
                throw new UtilException(1017);
            }

            throw new UtilException(1030);
        }
    }

    public final void writeStreamIntLength(InputStream reader, int length) throws UtilException {
        writeInt(length);
        int toWrite = length;

        // Copies through the scratch buffer
        int read;
        try {
            while(toWrite > 0) {
                read = Math.min(toWrite, scratch.length);
                read = reader.read(scratch, 0, read);
                if(read == -1) {
                    throw new UtilException(1002);
                }
                writeBytesChunked(scratch, 0, read);
                toWrite -= read;
            }
        } catch(UtilException ex) {
            throw new UtilException(1030);
        } catch(IOException ex) {
            if (ex.getMessage() != null && ex.getMessage().indexOf("Object has been closed") != -1) {
                throw new UtilException(1017);
            }

            throw new UtilException(1030);
        }
    }
    
    public final void writeLargeStream(InputStream reader, int length) throws UtilException {
    	try {
    		if(charConverter.hasFixedWidth()) {
    			int byteLength = (length * charConverter.getMaxBytesPerChar());
    			this.writeShort(byteLength);
    			charConverter.encodeStream(reader, length, this.openOutputStream(byteLength));
    			return;
    		} else {
    			if(tempBuffer == null) {
    				tempBuffer = new ByteBuffer2();
    			}
    			charConverter.encodeStream(reader, length, tempBuffer.getOutputStream());
    			this.writeStream(tempBuffer.getInputStream(), (int)tempBuffer.getSize());
    			tempBuffer.clear();
    			return;
    		}
    	} catch (UtilException ex) {
    		throw new UtilException(1030);
    	}
    }
    
    public final void writeLargeStreamIntLength(InputStream reader, int length) throws UtilException {
    	try {
    		if(charConverter.hasFixedWidth()) {
    			int byteLength = (length * charConverter.getMaxBytesPerChar());
    			this.writeInt(byteLength);
    			charConverter.encodeStream(reader, length, this.openOutputStream(byteLength));
    			return;
    		} else {
    			if(tempBuffer == null) {
    				tempBuffer = new ByteBuffer2();
    			}
    			charConverter.encodeStream(reader, length, tempBuffer.getOutputStream());
    			this.writeStreamIntLength(tempBuffer.getInputStream(), (int)tempBuffer.getSize());
    			tempBuffer.clear();
    			return;
    		}
    	} catch (UtilException ex) {
    		throw new UtilException(1030);
    	}
    }
    
    public final void writeReader(Reader reader, int length) throws UtilException {
    	try {
    		if(charConverter.hasFixedWidth()) {
    			int byteLength = (length * charConverter.getMaxBytesPerChar());
    			this.writeShort(byteLength);
    			charConverter.encodeReader(reader, length, this.openOutputStream(byteLength));
    			return;
    		} else {
    			if(tempBuffer == null) {
    				tempBuffer = new ByteBuffer2();
    			}
    			charConverter.encodeReader(reader, length, tempBuffer.getOutputStream());
    			this.writeStream(tempBuffer.getInputStream(), (int)tempBuffer.getSize());
    			tempBuffer.clear();
    			return;
    		}
    	} catch(UtilException ex) {
    		throw new UtilException(1030);
    	}
    }
    
    public final void writeReaderIntLength(Reader reader, int length) throws UtilException {
    	try {
    		if(charConverter.hasFixedWidth()) {
    			int byteLength = (length * charConverter.getMaxBytesPerChar());
    			this.writeInt(byteLength);
    			charConverter.encodeReader(reader, length, this.openOutputStream(byteLength));
    			return;
    		} else {
    			if(tempBuffer == null) {
    				tempBuffer = new ByteBuffer2();
    			}
    			charConverter.encodeReader(reader, length, tempBuffer.getOutputStream());
    			this.writeStreamIntLength(tempBuffer.getInputStream(), (int)tempBuffer.getSize());
    			tempBuffer.clear();
    			return;
    		}
    	} catch (UtilException ex) {
    		throw new UtilException(1030);
    	}
    }
    
    public final void writePlpBody(Object data, int length, boolean isText) throws UtilException {
    	if(data == null) return;
    	
    	if(!isText) {
    		// binary data
    		if(data instanceof byte[]) {
    			this.writeLong(-2);
    			if(length != 0) {
    				this.writeInt(length);
    				writeBytesRange((byte[])data, 0, length);
    			}
    		} else if(data instanceof InputStream) {
    			this.writeLong(-2);
    			if(length == 0) {
    			
    			} else {
    				this.writeStreamIntLength((InputStream)data, length);
    			}
    		} else {
    			Checks.check("unexpected object in WritePlpBody", false);
    		}
    	} else {
    		if(data instanceof String) {
    			this.writeLong(-2);
    			if(((String)data).length() != 0) {
    				this.writeLongString((String)data);
    			} 
    		} else if(data instanceof Reader) {
    			this.writeLong(-2);
    			if(length == 0) {
    			
    			} else {
    				this.writeReaderIntLength((Reader)data, length);
    			}
    		} else if(data instanceof InputStream) {
    			this.writeLong(-2);
    			if(length == 0) {
    			
    			} else {
    				this.writeLargeStreamIntLength((InputStream)data, length);
    			}
    		} else {
    			Checks.check("unexpected object in WritePlpBody", false);
    		}
    	}
    	this.writeInt(0);
    }

    // flush a full packet to the stream if:
    //    (a) we are at a packet boundary and
    //    (b) we have reached the END of packet
    private final void flushFullPacket() throws UtilException  {
        if(packetBytes == 0) { // First call, at the beginning of the first packet
        	startPacket();
        } else if(packetBytes == packetSize) {
        	// Don't flush out a packet until we actually have a new packet to write
			if (bufferedPacketCount < (maxBufferedPackets - 1)) {
				bufferedPacketCount++;
			} else {
				try {
		        	outputStream.write(buffer, 0, bufferPos);
		        } catch(InterruptedIOException ied) {
		        	String timeoutString = UtilException.getMessageText(1033, null);
		        	throw new UtilException(1018, timeoutString);
		        } catch(IOException e) {
		        	throw new UtilException(1018, e.getMessage());
		        }

				bufferedPacketCount = 0;
				bufferPos = 0;
			}

	        packetSequence++;
	        packetBytes = 0;
	        startPacket();
        }
    }

	// Call this to make sure we honor the setting for request size in case buffer has been allocated to the smaller size
    public final void setPacketSize(int size, boolean bufferPackets) {
    	packetSize = size;
    	alignMask = (size - 1) - ((size - 1) & size);
    	
        if (packetSize <= 16384 && bufferPackets) {
        	maxBufferedPackets = 16384 / packetSize;
        } else {
        	maxBufferedPackets = 1;
        }
        
        if (buffer == null || buffer.length < packetSize * maxBufferedPackets) {
        	buffer = new byte[packetSize * maxBufferedPackets];
        }
    }
    
    // Call this function each time a packet is finished
    private final void startPacket() throws UtilException {

        if(traceEnabled) {
	        // Put the trace here to avoid passing endOfMessage from the layers above
        	SocketTracer.trace(socket, bufferPos, "Start of Packet", true);
        }

        // Write out the TDS packet header
        buffer[bufferPos++] = (byte) packetType;

        lengthFieldPos = bufferPos; // position of the status and length fields

        buffer[bufferPos++] = 4; // status

        buffer[bufferPos++] = (byte)(packetSize >> 8);
        buffer[bufferPos++] = (byte)(packetSize);
        buffer[bufferPos++] = 0;
        buffer[bufferPos++] = 0; // Neither SPID

        buffer[bufferPos++] = (byte)(packetSequence + 1);
        buffer[bufferPos++] = 0; // No Window dont' care.
        packetBytes += 8;
        
        // If the TDS version is above the default and this is the first packet, write the transaction descriptor.
		if (tdsVersion > 2 
				&& packetSequence == 0 
				&& (packetType == 1 
						|| packetType == 3 
						|| packetType == 14)) 
		{
			System.arraycopy(transactionHeader, 0, buffer, bufferPos,
					transactionHeader.length);
			bufferPos += transactionHeader.length;
	        packetBytes = bufferPos;
		}
		
		
    }


    // Mark the current packet as the last one and fill in its length.
    private final void setPacketLength() throws UtilException {
        buffer[lengthFieldPos] = 1;
        buffer[lengthFieldPos+1] = (byte)(packetBytes >> 8);
        buffer[lengthFieldPos+2] = (byte)(packetBytes);
    }

    public final void writeRawByte(byte value) throws UtilException {

        if( (packetBytes & alignMask) == 0 && (packetBytes % packetSize) == 0) {
        	flushFullPacket();
        }
        
        buffer[bufferPos++] = value;
        packetBytes++;
    }
    
    public final void writeChars(String value) throws UtilException {
        int toWriteTotal = value.length();
        int toWrite = 0;
        int copied = 0;

        if( (packetBytes & alignMask) == 0 && (packetBytes % packetSize) == 0) {
        	flushFullPacket();
        }

        if (charBuffer == null || charBuffer.length < packetSize)
			charBuffer = new char[packetSize];

        while(toWriteTotal - copied > 0) {
        	toWrite = Math.min(toWriteTotal - copied, (packetSize - packetBytes) / 2);
            value.getChars(copied, copied + toWrite, charBuffer, 0);
            
            for(int i = 0; i < toWrite; i++) {
    			buffer[bufferPos++] = (byte) charBuffer[i];
    			buffer[bufferPos++] = (byte) (charBuffer[i] >>> 8);
    		}
            
            copied += toWrite;
            packetBytes += toWrite * 2;
            
            if(copied != toWriteTotal) {
            	char letter = value.charAt(copied);
            	writeRawByte((byte)letter);
            	writeRawByte((byte)(letter >>> 8));
            	copied++;
            }
        }
    }

    public final void writeBytesChunked(byte[] value, int offset, int length) throws UtilException {
        if(length <= 0) {
            return;
        }

        int toWrite = length;

        while(toWrite != 0) {
        	// Start a new packet if at the end of the last one
        	flushFullPacket();
            
            int maxAvail = packetSize - packetBytes;
            int copied = toWrite <= maxAvail ? toWrite : maxAvail;
            int i = offset + (length - toWrite);
            
            // Copy short runs byte by byte
            if(copied < 15) {
            	for(int j = copied - 1; j >= 0; j--)
        			buffer[bufferPos+j] = value[i+j];
            } else {
            	System.arraycopy(value, i, buffer, bufferPos, copied);
            }
            
            toWrite -= copied;
            packetBytes +=copied;
            bufferPos += copied;
        }
    }


    /**
     * Called to flush the current stream.  Will set length field, if necessary.
     *
     * @throws UtilException
     */
    public final void flush() throws UtilException {
    	// These packet types get a fresh packet header before sending
    	if (packetType == 13 || packetType == 6) {
    		startPacket();
    	}
    	
        if(packetBytes > 0) {
            setPacketLength();
        }

        try {
        	outputStream.write(buffer, 0, bufferPos);
        	outputStream.flush();
        } catch(InterruptedIOException ied) {
        	String timeoutString = UtilException.getMessageText(1033, null);
        	throw new UtilException(1018, timeoutString);
        } catch(IOException e) {
        	throw new UtilException(1018, e.getMessage());
        }

        bufferPos = 0;
        packetSequence = 0;
        packetBytes = 0;
        bufferedPacketCount = 0;
    }

	/*
	 * @return Returns the traceEnabled.
	 */
	public boolean isTraceEnabled() {
		return traceEnabled;
	}

	public void setSocket(Socket socket) throws UtilException {
             try {
    	this.socket = socket;
            this.outputStream = this.socket.getOutputStream();
        } catch(Exception e) {
    	throw new UtilException(1018, e.toString());
        }
    }
	
	public void setTdsVersion(int version) {
		tdsVersion = version;
	}
	
	public void setTransactionDescriptor(long transDesc) {
		// transaction cookie starts at offset 10 in header
		transactionHeader[10] = (byte)transDesc;
		transactionHeader[11] = (byte)(transDesc >> 8);
		transactionHeader[12] = (byte)(transDesc >> 16);
		transactionHeader[13] = (byte)(transDesc >> 24);
		transactionHeader[14] = (byte)(transDesc >> 32);
		transactionHeader[15] = (byte)(transDesc >> 40);
		transactionHeader[16] = (byte)(transDesc >> 48);
		transactionHeader[17] = (byte)(transDesc >> 56);
	}
	

}
