package app.download2;

import android.content.Context;

import java.io.File;

/**
 * The app's folder layout. The base folder is the app-specific external files folder (where
 * DownloadManager can write), set by init(Context) and shared by every instance:
 * <pre>
 * base/OpenPageDatabase.db, base/user.png, base/uploadStatus.txt
 * base/&lt;bookId&gt;/&lt;bookId&gt;.png, BookDetail.json, SaveSync.json, recordings/, files/
 * base/&lt;isbn&gt;/&lt;isbn&gt;.epub, &lt;isbn&gt;.db (and their temporary download names)
 * </pre>
 * Paths have no trailing slash.
 */
public class StoragePaths {

	private static StoragePaths instance;

	private static volatile String basePath;

	public StoragePaths() {
	}

	public static synchronized StoragePaths getInstance() {
		if (instance == null) {
			instance = new StoragePaths();
		}
		return instance;
	}

	/** Sets the base folder and creates it when missing. Internal storage is the fallback when
	 * external storage is not available. */
	public void init(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		basePath = dir.getAbsolutePath();
	}

	/** The base folder, or null before init. */
	public String getBasePath() {
		return basePath;
	}

	public String getBookDirectory(String bookId) {
		return basePath + "/" + bookId;
	}

	public String getCoverPath(String bookId) {
		return getBookDirectory(bookId) + "/" + bookId + AppConstants.pngExtension;
	}

	public String getBookDetailPath(String bookId) {
		return getBookDirectory(bookId) + "/" + StorageKeys.bookDetailFileName;
	}

	public String getSaveSyncPath(String bookId) {
		return getBookDirectory(bookId) + "/" + StorageKeys.saveSyncFileName;
	}

	public String getUserImagePath() {
		return basePath + "/user" + AppConstants.pngExtension;
	}

	public String getSubDirectory(String isbn) {
		return basePath + "/" + isbn;
	}

	public String getBookPath(String isbn) {
		return getSubDirectory(isbn) + "/" + isbn + ".epub";
	}

	public String getDatabasePath(String isbn) {
		return getSubDirectory(isbn) + "/" + isbn + AppConstants.dbExtension;
	}

	/** Where the book archive downloads to before it is renamed to getBookPath. */
	public String getTempBookPath(String isbn) {
		return getSubDirectory(isbn) + "/" + isbn + "_temp.epub";
	}

	/** Where the search database downloads to before it is renamed to getDatabasePath. */
	public String getTempDatabasePath(String isbn) {
		return getSubDirectory(isbn) + "/" + isbn + "_temp" + AppConstants.dbExtension;
	}
}
