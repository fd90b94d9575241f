package macromedia.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.SQLException;

class FileSectionReader extends Reader implements ResourceHandle {

	private static String footprint = "$Revision: #2 $";
    
	RandomAccessFile file;
	long length;
	long bytesRead;
	long offset;

	protected FileSectionReader(RandomAccessFile file, long offset, long length) {
		this.file = file;
		this.offset = offset;
		this.length = length;
		this.bytesRead = 0L;
	}

    /**
     * Returns the number of bytes of the section that have not been read yet.
     */
    public int available() throws IOException {
        return (int)(this.length - this.bytesRead);
    }

    /**
     * Does nothing; the underlying file is not closed here.
     */
    @Override
    public void close() throws IOException {
    }

    /**
     * Mark is not supported; does nothing.
     */
    @Override
    public synchronized void mark(int readAheadLimit) {
    	// Do nothing
    }

    /**
     * Test if this input stream supports the mark() (@link #mark) and reset()
     * (@link #reset) methods.
     */
    @Override
    public boolean markSupported() {
    	// mark and reset not supported
    	return false;
    }

    /**
     * Calls the underlying file object to read the character at the current
     * position. Seeks to the start of the section on the first read.
     *
     * @return the int value of the character read, or -1 of end of stream.
     */
	@Override
	public int read() throws IOException {
		if (this.bytesRead == 0L)
			this.file.seek(this.offset);
		
		int result;
		
		if (this.bytesRead == this.length) {
			result =  -1;
		}
		else {
        	result = this.file.readChar();
			this.bytesRead += 2;
		}
		return result;
    }

    /**
     * Read characters into an array. Returns -1 if no character was read.
     */
    @Override
    public int read(char[] b, int off, int len) throws IOException {
    	int bytesReadThisTime = 0;
    	int bytesReadTotal = 0;

    	for (int i = 0; i < len; i++) {
			if (bytesReadThisTime > -1) {
				bytesReadThisTime = this.read();
				if (bytesReadThisTime != -1) {
					b[off + i] = (char) bytesReadThisTime;
					bytesReadTotal++;
				}
			}
    	}

    	if (bytesReadTotal == 0) {
			return -1;
    	} else {
    		return bytesReadTotal;
		}
    }

    /**
     * Reset is not supported; does nothing.
     */
    @Override
    public synchronized void reset() throws IOException {
    	// Do nothing
    }

	//
	// Implement the ResourceHandle interface
	//
	@Override
	public void releaseResources() throws SQLException {
		// Nothing to release.
	}
}
