package coldfusion.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import coldfusion.runtime.RuntimeServiceImpl;

/**
 * The bytes of a text in a charset (the server's default when null); toString gives the text.
 */
public class StringInputStream extends InputStream {

	private final String text;
	private final InputStream in;

	public StringInputStream(String text, String charset) throws UnsupportedEncodingException {
		this.text = text;
		in = new ByteArrayInputStream(text.getBytes(charset == null ? RuntimeServiceImpl.getDefaultCharset() : charset));
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public String toString() {
		return text;
	}
}
