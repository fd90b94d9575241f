package coldfusion.vfs;

import java.io.File;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;

/**
 * A java.io.File for a file of a virtual file system; what it tells of itself comes from
 * the Commons VFS FileObject.
 */
public class VFile extends File {

	private final transient FileObject fileObject;

	public VFile(FileObject fo) {
		super(fo.getName().getURI());
		fileObject = fo;
	}

	public FileObject getFileObject() {
		return fileObject;
	}

	public String getName() {
		return fileObject.getName().getBaseName();
	}

	public String getAbsolutePath() {
		return fileObject.getName().getURI();
	}

	public boolean exists() {
		try {
			return fileObject.exists();
		} catch (FileSystemException e) {
			return false;
		}
	}

	public boolean isFile() {
		try {
			return fileObject.getType() == FileType.FILE;
		} catch (FileSystemException e) {
			return false;
		}
	}

	public boolean mkdirs() {
		try {
			fileObject.createFolder();
			return true;
		} catch (FileSystemException e) {
			return false;
		}
	}
}
