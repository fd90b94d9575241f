package coldfusion.vfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.FileDataSource;

/**
 * A mail attachment's data from a file, plain or virtual (a VFile is read through VFS).
 */
public class VFileDataSource extends FileDataSource {

	public VFileDataSource(File file) {
		super(file);
	}

	public InputStream getInputStream() throws IOException {
		File f = getFile();
		if (f instanceof VFile) {
			return ((VFile) f).getFileObject().getContent().getInputStream();
		}
		return super.getInputStream();
	}
}
