package coldfusion.vfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;

/**
 * Files named by a path or by a virtual file system URI (ram://, zip:, ...): a plain path
 * gives a java.io.File, a URI a VFile on Commons VFS.
 */
public class VFSFileFactory {

	static boolean isVirtual(String path) {
		int i = path.indexOf("://");
		return i > 1 && !path.regionMatches(true, 0, "file", 0, i);
	}

	public static File getFileObject(String path) {
		if (!isVirtual(path)) {
			return new File(path);
		}
		try {
			return new VFile(VFS.getManager().resolveFile(path));
		} catch (FileSystemException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static OutputStream getOutputStream(String path) throws IOException {
		if (!isVirtual(path)) {
			return new FileOutputStream(path);
		}
		return VFS.getManager().resolveFile(path).getContent().getOutputStream();
	}
}
