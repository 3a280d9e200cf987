package app.download2;

/**
 * JSON keys of a row of the Download table (as OpenPageDatabaseHelper hands it to the download
 * code) and the names of the per-book JSON files.
 */
public class StorageKeys {

	public static final String bookIdKey = "bookId";
	public static final String downloadIdKey = "downloadId";
	public static final String bookDetailDownloadIdKey = "bookDetailDownloadId";
	public static final String saveSyncDownloadIdKey = "saveSyncDownloadId";
	public static final String searchDownloadIdKey = "searchDownloadId";
	public static final String isbnKey = "isbn";
	public static final String bookTitleKey = "bookTitle";
	public static final String bookCoverKey = "cover";

	public static final String bookDetailFileName = "BookDetail.json";
	public static final String saveSyncFileName = "SaveSync.json";
}
