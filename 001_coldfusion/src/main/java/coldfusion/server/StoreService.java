package coldfusion.server;

import org.apache.commons.vfs2.FileObject;

/**
 * The server's file stores reached through VFS.
 */
public class StoreService {

	public boolean isInstanceOfS3FileObject(FileObject fo) {
		return fo != null && "s3".equalsIgnoreCase(fo.getName().getScheme());
	}
}
