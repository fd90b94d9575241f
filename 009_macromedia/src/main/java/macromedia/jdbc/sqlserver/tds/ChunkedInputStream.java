package macromedia.jdbc.sqlserver.tds;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChunkedInputStream extends FilterInputStream {
	public static String footprint = "$Revision$";
	boolean chunked = false;
	int chunkRemaining = 0;

	public ChunkedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read(byte[] buffer, int off, int length) throws IOException {
        // if we're not chunked, then just pass the read through
		if ( !chunked ) {
			return in.read(buffer, off, length);
		}

        // if we are chunked, read data in from the input stream.
        // if we run out we need to look for a new chunk header.
        // whenever we get data, adjust the length read and remaining.
        int remaining = length;

		int totalRead = 0;
        int read = 0;

        while ( true ) {

            if ( chunkRemaining == 0 ) {
                in.read();	// chunk tag
                in.read(); // attr

                chunkRemaining  = (in.read() << 8); // length
                chunkRemaining += (in.read() << 0); // length byte2

                chunkRemaining -= 8;

                in.read(); // user tag
                in.read(); // ch_status
                in.read(); // res1
                in.read(); // res2

                if ( chunkRemaining < 0 ) {
                    chunkRemaining = 0;
                    return totalRead > 0 ? totalRead : -1;
                }
            }

            // if we can satisfy the remaining length from this chunk then
            // do it and return. otherwise, read what's there, adjust the
            // remaining value and continue. decrement the length left in the
            // chunk by the number that we read, which is the same as the
            // number we passed back to the caller.
            if ( chunkRemaining >= remaining ) {
                read = in.read(buffer, off, remaining);
                if ( read < 0 ) {
                    return totalRead > 0 ? totalRead : -1;
                }
                chunkRemaining -= read;

                totalRead += read;
                return totalRead;
            }
            else {
                read = in.read(buffer, off, chunkRemaining);
                if ( read < 0 ) {
                    return totalRead > 0 ? totalRead : -1;
                }
                chunkRemaining -= read;

                totalRead += read;
                remaining -= read;
                off += read;
            }
        }
	}

	public void setChunked(boolean chunked) {
		this.chunked = chunked;
	}
}
