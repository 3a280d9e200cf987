package app.download2;

/**
 * File name helpers for paths inside the app's storage.
 */
public class FileNameUtils {

	/** The last segment of a path: "a/b/c.mp4" gives "c.mp4". */
	public static String getFileName(String path) {
		int slash = path.lastIndexOf('/');
		return path.substring(slash + 1);
	}

	/**
	 * Replaces the extension of the last segment: ("x/a.mp4", "zip") gives "x/a.zip". A name with
	 * no extension gets one: ("x/a", "zip") gives "x/a.zip".
	 */
	public static String replaceExtension(String path, String extension) {
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		String base = dot > slash ? path.substring(0, dot) : path;
		return base + "." + extension;
	}
}
