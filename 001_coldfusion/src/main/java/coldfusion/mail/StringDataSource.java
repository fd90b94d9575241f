/*
 * Exposes a string as a read-only MIME data source: the constructor fixes text, MIME type and
 * charset, and each read encodes the text with that charset.
 */
package coldfusion.mail;

import coldfusion.runtime.RuntimeServiceImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.MimeUtility;

/**
 * Read-only DataSource backed by a string in a given MIME type and charset.
 */
class StringDataSource implements DataSource {

	protected StringDataSource(String text, String m, String c) {
		mimetype = m;
		// Converts the MIME charset name into its Java name before use.
		charset = MimeUtility.javaCharset(c);
		content = text;
	}

	/**
	 * These initializers run before the constructor body, which then overwrites all three fields.
	 */
	protected String mimetype = "text/plain";
	protected String charset = RuntimeServiceImpl.getDefaultCharset();
	protected String content;

	@Override
	public InputStream getInputStream() throws java.io.IOException {
		// A new stream on every call lets the content be read more than once.
		return new StringInputStream(this.content, this.charset);
	}

	@Override
	public OutputStream getOutputStream() throws java.io.IOException {
		// Writing is always refused.
		throw new java.io.IOException("");
	}

	@Override
	public String getContentType() {
		return mimetype;
	}

	@Override
	public String getName() {
		return "StringDataSource";
	}
}
