package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stream helpers.
 */
public class IOUtils {

	/** Writes the stream to the file, replacing it, and closes the stream. */
	public static void saveFile(File f, InputStream in) throws IOException {
		try {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}
}
