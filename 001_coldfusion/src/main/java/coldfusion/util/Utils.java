package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Small helpers of the tags: header values, temporary and attachment files.
 */
public class Utils {

	/** Drops carriage returns and line feeds, so a value cannot add a header of its own. */
	public static String stripCRLF(String s) {
		if (s == null)
			return null;
		return s.replace("\r", "").replace("\n", "");
	}

	/** A new empty file in the web application's temporary folder; its path. */
	public static String getTempFile(PageContext pageContext, String prefix) {
		File dir = null;
		if (pageContext != null)
			dir = (File) pageContext.getServletContext().getAttribute("javax.servlet.context.tempdir");
		try {
			return File.createTempFile(prefix + "tmp", null, dir).getAbsolutePath();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A path as given if absolute, else taken from the folder of the requested page. */
	public static String getFileFullPath(String path, PageContext pageContext) {
		if (path == null || new File(path).isAbsolute() || path.indexOf("://") > 0)
			return path;
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		String page = req.getServletPath();
		String dir = page.substring(0, page.lastIndexOf('/') + 1);
		return new File(pageContext.getServletContext().getRealPath(dir), path).getPath();
	}

	public static String join(String separator, List<String> items) {
		return String.join(separator, items);
	}

	/**
	 * The file name in dir; if unique and a file of that name exists, the name gets the
	 * first number (name1.ext, name2.ext, ...) no file has yet.
	 */
	public static File getFullName(String dir, String name, boolean unique) {
		File f = new File(dir, name);
		if (unique) {
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name;
			String ext = dot > 0 ? name.substring(dot) : "";
			for (int i = 1; f.exists(); i++)
				f = new File(dir, base + i + ext);
		}
		return f;
	}
}
