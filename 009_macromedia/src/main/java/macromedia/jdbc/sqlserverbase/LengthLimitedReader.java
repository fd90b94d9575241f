package macromedia.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public class LengthLimitedReader extends Reader {
    
    private static String footprint = "$Revision: #1 $";
    
    // Functional fields
    BaseConnection connection;
	Object lock;
    Reader reader;
    boolean closed;
    long expectedLength;
    long position;
    public long limit = Long.MAX_VALUE;

    BaseExceptions exceptions;
    boolean checkEnabled = true;
    
    // Holds the contents once the reader has been buffered
    macromedia.sqlserverutil.ByteBuffer2 buffer;

    //-----------------------------------------------------------------
    /**
     * Public constructor to create a LengthLimitedReader object.
     */
    public LengthLimitedReader(Reader reader, long length, BaseConnection connection, BaseExceptions exceptions) {
        this.reader = reader;
        this.exceptions = exceptions;
        this.expectedLength = length;
        this.position = 0;
        this.closed = false;
        this.connection = connection;
        if (connection != null) {
        	this.lock = connection;
        } else {
        	this.lock = this;
        }
    }
    
    /**
     * Disables interaction checking.
     */
    void disableChecks() {
        this.checkEnabled = false;
    }

    /**
     * Checks that the stream and its connection have not been closed
     *
     * @throws IOException if the stream or connection is closed
     */
    void checkNotClosed() throws IOException {
        if ((this.closed == true ) || 
             ((this.connection != null) && ((this.connection.implConnection == null) || 
             (this.connection.implConnection.connectionState == 1)))) {
             throw new IOException(this.exceptions.getException(6009).getMessage());
        }
    }

    /**
     * Binds the connection to the stream.
     */
    void setConnection(BaseConnection connection) {
        this.connection = connection;
		this.lock = connection;
    }

    //-----------------------------------------------------------------
    /**
     * Close the stream and release any system resources associated with it.
     */
    @Override
    public void close() throws IOException {
		// synchronize on the connection
		synchronized (this.lock) {
	        if (!this.closed) {
	            this.reader.close();
	            this.closed = true;
	            if (this.buffer != null) {
		            try {
				        this.buffer.release(true);
			            this.buffer = null;
		            } catch (macromedia.sqlserverutil.UtilException ue) {
		            	// ignored
		            }
	            }
	        }
	    }
    }

    /**
     * Marks the present position in the stream.
     */
    @Override
    public synchronized void mark(int readAheadLimit) throws IOException {
		synchronized (this.lock) {
			if (!this.closed) {
				this.reader.mark(readAheadLimit);
			}
		}
    }

    /**
     * Tells whether this stream supports the mark() operation.
     */
	@Override
	public boolean markSupported() {
		synchronized (this.lock) {
			if (!this.closed) {
				return this.reader.markSupported();
			} else {
				return false;
			}
		}
    }

    /**
     * Reads a single character.
     */
    @Override
    public int read() throws IOException {
        synchronized (this.lock) {
            // perform interaction checks
    	    if (this.checkEnabled == true) {
                this.checkNotClosed();
            }
            // check our length-based limit
            if (this.position == this.limit) {
                return -1;
            }
            // read 
            int c = this.reader.read();
            if (c != -1) {
                this.position += 1;
            }

			// perform length checks if the length is known
			if (this.expectedLength != -1L) {
				boolean incErrors = false;
				if (c == -1) {

					if (this.position != this.expectedLength) {
						incErrors = true;
					}
				}
				else {
					if (this.position > this.expectedLength) {
						incErrors = true;
					}
				}
				if (incErrors) {
					throw new IOException(this.exceptions.getMessages().getMessage(
						6031, null, false));
				}
			}
            return c;
        }
    }

    /**
     * Reads from the stream characters into an array. This method blocks until
     * some input is available.
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        synchronized (this.lock) {
            // perform interaction checks
            if (this.checkEnabled == true) {
                this.checkNotClosed();
            }
            // check our length-based limit
            if (this.position == this.limit) {
                return -1;
            }
            // check length of user buffer
            if ((cbuf.length - off) < len) {
                throw new IOException(this.exceptions.getException(6065).getMessage());
            }
            // check if this would go past our limit
            if ((this.position + len) > this.limit) {
                len = (int)(this.limit - this.position);
            }
            // read
            int read = this.reader.read(cbuf, off, len);
            if (read != -1) {
                this.position += read;
            }

   			// perform length checks if the length is known
			if (this.expectedLength != -1L) {
				boolean incErrors = false;
				if (read == -1) {

					if (this.position != this.expectedLength) {
						incErrors = true;
					}
				}
				else {
					if (this.position > this.expectedLength) {
						incErrors = true;
					}
				}
				if (incErrors) {
					throw new IOException(this.exceptions.getMessages().getMessage(
						6031, null, false));
				}
			}
			return read;
        }
    }

    /**
     * Reads from the stream characters into an array. This method blocks until
     * some input is available.
     */
    @Override
    public int read(char[] cbuf) throws IOException {
    	synchronized (this.lock) {
    		return this.read(cbuf, 0, cbuf.length);
        }
    }

    /**
     * Resets the stream.
     */
	@Override
	public synchronized void reset() throws IOException {
    	// perform interaction checks
		synchronized (this.lock) {
			if (this.checkEnabled == true) {
				this.checkNotClosed();
			}
			this.reader.reset();
			this.position = 0;
		}
    }

    /**
     * Skips characters.
     */
	@Override
	public long skip(long n) throws IOException {
		synchronized (this.lock) {
			// perform interaction checks
			if (this.checkEnabled == true) {
				this.checkNotClosed();
			}
			// check if this would go past our limit
			if (n > (this.limit - this.position)) {
				n = this.limit - this.position;
			}
			long skipped = this.reader.skip(n);
			this.position += skipped;
			return skipped;
		}
    }
    
    /**
     * Returns the column size of the reader, or -1 if it is unknown.
     */
    public long length() {
        return this.expectedLength;
    }
    
    /**
     * Returns the column size of the reader. If the size is unknown,
     * the contents are buffered first to determine it.
     */
    public long getLength() throws SQLException {
        // if the length is not known, buffer the contents
        if (this.expectedLength == -1L) {
            this.bufferContents();
        }
        return this.expectedLength;
    }
    
    /**
     * Buffers the contents of this reader.
     * Note that this can be very expensive, and needs to be handled with care.
     */
    public long bufferContents() throws SQLException {
        try {
        	// wrap as an input stream
            InputStream stream = 
                new macromedia.sqlserverutil.ReaderToStream(this.reader);
            
            // grab a buffer memory
            this.buffer = new macromedia.sqlserverutil.ByteBuffer2(2048);
            
            // read into buffer
            long position = 0;
            byte[] data = new byte[1024];
            int read = 0;
            
            // record actual size
            while(read != -1) {
            	read = stream.read(data);
            	if(read != -1) {
                    this.buffer.write(position, data, 0, read);
                    position += read;
            	}
            }
            
            // close our connections to the lob data
            stream.close();
            this.reader.close();
            
            // make a stream to our internal array
            this.reader = 
                new macromedia.sqlserverutil.StreamToReader(
                    this.buffer.getInputStream());
            
            // calculate new length (two bytes per character)
            this.expectedLength = 
                    position / 2L;
        } catch (IOException io) {
            throw this.exceptions.toSQLException(io);
        } catch (macromedia.sqlserverutil.UtilException ue) {
			throw this.exceptions.toSQLException(ue);
		}
        return this.expectedLength;
    }
}
